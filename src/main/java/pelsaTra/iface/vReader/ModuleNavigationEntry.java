/*
 * Navigation entry for a module's index list. It keeps the module id and the shown index id, and
 * counts as valid only while both rows still exist.
 */
package pelsaTra.iface.vReader;

import android.database.sqlite.SQLiteDatabase;

/**
 * A module's index list, open on one of its indexes.
 */
public class ModuleNavigationEntry extends NavigationEntry {
	private static final long serialVersionUID = 1L;

	public int module_id_;
	/**
	 * This is an index_id from vindex, not a position in the module's index list.
	 */
	public int current_index_;

	public ModuleNavigationEntry(int moduleId, int indexId) {
		module_id_ = moduleId;
		current_index_ = indexId;
	}

	@Override
	public EntryType getType() {
		return EntryType.etModule;
	}

	@Override
	public boolean validateEntryForDb(SQLiteDatabase db) {
		return rowExists(db, "module", "module_id", module_id_) && rowExists(db, "vindex", "index_id", current_index_);
	}
}
