package pelsaTra.vReader.controls.inDocumentSearch;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.zalnolin.fmslib.ui.FMSWebView;

import org.zalvatec.component.vreader.R;

import pelsaTra.iface.vReader.VR2RichtextDocument;

/**
 * The phone's search: a search box above the section list goes back to the document, which opens
 * its search bar with the term.
 */
public class InDocumentSearchPhoneController extends InDocumentSearchController {

	public InDocumentSearchPhoneController(VR2RichtextDocument document, FMSWebView webView, RelativeLayout bottomBar) {
		super(document, webView, bottomBar);
	}

	@Override
	public void initSearchContainer(View container) {
		EditText edit = (EditText) container.findViewById(R.id.vreader_sections_search_text);
		edit.setOnEditorActionListener((v, actionId, event) -> {
			setSearchValue(v.getText().toString());
			((Activity) v.getContext()).onBackPressed();
			return true;
		});
	}
}
