package pelsaTra.vReader.CalculatorViewController;

import android.content.Context;

/**
 * A control whose value is kept in the preferences under its cache key.
 */
public interface OnControllerSaveRestoreCache {
	String SHARE_PPREFERENSE_NAME = "vReaderCalculatorValues";

	void onSaveCache(Context context);

	void restoreCache(Context context);
}
