package pelsaTra.iface.vReader;

import com.zalnolin.fmslib.FMSPreferences;
import com.zalnolin.mobl.component.pelsaTra_2;

/**
 * The reader's note for each document of the open book, kept in a preferences file per book.
 */
public class NoteDatabase {

	private static String file() {
		return "vReaderNotes_" + pelsaTra_2.getInstance().component.identifier();
	}

	/**
	 * "" when the document has no note.
	 */
	public static String getNote(DocumentId documentId) {
		return FMSPreferences.preferenceString(file(), String.valueOf(documentId.packedId));
	}

	/**
	 * An empty note removes the document's note.
	 */
	public static void setNote(DocumentId documentId, String note) {
		FMSPreferences.setPreferenceString(file(), String.valueOf(documentId.packedId), note.length() > 0 ? note : null);
	}
}
