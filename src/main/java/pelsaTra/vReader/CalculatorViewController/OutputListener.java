package pelsaTra.vReader.CalculatorViewController;

/**
 * Told that an input it reads has changed.
 */
public interface OutputListener {
	void subjectChanged();
}
