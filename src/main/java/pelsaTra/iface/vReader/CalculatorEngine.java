package pelsaTra.iface.vReader;

/**
 * The calculator functions that output boxes name by number; each returns the HTML the box shows.
 */
public class CalculatorEngine {
	public static final int FUNCTION_BODY_MASS_INDEX = 1;

	private static final String[] CATEGORIES = { "Underweight", "Normal weight", "Overweight", "Obese" };
	/** Recommended total gain in pregnancy (lb) by category: singleton, then twins. */
	private static final int[][] SINGLETON_GAIN = { { 28, 40 }, { 25, 35 }, { 15, 25 }, { 11, 20 } };
	private static final int[][] TWINS_GAIN = { null, { 37, 54 }, { 31, 50 }, { 25, 42 } };

	public static String runCalculatorProgram(int function, CalculatorParams params) {
		switch (function) {
			case FUNCTION_BODY_MASS_INDEX:
				return bodyMassIndex(params);
			default:
				return "Unknown calculator function " + function;
		}
	}

	/**
	 * Parameters: weight and its unit coefficient (units per kg), height and its unit coefficient
	 * (cm per unit), Asian cut-offs (boolean), number of fetuses (1 or 2).
	 */
	private static String bodyMassIndex(CalculatorParams params) {
		double kg = params.number(1) == 0 ? 0 : params.number(0) / params.number(1);
		double m = params.number(2) * params.number(3) / 100;
		if (kg <= 0 || m <= 0)
			return "Enter weight and height.";
		double bmi = kg / (m * m);
		double[] cutOffs = params.bool(4) ? new double[] { 18.5, 23, 27.5 } : new double[] { 18.5, 25, 30 };
		int category = 0;
		while (category < cutOffs.length && bmi >= cutOffs[category])
			category++;
		StringBuilder html = new StringBuilder();
		html.append(String.format("<b>BMI: %.1f kg/m&sup2;</b><br/>%s", bmi, CATEGORIES[category]));
		int[] gain = (params.number(5) >= 2 ? TWINS_GAIN : SINGLETON_GAIN)[category];
		if (gain == null)
			html.append("<br/>No recommended gain for this category.");
		else
			html.append(String.format("<br/>Recommended gain in pregnancy: %d&ndash;%d lb (%.1f&ndash;%.1f kg)",
					gain[0], gain[1], gain[0] / 2.2, gain[1] / 2.2));
		return html.toString();
	}
}
