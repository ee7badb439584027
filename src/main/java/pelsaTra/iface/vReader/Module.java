package pelsaTra.iface.vReader;

import android.database.Cursor;

import com.zalnolin.mobl.component.pelsaTra_2;

import java.util.Vector;

import pelsaTra.vReader.VR2Database;

/**
 * A module of the book: its name, image and the indexes (vindex rows) that belong to it.
 */
public class Module {
	private int moduleId_;
	private String name_ = "";
	private int imageId_;
	private Vector<Integer> indexIds_ = new Vector<Integer>();

	public Module(int moduleId, pelsaTra_2 vr) {
		moduleId_ = moduleId;
		VR2Database database = vr.database();
		Cursor c = database.executeRequest("SELECT name, image_id FROM module WHERE module_id=" + moduleId + ";");
		if (c != null) {
			if (c.moveToFirst()) {
				name_ = c.getString(0);
				imageId_ = c.getInt(1);
			}
			c.close();
		}
		c = database.executeRequest("SELECT index_id FROM vindex WHERE module_id=" + moduleId + " ORDER BY index_id;");
		if (c != null) {
			if (c.moveToFirst()) {
				do {
					indexIds_.add(c.getInt(0));
				} while (c.moveToNext());
			}
			c.close();
		}
	}

	public int moduleId() { return moduleId_; }
	public String name() { return name_; }

	/**
	 * Path of the module image under the bundle, e.g. "/images/00001/02"; "" without an image.
	 */
	public String getImagePath() {
		if ((imageId_ >> 24) != DocumentId.DocumentType.dtImage.code)
			return "";
		return String.format("/images/%05x/%02x", (imageId_ & 0xFFFC0) >> 6, imageId_ & 0x3F);
	}

	public int indexCount() { return indexIds_.size(); }
	public int indexIdForIndex(int i) { return indexIds_.get(i); }
}
