package org.zalvatec.component.immunizations.comp.immunisation_component;

import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.jreader.controls.JRIssue;
import com.zalnolin.mobl.MOBL;
import com.zalnolin.mobl.pdf.JReaderSimpleListActivity;
import com.zalnolin.mobl.pdf.PDFConstants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.zalvatec.component.immunizations.bll.ImmunisationFactory;

/**
 * Shows the component's PDF named by the "basename" extra ("<basename>.pdf" in the bundle) in the
 * app's PDF reader, titled by "act_title". The bundled file is copied once into the reader's
 * documents folder under the name the reader gives that URL, so the reader opens it as already
 * downloaded.
 */
public class ImmunisationPdfView extends JReaderSimpleListActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Uri pdf = Uri.withAppendedPath(ImmunisationFactory.getInstance(this).getComponentURL(),
				getIntent().getStringExtra("basename") + ".pdf");
		getIntent().putExtra("url", pdf.toString());
		getIntent().putExtra("title", getIntent().getStringExtra("act_title"));
		copyToReader(pdf);
		super.onCreate(savedInstanceState);
	}

	private void copyToReader(Uri pdf) {
		PDFConstants constants = new PDFConstants();
		constants.componentPath = new File(MOBL.pathForCaches(), "jreader_cache").getAbsolutePath();
		File folder = constants.getDocumentsFolder(this);
		File target = new File(folder, new JRIssue(pdf.toString(), folder.getAbsolutePath(), null).getUniqueid() + ".pdf");
		if (target.exists()) {
			return;
		}
		folder.mkdirs();
		try (InputStream in = MOBL.inputStreamForURL(pdf); OutputStream out = new FileOutputStream(target)) {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
		} catch (Exception e) {
			Log.e(FMSApplication.APP_LOG_TAG, "PDF not copied: " + pdf, e);
			target.delete();
		}
	}
}
