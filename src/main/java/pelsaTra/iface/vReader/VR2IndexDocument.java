/*
 * Reads an index document's entries from index_document_entry in rowid order into two parallel
 * lists, so the title and href at one position describe the same link.
 */
package pelsaTra.iface.vReader;

import android.database.Cursor;

import java.util.Vector;

/**
 * An index document: a list of titled links, each href "<packedId>#<anchor>".
 */
public class VR2IndexDocument extends VR2Document {
	private Vector<String> titles_ = new Vector<String>();
	private Vector<String> hrefs_ = new Vector<String>();

	public VR2IndexDocument(DocumentId docId) {
		super(docId);
		Cursor c = database.executeRequest("SELECT title, href FROM index_document_entry WHERE document_id=" + docId.packedId + " ORDER BY rowid;");
		if (c != null) {
			if (c.moveToFirst()) {
				do {
					titles_.add(c.getString(0));
					hrefs_.add(c.getString(1));
				} while (c.moveToNext());
			}
			c.close();
		}
	}

	public int entryCount() { return titles_.size(); }
	public String titleForEntry(int i) { return titles_.get(i); }
	/**
	 * Returns the href string exactly as stored; it isn't split into id and anchor here.
	 */
	public String hrefForEntry(int i) { return hrefs_.get(i); }
}
