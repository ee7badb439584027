package pelsaTra.vReader.controls.inDocumentSearch;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalnolin.fmslib.ui.FMSWebView;

import java.util.Locale;

import org.zalvatec.component.vreader.R;

import pelsaTra.iface.vReader.VR2RichtextDocument;

/**
 * Find in the open document: the bottom search bar counts the hits of the term's words in the
 * document's text, highlights them in the page (functions.js highlightSearchTerms) and steps through
 * them (goToSearchHit).
 */
public abstract class InDocumentSearchController {
	protected VR2RichtextDocument document;
	protected FMSWebView webView;
	protected RelativeLayout bottomBar;
	private String searchValue = "";
	private int hitCount;
	private int currentHit;
	private int savedScrollY;

	public InDocumentSearchController(VR2RichtextDocument document, FMSWebView webView, RelativeLayout bottomBar) {
		this.document = document;
		this.webView = webView;
		this.bottomBar = bottomBar;
	}

	public String getSearchValue() {
		return searchValue;
	}

	/**
	 * Searches the document for the value; "" clears the highlights.
	 */
	public void setSearchValue(String value) {
		searchValue = value == null ? "" : value.trim();
		hitCount = countHits(searchValue);
		currentHit = 0;
		if (webView == null)
			return;
		EditText edit = (EditText) bottomBar.findViewById(R.id.vreader_search_text);
		if (!edit.getText().toString().equals(searchValue))
			edit.setText(searchValue);
		String escaped = searchValue.replace("\\", "\\\\").replace("'", "\\'");
		webView.loadUrl("javascript:highlightSearchTerms('" + escaped + "');");
		showHit();
	}

	private int countHits(String value) {
		if (value.length() == 0)
			return 0;
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < document.numSections(); i++)
			text.append(document.titleForSection(i)).append(' ').append(document.getSection(i).replaceAll("<[^>]*>", " ")).append(' ');
		String haystack = text.toString().toLowerCase(Locale.ROOT);
		int count = 0;
		for (String needle : value.toLowerCase(Locale.ROOT).split("\\s+"))
			for (int at = haystack.indexOf(needle); at >= 0; at = haystack.indexOf(needle, at + needle.length()))
				count++;
		return count;
	}

	private void showHit() {
		TextView label = (TextView) bottomBar.findViewById(R.id.vreader_search_count);
		if (hitCount == 0) {
			label.setText(searchValue.length() == 0 ? "" : "0/0");
			return;
		}
		label.setText((currentHit + 1) + "/" + hitCount);
		webView.loadUrl("javascript:goToSearchHit(" + currentHit + ");");
	}

	private void step(int by) {
		if (hitCount == 0)
			return;
		currentHit = (currentHit + by + hitCount) % hitCount;
		showHit();
	}

	public void initBottomSearchBar() {
		final EditText edit = (EditText) bottomBar.findViewById(R.id.vreader_search_text);
		edit.setOnEditorActionListener((v, actionId, event) -> {
			setSearchValue(v.getText().toString());
			return true;
		});
		edit.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		bottomBar.findViewById(R.id.vreader_search_next).setOnClickListener(v -> step(1));
		bottomBar.findViewById(R.id.vreader_search_prev).setOnClickListener(v -> step(-1));
		bottomBar.findViewById(R.id.vreader_search_close).setOnClickListener(v -> {
			setSearchValue("");
			hideBottombarSearchPanel();
		});
		hideBottombarSearchPanel();
	}

	public void showBottombarSearchPanel() {
		bottomBar.setVisibility(View.VISIBLE);
	}

	public void hideBottombarSearchPanel() {
		bottomBar.setVisibility(View.GONE);
	}

	/**
	 * Keeps the page's scroll position while another screen covers the document.
	 */
	public void savePosWebView() {
		if (webView != null)
			savedScrollY = webView.getScrollY();
	}

	/**
	 * The document's view is gone: later values are only kept for the next controller.
	 */
	public void onDestroy() {
		webView = null;
	}

	/**
	 * Wires the search box that another screen (the section list) shows for this document.
	 */
	public abstract void initSearchContainer(View container);
}
