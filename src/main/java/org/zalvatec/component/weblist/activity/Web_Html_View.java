/*
 * Shows one entry of the web list in a full-screen WebView, found by the "title" extra. A type 0
 * entry's inline HTML is rendered directly, and a type 1 entry's href is loaded only while
 * Web_list_Manager reports the device online. MyWebViewClient intercepts every navigation the page
 * triggers. It sends tel: and mailto: links to system chooser intents, opens PDF links in
 * PdfViewActivity for a result, and hands other http(s) links to the delegate from
 * AbsTargetFactory. A successful PDF result is passed back to this activity's caller, which then
 * finishes.
 */
package org.zalvatec.component.weblist.activity;

import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.ui.FMSWebView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.zalvatec.absmodel.target.AbsTargetFactory;
import org.zalvatec.component.weblist.R;
import org.zalvatec.component.weblist.bll.Web_list_Manager;

public class Web_Html_View extends PoppedActivity {
	private FMSWebView webview_;
	private String html_text, title_text, url;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web_list_html_layout);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			if (extras.containsKey("title")) {
				title_text = extras.getString("title");
			}
		}
		Log.v(FMSApplication.APP_LOG_TAG, "title_text: " + title_text);
		// The custom title layout is set before setTitle so the title text appears in it.
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.lancher_titlebar);
		setTitle(title_text);

		webview_ = (FMSWebView) findViewById(R.id.webView_phone);
		webview_.getSettings().setJavaScriptEnabled(true);
		webview_.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webview_.getSettings().setBuiltInZoomControls(true);
		webview_.getSettings().setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
		findViewById(R.id.ImageButtonLibrary).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Web_Html_View.this.popSomeActivity(2);
					}
				});
		webview_.setWebViewClient(new MyWebViewClient());
		if (Build.VERSION.SDK_INT >= 11) {
			// On API 11 and above the WebView is switched to software layer rendering.
			webview_.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		JSONObject web_json;
		web_json = Web_list_Manager.getInstance(this).getWebJson();
		if (web_json != null) {
			try {
				// The lookup result is wrapped in a one-element array, so the loop below runs at
				// most once and rechecks the title.
				JSONArray web_array = new JSONArray().put(Web_list_Manager.getInstance(this).getJsonObjetByTitle(title_text));
				// The first entry with the title, at any depth (rows inside folders too), is
				// shown. Types other than 0 and 1 are ignored, and any JSON error ends the scan.
				for (int j = 0; j < web_array.length(); j++) {
					if (web_array.getJSONObject(j).getString("title")
							.equals(title_text)) {
						if (web_array.getJSONObject(j).getInt("type") == 0) {
							html_text = web_array.getJSONObject(j).getString(
									"html");
							// The null base URL means relative links in the inline HTML have no
							// base to resolve against.
							webview_.loadDataWithBaseURL(null, html_text,
									"text/html", "utf-8", null);
						} else {
							if (web_array.getJSONObject(j).getInt("type") == 1) {
								url = web_array.getJSONObject(j).getString(
										"href");

								if (Web_list_Manager.getInstance(this)
										.isOnline()) {
									webview_.loadUrl(url);
								}else{
									// Show Dialog Network not available
									AbsTargetFactory
											.getAbsInstance()
											.getDelegateStartApplicationModules()
											.startErrorDialog(
													this,
													this.getString(R.string.dialog_title_error),
													this.getString(R.string.error_connection));
									
								}
							}
						}
					}
				}
			} catch (Exception e2) {
				e2.printStackTrace();
			}
		}

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onActivityResult(int, int,
	 * android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 12344 matches the request code used when PdfViewActivity is launched from a PDF link
		// below. RESULT_OK is forwarded with its data, and any other result only logs.
		if (requestCode == 12344) {
			if (resultCode == RESULT_OK) {
				setResult(RESULT_OK, data);
				finish();
			} else {
				Log.v(FMSApplication.APP_LOG_TAG, "returned: else");
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Gives the caller result code 10 with an empty Intent before the activity closes.
		setResult(3+7, new Intent());
		super.onBackPressed();
		finish();
	}

	public class MyWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.v(FMSApplication.APP_LOG_TAG, "shouldOverrideUrlLoading: "
					+ url);
			if (url.startsWith("tel:") || url.startsWith("mailto:")
					|| url.startsWith("http:") || url.startsWith("https:")) {
				if (url.startsWith("tel:")) {
					// Opens the dialer with the number filled in through a chooser. If the launch
					// throws, the tel error dialog is shown.
					try {

						Uri uri = Uri.parse(url);
						Intent intent = new Intent(Intent.ACTION_DIAL, uri);
						startActivity(Intent.createChooser(intent,
								"Phone call..."));

					} catch (Exception e) {
						AbsTargetFactory
								.getAbsInstance()
								.getDelegateStartApplicationModules()
								.startErrorDialog(Web_Html_View.this,
										getResources().getString(R.string.dialog_title_error),
										getResources().getString(R.string.dialog_error_tel));

					}
				} else if (url.startsWith("mailto:")) {

					try {
						// The address, subject and body come from the parsed mailto URI. Any
						// exception shows the email error dialog.
						MailTo mailTo = MailTo.parse(url);
						Intent sendIntent = new Intent(Intent.ACTION_SEND);
						sendIntent.setType("text/plain");
						sendIntent.putExtra(Intent.EXTRA_EMAIL,
								new String[] { mailTo.getTo() });
						sendIntent.putExtra(Intent.EXTRA_SUBJECT, mailTo.getSubject());
						sendIntent.putExtra(Intent.EXTRA_TEXT, mailTo.getBody());
						startActivity(Intent.createChooser(sendIntent,
								getString(R.string.device_choose_email_client)));
					} catch (Exception e) {
						AbsTargetFactory
								.getAbsInstance()
								.getDelegateStartApplicationModules()
								.startErrorDialog(Web_Html_View.this,
										getResources().getString(R.string.dialog_title_error),
										getResources().getString(R.string.dialog_error_email));

					}
				} else if (url.startsWith("http:")	|| url.startsWith("https:")) {
					// Only URLs ending exactly in .pdf go to PdfViewActivity with this page's
					// title, so a PDF URL with a query string goes to the internal web widget
					// instead.
					if (url.endsWith(".pdf")){
						Intent intent = new Intent(Web_Html_View.this, PdfViewActivity.class);
						intent.putExtra("url", url.toString());
						intent.putExtra("title", title_text);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivityForResult(intent, 12344);
					}else{
						AbsTargetFactory
						.getAbsInstance()
						.getDelegateStartApplicationModules()
						.startWebInternalWidgetBaseAnimation(
								Web_Html_View.this,
								url.toString());
					}
				}
			}
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
		}
	}
}
