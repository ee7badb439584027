package pelsaTra.iface.vReader;

import android.database.Cursor;

/**
 * An image document: its image id (top byte dtImage) names the file under the bundle's images.
 */
public class VR2ImageDocument extends VR2Document {
	private int imageId_;

	public VR2ImageDocument(DocumentId docId) {
		super(docId);
		Cursor c = database.executeRequest("SELECT image_id FROM image_document WHERE document_id=" + docId.packedId + ";");
		valid_ = false;
		if (c != null) {
			if (c.moveToFirst()) {
				imageId_ = c.getInt(0);
				valid_ = true;
			}
			c.close();
		}
	}

	public int imageId() { return imageId_; }
}
