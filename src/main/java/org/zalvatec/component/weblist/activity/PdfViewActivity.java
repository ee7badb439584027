/*
 * Displays a PDF named by the intent extras "title" and "url". The URL maps to a file in the
 * documents folder: an existing file is opened at once, otherwise DownloadFactory fetches it. The
 * download callbacks drive a horizontal progress dialog and open the file when the download
 * finishes. Pages are rendered by a PDFRenderManager through a PDFPageAdapter inside a
 * DocumentReaderView. Each page change posts its number to handlerShowLable, which fades in a "n
 * of total" label and starts a 3-second Timer whose task messages handlerHideLable to fade the
 * label out. onDestroy sets a flag checked by the finish callback, dismisses the dialog and
 * releases the render core.
 */
package org.zalvatec.component.weblist.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.bll.ApplicationPDB;
import com.zalnolin.fmslib.ui.FMSTextView;
import com.zalnolin.jreader.bll.DownloadFactory;
import com.zalnolin.jreader.controls.JRIssue;
import com.zalnolin.jreader.pdf.PDFPageAdapter;
import com.zalnolin.jreader.pdf.PDFRenderManager;
import com.zalnolin.jreader.views.DocumentReaderView;
import com.zalnolin.jreader.views.ReaderView;
import com.zalnolin.mobl.MOBL;
import com.zalnolin.mobl.pdf.PDFConstants;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import org.zalvatec.absmodel.ui.activity.BaseAppletActivity;
import org.zalvatec.component.weblist.R;

public class PdfViewActivity extends BaseAppletActivity implements DownloadFactory.OnDownloadChenged, PDFRenderManager.iCatchOutOfMemory {
	ViewGroup containerForPDF;
	ViewGroup parentContainer;
	LinearLayout lin_cont;
	private String fileName;
	private PDFRenderManager core;
	private Activity mContext;
	private PDFPageAdapter mDocViewAdapter;
	private ReaderView docView;
	private RelativeLayout lancherLayout;
	/**
	 * Orientation captured when the PDF is opened; createUI compares it with the stored
	 * "orientation" preference.
	 */
	private int mOrientation;
	private Timer menuDisappearanceTimer;
	private ProgressDialog progressDialogDownload;
	
	private ProgressDialog dialogprogress=null;
	private DownloadFactory downloadFactory;
	/**
	 * Lets hideLableView fade out only a label that was shown, so repeated hide messages do
	 * nothing.
	 */
	private boolean isLableVisible=false;
	/**
	 * Set in onDestroy so a download that finishes afterwards does not try to open the PDF.
	 */
	private boolean isDestroyedActivity=false;
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.v(FMSApplication.APP_LOG_TAG,"Config change: pdfviewer");
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext=this;
		
		// Phones are locked to portrait; larger screens follow the sensor.
		if (isPhoneDevice()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}
		
		setContentView(R.layout.web_list_pdf_layout);
		// The starting intent must carry extras, or getString is called on null.
		Bundle bundle=getIntent().getExtras();
		String title=bundle.getString("title");
		String url=bundle.getString("url");
		setTitle(title);
		parentContainer = (ViewGroup) findViewById(R.id.relativeRootContainer1).getParent();
		containerForPDF = (ViewGroup) findViewById(R.id.relativeRootContainer1);

		PDFConstants pconst=new PDFConstants();
		pconst.uniqID="";
		pconst.libType=1;
		
		// The cache folder is created if absent and handed to the PDF library as its component
		// path.
		File folderCache = new File(MOBL.pathForCaches(), "jreader_cache");
        if (!folderCache.exists()) {
            folderCache.mkdirs();
        }
        pconst.componentPath=folderCache.getAbsolutePath();
		
		// The app root folder is preferred, then the preinstalled folder; if neither exists
		// documentRoot stays null and nothing is opened or downloaded.
		File rootFolder = pconst.getRootFolder(this);
		File documentRoot = null;
		if (rootFolder.exists()) {
			documentRoot = pconst.getDocumentsFolder(this);
		} else if (pconst.getRootPreInstalledFolder().exists()) {
			documentRoot = pconst.getDocumentsFolderPreinstall();
		}
		
		downloadFactory = new DownloadFactory();
		downloadFactory.setDownloadChenged(this);
		
		lancherLayout = (RelativeLayout) findViewById(R.id.relativeLancherContaier);
		lancherLayout.removeAllViews();
		
		
	    if(documentRoot!=null) {
	    	documentRoot.mkdirs();
	    	JRIssue issue = new JRIssue(url, documentRoot.getAbsolutePath(),
					title);
			// The local file is documentRoot/uniqueid.pdf; startPDFIssue rebuilds the same path
			// from the issue, so the download must write there.
			String universalPath = documentRoot.getAbsolutePath() + "/"
					+ issue.getUniqueid();
			final File pdfFile = new File(universalPath + ".pdf");

			Log.v(FMSApplication.APP_LOG_TAG, "begin: " + pdfFile.getAbsolutePath());
			if (pdfFile.exists()) {
				run_pdf(pdfFile.getAbsolutePath());
			} else {
				downloadFactory.startDownloadShortly(this, issue);
			}	
	    }
	    
	}
	
	
	/**
	 * A device counts as a phone if ApplicationPDB says so or if its shorter side is under 600
	 * pixels, e.g. 540x960 gives 540 and is a phone, while 1200x1920 is not unless the flag is
	 * set.
	 */
	public boolean isPhoneDevice() {
		Display display = getWindowManager().getDefaultDisplay(); 
		int screenWidthPixel=display.getWidth();
		int screenHeightPixel=display.getHeight();		 
		int minSizePixel=Math.min(screenWidthPixel, screenHeightPixel);		
		return ApplicationPDB.getInstance().isPohone() || minSizePixel<600;
	}
	
	/**
	 * If the render core cannot be built, the activity finishes instead of showing an empty view.
	 */
	private void run_pdf(String filePath) {
		core = getPdfCore(filePath);
		if (core == null) {
			mContext.finish();
			return;
		}
		mOrientation = getResources().getConfiguration().orientation;
		createUI();
	}

	
	private PDFRenderManager getPdfCore(String filePath) {
		Uri uri = Uri.parse(filePath);
		Log.v(FMSApplication.APP_LOG_TAG,"file name: " + filePath);
		fileName = filePath;
		// The encoded path is decoded, so percent escapes become characters, e.g. "/a/b%20c.pdf"
		// opens "/a/b c.pdf".
		return openFile(Uri.decode(uri.getEncodedPath()));
	}

	private void createUI() {

		if (core == null)
			return;
			// Reports each page change as a 1-based number, e.g. child 0 sends "1", unless the
			// core has been released.
			docView = new DocumentReaderView(mContext) {
				@Override
				public void onMoveToChild(View view, int i) {
					if (core == null)
						return;
					super.onMoveToChild(view, i);
					
					Message msg = new Message();
					msg.obj = String.valueOf(i + 1);
					handlerShowLable.sendMessage(msg);
				}
			};
			((DocumentReaderView) docView).setHorizontalScrollType(false);
			mDocViewAdapter = new PDFPageAdapter(mContext, core);

			docView.setAdapter(mDocViewAdapter);

			View pageLableView=containerForPDF.findViewById(R.id.LayoutPageLable);
			// Alpha 150 of 255 keeps the page label background partly transparent.
			pageLableView.getBackground().setAlpha(LABEL_BACKGROUND_ALPHA);

			SharedPreferences prefs = mContext.getPreferences(Activity.MODE_PRIVATE);
			int layout_orientation = prefs.getInt("orientation",
					mOrientation);
			// Every branch shows index 0, so the document always opens at its first page whatever
			// orientation is stored.
			if (layout_orientation == mOrientation)
				docView.setDisplayedViewIndex(0);
			else if (layout_orientation == Configuration.ORIENTATION_PORTRAIT)
				docView.setDisplayedViewIndex(0);
			else
				docView.setDisplayedViewIndex(0);

			
			RelativeLayout contentLayout=new RelativeLayout(mContext);
			contentLayout.addView(docView);
			contentLayout.setBackgroundResource(R.drawable.pdfreader_bg);
			containerForPDF.addView(contentLayout);
			// The content layout is added after the label, so the label is brought to the front to
			// stay visible above the pages.
			pageLableView.bringToFront();
	}

	
	private PDFRenderManager openFile(String filename) {
		int lastSlashPos = filename.lastIndexOf('/');
		// Only the last path segment is kept, e.g. "/x/y/abc.pdf" gives "abc.pdf"; a name without
		// a slash is kept whole.
		fileName = new String(lastSlashPos == -1 ? filename : filename
				.substring(lastSlashPos + 1));
		Log.d(FMSApplication.APP_LOG_TAG, "Trying to open " + filename);
		try {
			// Any exception from the constructor is logged and turned into a null return, which
			// run_pdf treats as failure.
			core = new PDFRenderManager(filename, this);
		} catch (Exception e) {
			Log.e(FMSApplication.APP_LOG_TAG, "get core failed", e);
			return null;
		}
		return core;
	}

	public void showLableView(String mes) {

		FMSTextView textView = (FMSTextView) findViewById(R.id.TextViewMessage);
		// Shows the current page against the total, e.g. "3 of 12".
		textView.setText(mes + " of " + core.countPages());

		AlphaAnimation lableInAnimation = new AlphaAnimation(0, 1);
		lableInAnimation.setDuration(200);
		// fillAfter keeps the label opaque after the 200 ms fade-in instead of snapping back.
		lableInAnimation.setFillAfter(true);

		findViewById(R.id.LayoutPageLable).startAnimation(lableInAnimation);
		// Restarts the hide timer, so the label stays up for 3 seconds after the latest page
		// change.
		menuDisappearanceTimerRun();
		isLableVisible=true;
	}
	
	public void hideLableView() {
		if(isLableVisible){
			AlphaAnimation lableInAnimation = new AlphaAnimation(1, 0);
			lableInAnimation.setDuration(500);
			lableInAnimation.setFillAfter(true);
			findViewById(R.id.LayoutPageLable).startAnimation(lableInAnimation);
			isLableVisible=false;	
		}
		
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}


	
	private static final int LABEL_BACKGROUND_ALPHA=150;
	
	
	
	public Handler handlerShowLable = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (msg.obj != null) {
				// Cancels the pending hide before the label is shown again for the new page.
				if (menuDisappearanceTimer != null) {
					menuDisappearanceTimer.cancel();
				}
				showLableView(msg.obj.toString());
			}
		}
	};

	
	
	public Handler handlerHideLable = new Handler(new Handler.Callback() {		
		@Override
		public boolean handleMessage(Message msg) {
			if (menuDisappearanceTimer != null) {
				menuDisappearanceTimer.cancel();
			}			
			hideLableView();

			// Returning false lets the Handler's own handleMessage run as well.
			return false;
		}
	});

	/**
	 * The TimerTask runs on the Timer's thread, so it posts to handlerHideLable instead of
	 * changing views itself.
	 */
	private void menuDisappearanceTimerRun() {
		if (menuDisappearanceTimer != null) {
			menuDisappearanceTimer.cancel();
		}		
		menuDisappearanceTimer = new Timer();
		menuDisappearanceTimer.schedule(new TimerTask() {
			@Override
			public void run() {	
				handlerHideLable.sendEmptyMessage(0);
			}
		}, 3000);
	}

	@Override
	public void onDownloadStart() {
		// Each download callback wraps its dialog work in runOnUiThread, so the dialog is touched
		// on the UI thread whichever thread reports.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				progressDialogDownload = new ProgressDialog(
						PdfViewActivity.this);
				progressDialogDownload
						.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				progressDialogDownload.setMessage(getString(R.string.jreader_dialog_downloading));
				progressDialogDownload.setCancelable(false);
				progressDialogDownload.setIndeterminate(false);
				progressDialogDownload.show();
				// An empty number format hides the count text next to the bar.
				progressDialogDownload.setProgressNumberFormat("");
			}
		});
	}

	@Override
	public void onDownloadSetMax(final long max) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				progressDialogDownload.setIndeterminate(false);
				progressDialogDownload.setMax((int) max);
			}
		});
	}

	@Override
	public void onDownloadSetProgress(final int progress) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				progressDialogDownload.setProgress(progress);

			}
		});
	}

	@Override
	public void onDownloadFinish(final JRIssue issue) {

		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (isDestroyedActivity)
					return;
				// The bar is filled to its maximum before the dialog closes.
				progressDialogDownload.setProgress(progressDialogDownload
						.getMax());
				progressDialogDownload.dismiss();
				startPDFIssue(issue);
			}
		});

	}

	@Override
	public void onDownloadError(final String error) {

		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Checked for null because an error can arrive before the start callback has
				// created the dialog.
				if(progressDialogDownload!=null)
					progressDialogDownload.dismiss();
				Toast.makeText(mContext, error, Toast.LENGTH_LONG).show();
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		isDestroyedActivity = true;
		// The dialog is dismissed here so it is not left attached to a destroyed window.
		if (progressDialogDownload != null) {
			progressDialogDownload.dismiss();
		}
		if (core != null) {
			core.onDestroy();
		}
		core = null;

		System.gc();
	}

	private void startPDFIssue(JRIssue issue) {
		String universalPath = issue.getIssuePath() + "/"
				+ issue.getUniqueid();
		File pdfFile = new File(universalPath + ".pdf");
		Log.v(FMSApplication.APP_LOG_TAG, "startPDFIssue: " + issue.getIssuePath() + ".pdf");
		// If the downloaded file is not at the expected path, nothing is opened and the activity
		// stays without a document.
		if (pdfFile.exists())
			run_pdf(pdfFile.getAbsolutePath());
	}

	@Override
	public void catchOutOfMemoryException(final int currentPage) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				
			}
		});
	}
}
