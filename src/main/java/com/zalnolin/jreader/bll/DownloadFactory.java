package com.zalnolin.jreader.bll;

import android.content.Context;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.zalnolin.jreader.controls.JRIssue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Downloads an issue's document into "<issuePath>/<uniqueid>.pdf" on a worker thread. The
 * listener hears of it on that thread: start, the size in bytes, the bytes read so far, then the
 * finished issue or an error text. The file appears under its name only when it is complete.
 */
public class DownloadFactory {

	public interface OnDownloadChenged {
		void onDownloadStart();

		void onDownloadSetMax(long max);

		void onDownloadSetProgress(int progress);

		void onDownloadFinish(JRIssue issue);

		void onDownloadError(String error);
	}

	private OnDownloadChenged downloadChenged;

	public void setDownloadChenged(OnDownloadChenged downloadChenged) {
		this.downloadChenged = downloadChenged;
	}

	public void startDownloadShortly(Context context, final JRIssue issue) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				download(issue);
			}
		}, "jreader-download").start();
	}

	private void download(JRIssue issue) {
		File target = new File(issue.getIssuePath(), issue.getUniqueid() + ".pdf");
		File part = new File(issue.getIssuePath(), issue.getUniqueid() + ".part");
		downloadChenged.onDownloadStart();
		try {
			Response response = new OkHttpClient().newCall(new Request.Builder().url(issue.getUrl()).build()).execute();
			if (!response.isSuccessful()) {
				response.body().close();
				throw new Exception("HTTP " + response.code());
			}
			downloadChenged.onDownloadSetMax(response.body().contentLength());
			try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(part)) {
				byte[] buffer = new byte[8192];
				int total = 0;
				int n;
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
					total += n;
					downloadChenged.onDownloadSetProgress(total);
				}
			}
			if (!part.renameTo(target)) {
				throw new Exception("Can't save " + target);
			}
			downloadChenged.onDownloadFinish(issue);
		} catch (Exception e) {
			part.delete();
			downloadChenged.onDownloadError(e.getMessage());
		}
	}
}
