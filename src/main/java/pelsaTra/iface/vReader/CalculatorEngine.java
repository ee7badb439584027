package pelsaTra.iface.vReader;

import java.util.Locale;

/**
 * The calculator functions an output box can run; each returns the HTML the box shows.
 */
public class CalculatorEngine {
	/**
	 * Body-mass index from weight (value, units per kg) and height (value, cm per unit), with its
	 * category (Asian cut-offs when the fifth parameter is true) and the gain recommended in
	 * pregnancy for it (twins when the sixth is 2).
	 */
	public static final int fnBodyMassIndex = 1;

	private static final String[] CATEGORIES = { "Underweight", "Normal weight", "Overweight", "Obese" };
	/** Recommended total gain in pregnancy, in lb, by category: singleton, twins. */
	private static final int[][][] GAIN = { { { 28, 40 }, { 25, 35 }, { 15, 25 }, { 11, 20 } },
			{ null, { 37, 54 }, { 31, 50 }, { 25, 42 } } };

	public static String runCalculatorProgram(int function, CalculatorParams params) {
		switch (function) {
			case fnBodyMassIndex:
				return bodyMassIndex(params);
			default:
				return "";
		}
	}

	private static String bodyMassIndex(CalculatorParams params) {
		if (params.count() < 4 || params.number(1) == 0)
			return "";
		double kg = params.number(0) / params.number(1);
		double metres = params.number(2) * params.number(3) / 100.0;
		if (kg <= 0 || metres <= 0)
			return "Enter weight and height.";
		double bmi = kg / (metres * metres);
		double[] cutOffs = params.count() > 4 && params.bool(4) ? new double[] { 18.5, 23, 27.5 } : new double[] { 18.5, 25, 30 };
		int category = 0;
		while (category < cutOffs.length && bmi >= cutOffs[category])
			category++;
		int[] gain = GAIN[params.count() > 5 && params.number(5) >= 2 ? 1 : 0][category];
		return String.format(Locale.ROOT, "<b>BMI %.1f</b> kg/m&sup2;<br/>%s<br/>", bmi, CATEGORIES[category])
				+ (gain == null ? "No recommended gain in pregnancy for this category."
				: String.format(Locale.ROOT, "Recommended gain in pregnancy: %d&ndash;%d lb", gain[0], gain[1]));
	}
}
