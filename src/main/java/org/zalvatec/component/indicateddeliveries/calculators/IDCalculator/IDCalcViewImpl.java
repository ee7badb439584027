/*
 * Drives the calculator screen's widgets through the IDCalcViewHolder stored in viewHolder, whose
 * current field holds the input mode. updateUiAccordingMode shows one of three layouts for mode 0,
 * mode 1 or any other value, and clears the inputs that the hidden mode would check.
 * updateUiForFilledData then enables the add-conditions, calculate and reset buttons from the
 * current mode's inputs and the shared ConditionsManager's checked list. fillConditionsList
 * rebuilds the checked-conditions rows, and each row's delete button edits the manager's list and
 * reruns updateConditionsList. resetView empties the manager, sets mode -1 and recomputes both
 * layout and buttons.
 */
package org.zalvatec.component.indicateddeliveries.calculators.IDCalculator;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zalnolin.fmslib.ui.FMSTextView;

import java.util.ArrayList;

import org.zalvatec.component.indicateddeliveries.R;
import org.zalvatec.component.indicateddeliveries.calculators.CalcViewImpl;
import org.zalvatec.component.indicateddeliveries.calculators.Holder;
import org.zalvatec.component.indicateddeliveries.conditions.ConditionsCategory;
import org.zalvatec.component.indicateddeliveries.conditions.ConditionsDocument;
import org.zalvatec.component.indicateddeliveries.conditions.ConditionsManager;
import org.zalvatec.component.indicateddeliveries.conditions.ConditionsModel;

public class IDCalcViewImpl extends CalcViewImpl implements IIDCalcView {

	public IDCalcViewImpl(Holder holder) {
		super(holder);
	}

	@Override
	public void updateUiAccordingMode(final Integer type, Context ctx) {

		// The base class's viewHolder must be an IDCalcViewHolder, or this cast throws
		// ClassCastException.
		final IDCalcViewHolder holder = (IDCalcViewHolder)viewHolder;

		// The mode is stored on the holder so that updateUiForFilledData and getCurrentMode can
		// read it later.
		if (holder.current != type) {
			holder.current = type;
		}

		if (holder.current == 0) //EDD
		{

			// The button for the layout being shown is disabled and the other one is enabled. The
			// weeks and days fields are cleared because only mode 1 checks them.
			holder.ultraTypeEDD.setEnable(false);
			holder.ultraTypeEGA.setEnable(true);
			holder.typeLayoutEDD.setVisibility(View.VISIBLE);
			holder.typeLayoutEGA.setVisibility(View.GONE);
			holder.typeLayoutNone.setVisibility(View.GONE);

			holder.ultraWeeks.setText("");
			holder.ultraDays.setText("");
		}
		else if (holder.current == 1) //EGA
		{
			// Mirrors mode 0: the date field is cleared because only mode 0 checks it for filled
			// data.
			holder.ultraTypeEDD.setEnable(true);
			holder.ultraTypeEGA.setEnable(false);
			holder.typeLayoutEDD.setVisibility(View.GONE);
			holder.typeLayoutEGA.setVisibility(View.VISIBLE);
			holder.typeLayoutNone.setVisibility(View.GONE);

			holder.ultraEdd.setText("");
			holder.ultraEdd.setRightCompoundDrawablesVisible();
		}
		else
		{
			// This covers "no type selected", including the -1 set by resetView. Both buttons are
			// enabled, only the placeholder layout is shown, and all inputs are cleared.
			holder.ultraTypeEDD.setEnable(true);
			holder.ultraTypeEGA.setEnable(true);
			holder.typeLayoutEDD.setVisibility(View.GONE);
			holder.typeLayoutEGA.setVisibility(View.GONE);
			holder.typeLayoutNone.setVisibility(View.VISIBLE);

			holder.ultraWeeks.setText("");
			holder.ultraDays.setText("");
			holder.ultraEdd.setText("");
			holder.ultraEdd.setRightCompoundDrawablesVisible();
		}
	}

	@Override
	public void updateUiForFilledData(Context ctx) {

		IDCalcViewHolder holder = (IDCalcViewHolder)viewHolder;

		// Inputs count as filled only for a known mode. Mode 0 needs a non-empty date, and mode 1
		// needs both weeks and days. For example, mode 1 with weeks "12" and days "" falls to the
		// else branch. Mode -1 always does.
		if ((holder.current == 0 && holder.ultraEdd.getText().length() > 0) ||
				(holder.current == 1 && holder.ultraWeeks.getText().toString().length() > 0 && holder.ultraDays.getText().toString().length() > 0)) {

			holder.btnAddConditions.setEnabled(true);
			holder.btnAddConditions.setText(R.string.id_btn_add_conditions_active);
			holder.btnAddConditions.setTextSize(17);
			holder.btnAddConditions.setTextColor(ctx.getResources().getColor(android.R.color.white));

			// Calculate also needs at least one checked condition in the shared manager, so filled
			// inputs alone leave it disabled.
			if (ConditionsManager.getInstance(ctx).getCheckedConditions().size() > 0){
				holder.btnCalculate.setEnabled(true);
				holder.btnCalculate.setTextSize(17);
				holder.btnCalculate.setTextColor(ctx.getResources().getColor(android.R.color.white));
			}
			else {
				holder.btnCalculate.setEnabled(false);
				holder.btnCalculate.setTextSize(17);
				holder.btnCalculate.setTextColor(ctx.getResources().getColor(R.color.id_btn_dark_text_color));
			}
			holder.btnReset.setEnabled(true);
			holder.btnReset.setTextSize(17);
			holder.btnReset.setTextColor(ctx.getResources().getColor(R.color.id_btn_accent_color));
		} else {

			// With no filled input, add-conditions and calculate are disabled. Reset stays enabled
			// but is drawn in the grey color.
			holder.btnAddConditions.setEnabled(false);
			holder.btnAddConditions.setText(R.string.id_btn_add_conditions_active);
			holder.btnAddConditions.setTextSize(17);
			holder.btnAddConditions.setTextColor(ctx.getResources().getColor(android.R.color.white));

			holder.btnCalculate.setEnabled(false);
			holder.btnCalculate.setTextSize(17);
			holder.btnCalculate.setTextColor(ctx.getResources().getColor(android.R.color.white));

			holder.btnReset.setEnabled(true);
			holder.btnReset.setTextSize(17);
			holder.btnReset.setTextColor(ctx.getResources().getColor(R.color.silver_gray));
		}
	}

	@Override
	public void resetView(Context ctx) {
		IDCalcViewHolder holder = (IDCalcViewHolder)viewHolder;

		// The manager is cleared first so that updateConditionsList builds an empty list. Mode -1
		// then clears every input, and the final button update sees that mode.
		ConditionsManager.getInstance(ctx).clearAllCheckedConditions();
		updateConditionsList(ctx);
		holder.current = -1;
		this.updateUiAccordingMode(holder.current, ctx);
		this.updateUiForFilledData(ctx);
	}

	@Override
	public void updateConditionsList(Context ctx) {
		// The buttons are re-evaluated after the refill because the checked-condition count
		// decides whether calculate is enabled.
		fillConditionsList(ctx);
		this.updateUiForFilledData(ctx);
	}

	public void fillConditionsList(final Context ctx) {

		final IDCalcViewHolder holder = (IDCalcViewHolder)viewHolder;
		final ConditionsManager manager = ConditionsManager.getInstance(ctx);
		ConditionsModel model = manager.getModel();

		LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final ArrayList<View> viewArray = new ArrayList<View>();
		// One row is inflated per checked id, in the manager's list order. Duplicate ids give
		// duplicate rows.
		for (String id : manager.getCheckedConditions()) {
			final View item = inflater.inflate(R.layout.id_conditions_list_item_checked, null);
			setViewData(ctx, id, item, manager, model);
			viewArray.add(item);
		}

		// The row swap runs later on the view's message queue. The old rows stay visible until it
		// runs, and each run replaces all children with the rows built in this call.
		holder.checkedConditions.post(new Runnable() {
			public void run() {
				holder.checkedConditions.removeAllViews();
				for (View v : viewArray) {
					holder.checkedConditions.addView(v);
				}
			}
		});
	}

	/**
	 * Only ids that resolve to a ConditionsDocument get a title and a delete handler. A title is
	 * prefixed as "Category: condition" unless the item's category is null or is a root category.
	 */
	private void setViewData(final Context ctx, final String id, final View item, final ConditionsManager manager, final ConditionsModel model) {
		LinearLayout container = (LinearLayout) item;

		FMSTextView tv_title = (FMSTextView) item.findViewById(R.id.title);
		ImageView btn_delete = (ImageView) item.findViewById(R.id.delete);

		Object itemArray = model.getItemById(id);
		if (itemArray instanceof ConditionsDocument) {
			ConditionsCategory category = model.getItemCategory(id);
			if (category != null && !model.isItemRootCategory(category.getId()))
				tv_title.setText(category.getTitle() + ": " + ((ConditionsDocument) itemArray).getCondition());
			else
				tv_title.setText(((ConditionsDocument) itemArray).getCondition());

			tv_title.setTextColor(ctx.getResources().getColor(android.R.color.black));
			tv_title.setTextSize(17);

			btn_delete.setVisibility(View.VISIBLE);
			btn_delete.setTag(id);
			btn_delete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The tag holds the condition id. indexOf removes only its first occurrence,
					// and the list is rebuilt even when the id was already gone.
					if (manager.getCheckedConditions().contains(v.getTag())) {
						int index = manager.getCheckedConditions().indexOf(v.getTag());
						manager.getCheckedConditions().remove(index);
					}
					updateConditionsList(ctx);
				}
			});
		}
	}

	/**
	 * Returns 0 or 1 after a mode switch, -1 after resetView, or whatever other value was last
	 * passed in.
	 */
	public int getCurrentMode(){
		IDCalcViewHolder holder = (IDCalcViewHolder)viewHolder;
		return holder.current;
	}
}
