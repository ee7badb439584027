/*
 * Navigation entries for documents. Each keeps the packed id of one document row. The nested kinds
 * differ only in extra data, such as an anchor or a score, and in which fragment
 * vReaderActivity.fragmentForEntry builds for them. validateEntryForDb checks that the document
 * row still exists, so a saved entry whose document has left the book can be found.
 */
package pelsaTra.iface.vReader;

import android.database.sqlite.SQLiteDatabase;

/**
 * A document shown in the reader. The nested kinds tell which fragment shows it.
 */
public class DocumentNavigationEntry extends NavigationEntry {
	private static final long serialVersionUID = 1L;

	public DocumentId document_id_;

	public DocumentNavigationEntry(DocumentId documentId) {
		document_id_ = documentId;
	}

	@Override
	public EntryType getType() {
		return EntryType.etDocument;
	}

	@Override
	public boolean validateEntryForDb(SQLiteDatabase db) {
		// This looks up the packed id in document.document_id. The nested kinds inherit the check,
		// so image, index and calculator entries are all checked against the same document table.
		return rowExists(db, "document", "document_id", document_id_.packedId);
	}

	public static class RichtextDocumentNavigationEntry extends DocumentNavigationEntry {
		private static final long serialVersionUID = 1L;
		/**
		 * This is the place inside the rich-text document to open at. fragmentForEntry copies it
		 * to the fragment's anchor.
		 */
		public String anchor_;

		public RichtextDocumentNavigationEntry(DocumentId documentId, String anchor) {
			super(documentId);
			anchor_ = anchor;
		}
	}

	/**
	 * This subclasses the rich-text entry, so the instanceof test in fragmentForEntry opens it in
	 * a RichtextDocumentFragment with its anchor.
	 */
	public static class AlgorithmDocumentNavigationEntry extends RichtextDocumentNavigationEntry {
		private static final long serialVersionUID = 1L;
		/**
		 * The constructor doesn't set this, so it starts at 0.
		 */
		public int score_;

		public AlgorithmDocumentNavigationEntry(DocumentId documentId, String anchor) {
			super(documentId, anchor);
		}
	}

	public static class IndexDocumentNavigationEntry extends DocumentNavigationEntry {
		private static final long serialVersionUID = 1L;

		public IndexDocumentNavigationEntry(DocumentId documentId) {
			super(documentId);
		}
	}

	public static class ImageDocumentNavigationEntry extends DocumentNavigationEntry {
		private static final long serialVersionUID = 1L;

		public ImageDocumentNavigationEntry(DocumentId documentId) {
			super(documentId);
		}
	}

	public static class CalculatorDocumentNavigationEntry extends DocumentNavigationEntry {
		private static final long serialVersionUID = 1L;

		public CalculatorDocumentNavigationEntry(DocumentId documentId) {
			super(documentId);
		}
	}
}
