/*
 * Binds a numeric edit box to a double value with empty and valid states. The value is committed
 * on focus loss or an editor action, and cached in shared preferences under the control's cache
 * key. Construction applies the document's default and then any cached value, so a cached number
 * wins. Parsing accepts Java double syntax or the default-locale number format. Observers hear
 * about a commit only when the result is valid.
 */
package pelsaTra.vReader.CalculatorViewController;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.ParsePosition;

import pelsaTra.iface.vReader.VR2CalculatorDocument;
import pelsaTra.vReader.controls.iCalculatorBuildListener;

public class EditboxController extends EditableNumericController implements
		OnControllerSaveRestoreCache {
	private VR2CalculatorDocument.Editbox eb;

	public EditboxController(Activity activity, final VR2CalculatorDocument.Control ctrl,
			iCalculatorBuildListener listener) {
		super(activity, ctrl, listener);
		view = new ControlView(activity, new CalculatorEditboxView(activity,
				ctrl, listener), listener);

		eb = (VR2CalculatorDocument.Editbox) ctrl;

		// The default is applied first so that restoreCache can overwrite it with a saved value.
		setDefaultValue();

		restoreCache(activity.getApplicationContext());

		((CalculatorEditboxView) view.view).edit
				.setOnFocusChangeListener(new View.OnFocusChangeListener() {

					public void onFocusChange(View v, boolean hasFocus) {
						// Leaving the field commits the typed text.
						if (!hasFocus) {
							renderValue();
						}
					}
				});
		((CalculatorEditboxView) view.view).edit
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {

					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						renderValue();

						// Returning false leaves the event unconsumed, so default editor handling
						// still runs.
						return false;
					}
				});

	}

	public void setDefaultValue() {
		// The empty-is-valid rule comes only from the control flags and is reused when the text
		// fails to parse.
		valid_when_empty_ = 0 != (eb.GetFlags() & VR2CalculatorDocument.ControlFlags.cfValidWhenEmpty.mask);

		if (0 != (eb.GetFlags() & VR2CalculatorDocument.ControlFlags.cfHasValue.mask)) {

			empty_ = false;
			valid_ = true;
			value_ = eb.GetValue();

			((CalculatorEditboxView) view.view).edit.setText(DecimalFormat
					.getInstance().format(value_));
		} else {
			empty_ = true;
			valid_ = valid_when_empty_;
			((CalculatorEditboxView) view.view).edit.setText("");
		}
	}

	private void renderValue() {
		try {
			value_ = parseValue(((CalculatorEditboxView) view.view).edit
					.getText().toString());
			valid_ = true;
			empty_ = false;

		} catch (NumberFormatException e) {
			value_ = 0;
			empty_ = true;
			valid_ = valid_when_empty_;
		}

		// Invalid input changes the state but does not notify observers.
		if (valid_)
			notifyObservers();
	}

	/**
	 * Double.valueOf is tried first. On failure, the default-locale format must consume the whole
	 * string. For example, "1,5" in a comma-decimal locale gives 1.5, while "1.5x" stops early and
	 * the original exception is rethrown. Empty text gives null and is also rethrown.
	 */
	private static double parseValue(String text) {
		try {
			return Double.valueOf(text);
		} catch (NumberFormatException e) {
			ParsePosition pos = new ParsePosition(0);
			Number n = DecimalFormat.getInstance().parse(text, pos);
			if (n == null || pos.getIndex() != text.length())
				throw e;
			return n.doubleValue();
		}
	}

	@Override
	public void onSaveCache(Context ctx) {
		// A value is saved only with a non-empty cache key and a valid, non-empty value;
		// clearing the box removes the cached number.
		if (control.getCacheValue() != null
				&& control.getCacheValue().length() > 0) {
			if (valid_ && !empty_) {
				SharedPreferences settings = ctx.getSharedPreferences(
						SHARE_PPREFERENSE_NAME, Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.putString(control.getCacheValue(), String.valueOf(value_));
				editor.commit();
			} else if (empty_) {
				ctx.getSharedPreferences(SHARE_PPREFERENSE_NAME, Context.MODE_PRIVATE)
						.edit().remove(control.getCacheValue()).commit();
			}
		}

	}

	@Override
	public void restoreCache(Context ctx) {
		if (control.getCacheValue() != null
				&& control.getCacheValue().length() > 0) {
			SharedPreferences sharedPref = ctx.getSharedPreferences(
					SHARE_PPREFERENSE_NAME, Context.MODE_PRIVATE);

			if (sharedPref.contains(control.getCacheValue())) {
				// The value was saved with String.valueOf, so Double.valueOf reads it back
				// regardless of locale.
				value_ = Double.valueOf(sharedPref.getString(
						control.getCacheValue(), ""));
				empty_ = false;
				valid_ = true;

				((CalculatorEditboxView) view.view).edit.setText(DecimalFormat
						.getInstance().format(value_));
			}

		}

	}

}
