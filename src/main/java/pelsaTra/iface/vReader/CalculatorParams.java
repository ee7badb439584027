package pelsaTra.iface.vReader;

/**
 * The values handed to a calculator function: numbers, booleans or texts, by position.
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

	/** 0 when the parameter is not a number. */
	public double number(int i) {
		return params_[i] instanceof Double ? (Double) params_[i] : 0;
	}

	/** False when the parameter is not a boolean. */
	public boolean bool(int i) {
		return Boolean.TRUE.equals(params_[i]);
	}
}
