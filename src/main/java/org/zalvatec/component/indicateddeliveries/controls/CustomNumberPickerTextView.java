/*
 * A text view that opens a wheel-picker dialog when tapped and shows the chosen number followed by
 * a unit word. The range and the singular and plural unit words come from the customWheelAttr
 * styled attributes or from the setters. Each tap builds a new dialog from the current minValue
 * and maxValue. The OK button writes the picked value back through setToTextView, which also
 * stores it for getCurrentValue.
 */
package org.zalvatec.component.indicateddeliveries.controls;

import android.app.Dialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.zalnolin.fmslib.ui.FMSTextView;

import org.zalvatec.absmodel.ui.control.wheelControl.OnWheelChangedListener;
import org.zalvatec.absmodel.ui.control.wheelControl.WheelView;
import org.zalvatec.absmodel.ui.control.wheelControl.adapters.NumericWheelAdapter;
import org.zalvatec.component.indicateddeliveries.R;

public class CustomNumberPickerTextView extends FMSTextView {

	private int minValue = 0;
	private int maxValue = 100;

	private Context context;

	private String unitsSingle = "";
	private String unitsPlurals = "";
	private int currentValue = 0;

	public CustomNumberPickerTextView(Context context, AttributeSet attrs, int defStyle) {

		super(context, attrs);
		this.context = context;
		TypedArray attrArray = context.obtainStyledAttributes(attrs, R.styleable.customWheelAttr);

		// Defaults of 0 and 100 apply when an attribute is absent, including when attrs is null
		// from the one-argument constructor.
		minValue = attrArray.getInt(R.styleable.customWheelAttr_minValue, 0);
		maxValue = attrArray.getInt(R.styleable.customWheelAttr_maxValue, 100);

		unitsSingle = attrArray.getString(R.styleable.customWheelAttr_unitsSingle);
		unitsPlurals = attrArray.getString(R.styleable.customWheelAttr_unitsPlural);
		attrArray.recycle();

		// getString gives null for an unset attribute; empty strings keep setToTextView from
		// printing the word null.
		if (unitsSingle == null)
			unitsSingle = "";
		if (unitsPlurals == null)
			unitsPlurals = "";

		// dataClickListener is a field initializer, so it has already been assigned by this point,
		// right after super returns.
		this.setOnClickListener(dataClickListener);
	}

	public CustomNumberPickerTextView(Context context) {
		this(context, null);
		this.context = context;
		this.setOnClickListener(dataClickListener);
	}

	public CustomNumberPickerTextView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
		this.context = context;
		this.setOnClickListener(dataClickListener);
	}

	public int getCurrentValue() {
		return currentValue;
	}

	OnClickListener dataClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			createPickerDialog();
			numberPickerDialog.show();
		}
	};

	private Dialog numberPickerDialog;

	/**
	 * A fresh Dialog is built on every call, so values set through setMinValue or setMaxValue take
	 * effect on the next tap. The wheel always opens at item 0, which is minValue, not at
	 * currentValue.
	 */
	private void createPickerDialog() {
		numberPickerDialog = new Dialog(context);

		numberPickerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		numberPickerDialog.setContentView(R.layout.id_dialog_wheel_layout);
		numberPickerDialog.setCancelable(true);
		numberPickerDialog.setCanceledOnTouchOutside(true);

		WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
		layoutParams.copyFrom(numberPickerDialog.getWindow().getAttributes());
		// The width comes from the dialog_height dimension resource, while the height wraps the
		// content.
		layoutParams.width = getResources().getDimensionPixelSize(R.dimen.dialog_height);
		layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

		layoutParams.gravity = Gravity.CENTER;
		numberPickerDialog.getWindow().setAttributes(layoutParams);

		final WheelView mYearWheel = (WheelView) numberPickerDialog.findViewById(R.id.year_wheel);
		final String units;
		
		// The unit label passed to the adapter depends only on this view's id; a view with any
		// other id passes null.
		if (getId() == R.id.ultra_weeks)
			units = "week";
		else if (getId() == R.id.ultra_days)
			units = "day";
		else
			units = null;
		
		mYearWheel.setViewAdapter(new NumericWheelAdapter(context, minValue, maxValue, null, units));
		mYearWheel.setCurrentItem(0);
		mYearWheel.addChangingListener(new OnWheelChangedListener() {

			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
			}
		});

		numberPickerDialog.findViewById(R.id.button_ok).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The wheel reports a zero-based index, so minValue is added back: with minValue 2
				// and index 2 selected, the stored value is 4.
				setToTextView(mYearWheel.getCurrentItem() + minValue);
				numberPickerDialog.dismiss();
			}
		});
	}

	public void setToTextView(int value) {
		currentValue = value;
		// Only exactly 1 takes the singular word; 0, negatives and larger values use the plural,
		// so 3 becomes "3 " plus unitsPlurals.
		if (value != 1)
			setText(value + " " + unitsPlurals);
		else
			setText(value + " " + unitsSingle);
	}

	public void setMinValue(int minValue) {
		this.minValue = minValue;
	}

	public void setMaxValue(int maxValue) {
		this.maxValue = maxValue;
	}
}
