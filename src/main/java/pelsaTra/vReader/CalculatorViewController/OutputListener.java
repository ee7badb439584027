package pelsaTra.vReader.CalculatorViewController;

/**
 * Told when an observed input control changes its value.
 */
public interface OutputListener {
	void subjectChanged();
}
