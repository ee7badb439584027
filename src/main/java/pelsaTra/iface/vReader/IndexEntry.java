package pelsaTra.iface.vReader;

import java.util.Vector;

/**
 * One index entry: its title, its lower-case accent-free title for filtering, and its target
 * documents.
 */
public class IndexEntry {
	private String title_;
	private String flattenedTitle_;
	Vector<DocumentId> targets_ = new Vector<DocumentId>();

	IndexEntry(String title, String flattenedTitle) {
		title_ = title;
		flattenedTitle_ = flattenedTitle;
	}

	public String title() { return title_; }
	public String getFlattenedTitle() { return flattenedTitle_; }
	public int targetCount() { return targets_.size(); }
	public DocumentId targetAtIndex(int i) { return targets_.get(i); }
}
