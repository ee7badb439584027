/*
 * Handles link taps inside the reader's WebView by routing each URL by its scheme instead of
 * letting the WebView load it. Phone and mail links open the dialer or a mail chooser, and links
 * ending in .pdf open the PDF reader. Other http(s) links are probed on a background thread for
 * their Content-Type, then opened in the reader or the internal web widget on the UI thread. pdav
 * links go to the component, and numeric links open another document by id. Links with nothing
 * before "#" select a section of the current document through the delegate, or scroll to an anchor
 * through the page's GoToAnc script.
 */
package pelsaTra.vReader.controls.viewControllers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.mobl.component.pelsaTra_2;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.zalvatec.absmodel.target.AbsTargetFactory;

import pelsaTra.iface.vReader.DocumentId;
import pelsaTra.iface.vReader.VR2RichtextDocument;
import pelsaTra.vReader.VR2SectionSelectViewControllerDelegate;

public class DocumentWEbViewClient extends WebViewClient {
	
	public static final String WEB_DOCUMENT_BASE_URL = "app:htmlPage24";
	
	private VR2SectionSelectViewControllerDelegate delegate;

	private Context mContext;
	/**
	 * While true, shouldOverrideUrlLoading consumes every link without acting on it.
	 */
	private boolean froseLinking;
	/**
	 * This and delegate stay null until setRichtextDocumentAndDelegate runs; until then in-page
	 * links skip the section lookup and go straight to the GoToAnc anchor jump.
	 */
	private VR2RichtextDocument richtextDocument;
	/**
	 * Passed as the title whenever a PDF link opens the reader.
	 */
	private String title;	
	
	public DocumentWEbViewClient(Context context, String title) {
		this.mContext = context;
		this.title = title;
		this.richtextDocument = null;
		this.froseLinking = false;
	}
	
	public void setRichtextDocumentAndDelegate(VR2RichtextDocument document, VR2SectionSelectViewControllerDelegate delegate) {
		this.richtextDocument = document;
		this.delegate = delegate;
	}

	public static void startEmailAction(Context context, String string) {
		try {
			Intent email = new Intent(Intent.ACTION_SEND);
			email.setType("text/plain");
			// Every "mailto:" is removed, not just a leading one, and the text before any
			// query becomes the address.
			String address = string.replace("mailto:","");
			int queryStart = address.indexOf('?');
			if (queryStart >= 0) {
				address = address.substring(0, queryStart);
			}
			email.putExtra(Intent.EXTRA_EMAIL, new String[] { address });
	 
			context.startActivity(Intent.createChooser(email, "Choose Email Client"));
		} catch (Exception e) {
			showMessageWindow(context, "Error", 
					"Your device does not support email sending");
		}
	}
	
	/**
	 * Opens the dialer through a chooser with the tel URI passed unchanged; failures are shown in
	 * a dialog rather than thrown.
	 */
	public static void startDialActivity(Context context, String string) {
		try {
			Intent sendIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(string));
			Intent chooser = Intent.createChooser(sendIntent, "Phone call...");
	 
			context.startActivity(chooser);
		} catch (Exception e) {
			DocumentWEbViewClient.showMessageWindow(context, "Error", 
					"Your device does not support phone calling");
		}
	}
	
	private static String escapeJavaScriptString(String value) {
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
				sb.append(c);
			} else {
				sb.append(String.format("\\u%04x", (int) c));
			}
		}
		return sb.toString();
	}
	
	/**
	 * Shows a dialog with one Close button whose null listener only dismisses it; the context must
	 * be able to show dialogs, such as an Activity.
	 */
	public static void showMessageWindow(Context context, String title, String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(msg).setTitle(title);
		builder.setNegativeButton("Close", null);
		builder.show();
	}
	
	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
	}
	
	/**
	 * Every path returns true, which tells the WebView the link was handled here, so the WebView
	 * itself never navigates to a tapped URL.
	 */
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, final String url1) {
		Log.v(FMSApplication.APP_LOG_TAG, "!!!shouldOverrideUrlLoading: " + url1);
		
		// Every "link:" in the URL is removed, not only a leading one, before the scheme checks.
		final String url_to_load = url1.replace("link:", "");
		
		if (froseLinking) {
			return true;
		}
		
		if (url_to_load.startsWith("video:")) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			String mime = "video/*" ;
			intent.setDataAndType(Uri.parse(url_to_load.replace("video:", "")), mime);
			mContext.startActivity(Intent.createChooser(intent, "Video view"));
		}
		
		if (url_to_load.startsWith("tel:")
				|| url_to_load.startsWith("mailto:")
				|| url_to_load.startsWith("http:")
				|| url_to_load.startsWith("https:")) {
			// The .pdf suffix is checked before any network access, and spaces are encoded as %20
			// for the reader.
			if (url_to_load.endsWith(".pdf")) {
				AbsTargetFactory.getAbsInstance().getDelegateStartApplicationModules()
				.startJreaderActivity(mContext, this.title, url_to_load.replace(" ", "%20"));
        	} else {
        		if (url_to_load.startsWith("tel:")) {
        			startDialActivity(view.getContext(), url_to_load);
        		} else if (url_to_load.startsWith("mailto:")) {
        			startEmailAction(view.getContext(), url_to_load);
        		} else if (url_to_load.startsWith("http:")
        				|| url_to_load.startsWith("https:")) {
        			// checks the content type off the UI thread to open PDFs in the reader and the rest in the web widget
        			class DownloadJsonTask extends Thread {
        				@Override
        			    public void run() {
        					URL url;
        					HttpURLConnection urlConnection = null;
        					try {
        					    url = new URL(url_to_load);

        					    // The request is only sent when the first header field is read
        					    // below.
        					    urlConnection = (HttpURLConnection) url.openConnection();
        					    // Redirects within one protocol are followed, and a remaining
        					    // cross-protocol redirect is followed once here, so the
        					    // Content-Type read here is from the final response.
        					    urlConnection.setInstanceFollowRedirects(true);
        					    String location = urlConnection.getHeaderField("Location");
        					    if (location != null) {
        					        URL redirectUrl = new URL(urlConnection.getURL(), location);
        					        urlConnection.disconnect();
        					        urlConnection = (HttpURLConnection) redirectUrl.openConnection();
        					    }
        					    final String contentType = urlConnection
        					            .getHeaderField("Content-Type");

        					    ((Activity) mContext).runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										
								        // Matches "application/pdf", also with parameters
								        // such as "application/pdf; charset=x".
								        if (contentType != null
								                && contentType.split(";")[0].trim().endsWith("/pdf")) {
								        	AbsTargetFactory.getAbsInstance().getDelegateStartApplicationModules()
								    		.startJreaderActivity(mContext, title, url_to_load.toString());
								        } else {
								        	AbsTargetFactory.getAbsInstance().getDelegateStartApplicationModules()
											.startWebInternalWidget(mContext, url_to_load.toString());
								        }
									}
								});
        					} catch (MalformedURLException e) {
        						e.printStackTrace();
        					} catch (IOException e) {
        						e.printStackTrace();
        					} finally {
        						if (urlConnection != null) {
        							urlConnection.disconnect();
        						}
        					}
        			    }
        			}
        			DownloadJsonTask downloadJsonTask = new DownloadJsonTask();
        			// The thread runs on its own, and this method returns at once without waiting
        			// for the probe.
        			downloadJsonTask.start();
        		}
        	}
			return true;
		}
		
		// pdav links are handed whole to the component as an external hyperlink.
		if (url_to_load.startsWith("pdav://")) {
			pelsaTra_2.getInstance().launchExternalHyperlink(Uri.parse(url_to_load));
		} else {
			try {
				// The text before the first "#" decides the target. "12#intro" opens document 12
				// at anchor "intro", while "#intro" has an empty first part and stays in this
				// document.
				if (url_to_load.split("#")[0].length() > 0) { // if this links to another document
					
					if (url_to_load.split("#")[0].equals("togglebars:")) {
						return true; // this link of top/bottom document is not handled !
					}
					
					// A non-numeric target makes parseInt throw a NumberFormatException, which the
					// catch below logs.
					DocumentId documentId = new DocumentId(Integer.parseInt(url_to_load.split("#")[0]));
					// With no "#", as in "12", the anchor is the empty string.
					String anchor = url_to_load.split("#").length > 1 ? new String(url_to_load.split("#")[1]) : "";
					pelsaTra_2.getInstance().launchDocumentWithId(documentId, anchor);
					
				} else { // if this is a link inside this document
					String[] tokens = url_to_load.split("#");
					// a link to a section of this document selects that section
					if (richtextDocument != null) {
						// A URL with no text after "#" makes tokens[1] throw, which is caught
						// below. The title is percent-decoded and must match exactly; the
						// first matching section wins.
						String sectionTitle = Uri.decode(tokens[1]);
						for (int i = 0; i < richtextDocument.numSections(); i++) {
							if (richtextDocument.titleForSection(i).equals(sectionTitle) && delegate != null) {
								delegate.sectionSelectViewControllerDidSelectSection(i, null);
								return true;
							}
						}
					}
					
					// When no document is set or no section title matches, the decoded fragment is
					// passed, escaped, to the page's GoToAnc function to scroll to that anchor.
					view.loadUrl("javascript:GoToAnc('" + escapeJavaScriptString(Uri.decode(tokens[1])) + "');");
				}
				
			} catch (Exception e) {
				// Any failure while parsing the link is only logged, and the link is still
				// reported as handled.
				e.printStackTrace();
			}			
		}
		
		return true;
	}
	
}
