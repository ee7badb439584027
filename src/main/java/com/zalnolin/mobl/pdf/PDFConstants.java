package com.zalnolin.mobl.pdf;

import android.content.Context;

import com.zalnolin.fmslib.FMSApplication;

import java.io.File;

/**
 * Where the PDF reader keeps documents. The root is componentPath (the caller's reader cache
 * folder); documents of the library uniqID live in its "documents" folder. Preinstalled
 * documents, shipped already downloaded, sit under "preinstalled" beside them.
 */
public class PDFConstants {
	public String uniqID = "";
	public int libType;
	public String componentPath;

	public File getRootFolder(Context context) {
		return componentPath != null ? new File(componentPath) : new File(context.getFilesDir(), "jreader");
	}

	public File getDocumentsFolder(Context context) {
		return new File(new File(getRootFolder(context), "documents"), uniqID);
	}

	public File getRootPreInstalledFolder() {
		return new File(getRootFolder(FMSApplication.appContext()), "preinstalled");
	}

	public File getDocumentsFolderPreinstall() {
		return new File(new File(getRootPreInstalledFolder(), "documents"), uniqID);
	}
}
