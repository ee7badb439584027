/*
 * Shares the task's attachment through a mail app the user picks in the system chooser, with the
 * document's title as the subject and msg as the body.
 */
package pelsaTra.vReader.share;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import org.zalvatec.component.vreader.R;

import pelsaTra.iface.vReader.VR2Document;

/**
 * Sends the attachment through a mail app the user picks.
 */
public class EmailTask extends ShareTask {
	/**
	 * The body text; it stays empty unless a caller sets it before execute.
	 */
	public String msg = "";

	public EmailTask(VR2Document document) {
		super(document);
	}

	protected String mimeType() {
		return "application/zip";
	}

	@Override
	protected void executeTask(Context activity) {
		// The attachment goes out as a content URI through the FileProvider whose authority comes
		// from the string resource; the read grant added below lets the chosen app open it.
		Uri uri = FileProvider.getUriForFile(activity, activity.getString(R.string.share_fileprovider), attachment);
		Intent email = new Intent(Intent.ACTION_SEND);
		// Subclasses change only the MIME type: ImageEmailTask sends a PNG, this class a zip.
		email.setType(mimeType());
		email.putExtra(Intent.EXTRA_SUBJECT, name);
		email.putExtra(Intent.EXTRA_TEXT, msg);
		email.putExtra(Intent.EXTRA_STREAM, uri);
		email.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		activity.startActivity(Intent.createChooser(email, activity.getString(R.string.device_choose_email_client)));
	}
}
