/*
 * Shows one rich-text document as a generated HTML page in a web view inside the reader activity.
 * onCreateView builds the UI and fills canonicalSectionList_ with the section indexes to show. It
 * lists every section, or only section 0 for an algorithm step, or, for an algorithm end, the
 * sections whose bounds hold the score summed back along the navigation stack. onActivityCreated,
 * which the fragment lifecycle runs after onCreateView, turns that list into HTML off the main
 * thread and loads it, then applies a pending search term and anchor after a delay. The section
 * picker, pinch zoom and search all drive the page through JavaScript functions called as
 * javascript: URLs. onDestroyView empties the list and destroys the web view, setting webview_ to
 * null, which the delayed jumps check.
 */
package pelsaTra.vReader.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.FMSPair;
import com.zalnolin.fmslib.FMSPreferences;
import com.zalnolin.fmslib.ui.FMSButton;
import com.zalnolin.fmslib.ui.FMSTextView;
import com.zalnolin.fmslib.ui.FMSWebView;
import com.zalnolin.mobl.MOBL;
import com.zalnolin.mobl.component.pelsaTra_2;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Vector;

import org.zalvatec.component.vreader.R;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

import pelsaTra.iface.vReader.DocumentId;
import pelsaTra.iface.vReader.DocumentNavigationEntry;
import pelsaTra.iface.vReader.NavigationEntry;
import pelsaTra.iface.vReader.PersistentState;
import pelsaTra.iface.vReader.VR2NavigationStack;
import pelsaTra.iface.vReader.VR2RichtextDocument;
import pelsaTra.vReader.Activities.vReaderActivity;
import pelsaTra.vReader.Activities.vReaderPhoneActivity;
import pelsaTra.vReader.VR2SectionSelectViewController;
import pelsaTra.vReader.VR2SectionSelectViewControllerDelegate;
import pelsaTra.vReader.controls.HtmlDocumentGenerator;
import pelsaTra.vReader.controls.ObserverHtmlSection;
import pelsaTra.vReader.controls.inDocumentSearch.InDocumentSearchController;
import pelsaTra.vReader.controls.inDocumentSearch.InDocumentSearchPhoneController;
import pelsaTra.vReader.controls.viewControllers.DocumentWEbViewClient;

public class RichtextDocumentFragment extends BaseFragment implements VR2SectionSelectViewControllerDelegate {
	/**
	 * Lower clamp for the pinch value sent to the page's setFontSize.
	 */
	private static final float	MIN_ZOOM					= 8.0f;
	/**
	 * Running zoom value; it starts at 1, so the first pinch clamps it up, for example 1 × 1.2 =
	 * 1.2 becomes 8.
	 */
	double						mCurrentScaleFactor			= 1f;
	private FMSWebView			webview_;
	/**
	 * Score summed over algorithm entries for an algorithm end document; it replaces "<score />"
	 * in the generated HTML.
	 */
	private int					score_;
	private View				mInflateView;
	/**
	 * Set in onCreateView; the toolbar, navigation stack and progress dialog calls all go through
	 * it.
	 */
	private vReaderActivity activity;
	/**
	 * Assigned in newInstance, before any view exists.
	 */
	private VR2RichtextDocument	document;

	/**
	 * Built by configurateSectionButton only when more than one section is listed; shown on
	 * non-phone activities.
	 */
	VR2SectionSelectViewController sectionSelectViewController;

	/**
	 * Created only for a vReaderPhoneActivity, so it can stay null.
	 */
	private InDocumentSearchController	mSearchController;
	/** The place the page goes to once loaded ("vr2s1"), from the navigation entry; empty: none. */
	public String anchor;
	private RelativeLayout				mBottomSearchLayout;
	private ScaleGestureDetector		scaleGestureDetector;

	/**
	 * Shows a one-button dialog whose message carries the menu icon, sized to the text height.
	 * Both the button and a cancel send message 0 to handler, so the caller learns the dialog
	 * closed either way.
	 */
	public static void showHamburgerAlertWindow(final Context context, final Handler handler) {
		final Dialog dialog = new Dialog(context, R.style.DialogStyle);
		dialog.setContentView(R.layout.lancher_one_btn_dialog);
		dialog.setTitle(context.getString(R.string.vreader_hamburger_tip));
		FMSButton button = (FMSButton) dialog.findViewById(R.id.dialog_Button_close);
		FMSTextView text = (FMSTextView) dialog.findViewById(R.id.dialog_error_msg);

		// Measuring with unspecified specs gives the text view's natural height, which becomes the
		// icon's width and height.
		text.measure(0, 0);


		Drawable drawable = ContextCompat.getDrawable(context, R.drawable.vreader_menu_img);
		drawable.setBounds(0,0, text.getMeasuredHeight(), text.getMeasuredHeight());

		Bitmap b= BitmapFactory.decodeResource(context.getResources(), R.drawable.vreader_menu_img);

		Bitmap bitmapResized = Bitmap.createScaledBitmap(b, text.getMeasuredHeight(), text.getMeasuredHeight(), false);

		ImageSpan is = new ImageSpan(context, bitmapResized);

		SpannableString message = new SpannableString(context.getString(R.string.vreader_hamburger_msg));

		// Puts the image over the character at index 8, so the message string needs at least 9
		// characters.
		message.setSpan(is, 8, 9, 0);
		text.setText(message);
		button.setText(R.string.dialog_button_ok);

		button.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				if (handler != null) {
					handler.sendEmptyMessage(0);
				}

				dialog.dismiss();
			}
		});

		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override public void onCancel(DialogInterface dialog) {
				if (handler != null) {
					handler.sendEmptyMessage(0);
				}

				dialog.dismiss();
			}
		});

		dialog.show();
	}

	/**
	 * The document object exists before onCreateView, which reads it to set up the toolbar and
	 * sections.
	 */
	public static RichtextDocumentFragment newInstance(DocumentId id,pelsaTra_2 component) {
		RichtextDocumentFragment rv = (RichtextDocumentFragment) BaseFragment.newInstance(
				RichtextDocumentFragment.class,component);
		rv.document = new VR2RichtextDocument(id);

		return rv;
	}

	public VR2RichtextDocument document() {
		return document;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		// With no pelsaTra_2 instance the fragment has no view, and nothing else is set up.
		if (pelsaTra_2.getInstance() == null) {
			return null;
		}

		// A view kept from an earlier onCreateView is detached from its old parent; a new one is
		// inflated in its place.
		if (mInflateView != null && mInflateView.getParent() != null) {
			((ViewGroup) mInflateView.getParent()).removeView(mInflateView);
		}

		activity = (vReaderActivity) getActivity();

		mInflateView = LayoutInflater.from(activity)
				.inflate(R.layout.vreader_documentactivity, null, false);

		// Must run before setDocumentContent, because the activity field it uses is set just
		// above.
		initUI();
		setDocumentContent();

		mInflateView.setFocusableInTouchMode(true);
		mInflateView.requestFocus();

		return mInflateView;
	}

	/**
	 * By now setDocumentContent has filled canonicalSectionList_, which setContentSections turns
	 * into HTML.
	 */
	@Override public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setContentSections();
	}

	private void initUI() {
		mInflateView.requestFocus();
		scaleGestureDetector = new ScaleGestureDetector(activity, new simpleOnScaleGestureListener());
		initTopAndBottomButtons();
		// The web view must exist before initInDocumentSearch, which hands webview_ to the search
		// controller.
		setwebViewSettings();
		initInDocumentSearch();
	}

	@Override public void initTopAndBottomButtons() {
		super.initTopAndBottomButtons();

		if (document != null) {
			activity.setupToolbarForRichtextDocumentFragment(document.documentId());
		}

		activity.setRightFrameTitle(getFragmentTitle());
	}

	/**
	 * When search is enabled (the app dictionary defaults to true), an earlier controller's text
	 * is kept, its value cleared and it destroyed. A kept term is shown again in the new bottom
	 * bar 1000 ms later.
	 */
	private void initInDocumentSearch() {
		String searchVal = "";
		mBottomSearchLayout = (RelativeLayout) mInflateView.findViewById(R.id.bottom_bar_search_layout);

		if (MOBL.getBooleanFromAppDictionary("vreader/document/inDocumentSearchEnabled", true)) {
			if (mSearchController != null) {
				searchVal = mSearchController.getSearchValue();
				mSearchController.setSearchValue("");
				mSearchController.onDestroy();
			}

			if (activity instanceof vReaderPhoneActivity) {
				mSearchController = new InDocumentSearchPhoneController(document, webview_, mBottomSearchLayout);

				mSearchController.initBottomSearchBar();
			}

			if (!searchVal.isEmpty()) {
				final String searchValue = searchVal;
				webview_.postDelayed(new Runnable() {
					@Override public void run() {
						mSearchController.showBottombarSearchPanel();
						mSearchController.setSearchValue(searchValue);
					}
				}, 1000);
			}
		} else {
			mBottomSearchLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Registers the bookmark, share and notes listeners and logs whether the document opened. An
	 * invalid document clears a persistent state entry, shows a toast and returns, leaving
	 * canonicalSectionList_ empty and the section button unconfigured.
	 */
	private void setDocumentContent() {
		LinkedHashMap<String, String> params = new LinkedHashMap<>();

		params.put("bookCreatorId", String.valueOf(pelsaTra_2.getInstance()
				.getBookCreatorID()));
		params.put("documentId", String.valueOf(document.documentId().packedId));

		activity.setBookmarkClickListenerForDocument(document);
		activity.setShareClickListenerForDocument(document);
		activity.setNotesClickListenerForDocument(document);

		if (!document.isValid()) {
			PersistentState.Clear(7146274);
			pelsaTra_2.getInstance()
					.addComponentTelemetryEntry("failed to open a richtext document", params);

			Toast.makeText(activity, "Failed to open", Toast.LENGTH_SHORT)
					.show();

			return;
		}

		pelsaTra_2.getInstance()
				.addComponentTelemetryEntry("successfully opened a richtext document", params);

		activity.setRightFrameTitle(document.title());
		setFragmentTitle(document.title());

		// The reference button is added only when the document has calc refs.
		if (document.calcRefCount() > 0) {
			setUpAboutBtnListener();
		}

		// Picks the section indexes to show; for any other type, a three-section document gives
		// [0, 1, 2].
		if (document().documentId().GetType() == DocumentId.DocumentType.dtAlgorithmEnd) {
			DocumentNavigationEntry nav = getDocumentNavigationEntry();

			// With no navigation entry nothing is listed and the section button setup below is
			// skipped.
			if (nav == null) {
				return;
			}

			setSectionAndContentForDocumetAlgoritmEndPhase(nav);
		} else if (document().documentId().GetType() == DocumentId.DocumentType.dtAlgorithmStep) {
			canonicalSectionList_.add(0);
		} else {
			for (int i = 0; i < document().numSections(); i++) {
				canonicalSectionList_.add(i);
			}
		}

		if (pelsaTra_2.getInstance()
				.isVreaderSectionOldStyle()) {
			// The tablets have no sections button.
			activity.hideButton(activity.sectionsButton());
		} else {
			configurateSectionButton();
		}
	}

	/**
	 * Wraps the joined section HTML in the page frame and loads it against the document base URL,
	 * which the web view uses to resolve relative URLs. A pending activity search term is
	 * highlighted 500 ms later and then cleared, so it is applied once.
	 */
	private void setWebViewCarcasContent(String content) {
		if (webview_ != null) {
			webview_.loadDataWithBaseURL(DocumentWEbViewClient.WEB_DOCUMENT_BASE_URL, HtmlDocumentGenerator.buildCarcasHtml(document, content),
					"text/html", "utf-8", null);

			String val = ((vReaderActivity) getActivity()).getSearchTerm();
			if(val != null && !val.isEmpty()) {
				webview_.postDelayed(new Runnable() {
					@Override public void run() {
						highlightSearchTerms(((vReaderActivity) getActivity()).getSearchTerm());
						((vReaderActivity) getActivity()).setSearchTerm("");
					}
				}, 500);
			}
			// The anchor jump checks webview_ again, since onDestroyView may null it during the
			// 500 ms delay.
			if (anchor != null && !anchor.isEmpty()) {
				webview_.postDelayed(() -> {
					if (webview_ != null)
						changeSection(anchor);
				}, 500);
			}
		}

	}

	/**
	 * Walks the stack from its current entry back to index 0, adding score_ of each algorithm step
	 * or end entry and stopping at the first algorithm start. For example, start, step 2, step 3
	 * and end 1 with the end current give 6. Sections are then kept by their bounds.
	 */
	private void setSectionAndContentForDocumetAlgoritmEndPhase(DocumentNavigationEntry nav) {
		VR2NavigationStack stack = activity.mainNavigationStack();
		int index = stack.current();
		score_ = 0;

		for (int i = index; i >= 0; i--) {
			// The walk reads entries by moving the stack's current pointer, so it must be put back
			// afterwards.
			stack.setCurrent(i);
			NavigationEntry entry = stack.top();

			if (entry.getType() == NavigationEntry.EntryType.etDocument) {
				DocumentNavigationEntry docNav = (DocumentNavigationEntry) entry;
				DocumentId.DocumentType type = docNav.document_id_.GetType();

				if (type == DocumentId.DocumentType.dtAlgorithmStep ||
					type == DocumentId.DocumentType.dtAlgorithmEnd) {
					score_ += ((DocumentNavigationEntry.AlgorithmDocumentNavigationEntry) docNav).score_;
				} else if (type == DocumentId.DocumentType.dtAlgorithmStart) {
					break;
				}
			}
		}

		// Restores the pointer, so the stack's top is the same entry as before the walk.
		stack.setCurrent(index);

		for (int sIndex = 0; sIndex < document().numSections(); sIndex++) {
			VR2RichtextDocument.SectionMinMaxData minmax = document().minMaxForSection(sIndex);
			boolean visible = true;

			// a section is shown only when the score is within its bounds
			if (minmax.min_valid && score_ < minmax.min) {
				visible = false;
			}

			if (minmax.max_valid && score_ > minmax.max) {
				visible = false;
			}

			// A section with neither bound is hidden. With score 6, bounds 5 to 10 show it, while
			// a min of 7 hides it.
			visible = visible && (minmax.min_valid || minmax.max_valid);

			if (visible) {
				canonicalSectionList_.add(sIndex);
			}
		}
	}

	/**
	 * Generates HTML for each listed section on an io thread, collects it into one list and joins
	 * it on the main thread in the order the observable emits. An error is only logged, and then
	 * no page is loaded.
	 */
	private void setContentSections() {
		ObserverHtmlSection observerHtmlSection = new ObserverHtmlSection(activity, document());
		observerHtmlSection.createObserverGenarateHtml(canonicalSectionList_)
				.toList()
				.observeOn(AndroidSchedulers.mainThread())
				.subscribeOn(Schedulers.io())
				.subscribe(new Action1<List<String>>() {
					@Override
					public void call(List<String> list) {
						StringBuilder builder = new StringBuilder();
						for (String cont: list) {
							builder.append(cont);
						}
						String content = builder.toString();
						if (document().documentId().GetType() == DocumentId.DocumentType.dtAlgorithmEnd) {

							// Replaces every "<score />" placeholder, not just the first.
							content = content.replace("<score />", String.valueOf(score_));
						}
						setWebViewCarcasContent(content);
					}
				}, new Action1<Throwable>() {
					@Override
					public void call(Throwable throwable) {
						android.util.Log.e("RichtextDocumentFragment.setContentSections()", "Observer.onError: " + throwable.toString());
					}
				});
	}

	/**
	 * Uses the stack top when it is a document entry; otherwise it falls back to
	 * getLastNonLeftFameEntry.
	 */
	private DocumentNavigationEntry getDocumentNavigationEntry() {
		VR2NavigationStack stack = activity.mainNavigationStack();
		DocumentNavigationEntry nav = (DocumentNavigationEntry) (stack.top() instanceof DocumentNavigationEntry ?
				stack.top() : stack.getLastNonLeftFameEntry());

		return nav;
	}

	/**
	 * Configures the web view, its client and its touch handling. The client gets the document and
	 * this fragment as its delegate. JavaScript is on because setFontSize, GoToAnc and
	 * highlightSearchTerms run as javascript: URLs.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void setwebViewSettings() {
		webview_ = (FMSWebView) mInflateView.findViewById(R.id.Webview01_Document);
		webview_.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

		DocumentWEbViewClient webViewClient = new DocumentWEbViewClient(activity, getFragmentTitle()) {
			@Override public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
			}
		};
		webview_.setWebViewClient(webViewClient);
		webViewClient.setRichtextDocumentAndDelegate(document, this);

		WebSettings webSettings = webview_.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			webSettings.setAllowUniversalAccessFromFileURLs(true);
			webSettings.setAllowFileAccessFromFileURLs(true);
		}

		webview_.setOnLongClickListener(new View.OnLongClickListener() {
			@Override public boolean onLongClick(View v) {
				//disable long clicks to kill the TextSelection feature
				return true;
			}
		});

		webview_.setWebChromeClient(webChromeClient);

		// Touch Event Set
		webview_.setOnTouchListener(new View.OnTouchListener() {
			@Override public boolean onTouch(View v, MotionEvent event) {
				// Each touch goes to the scale detector, but returning false lets the web view
				// still scroll and take taps.
				scaleGestureDetector.onTouchEvent(event);

				return false;
			}
		});

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			webview_.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}

		// The old section style drops the web view's side margins.
		if (pelsaTra_2.getInstance()
				.isVreaderSectionOldStyle()) {
			((RelativeLayout.LayoutParams) webview_.getLayoutParams()).leftMargin = 0;
			((RelativeLayout.LayoutParams) webview_.getLayoutParams()).rightMargin = 0;
		}
	}

	/**
	 * Logs page console output; returning true marks each message handled. Progress below 100
	 * shows the activity's progress dialog, and at 100 it is hidden only if the view has a URL.
	 */
	WebChromeClient webChromeClient = new WebChromeClient() {
		@Override public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
			Log.v(FMSApplication.APP_LOG_TAG,
					"ChromeClient: " + consoleMessage.message() + " -- From line " + consoleMessage.lineNumber() +
					" of " +
					consoleMessage.sourceId());

			return true;
		}

		@Override public void onProgressChanged(WebView view, int progress) {
			if (progress == 100) {
				if (view.getUrl() != null) {
					activity.hideProgressDialog();
				}
			} else {
				activity.showProgressDialog();
			}
		}
	};

	/**
	 * Document section indexes to show, in display order; position i here is entry i in the
	 * section picker. Cleared in onDestroyView so that a new view fills it afresh.
	 */
	private Vector<Integer> canonicalSectionList_ = new Vector<>();

	/**
	 * Hides the sections button when zero or one section is listed. Otherwise it builds (position,
	 * title) pairs for the picker and wires the button. On a phone, a tap pushes a section list
	 * fragment; elsewhere it opens the picker.
	 */
	private void configurateSectionButton() {
		ImageView button = activity.sectionsButton();
		if (button != null) {
			if (canonicalSectionList_.size() <= 1) {
				activity.hideButton(button);
			} else {
				String hamburgerShownPref =
						FMSPreferences.preferenceString(FMSPreferences.DEFAULT_PREFERENCES_NAME, "isHamburgerAlertShown");

				// The tip shows only while pelsaTra_2 allows it and the preference is not "true".
				// Closing the dialog stores "true", so it shows once.
				if(needToShowAlertOfUsingHamburgerBtn() && !hamburgerShownPref.equals("true")) {
					showHamburgerAlertWindow(activity, new Handler() {
						@Override public void handleMessage(Message msg) {
							FMSPreferences.setPreferenceString(FMSPreferences.DEFAULT_PREFERENCES_NAME, "isHamburgerAlertShown", "true");
						}
					});
				}

				FMSPair[] sections = new FMSPair[canonicalSectionList_.size()];
				for (int i = 0; i < sections.length; i++) {
					// The pair key is the position in the list; the title comes from the real
					// section index.
					sections[i] = new FMSPair(i, document().titleForSection(canonicalSectionList_.get(i)));
				}

				sectionSelectViewController = new VR2SectionSelectViewController(activity, sections, this);
				activity.showButton(button);

				button.setOnClickListener(l -> {
					// Saves the web view position and hides the search panel before the section
					// list is shown.
					if (mSearchController != null) {
						mSearchController.savePosWebView();
						mSearchController.hideBottombarSearchPanel();
					}
					if (activity instanceof vReaderPhoneActivity) {

						VR2PhoneSectionListFragment nf = VR2PhoneSectionListFragment.newInstance(document(),component);

						nf.setDelegate(this);
						nf.setSearchController(mSearchController);
						((vReaderPhoneActivity) activity).pushNavigationEntry(nf, false);
						activity.setLeftFrameTitle("Sections");
					} else {
						sectionSelectViewController.show();
					}
				});
			}
		}
	}

	private boolean needToShowAlertOfUsingHamburgerBtn() {
		if (pelsaTra_2.getInstance().isShowHamburgerAlertIfNeeded()) {
			return true;
		}

		return false;
	}

	/**
	 * Multiplies the running value by the gesture factor, clamps it to 8 through 30, and sends the
	 * whole-number part to setFontSize. For example, 10 × 1.25 = 12.5 sends setFontSize(12).
	 */
	public class simpleOnScaleGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		@Override public boolean onScale(ScaleGestureDetector detector) {
			double scale = mCurrentScaleFactor * detector.getScaleFactor();

			scale = Math.max(scale, MIN_ZOOM);
			scale = Math.min(scale, getMaxZoom());

			mCurrentScaleFactor = scale;

			String js = "javascript:setFontSize(" + (int) mCurrentScaleFactor + ")";

			webview_.loadUrl(js);

			Log.i(FMSApplication.APP_LOG_TAG, "FontSize: " + js);

			return true;
		}

		private double getMaxZoom() {
			return 30.;
		}
	}

	/**
	 * Calls the page's GoToAnc with the name quoted as given, such as 'vr2s3'.
	 */
	private void changeSection(String section) {
		String url = "javascript:GoToAnc('" + section + "');";

		webview_.loadUrl(url);
	}

	/**
	 * Runs the page's highlightSearchTerms with the term placed in a single-quoted string.
	 */
	private void highlightSearchTerms(String searchValue) {
		// escape the term so it stays inside the JavaScript string literal
		String escaped = searchValue == null ? null : searchValue.replace("\\", "\\\\").replace("'", "\\'");
		String url = "javascript:highlightSearchTerms('" + escaped + "');";

		webview_.loadUrl(url);
	}

	/**
	 * Adds an image button at the top right of the document view that opens the document's calc
	 * refs. Its icon loads only when the top byte of the icon id equals the dtImage code.
	 */
	private void setUpAboutBtnListener() {
		ImageView aboutButton = new ImageView(activity);

		aboutButton.setVisibility(View.VISIBLE);

		if ((document.getCalcrefIconId() >> 24) == DocumentId.DocumentType.dtImage.code) {
			// Bits 6 to 19 and 0 to 5 name the image path. For example, 0x12 and 0x3 give
			// "/images/00012/03".
			int para1 = (document.getCalcrefIconId() & 0x000FFFC0) >> 6;
			int para2 = document.getCalcrefIconId() & 0x0000003F;

			File dirname = new File(
					pelsaTra_2.getInstance().component.bundleURL().getPath() + String.format("/images/%05x/%02x",
							para1, para2));

			// Read through MOBL, since a bundled book's files are assets.
			try (InputStream in = MOBL.inputStreamForURL(Uri.fromFile(dirname))) {
				// If the stream cannot be read, the IOException is swallowed and the button stays
				// without an image.
				aboutButton.setImageBitmap(BitmapFactory.decodeStream(in));
				aboutButton.setPadding(5, 5, 5, 5);
			} catch (IOException e) {
			}
		}
		aboutButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				// One ref opens directly; with several, the chosen title's index goes to
				// documentIdForCalcRef, so titles follow calc-ref order.
				if (document.calcRefCount() == 1) {
					final DocumentId docRef = document.documentIdForCalcRef(0);

					pelsaTra_2.getInstance()
							.launchDocumentWithId(docRef, "");
				} else {
					Vector<String> titles = document.calcRefTitles();
					AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);

					alertDialog.setCancelable(true);
					alertDialog.setTitle(getString(R.string.vreader_choose_docref));

					String[] c = new String[titles.size()];

					for (int i = 0; i < c.length; i++) {
						c[i] = new String(titles.get(i));
					}
					alertDialog.setItems(c, (dialog, index) -> {
						dialog.dismiss();

						DocumentId docRef = document.documentIdForCalcRef(index);
						pelsaTra_2.getInstance()
								.launchDocumentWithId(docRef, "");
					});
					alertDialog.create()
							.show();
				}
			}
		});
		// The button sits over the page, in the top right corner of the document view.
		RelativeLayout.LayoutParams aboutParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		aboutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		((RelativeLayout) mInflateView).addView(aboutButton, aboutParams);
	}

	/**
	 * resumeTimers acts on every web view in the process, while onResume resumes only this one.
	 */
	@Override public void onResume() {
		super.onResume();

		if (webview_ != null) {
			webview_.resumeTimers();
			webview_.onResume();
		}
	}

	/**
	 * Only this view is paused here.
	 */
	@Override public void onPause() {
		super.onPause();

		if (webview_ != null) {
			webview_.onPause();
		}
	}

	/**
	 * Hides the sections button and empties the section list, since setDocumentContent appends to
	 * it and a new view would add duplicates. It then destroys the web view and nulls webview_ so
	 * that delayed jumps skip.
	 */
	@Override public void onDestroyView() {
		super.onDestroyView();

		activity.hideButton(activity.sectionsButton());

		canonicalSectionList_.clear();

		if(mSearchController != null) {
			mSearchController.onDestroy();
		}

		if (webview_ != null) {
			webview_.stopLoading();
			webview_.removeAllViews();
			webview_.destroy();
			webview_ = null;
		}
	}

	/**
	 * Without a web view it retries once after 500 ms and jumps only if a view exists by then.
	 * Section 2 becomes GoToAnc('vr2s2').
	 */
	@Override public void sectionSelectViewControllerDidSelectSection(final int section,VR2SectionSelectViewController sender) {
		if (webview_ == null) {
			new Handler().postDelayed(() -> {
				if (webview_ != null)
					changeSection("vr2s" + section);
			},500);
		} else {
			changeSection("vr2s" + section);
		}
	}
}
