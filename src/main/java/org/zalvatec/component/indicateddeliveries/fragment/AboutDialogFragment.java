/*
 * Shows a dialog that displays either a web address or an inline HTML string in a WebView, with a
 * title bar and either an accept button or a close button, both of which only dismiss it. Callers
 * set the fields through the setters before showing it. onCreateView builds or reuses the cached
 * view and loads the content, and onResume then sizes the window and, when an anchor view was
 * given, places it beside that view. Links tapped inside the page are not followed in place but
 * are handed to the application's internal web widget.
 */
package org.zalvatec.component.indicateddeliveries.fragment;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zalnolin.fmslib.ui.FMSButton;
import com.zalnolin.fmslib.ui.FMSTextView;
import com.zalnolin.fmslib.ui.FMSWebView;

import org.zalvatec.absmodel.target.AbsTargetFactory;
import org.zalvatec.component.indicateddeliveries.R;

public class AboutDialogFragment extends DialogFragment implements View.OnClickListener {

    /**
     * Holds an address when showHtml is false, or the HTML markup itself when showHtml is true.
     */
    private String url;
    private String title;
    /**
     * mInflateView is kept so the same inflated tree is reused across view recreations; source is
     * the optional anchor the window is placed against.
     */
    private View mInflateView, source;
    private FMSButton mConfirmationButton, mCloseButton;
    private FMSWebView mWebViewAbout;
    //by default set to false. If fullscreen is true, it covers the whole screen
    private boolean fullscreen=false;
    /**
     * showAccept picks which of the two buttons is visible; showHtml picks how url is loaded and
     * which size formula applies.
     */
    private boolean showAccept, showHtml;
    /**
     * Written by setDialogSize and read by setDialogPosition, so size must be computed before
     * position.
     */
    int width, height;
    /**
     * Passed with inline HTML so that relative references in the markup resolve against it.
     */
    public static final String WEB_DOCUMENT_BASE_URL = "app:htmlPage24";

    public void setShowAccept(boolean showAccept) {
        this.showAccept = showAccept;
    }

    public void setUrl(String _url){
        url = _url;
    }

    public void setShowHtml(boolean _showHtml){
        showHtml = _showHtml;
    }

    public void setSourceView(View _source){
        source = _source;
    }

    public void setFullscreen(boolean _fullscreen){
        fullscreen = _fullscreen;
    }

    public void setTitle(String titleLabel){
        title = titleLabel;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Window features must be requested before the dialog installs its content, which happens
        // after this method returns the view.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // Inflate once; on later calls the cached tree is detached from its old parent, because a
        // view that already has a parent cannot be added again.
        if (mInflateView == null) {
            mInflateView = inflater.inflate(R.layout.id_about_layout, container, false);
        } else if (mInflateView != null && mInflateView.getParent() != null) {
            ((ViewGroup) mInflateView.getParent()).removeView(mInflateView);
        }

        // Buttons and title are re-applied on every call, so setter changes made between showings
        // take effect.
        initButtons();

        mWebViewAbout = (FMSWebView) mInflateView.findViewById(R.id.webview_about);
        // With showHtml, the url field is the page content, not an address.
        if (showHtml){
            mWebViewAbout.loadDataWithBaseURL(WEB_DOCUMENT_BASE_URL, url, "text/html", "utf-8", null);
        } else {
            mWebViewAbout.loadUrl(url);
        }

        // Returning true stops the WebView from loading the link itself, so the dialog's page
        // never navigates away and the address goes to the internal widget instead.
        mWebViewAbout.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                AbsTargetFactory.getAbsInstance().getDelegateStartApplicationModules()
                        .startWebInternalWidget(getActivity(), url);
                return true;
            }
        });

        // Configure the WebView
        WebSettings webSettings = mWebViewAbout.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);

        // Some custom settings that I need to use
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            webSettings.setAllowUniversalAccessFromFileURLs(false);
            webSettings.setAllowFileAccessFromFileURLs(true);
        }

        // The triangle view is kept only when there is an anchor view to place the dialog against.
        if (source == null) {
            mInflateView.findViewById(R.id.triangle).setVisibility(View.GONE);
        }

        return mInflateView;
    }

    private void initButtons(){
        mConfirmationButton = (FMSButton) mInflateView.findViewById(R.id.button_accept);
        // Exactly one of the two buttons is visible: accept when showAccept is true, close
        // otherwise.
        mConfirmationButton.setVisibility(showAccept? View.VISIBLE: View.GONE);
        mConfirmationButton.setOnClickListener(this);

        mCloseButton = (FMSButton) mInflateView.findViewById(R.id.id_titlebar_button_done);
        mCloseButton.setVisibility(showAccept? View.GONE: View.VISIBLE);
        mCloseButton.setOnClickListener(this);

        ((FMSTextView)mInflateView.findViewById(R.id.TextView01_TitleBar)).setText(title);
        // Rounded backgrounds are applied only in windowed mode; in fullscreen the layout keeps
        // its own.
        if (!fullscreen) {
            mInflateView.findViewById(R.id.titlebar).setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.id_about_title_rounded_bg));
            mInflateView.findViewById(R.id.main_layout).setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.id_about_dialog_bg));
            if (!showAccept) {
                mInflateView.findViewById(R.id.edd_cald_layout).setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.id_about_dialog_bg));
            }
        }

    }

    /**
     * Both buttons share this listener, so either one simply closes the dialog.
     */
    @Override
    public void onClick(View v) {
        dismiss();
    }

    @Override
    public void onResume() {
        super.onResume();
        setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Translucent);
        // Size comes first because setDialogPosition offsets the window by the width and height
        // computed there.
        setDialogSize();
        setDialogPosition();
    }

    private void setDialogSize() {
        Window window = getDialog().getWindow();

        // the dialog is larger when inline HTML is shown
        width = showHtml? getResources().getDisplayMetrics().widthPixels - 150 :getResources().getDisplayMetrics().widthPixels / 4 * 3;
        height = showHtml ? getResources().getDisplayMetrics().heightPixels - 150 : getResources().getDisplayMetrics().heightPixels / 5 * 3;
        if (fullscreen) {
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            window.setBackgroundDrawableResource(android.R.color.white);
        } else {
            window.setLayout(width, height);
            WindowManager.LayoutParams params = window.getAttributes();
            params.dimAmount = 0.60f;
            window.setAttributes(params);
            window.setBackgroundDrawableResource(android.R.color.transparent);
        }
    }

    /**
     * With an anchor, the window's right edge lands 35 dp past the anchor's left edge and its
     * vertical middle 10 dp above the anchor's top. For an anchor at (900, 600), size 810 by 1152
     * and density 2, x = 900 - 810 + 70 = 160 and y = 600 - 576 - 20 = 4.
     */
    private void setDialogPosition(){
        Window window = getDialog().getWindow();
        if (source == null) {
            window.setGravity(Gravity.CENTER);
            return;
        }

        int[] pos = new int[2];
        source.getLocationOnScreen(pos);
        int x = pos[0];
        int y = pos[1];

        // With TOP|LEFT gravity, x and y are absolute offsets from the screen's top-left corner
        // rather than offsets from the centre.
        window.setGravity(Gravity.TOP | Gravity.LEFT);
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.x = x - width + dpToPx(35);
        layoutParams.y = y - height/2 - dpToPx(10);
        window.setAttributes(layoutParams);
    }

    /**
     * Scales by screen density and truncates; at density 2, 35 dp becomes 70 px.
     */
    private int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getActivity().getResources().getDisplayMetrics());
    }

    /**
     * Divides by density and rounds up, so 75 px at density 2 gives 38 dp.
     */
    private int pxToDp(int px){
        float density = getResources().getDisplayMetrics().density;
        return (int)Math.ceil(px / density);
    }
}
