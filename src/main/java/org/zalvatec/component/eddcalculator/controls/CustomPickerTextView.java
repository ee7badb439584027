/*
 * A text view that opens a date picker when tapped. The chosen date is stored as a Calendar in the
 * view's tag and shown through the current formatter. The dialog is created on the first tap,
 * starting at today. Later taps reopen it at the tagged date, or at today if none is tagged.
 * Picking a date removes the right-hand drawable, which is cached so
 * setRightCompoundDrawablesVisible can put it back. On API 21 and above, the dialog uses a custom
 * style with a single full-width Done button.
 */
package org.zalvatec.component.eddcalculator.controls;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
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

import org.zalvatec.component.eddcalculator.R;
import org.zalvatec.component.eddcalculator.utils.UIUtility;

public class CustomPickerTextView extends FMSTextView {

    private DatePickerDialog fromDatePickerDialog;
    private Context context;
    /**
     * Read each time a date is picked, so setFormatter changes later selections but does not
     * reformat the text already shown.
     */
    private SimpleDateFormat formatter = UIUtility.getDateFormatterOnlyNumbers();
    /**
     * The right compound drawable, captured when the dialog is first created. It stays null until
     * the first tap, so restoring before then does nothing.
     */
    private Drawable temp;
    

    public CustomPickerTextView(Context context, AttributeSet attrs, int defStyle) {

        super(context, attrs);
        this.context = context;
        setOnClickListener(dataClickListener);
    }

    public CustomPickerTextView(Context context) {
        this(context, null);
        this.context = context;
        setOnClickListener(dataClickListener);
    }

    public CustomPickerTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        this.context = context;
        setOnClickListener(dataClickListener);
    }

    public SimpleDateFormat getFormatter() {
        return formatter;
    }

    public void setFormatter(SimpleDateFormat formatter) {
        this.formatter = formatter;
    }

    View.OnClickListener dataClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {

            if (fromDatePickerDialog == null) {
                createDatePickerDialog();
            } else {

                Calendar value;

                // A date picked earlier is held in the tag. Without one, the picker is reset to
                // the current date.
                if (getTag() == null) {
                    value = Calendar.getInstance();
                } else {
                    value = (Calendar) getTag();
                }

                fromDatePickerDialog.updateDate(value.get(Calendar.YEAR), value.get(Calendar.MONTH),
                        value.get(Calendar.DAY_OF_MONTH));

            }

            fromDatePickerDialog.show();



            // Buttons are restyled after show() because the dialog's buttons exist only once it
            // has been shown. Hiding the negative button leaves Done as the only action.
            if(Build.VERSION.SDK_INT >= 21){

                fromDatePickerDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setVisibility(View.GONE);
                fromDatePickerDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(android.R.color.white));
                fromDatePickerDialog.getButton(DialogInterface.BUTTON_POSITIVE).setAllCaps(false);
                fromDatePickerDialog.getButton(DialogInterface.BUTTON_POSITIVE).getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                fromDatePickerDialog.getButton(DialogInterface.BUTTON_POSITIVE).setGravity(Gravity.CENTER);
            }

        }


    };

    public void setRightCompoundDrawablesVisible(){

        if(temp != null){
            setCompoundDrawables(null, null, temp, null);
        }

    }

    private void createDatePickerDialog() {

        Calendar newCalendar = Calendar.getInstance();

        // Index 2 is the right-hand drawable in the start, top, end, bottom order of
        // getCompoundDrawables.
        temp = getCompoundDrawables()[2];

        if(Build.VERSION.SDK_INT >= 21){

            fromDatePickerDialog = new DatePickerDialog(context, R.style.AlertDialogCustom60, new DatePickerDialog.OnDateSetListener() {

                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    Calendar newDate = Calendar.getInstance();
                    // The month is zero-based, as DatePicker reports it. The time of day stays at
                    // the current time from getInstance.
                    newDate.set(year, monthOfYear, dayOfMonth);
                    setText(formatter.format(newDate.getTime()));
                    setGravity(Gravity.CENTER);
                    setTag(newDate);
                    setCompoundDrawables(null, null, null, null);
                }


            }, newCalendar.get(Calendar.YEAR), newCalendar.get(Calendar.MONTH), newCalendar.get(Calendar.DAY_OF_MONTH));

            // The dialog itself is passed as the click handler. DatePickerDialog handles a
            // positive click by calling its date-set listener, so Done applies the picked date.
            fromDatePickerDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Done", fromDatePickerDialog);
            fromDatePickerDialog.setTitle("Set date");

        }else {
            fromDatePickerDialog = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {

                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    Calendar newDate = Calendar.getInstance();
                    newDate.set(year, monthOfYear, dayOfMonth);
                    setText(formatter.format(newDate.getTime()));
                    setGravity(Gravity.CENTER);
                    setTag(newDate);
                    setCompoundDrawables(null, null, null, null);
                }

            }, newCalendar.get(Calendar.YEAR), newCalendar.get(Calendar.MONTH), newCalendar.get(Calendar.DAY_OF_MONTH));
        }
    }
}
