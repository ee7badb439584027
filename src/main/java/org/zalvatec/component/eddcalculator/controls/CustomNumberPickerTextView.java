/*
 * A text view that opens a number-wheel dialog when tapped and shows the chosen number followed by
 * a unit word. The range and the singular and plural units come from the customWheelAttr
 * attributes or the setters. A fresh dialog is built on every tap, so range changes take effect on
 * the next tap. Only the OK button writes the value back; cancelling leaves the text and
 * currentValue unchanged.
 */
package org.zalvatec.component.eddcalculator.controls;

import android.app.Dialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.zalnolin.fmslib.ui.FMSTextView;

import org.zalvatec.absmodel.ui.control.wheelControl.OnWheelChangedListener;
import org.zalvatec.absmodel.ui.control.wheelControl.WheelView;
import org.zalvatec.absmodel.ui.control.wheelControl.adapters.NumericWheelAdapter;
import org.zalvatec.component.eddcalculator.R;

public class CustomNumberPickerTextView extends FMSTextView {

    private Context context;
    private Dialog numberPickerDialog;
    private int minValue;
    private int maxValue;

    private String unitsSingle = "";
    private String unitsPlurals = "";

    private int currentValue = 0;

    /**
     * Reads the range, defaulting to 0 and 100, and the unit strings. Missing units become empty
     * strings, so setToTextView never appends the word "null".
     */
    public CustomNumberPickerTextView(Context context, AttributeSet attrs, int defStyle) {

        super(context, attrs);
        this.context = context;
        minValue = 0;
        maxValue = 100;

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.customWheelAttr);
        minValue = a.getInt(R.styleable.customWheelAttr_minValue, 0);
        maxValue = a.getInt(R.styleable.customWheelAttr_maxValue, 100);
        unitsSingle = a.getString(R.styleable.customWheelAttr_unitsSingle);
        unitsPlurals = a.getString(R.styleable.customWheelAttr_unitsPlural);
        a.recycle();

        if (unitsSingle == null) {
            unitsSingle = "";
        }

        if (unitsPlurals == null) {
            unitsPlurals = "";
        }

        setOnClickListener(dataClickListener);

    }

    /**
     * Chains to the two-argument constructor and then to the three-argument one, which already
     * sets the context and the click listener.
     */
    public CustomNumberPickerTextView(Context context) {
        this(context, null);
        this.context = context;
        setOnClickListener(dataClickListener);
    }

    public CustomNumberPickerTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        this.context = context;
        setOnClickListener(dataClickListener);
    }


    /**
     * Holds the last value set through setToTextView, or 0 if nothing has been chosen yet.
     */
    public int getCurrentValue() {
        return currentValue;
    }

    /**
     * The dialog width is taken from the dialog_height dimension.
     */
    private void createPickerDialog() {
        numberPickerDialog = new Dialog(context);
        numberPickerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        numberPickerDialog.setContentView(R.layout.edd_dialog_wheel_layout);
        numberPickerDialog.setCancelable(true);
        numberPickerDialog.setCanceledOnTouchOutside(true);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(numberPickerDialog.getWindow().getAttributes());
        lp.width = getResources().getDimensionPixelSize(R.dimen.dialog_height);
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.CENTER;
        numberPickerDialog.getWindow().setAttributes(lp);
        final WheelView mYearWheel = (WheelView) numberPickerDialog.findViewById(R.id.year_wheel);


        String label = null;
        int id = getId();
        // The wheel label depends on which view this is. Weeks fields get "week", days and age
        // fields get "day", and any other id gets no label.
        if (id == R.id.gest_weeks || id == R.id.date_ultrasound_weeks) {
            label = "week";
        } else if (id == R.id.gest_days || id == R.id.date_ultrasound_days || id == R.id.ambryo_age) {
            label = "day";
        }

        mYearWheel.setViewAdapter(new NumericWheelAdapter(context, minValue, maxValue, null, label));
        // The wheel always opens at item 0, that is at minValue, whatever value was chosen before.
        mYearWheel.setCurrentItem(0);
        mYearWheel.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView mYearWheel, int oldValue, int newValue) {
            }
        });

        numberPickerDialog.findViewById(R.id.button_ok).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Converts the wheel index back into a number by adding minValue. For example,
                // with minValue 1 and item 5 the value is 6.
                setToTextView(mYearWheel.getCurrentItem() + minValue);
                numberPickerDialog.dismiss();
            }
        });
    }
    
    View.OnClickListener dataClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {

            createPickerDialog();
            numberPickerDialog.show();
        }
    };

    /**
     * Uses the singular unit only for exactly 1. For example, with units week and weeks, 1 gives
     * "1 week", while 0 and 2 give "0 weeks" and "2 weeks".
     */
    public void setToTextView(int value) {
        this.currentValue = value;

        if (value != 1) {
            this.setText(value + " " + unitsPlurals);
        } else {
            this.setText(value + " " + unitsSingle);
        }

    }

    /**
     * Used by the next dialog built, not by one already open.
     */
    public void setMinValue(int minValue) {
        this.minValue = minValue;
    }

    public void setMaxValue(int maxValue) {
        this.maxValue = maxValue;
    }


}
