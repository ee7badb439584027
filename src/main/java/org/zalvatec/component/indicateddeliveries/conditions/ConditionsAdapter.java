/*
 * Backs a ListView with every entry of the model's ID tree. Categories appear as headers and
 * documents as checkable rows. Checked state lives in a copy of the manager's checked ids, taken
 * when the adapter is built. The add, remove and clear methods change only that copy, and
 * setViewData pushes each document's state into the ListView as its row binds.
 */
package org.zalvatec.component.indicateddeliveries.conditions;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.zalnolin.fmslib.ui.FMSTextView;

import java.util.ArrayList;

import org.json.JSONException;
import org.zalvatec.component.indicateddeliveries.R;
import org.zalvatec.component.indicateddeliveries.controls.CheckableLinearLayout;

public class ConditionsAdapter extends BaseAdapter {

	private Context mContext;
	private ConditionsModel model;
	private ListView parent;
	public ArrayList<String> checkedItems;

	public ConditionsAdapter(Context context, ConditionsModel model, ListView parent) {
		this.mContext = context;
		this.model = model;
		// clone() makes a shallow copy of the list. Later edits on either list do not affect the
		// other, and the String ids are shared.
		checkedItems = (ArrayList<String>)ConditionsManager.getInstance(this.mContext).getCheckedConditions().clone();
		this.parent = parent;
	}

	public class ViewHolder {
		CheckableLinearLayout container;
		FMSTextView tv_title;
		ImageView checkBox;
	}

	/**
	 * A recycled row keeps its ViewHolder in its tag, so findViewById runs only when a row is
	 * first inflated.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		View item_holder = convertView;

		if (item_holder == null) {
			holder = new ViewHolder();
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			item_holder = inflater.inflate(R.layout.id_conditions_list_item, null);

			holder.container = (CheckableLinearLayout) item_holder;
			holder.tv_title = (FMSTextView) item_holder.findViewById(R.id.title);
			holder.checkBox = (ImageView) item_holder.findViewById(R.id.checkBox);

			item_holder.setTag(holder);

		} else {
			holder = (ViewHolder) item_holder.getTag();
		}

		// Binding errors are printed and swallowed. The row is still returned, so it can show the
		// previous content of a recycled view.
		try {
			setViewData(position, item_holder, holder);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return item_holder;
	}

	private void setViewData(final int position, View item, final ViewHolder holder) throws JSONException {
		// A position maps to an id through the model's flat ID tree. getCount and getItem use the
		// same list, so positions agree.
		String id = (String)model.getObjectIDTree().get(position);
		Object itemArray = model.getItemById(id);
		if (itemArray instanceof ConditionsCategory) {
			holder.tv_title.setText(((ConditionsCategory) itemArray).getTitle());
			holder.tv_title.setTextColor(mContext.getResources().getColor(R.color.accentColor));
			// Root categories get larger text and a GONE checkbox that takes no space.
			// Sub-categories keep an INVISIBLE checkbox, which still takes space.
			if (model.isItemRootCategory(id)) {
				holder.tv_title.setTextSize(22);
				holder.checkBox.setVisibility(View.GONE);
			}
			else {
				holder.tv_title.setTextSize(18);

				holder.checkBox.setVisibility(View.INVISIBLE);
			}
		} else {
			// Any entry that is not a category is cast to ConditionsDocument. Another type throws
			// here, and getView catches it.
			holder.tv_title.setText(((ConditionsDocument) itemArray).getCondition());
			holder.tv_title.setTextColor(mContext.getResources().getColor(android.R.color.black));
			holder.tv_title.setTextSize(17);
			holder.checkBox.setVisibility(View.VISIBLE);

			// The checked state is set on the ListView at each bind, so recycled rows show the
			// state of their current id.
			if (isConditionChecked(id))
				parent.setItemChecked(position, true);
			else
				parent.setItemChecked(position, false);
		}
	}

	public void updateData(){
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return model.getObjectIDTree().size();
	}

	@Override
	public Object getItem(int position) {
		return model.getObjectIDTree().get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is the id string's hash, which hasStableIds reports as stable. Two ids with
		// equal hashes would share a row id.
		return getItem(position).hashCode();
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	public boolean isConditionChecked(String id) {
		return checkedItems.contains(id);
	}

	public ArrayList<String> getCheckedConditions() {
		return this.checkedItems;
	}

	/**
	 * Every occurrence is removed. The i-- makes the loop recheck the element that shifts into
	 * slot i. For example, removing b from [a,b,b] ends with [a].
	 */
	public void removeCheckedCondition(String id) {
		for (int i = 0; i < checkedItems.size(); i++) {
			if (checkedItems.get(i).equals(id)){
				checkedItems.remove(i);
				i--;
			}
		}
	}

	public void addCheckedConditions(String id) {
		if (checkedItems == null)
			checkedItems = new ArrayList<String>();
		checkedItems.add(id);
	}

	public void clearAllCheckedConditions() {
		checkedItems.clear();
	}

}
