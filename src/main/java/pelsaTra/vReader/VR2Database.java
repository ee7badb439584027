package pelsaTra.vReader;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.mobl.ComponentLocation;
import com.zalnolin.mobl.MOBL;
import com.zalnolin.mobl.component.pelsaTra_2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The book's SQLite database, the file "book.db" of the bundle. A bundled book is copied out of
 * the assets first, since SQLite can only open files.
 */
public class VR2Database {
	public static final String BOOK_FILE = "book.db";

	private SQLiteDatabase database_;

	public VR2Database(pelsaTra_2 vr) {
		try {
			File file;
			if (vr.component.location() == ComponentLocation.ComponentLocationBundled) {
				file = FMSApplication.appContext().getDatabasePath(vr.component.identifier() + ".db");
				file.getParentFile().mkdirs();
				try (InputStream in = MOBL.inputStreamForURL(vr.component.bundleURL().buildUpon().appendPath(BOOK_FILE).build());
					 OutputStream out = new FileOutputStream(file)) {
					byte[] buffer = new byte[16 * 1024];
					int len;
					while ((len = in.read(buffer)) != -1)
						out.write(buffer, 0, len);
				}
			} else {
				file = new File(vr.component.bundleURL().getPath(), BOOK_FILE);
			}
			database_ = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
		} catch (Exception e) {
			Log.e(FMSApplication.APP_LOG_TAG, "VR2Database: " + e);
		}
	}

	/**
	 * Null when the book has no database or the query fails.
	 */
	public Cursor executeRequest(String sql) {
		if (database_ == null)
			return null;
		try {
			return database_.rawQuery(sql, null);
		} catch (Exception e) {
			Log.e(FMSApplication.APP_LOG_TAG, "VR2Database: " + e.getMessage());
			return null;
		}
	}

	public SQLiteDatabase database() {
		return database_;
	}

	/**
	 * True when the book has a document_category table (with search_weight).
	 */
	public boolean hasDocumentCategory() {
		Cursor c = executeRequest("SELECT name FROM sqlite_master WHERE type='table' AND name='document_category';");
		if (c == null)
			return false;
		boolean exists = c.moveToFirst();
		c.close();
		return exists;
	}

	public void release() {
		if (database_ != null)
			database_.close();
		database_ = null;
	}
}
