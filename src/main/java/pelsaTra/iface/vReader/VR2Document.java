/*
 * Base class for the book's document objects. The constructor reads the document row and, when the
 * database has categories, the category name. It then reads the document's calcref rows. valid_ is
 * set only when the document row exists. Subclasses call super first and then query their own
 * tables through the protected database field. All getters return values fixed at construction.
 */
package pelsaTra.iface.vReader;

import android.database.Cursor;

import com.zalnolin.mobl.component.pelsaTra_2;

import java.util.Vector;

import pelsaTra.vReader.VR2Database;

/**
 * A document row of the book: title, docref and category. Calculation references (calcref table)
 * point from a document to other documents.
 */
public class VR2Document {
	protected boolean valid_;
	protected DocumentId documentId_;
	protected VR2Database database;

	private String title_ = "";
	private String docref_ = "";
	private String categoryName_ = "";
	private Vector<DocumentId> calcRefs_ = new Vector<DocumentId>();
	private Vector<String> calcRefTitles_ = new Vector<String>();
	private int calcRefIconId_;

	public VR2Document(DocumentId docId) {
		documentId_ = docId;
		// Taken from the shared component instance; subclasses use this same field for their own
		// queries.
		database = pelsaTra_2.getInstance().database();
		Cursor c = database.executeRequest("SELECT docref, title, category_id FROM document WHERE document_id=" + docId.packedId + ";");
		if (c != null) {
			if (c.moveToFirst()) {
				valid_ = true;
				docref_ = c.getString(0);
				title_ = c.getString(1);
				int categoryId = c.getInt(2);
				// When hasDocumentCategory is false, no category lookup is made and categoryName_
				// stays "".
				if (database.hasDocumentCategory()) {
					Cursor cat = database.executeRequest("SELECT name FROM document_category WHERE category_id=" + categoryId + ";");
					if (cat != null) {
						if (cat.moveToFirst())
							categoryName_ = cat.getString(0);
						cat.close();
					}
				}
			}
			c.close();
		}
		// Runs even when the document row is missing. Ordering by rowid keeps calc references in
		// the order they were stored, and calcRefs_ and calcRefTitles_ stay parallel.
		c = database.executeRequest("SELECT target_id, title, icon_id FROM calcref WHERE document_id=" + docId.packedId + " ORDER BY rowid;");
		if (c != null) {
			if (c.moveToFirst()) {
				do {
					calcRefs_.add(new DocumentId(c.getInt(0)));
					calcRefTitles_.add(c.getString(1));
					// Each row overwrites this, so the icon of the last calcref row is kept; it is
					// 0 when there are no rows.
					calcRefIconId_ = c.getInt(2);
				} while (c.moveToNext());
			}
			c.close();
		}
	}

	public String title() { return title_; }
	public String docref() { return docref_; }
	public String categoryName() { return categoryName_; }
	public DocumentId documentId() { return documentId_; }
	public boolean isValid() { return valid_; }
	public int calcRefCount() { return calcRefs_.size(); }
	/**
	 * Returns the internal vector itself, so a caller's changes to it show up here.
	 */
	public Vector<String> calcRefTitles() { return calcRefTitles_; }
	public DocumentId documentIdForCalcRef(int index) { return calcRefs_.get(index); }
	public int getCalcrefIconId() { return calcRefIconId_; }
}
