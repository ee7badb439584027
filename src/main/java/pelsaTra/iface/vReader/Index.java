/*
 * Loads one index in the constructor with three queries: the vindex title, the index_entry rows in
 * entry_id order, and the targets of those entries. Each target is attached to its entry through a
 * map from entry_id to entry object. Since everything is read during construction, getContent only
 * signals the handler. Equality and hashing use the index id alone.
 */
package pelsaTra.iface.vReader;

import android.database.Cursor;
import android.os.Handler;

import com.zalnolin.mobl.component.pelsaTra_2;

import java.util.HashMap;
import java.util.Vector;

import pelsaTra.vReader.VR2Database;

/**
 * An index (vindex row) with its entries (index_entry) and their targets (index_entry_target).
 */
public class Index {
	private int indexId_;
	private String title_ = "";
	private Vector<IndexEntry> entries_ = new Vector<IndexEntry>();

	public Index(int indexId, pelsaTra_2 vr) {
		indexId_ = indexId;
		VR2Database database = vr.database();
		Cursor c = database.executeRequest("SELECT title FROM vindex WHERE index_id=" + indexId + ";");
		if (c != null) {
			if (c.moveToFirst())
				title_ = c.getString(0);
			c.close();
		}
		// Maps each entry_id to its entry object, so the target query can attach each target
		// without searching entries_.
		HashMap<Integer, IndexEntry> byId = new HashMap<Integer, IndexEntry>();
		// Ordering by entry_id fixes the positions that entryForIndex and size use.
		c = database.executeRequest("SELECT entry_id, title, flattened_title FROM index_entry WHERE index_id=" + indexId + " ORDER BY entry_id;");
		if (c != null) {
			if (c.moveToFirst()) {
				do {
					IndexEntry entry = new IndexEntry(c.getString(1), c.getString(2));
					entries_.add(entry);
					byId.put(c.getInt(0), entry);
				} while (c.moveToNext());
			}
			c.close();
		}
		// The join keeps only targets of entries in this index. Ordering by rowid keeps each
		// entry's targets in the order they were stored.
		c = database.executeRequest("SELECT t.entry_id, t.document_id FROM index_entry_target t, index_entry e WHERE t.entry_id = e.entry_id AND e.index_id=" + indexId + " ORDER BY t.rowid;");
		if (c != null) {
			if (c.moveToFirst()) {
				do {
					byId.get(c.getInt(0)).targets_.add(new DocumentId(c.getInt(1)));
				} while (c.moveToNext());
			}
			c.close();
		}
	}

	public int size() { return entries_.size(); }
	public IndexEntry entryForIndex(int i) { return entries_.get(i); }
	public String title() { return title_; }

	/**
	 * The entries are read when the index is made; the handler is told that they are there.
	 */
	public void getContent(Handler handler) {
		// Sends message 0 at once, because the constructor has already read all the data.
		handler.sendEmptyMessage(0);
	}

	@Override
	public boolean equals(Object o) {
		return (o instanceof Index) && ((Index) o).indexId_ == indexId_;
	}

	@Override
	public int hashCode() {
		return indexId_;
	}
}
