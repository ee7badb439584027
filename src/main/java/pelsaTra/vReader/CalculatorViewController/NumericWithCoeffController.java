package pelsaTra.vReader.CalculatorViewController;

import android.app.Activity;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

import pelsaTra.iface.vReader.VR2CalculatorDocument;
import pelsaTra.vReader.controls.iCalculatorBuildListener;

/**
 * A typed number with a unit; coefficient_ converts it (units per kg, or cm per unit).
 */
public abstract class NumericWithCoeffController extends EditableNumericController {
	public double coefficient_;

	public NumericWithCoeffController(Activity activity, VR2CalculatorDocument.Control control, iCalculatorBuildListener listener) {
		super(activity, control, listener);
	}

	/** The value as shown in the box: US digits, no grouping, so that it reads back as typed. */
	protected static String formatValue(double v) {
		NumberFormat nf = DecimalFormat.getInstance(Locale.US);
		nf.setGroupingUsed(false);
		return nf.format(v);
	}
}
