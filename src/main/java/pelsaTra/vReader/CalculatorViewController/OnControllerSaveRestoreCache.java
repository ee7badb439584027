package pelsaTra.vReader.CalculatorViewController;

import android.content.Context;

/**
 * A control that keeps its value between openings, in the shared preferences named here, under
 * its control's cache key.
 */
public interface OnControllerSaveRestoreCache {
	String SHARE_PPREFERENSE_NAME = "vreader_calculator_values";

	void onSaveCache(Context context);

	void restoreCache(Context context);
}
