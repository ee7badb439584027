/*
 * Displays one HTML page in an FMSWebView and decides what happens to each link tapped inside it.
 * onCreate fetches the markup from ImmunisationManager, first by the "htmlItem" extra and then by
 * the "recommend" extra, so the later lookup wins when both are present. MyWebViewClient
 * intercepts every navigation. tel: links open a dialer chooser and mailto: links open an email
 * chooser. http and https links are fetched on a background thread only to read their
 * Content-Type; then, on the UI thread, a PDF reader or an internal web widget is started. Every
 * URL is reported as handled, so the WebView itself never leaves the loaded page.
 */
package org.zalvatec.component.immunizations.comp.immunisation_component;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.ui.FMSWebView;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import org.zalvatec.absmodel.target.AbsTargetFactory;
import org.zalvatec.component.immunizations.R;

public class Immunisation_Html_view extends PoppedActivity {
	private  String htmlItem = "";
	private  String html_text;
	private FMSWebView webview_;
	private String act_title;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(org.zalvatec.component.immunizations.R.layout.immunisation_html_layout);
        
        set_orientation_according_to_screen();

        webview_ = (FMSWebView) findViewById(R.id.imun_webView);
        Bundle b = getIntent().getExtras();
        if (b != null) {
            if (b.containsKey("htmlItem")) {
        		htmlItem = b.getString("htmlItem");
            	// The item key from the list screen is turned into the page markup here; html_text
            	// stays null if the extra is absent.
            	html_text = ImmunisationManager.getInstance(Immunisation_Html_view.this).getHtmlByTitle(htmlItem);
            }
        }

        // act_title is the launcher title forwarded by the list screen and shown in the custom
        // title bar.
        act_title = b.getString("act_title");
        setTitle(act_title);

        if (b != null) {
            if (b.containsKey("recommend")) {
            	// This runs after the htmlItem lookup, so a "recommend" extra replaces any markup
            	// found above.
            	html_text = ImmunisationManager.getInstance(Immunisation_Html_view.this).getHtmlRecommend(b.getString("recommend"));
            }
        }
        
	        // Setup the WebView.
    	 webview_.setWebViewClient(new MyWebViewClient());

        // When no markup was found the WebView stays blank, but the library button is still wired
        // below.
        if(html_text != null) {
    	    Log.v(FMSApplication.APP_LOG_TAG, "html: " + html_text);
    	    // The markup is loaded as inline data with a null base URL, declared as text/html in
    	    // utf-8.
    	    webview_.loadDataWithBaseURL(null, html_text, "text/html", "utf-8",null);
        }
    	findViewById(R.id.ImageButtonLibrary).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				exitComponent();
			}
		});
	}
	
	 /**
	  * Handles every link the page tries to open and keeps the WebView from navigating on its own.
	  */
	 public class MyWebViewClient extends WebViewClient
	    {
	        @Override
	        public boolean shouldOverrideUrlLoading(WebView widget, final String url_to_load)
	        {
	        	Log.v(FMSApplication.APP_LOG_TAG, "shouldOverrideUrlLoading: " + url_to_load);
	        	// Only these four schemes are acted on; any other URL falls through to the final
	        	// return and is ignored.
	        	if (url_to_load.startsWith("tel:") || url_to_load.startsWith("mailto:") || url_to_load.startsWith("http:") || url_to_load.startsWith("https:"))
	            {
	            	if (url_to_load.startsWith("tel:"))
	                {
	            		try
	            		{
	            			// ACTION_DIAL fills the dialer with the number but does not place the
	            			// call.
	            			Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url_to_load));
	            			Immunisation_Html_view.this.startActivity(Intent.createChooser(intent, "Phone call..."));
	            		}
	            		catch(Exception e)
	                    {
	            			// If no activity can be started, an error dialog with the title_error
	            			// and dialog_error_tel strings is shown instead.
	            			AbsTargetFactory.getAbsInstance().getDelegateStartApplicationModules().startErrorDialog(Immunisation_Html_view.this, 
	            					Immunisation_Html_view.this.getResources().getString(R.string.title_error), 
	            					Immunisation_Html_view.this.getResources().getString(R.string.dialog_error_tel));
	            		}
	                }
	                else if (url_to_load.startsWith("mailto:"))
	                {
	                    try
	                    {
	                    	// ACTION_SEND with text/plain lets any sharing or mail app receive the
	                    	// address as EXTRA_EMAIL; subject or body parameters after "?" are not
	                    	// passed on.
	                    	Intent i = new Intent(Intent.ACTION_SEND);
	                        i.setType("text/plain");
	                        // The "mailto:" prefix and any "?" query are stripped to leave the recipient address.
	                        i.putExtra(Intent.EXTRA_EMAIL, new String[] { url_to_load.replace("mailto:", "").split("\\?")[0] });

	                        startActivity(Intent.createChooser(i, getString(R.string.device_choose_email_client)));
	                    }
	                    catch(Exception e)
	                    {
	                    	// A failure to start the chooser shows the same error dialog as the
	                    	// tel case, but with the dialog_error_email message.
	                    	AbsTargetFactory.getAbsInstance().getDelegateStartApplicationModules().startErrorDialog(Immunisation_Html_view.this, 
	                    			Immunisation_Html_view.this.getResources().getString(R.string.title_error), 
	                    			Immunisation_Html_view.this.getResources().getString(R.string.dialog_error_email));
	                    }
	                }
	                else if (url_to_load.startsWith("http:") || url_to_load.startsWith("https:"))
	                {	                	
	                	// OkHttp's execute() blocks until the response arrives, and Android
	                	// forbids network calls on the main thread, so the request runs on its own
	                	// thread.
	                	new Thread(new Runnable() {
	                		public void run() {
	                			try {

	                				Request.Builder builder = new Request.Builder();
	                				builder.url(url_to_load);
	                				final Request request = builder.build();

	                				OkHttpClient httpClient = new OkHttpClient();
	                				// A full GET is sent; the body is closed at once because only
	                				// the status and headers are needed to choose a viewer.
	                				Response response= httpClient.newCall(request).execute();
	                				response.body().close();
	                				// Only a 2xx status opens anything; other statuses and any
	                				// exception leave the user on the current page with no
	                				// message.
	                				if (response.isSuccessful()) {
	                					final String contentType = response.header("Content-Type"); 
	                					// Starting the next activity is posted back to the UI
	                					// thread, because this code runs on the worker thread.
	                					runOnUiThread(new Runnable() {

	                						@Override
	                						public void run() {
	                							// Parameters after ";" are dropped before the check:
	                							// "application/pdf; charset=binary" gives
	                							// "application/pdf", which ends with "/pdf", so it
	                							// is a PDF; "text/html; charset=utf-8" is not.
	                							boolean isPdf = (null != contentType && contentType.split(";")[0].trim().endsWith("/pdf"));
	                							if (isPdf){	                    						
	                								// The PDF reader gets the current title bar text and
	                								// the original URL, not the downloaded bytes.
	                								AbsTargetFactory.getAbsInstance().getDelegateStartApplicationModules().startJreaderActivity(Immunisation_Html_view.this, getTitle().toString(), url_to_load);
	                							} else {
	                								AbsTargetFactory.getAbsInstance().getDelegateStartApplicationModules().startWebInternalWidget(Immunisation_Html_view.this, url_to_load);
	                							}
	                						}
	                					});	                					                            		
	                				}
	                			} catch (Exception e) {
	                				e.printStackTrace();
	                			}                            		
	                		}
	                	}).start();                                 
	                }
	            }
	                // Returning true tells the WebView the URL was handled, so the loaded page is
	                // never replaced, whichever branch ran.
	                return true;
	        }
	        
	        @Override
	        public void onPageFinished(WebView view, String url)
	        {
	            super.onPageFinished(view, url);
	        }
	    }
}
