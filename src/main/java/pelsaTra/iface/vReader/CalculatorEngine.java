package pelsaTra.iface.vReader;

import java.util.Locale;

/**
 * The calculator functions an output box can run; each returns the HTML the box shows.
 */
public class CalculatorEngine {
	/** Body-mass index from weight (value, units per kg) and height (value, cm per unit). */
	public static final int fnBodyMassIndex = 1;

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
		return String.format(Locale.ROOT, "<b>BMI %.1f</b> kg/m&sup2;", bmi);
	}
}
