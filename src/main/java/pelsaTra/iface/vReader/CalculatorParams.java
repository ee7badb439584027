package pelsaTra.iface.vReader;

/**
 * The parameters an output box hands to its calculator function: a number, a boolean or a text
 * each; a parameter that is not set stays null.
 */
public class CalculatorParams {
	private Object[] params_;

	public CalculatorParams(int n) {
		params_ = new Object[n];
	}

	public void setParam(int i, Double value) { params_[i] = value; }
	public void setParam(int i, Boolean value) { params_[i] = value; }
	public void setParam(int i, String value) { params_[i] = value; }

	public int count() { return params_.length; }

	/** 0 for a parameter that is not a number. */
	public double number(int i) {
		return i < params_.length && params_[i] instanceof Double ? (Double) params_[i] : 0;
	}

	public boolean bool(int i) {
		return i < params_.length && Boolean.TRUE.equals(params_[i]);
	}
}
