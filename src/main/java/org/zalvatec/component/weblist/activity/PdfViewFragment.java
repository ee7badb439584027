/*
 * Shows a PDF inside a fragment. onActivityCreated reads the title and URL from the arguments and
 * looks for a copy already saved in the documents folder. If one exists it opens it at once;
 * otherwise it starts a download whose callbacks drive a progress dialog and open the file when
 * done. Opening builds a PDFRenderManager, wraps it in a page adapter and a DocumentReaderView
 * placed in containerForPDF, and restores the last page from the activity's preferences. Each page
 * change fades in a "page X of N" label, and a three-second timer fades it out again. onCreateView
 * must run first, because later steps use the view, textViewTitle and containerForPDF that it
 * sets.
 */
package org.zalvatec.component.weblist.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.bll.ApplicationPDB;
import com.zalnolin.fmslib.ui.FMSButton;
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

import org.zalvatec.component.weblist.R;
import org.zalvatec.component.weblist.bll.Web_list_Manager;

public class PdfViewFragment extends Fragment implements DownloadFactory.OnDownloadChenged, PDFRenderManager.iCatchOutOfMemory {

	private static final String TAG = "PdfViewFragment";

	/**
	 * Create a new instance of PdfViewFragment with the given index, title
	 * and PDF url.
	 */
	public static PdfViewFragment newInstance(Context context, int index, String title, String url, View.OnClickListener onClickListenerButtonACM) {
		// The click listener is kept in a field, not in the arguments bundle, because a bundle
		// holds only parcelable data.
		PdfViewFragment f = new PdfViewFragment();
		f.onClickListenerButtonACM=onClickListenerButtonACM;
		Bundle args = new Bundle();
		args.putInt("index", index);
		args.putString("title", title);
		args.putString("url", url);
		f.setArguments(args);

		return f;
	}

	/**
	 * Falls back to 0 when no "index" argument was given.
	 */
	public int getShownIndex() {
		return getArguments().getInt("index", 0);
	}
	private RelativeLayout lancherLayout;

	private DownloadFactory downloadFactory;
	private ProgressDialog progressDialogDownload;
	private Context mContext;
	private String fileName;
	private PDFRenderManager core;
	private ReaderView docView;
	private PDFPageAdapter mDocViewAdapter;
	private ProgressDialog dialogprogress = null;

	private boolean isLableVisible = false;

    private int mOrientation;
	
	Bundle bundel;
	
	private View.OnClickListener onClickListenerButtonACM;
	private FMSButton btn;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		mContext = getActivity();
		// Phones are locked to portrait; other devices follow the sensor.
		if(isPhoneDevice())
	    {
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	    }else{
	    	getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
	    }

	        
			view =  inflater.inflate(R.layout.web_list_pdf_content, container, false);
			textViewTitle = (FMSTextView)view.findViewById(R.id.TextViewTitle);
			textViewTitle.setGravity(Gravity.CENTER);
			
		btn = (FMSButton) view.findViewById(R.id.button_social);
		
	
		btn.setText(Web_list_Manager.getInstance(getActivity()).getSplitViewButtonTitle());
		btn.setOnClickListener(onClickListenerButtonACM);
		
		// The split-view button shows only in portrait; onConfigurationChanged applies the same
		// rule after rotation.
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
			btn.setVisibility(View.VISIBLE);
		}else{
			btn.setVisibility(View.GONE);
		}
		// containerForPDF later receives the reader view in createUI; parentContainer is the view
		// that encloses it.
		parentContainer =(ViewGroup) view.findViewById(R.id.relativeRootContainer1).getParent();
		containerForPDF=(ViewGroup) view.findViewById(R.id.relativeRootContainer1);
	
		return view;
	}
	
	

	public boolean isPhoneDevice() {
		return ApplicationPDB
				.getInstance().isPohone() ;
	}



	/**
	 * In portrait, mContext is cast to WebMasterListActivity, so the fragment must be hosted by
	 * that activity. btn must already exist from onCreateView.
	 */
	public void onConfigurationChanged(android.content.res.Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
			btn.setVisibility(View.VISIBLE);
			((WebMasterListActivity)mContext).onRightMovement();
		}else{
			btn.setVisibility(View.GONE);
		}
		// The reader view exists only once a PDF has been opened
		if (docView != null)
			docView.onConfigurationChanged();
	};

	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// When arguments exist they replace the saved state, so the title and URL always come from
		// the values given to newInstance.
		if(getArguments()!=null) 
		savedInstanceState = getArguments();
		
		 PDFConstants pdfConstants = new PDFConstants();
		
		if (savedInstanceState != null )
		if (pdfConstants != null  && savedInstanceState != null)
			if( savedInstanceState.getString("url")!= null )
		{
		    // Get value of the string argument passed to this fragment
			String Title = savedInstanceState.getString("title");
			String url = savedInstanceState.getString("url");
			
			textViewTitle.setText(Title);


			String uniqID = "";
			int libraryType = 1;

			pdfConstants.uniqID = uniqID;
			pdfConstants.libType = libraryType;

			// A jreader_cache folder under the MOBL cache path is created if missing and passed to
			// the reader as its component path.
			File cache = new File(MOBL.pathForCaches(), "jreader_cache");
			if (!cache.exists())
			    cache.mkdirs();

			pdfConstants.componentPath = cache.getAbsolutePath();

			File downloadFolder = null;
			File documentFolder = null;

			// The regular root folder wins if it exists; otherwise the preinstalled root is tried.
			// If neither exists, documentFolder stays null and the PDF is neither opened nor
			// downloaded.
			downloadFolder = pdfConstants.getRootFolder(getActivity());
			if (downloadFolder.exists()) {
			    documentFolder = pdfConstants.getDocumentsFolder(getActivity());
			} else {
			    downloadFolder = pdfConstants.getRootPreInstalledFolder();
			    if (downloadFolder.exists())
				documentFolder = pdfConstants.getDocumentsFolderPreinstall();
			}

			// The fragment registers itself as the download listener, so the onDownload* callbacks
			// below report progress and the result.
			downloadFactory = new DownloadFactory();
			downloadFactory.setDownloadChenged(this);

			lancherLayout = (RelativeLayout) view.findViewById(R.id.relativeLancherContaier);
			lancherLayout.removeAllViews();
	
	
			if (documentFolder != null) {
				documentFolder.mkdirs();
			    JRIssue jrIssue = new JRIssue(url, documentFolder.getAbsolutePath(), Title );
	
			    // The local copy lives at documents folder + "/" + the issue's unique id + ".pdf";
			    // startPDFIssue builds the same path after a download.
			    String linkpath = documentFolder.getAbsolutePath() + "/" + jrIssue.getUniqueid();
	
			    File tempFile = new File(linkpath + ".pdf");
			    if (tempFile.exists()) {
				run_pdf(tempFile.getAbsolutePath());
			    } else {
				downloadFactory.startDownloadShortly(getActivity(), jrIssue);
			    }
			}

		}
	    
	}
	
	/**
	 * If the render manager cannot be created, the host activity is finished instead of showing an
	 * empty reader.
	 */
	private void run_pdf(String filePath) {
		core = getPdfCore(filePath);
	  
		if (core == null) {
		    ((Activity)mContext).finish();
		    return;
		}
		// openFile has just set fileName to the bare file name; this overwrites it with the full
		// path, which keys the saved page in the preferences.
		this.fileName = filePath;
		// The orientation at open time is stored with the page in onSaveInstanceState.
		mOrientation = getResources().getConfiguration().orientation;
	
		createUI();
	   
	}
	
	/**
	 * text is the 1-based page number, so "3" in a 12-page document shows "3 of 12". The label
	 * fades in over 200 ms and the hide timer is restarted.
	 */
	public void showLableView(String text) {
		
		FMSTextView labelTextView  = (FMSTextView) view.findViewById(R.id.TextViewMessage);
		labelTextView.setText(text + " of " + core.countPages());

		AlphaAnimation hide = new AlphaAnimation(0.0f, 1.0f);
		hide.setDuration(200);
		hide.setFillAfter(true);
		view.findViewById(R.id.LayoutPageLable).startAnimation(hide);
		menuDisappearanceTimerRun();
		isLableVisible = true;

	}

	/**
	 * The fade-out runs only while the label is visible, so repeated hide messages don't replay
	 * it.
	 */
	public void hideLableView() {
	
		if (isLableVisible) {
			AlphaAnimation hide = new AlphaAnimation(1.0f, 0.0f);
			hide.setDuration(500);
			hide.setFillAfter(true);
			view.findViewById(R.id.LayoutPageLable).startAnimation(hide);
			isLableVisible = false;
		}

	}

	/**
	 * Both handlers are created when the fragment is constructed, so their messages are handled on
	 * the main thread. Showing cancels any pending hide timer first.
	 */
	public Handler handlerShowLable = new Handler() {

		public void handleMessage(Message msg) {
			if (msg.obj != null) {
				if (menuDisappearanceTimer != null)
					menuDisappearanceTimer.cancel();
				showLableView(msg.obj.toString());
			}
		}
	};

	
	/**
	 * Receives the message posted from the Timer thread and hides the label on the handler's
	 * thread, where views may be touched.
	 */
	public Handler handlerHideLable = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message message) {
			if (menuDisappearanceTimer != null)
				menuDisappearanceTimer.cancel();
			hideLableView();
			return false;
		}
	});
	private Timer menuDisappearanceTimer;

	/**
	 * Each call replaces the previous timer, so the label hides 3000 ms after the last page
	 * change, not the first.
	 */
	private void menuDisappearanceTimerRun() {
		if (menuDisappearanceTimer != null)
			menuDisappearanceTimer.cancel();
		menuDisappearanceTimer = new Timer();
		menuDisappearanceTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				handlerHideLable.sendEmptyMessage(0);
			}
		}, 3000);
	}

	
	/**
	 * Download callbacks switch to the UI thread and are dropped if the fragment is detached. The
	 * dialog created here is used by all later callbacks, so onDownloadStart must come first.
	 */
	@Override
	public void onDownloadStart() {

		if (getActivity() != null)
		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				progressDialogDownload = new ProgressDialog(getActivity());
				progressDialogDownload.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				progressDialogDownload.setMessage(getString(R.string.jreader_dialog_downloading));

				progressDialogDownload.setCancelable(false);
				progressDialogDownload.setIndeterminate(false);
				progressDialogDownload.show();
				// An empty number format hides the "current/max" text under the bar.
				progressDialogDownload.setProgressNumberFormat("");
			}
		});
	}

	@Override
	public void onDownloadSetMax(final long maxProgressValue) {
		if (getActivity() != null)
		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				progressDialogDownload.setIndeterminate(false);
				// The long maximum is narrowed to int, so values above Integer.MAX_VALUE wrap.
				progressDialogDownload.setMax((int) maxProgressValue);
			}
		});
	}

	@Override
	public void onDownloadSetProgress(final int progressValue) {
		if (getActivity() != null)
			getActivity().runOnUiThread(new Runnable() {
	
				@Override
				public void run() {
					progressDialogDownload.setProgress(progressValue);
				}
			});

	}
	@Override
	public void onDownloadFinish(final JRIssue file) {
		if (getActivity() != null)
			getActivity().runOnUiThread(new Runnable() {
	
				@Override
				public void run() {
					// The bar is filled to its maximum before the dialog closes, then the
					// downloaded issue is opened.
					progressDialogDownload.setProgress(progressDialogDownload.getMax());
					progressDialogDownload.dismiss();
	
					startPDFIssue(file);
				}
			});

	}
	@Override
	public void onDownloadError(final String error) {
		if ( getActivity() != null )
			getActivity().runOnUiThread( new Runnable() {

				@Override
				public void run() {
					progressDialogDownload.dismiss();
					Toast.makeText(mContext, error, Toast.LENGTH_LONG).show();
				}
			});
	}
	
	FMSTextView textViewTitle;
	ViewGroup containerForPDF;

	View view;
	ViewGroup parentContainer;
		LinearLayout lin_cont;
	/**
	 * Does nothing until run_pdf has set core. The reader's onMoveToChild turns the 0-based child
	 * index into 1-based label text, so index 4 shows "5".
	 */
	private void createUI() {
		
		if (core == null)
			return;
		
		docView = new DocumentReaderView(mContext) {

			@Override
			public void onMoveToChild(View view, int i) {
				Log.d(FMSApplication.APP_LOG_TAG, "PdfViewFragment: onMoveToChild id = " + i);
				if (core == null)
					return;
				super.onMoveToChild(view, i);

				final Message msg = new Message();
				msg.obj = String.valueOf(i + 1);
				handlerShowLable.sendMessage(msg);
			}

		};

		// Now create adapter ...

		
		mDocViewAdapter = new PDFPageAdapter(mContext, core);
	    docView.setHorizontalScrollType(false);
		
		docView.setAdapter(mDocViewAdapter);
		
		
		View linearLabel = containerForPDF.findViewById(R.id.LayoutPageLable);
		linearLabel.getBackground().setAlpha(150);
		
		// The saved page is read under "page" + full path and defaults to 0. Every branch sets the
		// same page, so the stored orientation does not change which page is shown.
		SharedPreferences prefs = ((Activity)mContext).getPreferences(Context.MODE_PRIVATE);
		int savedOrientation = prefs.getInt("orientation", mOrientation);
		int savedPage = prefs.getInt("page" + fileName, 0);
		if (savedOrientation == mOrientation)
			docView.setDisplayedViewIndex(savedPage);

		else if (savedOrientation == Configuration.ORIENTATION_PORTRAIT)
			docView.setDisplayedViewIndex(savedPage); 
		      
		else
			docView.setDisplayedViewIndex(savedPage);
		// The reader view is wrapped in a full-size RelativeLayout carrying the reader background
		// before it is added to containerForPDF.
		RelativeLayout parent = new RelativeLayout(mContext);
		
		ViewGroup.LayoutParams layoutParams=new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT);
		parent.setLayoutParams(layoutParams);
		parent.addView(docView);
		parent.setBackgroundResource(R.drawable.pdfreader_bg); 
		containerForPDF.addView(parent);
		// Keep the page label above the reader view
		linearLabel.bringToFront();
		
	}

	/**
	 * Hands the render manager to the caller and clears the field, so onDestroy won't release it.
	 */
	public Object onRetainNonConfigurationInstance() {
		PDFRenderManager mycore = core;
		core = null;
		return mycore;
	}

	/**
	 * Saves only once a document is open. The page is written under the same "page" + path key
	 * that createUI reads back.
	 */
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (fileName != null && docView != null) {
		    outState.putString("FileName", fileName);

		    // Store current page in the prefs against the file name
		    SharedPreferences prefs = ((Activity)mContext).getPreferences(Context.MODE_PRIVATE);
		    SharedPreferences.Editor edit = prefs.edit();
		    edit.putInt("page" + fileName, docView.getDisplayedViewIndex());
		    edit.putInt("orientation", mOrientation);
		    edit.commit();
		}
	}

	/**
	 * Runs after a download; if the expected file is missing, nothing is opened and no message is
	 * shown.
	 */
	private void startPDFIssue(JRIssue issue) {
		String linkpath = issue.getIssuePath() + "/" + issue.getUniqueid();

		File tempFile = new File(linkpath + ".pdf");
		Log.v(FMSApplication.APP_LOG_TAG,"startPDFIssue: "+issue.getIssuePath()+".pdf");
		if (tempFile.exists()) {
		    run_pdf(tempFile.getAbsolutePath());
		}
    }

	/**
	 * The path is parsed as a Uri and its encoded path decoded, so an escape such as "%20" becomes
	 * a space before opening.
	 */
	private PDFRenderManager getPdfCore(String fileName) {

	PDFRenderManager core = null;
	Uri uri = Uri.parse(fileName);
		core = openFile(Uri.decode(uri.getEncodedPath()));

		return core;
	}

private PDFRenderManager openFile(String path) {
	
	// The name after the last slash is kept, so "/a/b/doc.pdf" gives "doc.pdf", and a path with no
	// slash is used whole. Any exception from the render manager constructor is logged and turned
	// into a null return.
	int lastSlashPos = path.lastIndexOf('/');
	String tempString;
	if (lastSlashPos == -1) {
	    tempString = path;
	} else {
	    tempString = path.substring(lastSlashPos + 1);
	}
	fileName = new String(tempString);
	
	Log.d(FMSApplication.APP_LOG_TAG, "PdfViewFragment: Trying to open " + path);
	
	try {

	    core = new PDFRenderManager(path, this);
	} catch (Exception e) {
	    Log.e(FMSApplication.APP_LOG_TAG, "PdfViewFragment: get core failed", e);
	    return null;
	}

	return core;
}


	/**
	 * Releases the render manager before the fragment is destroyed and clears the field so it is
	 * not used again.
	 */
	public void onDestroy() {
		if (core != null)
		    core.onDestroy();
		core = null;
		System.gc();
		super.onDestroy();
    }



	@Override
	public void catchOutOfMemoryException(int pageIndex)  {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
			}
		});

	}
	
}
