package pelsaTra.iface.vReader;

import com.zalnolin.fmslib.FMSPreferences;

/**
 * Numbered slots of reader state kept in the preferences file "vReaderPersistentState".
 */
public class PersistentState {
	private static final String PREFERENCES = "vReaderPersistentState";

	public static void Clear(int slot) {
		FMSPreferences.removePreference(PREFERENCES, String.valueOf(slot));
	}
}
