/*
 * Edits a height or length as a number plus a unit and, for inches, an extra fraction in eighths,
 * then publishes the combined value to observers. The constructor builds the two-button edit view,
 * loads the document defaults and then lays any cached state over them. The unit and fraction
 * dialogs call setCoeffIndex and setEightsIndex, which update the button labels and end in
 * renderValue. renderValue turns the typed text into value_, so every change of text, unit or
 * fraction passes through it before observers hear of it. coeffIndex_ and eightsIndex_ are shared
 * by rendering, the labels and the cache, which stores them under keys built from the control's
 * cache key.
 */
package pelsaTra.vReader.CalculatorViewController;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import pelsaTra.iface.vReader.VR2CalculatorDocument;
import pelsaTra.vReader.controls.iCalculatorBuildListener;

public class HeightboxController extends NumericWithCoeffController implements OnControllerSaveRestoreCache
{

    /**
     * The document control this instance edits, kept so that setDefaultValue can reread its flags,
     * units and default value.
     */
    private VR2CalculatorDocument.Heightbox hb;

    /**
     * Set from a document flag in setDefaultValue and decides whether the unit dialog offers
     * metres.
     */
    private boolean showMetres_;

    /**
     * The chosen fraction in eighths of an inch, 0 to 7 from the dialog, added to the value only
     * while the unit is inches.
     */
    public int eightsIndex_;

    /**
     * Unit index: 0 is inches, 1 is centimetres and any other value is metres.
     */
    public int coeffIndex_;

    private AlertDialog dialogCoeff;

    private AlertDialog dialogEights;

    public HeightboxController(final Activity main, VR2CalculatorDocument.Control control, final iCalculatorBuildListener listener)
    {
        super(main, control, listener);
        // The view must exist before setDefaultValue and restoreCache, because both write into its
        // edit field and buttons.
        view = new ControlView(main, new CalculatorEditTwoButtonView(main, control, listener),
            listener);
        hb = (VR2CalculatorDocument.Heightbox) control;
        // Runs before the unit list is built below, because showMetres_ is only set here.
        setDefaultValue();
        // Cached state, when present, replaces the document defaults just applied.
        restoreCache(main.getApplicationContext());
        ((CalculatorEditTwoButtonView) this.view.view).edit.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {

            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                // Leaving the field commits the typed text the same way the editor action does.
                if (!hasFocus)
                {
                    renderValue();

                }
            }

        });
        ((CalculatorEditTwoButtonView) this.view.view).edit
            .setOnEditorActionListener(new TextView.OnEditorActionListener()
            {

                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
                {
                    renderValue();
                    InputMethodManager imm = (InputMethodManager) (main
                        .getSystemService(Context.INPUT_METHOD_SERVICE));
                    imm.hideSoftInputFromWindow(v.getApplicationWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
                    // Returning true consumes the action after the keyboard is hidden.
                    return true;
                }

            });
        AlertDialog.Builder builder = new AlertDialog.Builder(main);
        builder.setCancelable(true);
        builder.setTitle("Height/Length");
        String[] ddd = null;
        // Dialog row positions equal unit indices, so "m" can only be row 2.
        if (showMetres_)
        {
            ddd = new String[] { "in", "cm", "m" };
        }
        else
        {
            ddd = new String[] { "in", "cm" };
        }

        builder.setItems(ddd, new DialogInterface.OnClickListener()
        {

            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                setCoeffIndex(which);
            }

        });
        this.dialogCoeff = builder.create();

        builder = new AlertDialog.Builder(main);
        builder.setCancelable(true);
        builder.setTitle("Height/Length");
        // The row position is the number of eighths, so row 3 ("3/8") sets eightsIndex_ to 3.
        ddd = new String[] { "0/8", "1/8", "1/4", "3/8", "1/2", "5/8", "3/4", "7/8" };
        builder.setItems(ddd, new DialogInterface.OnClickListener()
        {

            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                setEightsIndex(which);
            }

        });
        this.dialogEights = builder.create();

        ((CalculatorEditTwoButtonView) this.view.view).buttonSecond
            .setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(View v)
                {
                    dialogCoeff.show();
                    onFocuseController(v);
                }
            });

        ((CalculatorEditTwoButtonView) this.view.view).buttonFirst
            .setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(View v)
                {
                    dialogEights.show();
                    onFocuseController(v);

                }
            });
        ((CalculatorEditTwoButtonView) this.view.view).setTextColor(Color.BLACK);
    }

    public void renderValue()
    {
        // Text that cannot be parsed, including an empty field, counts as empty with value 0 and
        // is valid only if the document allows empty.
        try
        {
            this.value_ = Double
                .parseDouble(((CalculatorEditTwoButtonView) this.view.view).edit.getText().toString());
            valid_ = true;
            empty_ = false;
        }
        catch (NumberFormatException e1)
        {
            value_ = 0;
            empty_ = true;
            valid_ = valid_when_empty_;
        }

        if (valid_)
        {

            // eighths of an inch only apply when the unit is inches
            if (coeffIndex_ == 0)
            {
                // Example: the text "5" with eightsIndex_ 3 gives 5 + 3/8 = 5.375, while in
                // centimetres the same text stays 5.
                value_ += this.eightsIndex_ / 8.0;
            }
            this.notifyObservers();
        }

        ((CalculatorEditTwoButtonView) this.view.view).changeCoordinates();
        // Observers are notified here whether or not the value is valid.
        this.notifyObservers();
    }

    public void setCoeffIndex(int which)
    {
        String d = null;
        // The old unit is kept so that the fraction label is refreshed only on a switch back to
        // inches, after the fraction button was hidden.
        int i = this.coeffIndex_;
        this.coeffIndex_ = which;
        if (coeffIndex_ == 0)
        {
            // coefficient_ is centimetres per unit: 2.54 for inches, 1 for centimetres and 100 for
            // metres.
            coefficient_ = 2.54;
            if (i != 0)
            {
                // Even eighths are shown in lowest terms (2 as "1/4", 4 as "1/2", 6 as "3/4"); the
                // others, including 0, are shown as "n/8".
                if (this.eightsIndex_ == 2)
                {
                    ((CalculatorEditTwoButtonView) this.view.view).setFirstText("1/4");
                }
                else if (this.eightsIndex_ == 4)
                {
                    ((CalculatorEditTwoButtonView) this.view.view).setFirstText("1/2");
                }
                else if (this.eightsIndex_ == 6)
                {
                    ((CalculatorEditTwoButtonView) this.view.view).setFirstText("3/4");
                }
                else
                {
                    ((CalculatorEditTwoButtonView) this.view.view).setFirstText(this.eightsIndex_ + "/8");
                }
            }
            d = new String("in");
        }
        else if (coeffIndex_ == 1)
        {
            coefficient_ = 1.0;
            d = new String("cm");
        }
        else
        {
            coefficient_ = 100.0;
            d = new String("m");
        }

        ((CalculatorEditTwoButtonView) this.view.view).setSecondText(d);
        ((CalculatorEditTwoButtonView) this.view.view).buttonFirst
            .setVisibility(((coeffIndex_ == 0) ? View.VISIBLE : View.INVISIBLE));
        // Outside inches the fraction button is made invisible rather than gone, and this
        // re-render drops the eighths from value_.
        renderValue();
        ((CalculatorEditTwoButtonView) this.view.view).changeCoordinates();
    }

    public void setEightsIndex(int which)
    {
        String d = null;
        this.eightsIndex_ = which;
        // Same label rule as in setCoeffIndex; for example, 5 gives "5/8".
        if (eightsIndex_ == 2)
        {
            d = new String("1/4");
        }
        else if (eightsIndex_ == 4)
        {
            d = new String("1/2");
        }
        else if (eightsIndex_ == 6)
        {
            d = new String("3/4");

        }
        else
        {
            d = new String(eightsIndex_ + "/8");
        }
        ((CalculatorEditTwoButtonView) this.view.view).setFirstText(d);
        // Re-renders so that the new fraction is added to value_ at once.
        renderValue();

    }

    @Override
    public void setDefaultValue()
    {
        // valid_when_empty_ must be set before any renderValue, because renderValue falls back on
        // it.
        valid_when_empty_ = (hb.GetFlags() & VR2CalculatorDocument.ControlFlags.cfValidWhenEmpty.mask) != 0;
        showMetres_ = (hb.GetFlags() & VR2CalculatorDocument.ControlFlags.cfHeightboxShowMeters.mask) != 0;
        // The indices are reset so that setCoeffIndex below sees an old unit of 0, and
        // setEightsIndex(0) then sets the fraction label.
        coeffIndex_ = 0;
        eightsIndex_ = 0;
        if ((hb.GetFlags() & VR2CalculatorDocument.ControlFlags.cfHasValue.mask) != 0)
        {
            valid_ = true;
            empty_ = false;
            value_ = hb.GetValue();
            // A stored 0 is shown as an empty field, so the renderValue run by setCoeffIndex reads
            // it as empty and its validity follows valid_when_empty_.
            if (value_ == 0)
                ((CalculatorEditTwoButtonView) this.view.view).edit.setText("");
            else ((CalculatorEditTwoButtonView) this.view.view).edit
                .setText(formatValue(value_));
        }
        else
        {
            empty_ = true;
            valid_ = valid_when_empty_;
            ((CalculatorEditTwoButtonView) this.view.view).edit.setText("");

        }
        // Applies the document's unit and then the fraction; each call re-renders from the text
        // just written.
        setCoeffIndex(hb.GetUnits());
        setEightsIndex(0);

    }

    public void changeCoordinates()
    {
        ((CalculatorEditTwoButtonView) this.view.view).changeCoordinates();
    }

    @Override
    public void onSaveCache(Context contex)
    {
        // Nothing is cached for a control without a cache key.
        if (control.getCacheValue() != null && control.getCacheValue().length() > 0)
        {
            String vc = control.getCacheValue();
            SharedPreferences.Editor spe = contex
                .getSharedPreferences(SHARE_PPREFERENSE_NAME, Context.MODE_PRIVATE).edit();
            // While value_ is 0 the cached entry is removed, so the document's value comes back.
            if (value_ != 0)
            {
                // For inches the eighths are subtracted so that the stored number matches the
                // typed text: 5.375 with eightsIndex_ 3 is stored as "5.0", next to unit 0 and
                // eighths 3.
                spe.putString(vc, String.valueOf(coeffIndex_ == 0 ? value_ - eightsIndex_ / 8.0 : value_));
                spe.putInt(vc + "_vr2_coeffIndex", coeffIndex_);
                spe.putInt(vc + "_vr2_eighthsIndex", eightsIndex_);
                spe.commit();
            }
            else
                spe.remove(vc).commit();
        }

    }

    @Override
    public void redrowControllerView(Activity activity, iCalculatorBuildListener listener)
    {
        super.redrowControllerView(activity, listener);
        // Re-renders from the text once the view has been rebuilt.
        renderValue();

    }

    @Override
    public void restoreCache(Context contex)
    {
        if (control.getCacheValue() != null && control.getCacheValue().length() > 0)
        {
            String vc = control.getCacheValue();
            SharedPreferences sp = contex.getSharedPreferences(SHARE_PPREFERENSE_NAME,
                Context.MODE_PRIVATE);
            // The main key alone decides whether a restore happens; the unit and fraction keys
            // read as 0 if they are missing.
            if (sp.contains(control.getCacheValue()))
            {
                this.value_ = Double.valueOf(sp.getString(vc, ""));
                this.coeffIndex_ = sp.getInt(vc + "_vr2_coeffIndex", 0);
                this.eightsIndex_ = sp.getInt(vc + "_vr2_eighthsIndex", 0);
                if (value_ == 0)
                    ((CalculatorEditTwoButtonView) this.view.view).edit.setText("");
                else ((CalculatorEditTwoButtonView) this.view.view).edit
                    .setText(formatValue(value_));
                // coeffIndex_ has already been overwritten, so setCoeffIndex sees no change of
                // unit and skips the label refresh; setEightsIndex then sets the label and
                // re-renders, turning "5.0", unit 0 and eighths 3 back into 5.375.
                setCoeffIndex(coeffIndex_);
                setEightsIndex(eightsIndex_);
            }
        }

    }
}
