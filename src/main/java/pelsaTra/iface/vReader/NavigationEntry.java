package pelsaTra.iface.vReader;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.Serializable;

/**
 * One step of the reader's navigation, saved between runs by VR2NavigationStack.
 */
public abstract class NavigationEntry implements Serializable {
	private static final long serialVersionUID = 1L;

	public enum EntryType {
		etDocument,
		etModule,
		etModuleList,
		etBook,
		etBlank
	}

	public abstract EntryType getType();

	/**
	 * True when what the entry points at is still in the book's database.
	 */
	public boolean validateEntryForDb(SQLiteDatabase db) {
		return true;
	}

	static boolean rowExists(SQLiteDatabase db, String table, String column, int id) {
		Cursor c = db.rawQuery("SELECT " + column + " FROM " + table + " WHERE " + column + " = ?", new String[] { String.valueOf(id) });
		boolean exists = c.moveToFirst();
		c.close();
		return exists;
	}
}
