/*
 * A text view that lets the user pick a date from a DatePickerDialog and then shows it formatted,
 * centred and without its compound drawables. The dialog is built on the first click and kept for
 * later clicks. The chosen date is stored as a Calendar in the view's tag, and later clicks read
 * it back to preset the dialog. The right-hand drawable is saved when the dialog is built, so
 * setRightCompoundDrawablesVisible can put it back after a date has cleared it.
 */
package org.zalvatec.component.indicateddeliveries.controls;

import android.app.DatePickerDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;

import com.zalnolin.fmslib.ui.FMSTextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.zalvatec.component.indicateddeliveries.R;
import org.zalvatec.component.indicateddeliveries.utils.UIUtility;

public class CustomPickerTextView extends FMSTextView {

	private Drawable temp;
	private Context context;

	private SimpleDateFormat formatter = UIUtility.getDateFormatterOnlyNumbers();

	public CustomPickerTextView(Context context, AttributeSet attrs, int defStyle) {

		super(context, attrs);
		this.context = context;

		this.setOnClickListener(dataClickListener);
	}

	public CustomPickerTextView(Context context) {
		this(context, null);
		this.context = context;
		this.setOnClickListener(dataClickListener);
	}

	public CustomPickerTextView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
		this.context = context;
		this.setOnClickListener(dataClickListener);
	}

	OnClickListener dataClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {

			// On first use the dialog opens at today's date. On later clicks it opens at the
			// Calendar in the tag, or at today if the tag is unset; the tag must hold a Calendar
			// or be null for the cast to succeed.
			if (fromDatePickerDialog == null)
				createDatePickerDialog();
			else {
				Calendar dd = (Calendar) getTag();
				if (dd == null)
					dd = Calendar.getInstance();

				fromDatePickerDialog.updateDate(dd.get(Calendar.YEAR), dd.get(Calendar.MONTH), dd.get(Calendar.DAY_OF_MONTH));
			}
			fromDatePickerDialog.show();
			// The buttons are changed after show() because the dialog's buttons exist only once it
			// has been shown. On API 21 and up the negative button is hidden, and the positive one
			// is stretched to full width with white, mixed-case text.
			if (Build.VERSION.SDK_INT >= 21) {
				fromDatePickerDialog.getButton(DatePickerDialog.BUTTON_NEGATIVE).setVisibility(View.GONE);
				fromDatePickerDialog.getButton(DatePickerDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(android.R.color.white));
				fromDatePickerDialog.getButton(DatePickerDialog.BUTTON_POSITIVE).setAllCaps(false);
				fromDatePickerDialog.getButton(DatePickerDialog.BUTTON_POSITIVE).getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
				fromDatePickerDialog.getButton(DatePickerDialog.BUTTON_POSITIVE).setGravity(Gravity.CENTER);
			}
		}
	};

	private DatePickerDialog fromDatePickerDialog;

	public SimpleDateFormat getFormatter() {
		return formatter;
	}

	/**
	 * The listeners read this field when a date is set, not when the dialog is built, so a new
	 * formatter applies to the next selection.
	 */
	public void setFormatter(SimpleDateFormat formatter) {
		this.formatter = formatter;
	}

	public void setRightCompoundDrawablesVisible() {
		// temp is captured only in createDatePickerDialog, so before the first click this does
		// nothing.
		if (temp != null)
			setCompoundDrawables(null, null, temp, null);
	}

	private void createDatePickerDialog() {
		Calendar newCalendar = Calendar.getInstance();
		// Index 2 of getCompoundDrawables is the right drawable, in left, top, right, bottom
		// order.
		temp = getCompoundDrawables()[2];
		if (Build.VERSION.SDK_INT >= 21) {
			fromDatePickerDialog = new DatePickerDialog(context, R.style.AlertDialogCustom60, new DatePickerDialog.OnDateSetListener() {

				public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
					Calendar newDate = Calendar.getInstance();
					// set replaces only the year, month and day, so the time of day stays at the
					// moment of selection. monthOfYear is zero-based like Calendar.MONTH and
					// passes straight through.
					newDate.set(year, monthOfYear, dayOfMonth);
					CustomPickerTextView.this.setText(formatter.format(newDate.getTime()));
					CustomPickerTextView.this.setGravity(Gravity.CENTER);
					CustomPickerTextView.this.setTag(newDate);
					CustomPickerTextView.this.setCompoundDrawables(null, null, null, null);
				}

			}, newCalendar.get(Calendar.YEAR), newCalendar.get(Calendar.MONTH), newCalendar.get(Calendar.DAY_OF_MONTH));
			// The dialog itself is the button listener; DatePickerDialog handles its positive
			// button by calling onDateSet with the picker's date.
			fromDatePickerDialog.setButton(DatePickerDialog.BUTTON_POSITIVE, "Done", fromDatePickerDialog);
			fromDatePickerDialog.setTitle("Set date");
		} else
			fromDatePickerDialog = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {

				public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
					Calendar newDate = Calendar.getInstance();
					newDate.set(year, monthOfYear, dayOfMonth);
					CustomPickerTextView.this.setText(formatter.format(newDate.getTime()));
					CustomPickerTextView.this.setGravity(Gravity.CENTER);
					CustomPickerTextView.this.setTag(newDate);
					CustomPickerTextView.this.setCompoundDrawables(null, null, null, null);
				}

			}, newCalendar.get(Calendar.YEAR), newCalendar.get(Calendar.MONTH), newCalendar.get(Calendar.DAY_OF_MONTH));
	}
}
