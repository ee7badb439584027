/*
 * Shows one image document in a zoomable web view. newInstance stores a document id; onCreateView
 * inflates the layout and calls initUI, which binds the web view, sets the toolbar and then runs
 * setDocumentContent. That method takes the document from the activity's navigation stack, records
 * a telemetry entry and loads a generated HTML page whose single img points at a file under the
 * component bundle. The lifecycle callbacks pass pause, resume and teardown on to the web view.
 */
package pelsaTra.vReader.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.widget.RelativeLayout;

import com.zalnolin.fmslib.ui.FMSWebView;
import com.zalnolin.mobl.component.pelsaTra_2;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.zalvatec.component.vreader.R;

import pelsaTra.iface.vReader.DocumentId;
import pelsaTra.iface.vReader.DocumentNavigationEntry;
import pelsaTra.iface.vReader.PersistentState;
import pelsaTra.iface.vReader.VR2Document;
import pelsaTra.iface.vReader.VR2ImageDocument;
import pelsaTra.iface.vReader.VR2NavigationStack;
import pelsaTra.vReader.Activities.vReaderActivity;
import pelsaTra.vReader.controls.viewControllers.DocumentWEbViewClient;

public class ImageDocumentFragment extends BaseFragment
{
	public vReaderActivity activity;
    protected View mInflateView;

	protected VR2Document document_;
	protected FMSWebView webview_;


	/**
	 * Builds an intent with only an action and asks the package manager for activities matching it
	 * in the default category; true when at least one matches.
	 */
	public static boolean isIntentAvailable(Context context, String action) {
		final Intent intent = new Intent(action);
		List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		return list.size() > 0;
	}



    public ImageDocumentFragment() {
    }

    /**
     * The base factory binds the fragment to the component; this plain VR2Document is later
     * replaced by a VR2ImageDocument in setDocumentContent.
     */
    public static ImageDocumentFragment newInstance(DocumentId documentId, pelsaTra_2 currentComp)
    {
        ImageDocumentFragment fragment = (ImageDocumentFragment) newInstance(ImageDocumentFragment.class, currentComp);

		fragment.document_ = new VR2Document(documentId);

        return fragment;

    }


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState){

        super.onCreate(savedInstanceState);

        // Without a component instance no view is built and null is returned.
        if(pelsaTra_2.getInstance() == null)
            return null;

        // A view from an earlier call is detached from its old parent before a fresh layout
        // replaces it.
        if(mInflateView != null)
        {
            final ViewGroup parent = (ViewGroup)mInflateView.getParent();
            if(parent != null)
                parent.removeView(mInflateView);
        }

        activity = (vReaderActivity)getActivity();

        mInflateView = LayoutInflater.from(activity).inflate(R.layout.vreader_documentactivity, null, false);

        initUI();

        activity.hideProgressDialog();

		return mInflateView;
	}

	public void initUI()
	{
        webview_ = (FMSWebView) mInflateView.findViewById(R.id.Webview01_Document);

        // The client gets the fragment title as it is now, before setDocumentContent sets it from
        // the image document.
        webview_.setWebViewClient(new DocumentWEbViewClient(activity, getFragmentTitle()));

        initTopAndBottomButtons();

        setDocumentContent();

	}

    @Override
    public void initTopAndBottomButtons()
    {
        activity.setRightFrameTitle( this.getFragmentTitle() );
        activity.setupToolbarForImageDocumentFragment(document_.documentId());
        activity.setNotesClickListenerForDocument(document_);

        // on screen search bar
        RelativeLayout searchlayout = (RelativeLayout) mInflateView.findViewById(R.id.bottom_bar_search_layout);   // search bar at the bottom of the screen
        // The bottom search bar is hidden because an image has no text to search.
        searchlayout.setVisibility(View.GONE);
    }

    protected void setDocumentContent()
	{

		WebSettings ws= webview_.getSettings();
		ws.setBuiltInZoomControls(true);

        webview_.getSettings().setDisplayZoomControls(false);

        // enable zooming feature
        webview_.getSettings().setSupportZoom(true);

        // load wide images scaled down to fit the screen width; together with the wide viewport needed for zooming in and out
        webview_.getSettings().setLoadWithOverviewMode(true);

        // set this value so we can zoom out if the items are larger then the screen size;
        webview_.getSettings().setUseWideViewPort(true);   // needed for zooming

		// A scale of 1 asks for the smallest zoom, so with overview mode and the wide viewport the
		// image starts fitted to the screen.
		webview_.setInitialScale(1);
		
		VR2NavigationStack navStack = activity.mainNavigationStack();
		
		 DocumentNavigationEntry dne;
	        // The top entry is used only if it is a document entry; otherwise the last entry
	        // outside the left frame is taken. With no entry the method returns and nothing is
	        // loaded.
	        if(navStack.top() instanceof DocumentNavigationEntry )
	        	dne = (DocumentNavigationEntry) (navStack.top());
	        else
	        	dne = navStack.getLastNonLeftFameEntry();
        if(dne == null)
        	return;
	      	{	
	      		 // document_ is rebuilt from the entry's id, and the bookmark, share and notes
	      		 // buttons are bound to this new object.
	      		 document_ = new VR2ImageDocument(dne.document_id_);

				activity.setBookmarkClickListenerForDocument(document_);
				activity.setShareClickListenerForDocument(document_);
                activity.setNotesClickListenerForDocument(document_);

	      	}

		VR2ImageDocument imageDocument = (VR2ImageDocument)document_;
		
		Map<String,String> parameters = new LinkedHashMap<String,String>();
		parameters.put("bookCreatorId", String.valueOf(pelsaTra_2.getInstance().getBookCreatorID()));
		parameters.put("documentId", String.valueOf(dne.document_id_.packedId));
		
	    // An invalid document clears a persisted state slot and logs a failure entry, but the page
	    // is still built below.
	    if(!document_.isValid()){
	    	PersistentState.Clear(7146274);
	    	pelsaTra_2.getInstance().addComponentTelemetryEntry("failed to open a image document",parameters);
	    }
	    else
	    pelsaTra_2.getInstance().addComponentTelemetryEntry("successfully opened a image document",parameters);



        activity.setRightFrameTitle(imageDocument.title());
		setFragmentTitle(imageDocument.title());

		StringBuilder sb = new StringBuilder();
		sb.append("<html><head>\n");
		sb.append("<style type=\"text/css\">");
		sb.append("body{background-color:white;}");
		sb.append("</style></head><body>");
		sb.append("<img src=\"");
		
		int imageID=imageDocument.imageId() ;
		
		// The top 8 bits must hold the image type code; bits 6 to 19 give the folder and bits 0 to
		// 5 the file name. For example, low bits 0x1C5 give folder 0x1C0>>6 = 7 and file 0x05, so
		// the path ends "/images/00007/05". For any other type the src stays empty.
		if((imageID>>24)==DocumentId.DocumentType.dtImage.code)
		{
			int tmp=(imageID &0xFFFC0 )>>6;
			sb.append("file://"+ pelsaTra_2.getInstance().component.bundleURL().getPath()+String.format("/images/%05x/%02x", tmp,(imageID &0x3F) ));
		
		}
		sb.append("\"  /></body></html>");

		
		
		webview_.loadDataWithBaseURL(null, sb.toString(), "text/html", "utf-8",null);
		webview_.postInvalidate();

	}
	
	public VR2Document getDocument()
	{
		return document_;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (webview_!=null)
		{
			webview_.resumeTimers();
			webview_.onResume();
		}	
	}
	@Override
	public void onPause() {
		super.onPause();
		if (webview_!=null)
		{
			webview_.onPause();
		}
		
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (webview_!=null)
		{
			webview_.stopLoading();
			webview_.removeAllViews();
			webview_.destroy();
		}
	}
	
	public boolean onTouchEvent(MotionEvent event) {

		return true;
	}
}
