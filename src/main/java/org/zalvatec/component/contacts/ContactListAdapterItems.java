/*
 * Builds one row view per contact when it is constructed and serves those same views by position.
 * getView ignores convertView and returns the prebuilt row. With the "aoa" brand the row title is
 * the company, otherwise the first name. Each row carries its ContactsItem as the view tag.
 */
package org.zalvatec.component.contacts;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.zalnolin.fmslib.ui.FMSTextView;

import java.util.ArrayList;

import org.zalvatec.absmodel.target.AbsTargetFactory;

public class ContactListAdapterItems extends BaseAdapter {
	private ArrayList<View> listView = new ArrayList<View>();
	private Context mContext;

	public ContactListAdapterItems(Context context,
			ArrayList<ContactsItem> objectArray) {
		mContext = context;
		getObjectViews(objectArray);
	}

	/**
	 * Returns company, phone, toll-free number and email in that order, matching indices 0 to 3 of
	 * the data array that ContactDescriptionActivity reads.
	 */
	public String[] getChildText(ContactsItem contact) {
		String[] mlist = { contact.getCompany(), contact.getPhone(),
				contact.getTollfreePhone(), contact.getEmail() };

		return mlist;
	}

	/**
	 * Appends rows to listView and never clears it, so calling it again adds duplicate rows.
	 */
	public void getObjectViews(ArrayList<ContactsItem> objectArray) {
		LayoutInflater inflater = LayoutInflater.from(mContext);
		for (ContactsItem item : objectArray) {
			ViewGroup linearlayout = (ViewGroup) inflater.inflate(
					R.layout.contacts_row, null, false);
			FMSTextView titleView = (FMSTextView) linearlayout
					.findViewById(R.id.title);
			final String brandName = AbsTargetFactory.getAbsInstance()
					.getDelegateActions().getBrandName();
			if (brandName.equals("aoa")) {
				titleView.setText(item.getCompany());
			} else {
				titleView.setText(item.getfirstName());
			}

			linearlayout.setTag(item);
			listView.add(linearlayout);
		}

	}

	@Override
	public int getCount() {
		return listView.size();
	}

	/**
	 * Returns the position rather than the contact; read the ContactsItem from the row's view tag
	 * instead.
	 */
	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return listView.get(position);
	}

}
