/*
 * Lists the ConditionsManager's checked ids directly, with no copy. Each row shows a condition
 * title and a delete button. Count, items and bound rows are read from the manager's live list on
 * each call, so a delete here changes the manager itself. updateData fetches the manager and model
 * again before notifying the ListView.
 */
package org.zalvatec.component.indicateddeliveries.conditions;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zalnolin.fmslib.ui.FMSTextView;

import java.util.ArrayList;

import org.json.JSONException;
import org.zalvatec.component.indicateddeliveries.R;

public class ConditionsCheckedAdapter extends BaseAdapter {

	private Context mContext;
	ConditionsModel model;
	ConditionsManager manager;
	private ArrayList<String> items;

	public ConditionsCheckedAdapter(Context context) {
		this.mContext = context;
		this.manager = ConditionsManager.getInstance(this.mContext);
		this.model = manager.getModel();
	}

	class ViewHolder {
		LinearLayout container;
		FMSTextView tv_title;
		ImageView btn_delete;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		View item_holder = convertView;

		if (item_holder == null) {
			holder = new ViewHolder();
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			item_holder = inflater.inflate(R.layout.id_conditions_list_item_checked, null);

			holder.container = (LinearLayout) item_holder;
			holder.tv_title = (FMSTextView) item_holder.findViewById(R.id.title);
			holder.btn_delete = (ImageView) item_holder.findViewById(R.id.delete);

			item_holder.setTag(holder);

		} else {
			holder = (ViewHolder) item_holder.getTag();
		}

		try {
			setViewData(position, item_holder, holder);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return item_holder;
	}

	private void setViewData(final int position, View item, final ViewHolder holder) throws JSONException {
		String id = manager.getCheckedConditions().get(position);
		Object itemArray = model.getItemById(id);
		if (itemArray instanceof ConditionsDocument) {
			ConditionsCategory category = model.getItemCategory(id);
			// Uses the same title rule as the calculator view's rows, but joins the parts with ":"
			// and no space.
			if (category != null && !model.isItemRootCategory(category.getId()))
				holder.tv_title.setText(category.getTitle() + ":" + ((ConditionsDocument) itemArray).getCondition());
			else
				holder.tv_title.setText(((ConditionsDocument) itemArray).getCondition());

			holder.tv_title.setTextColor(mContext.getResources().getColor(android.R.color.black));
			holder.tv_title.setTextSize(17);

			holder.btn_delete.setVisibility(View.VISIBLE);
			// The tag holds the row position, not the id. It is reset on every bind because rows
			// are recycled, and rebinding after a delete gives later rows their new positions.
			holder.btn_delete.setTag(position);
			holder.btn_delete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A stale position past the end is ignored. With 3 checked ids, a tag of 2
					// removes the third.
					if (manager.getCheckedConditions().size() > (Integer)v.getTag()){
						// The int cast selects remove by index, not remove(Object).
						manager.getCheckedConditions().remove((int)v.getTag());
					}
					notifyDataSetChanged();
				}
			});
		}
	}

	public void updateData(){
		manager = ConditionsManager.getInstance(mContext);
		this.model = manager.getModel();
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return manager.getCheckedConditions().size();
	}

	@Override
	public Object getItem(int position) {
		return manager.getCheckedConditions().get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is just the position. hasStableIds is not overridden, so BaseAdapter reports
		// the ids as unstable.
		return position;
	}

}
