/*
 * Base class for the reader activities. It binds the book component in onCreate, maps navigation
 * entries to fragments and document ids to navigation entries, and wires the bookmark, share and
 * notes buttons for the open document. Subclasses supply the layout, toolbars, buttons and
 * navigation stack through the abstract methods. The button and toolbar helpers here accept null,
 * so a layout may leave any of them out. A document id goes through entryForDocumentId, the entry
 * is pushed, and fragmentForEntry builds the fragment that shows it.
 */
package pelsaTra.vReader.Activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.zalnolin.fmslib.ui.FMSActivity;
import com.zalnolin.mobl.MOBLBookmark;
import com.zalnolin.mobl.component.pelsaTra_2;

import java.util.HashMap;
import java.util.Map;

import org.zalvatec.component.vreader.R;

import pelsaTra.iface.vReader.BookNavigationEntry;
import pelsaTra.iface.vReader.DocumentId;
import pelsaTra.iface.vReader.DocumentNavigationEntry;
import pelsaTra.iface.vReader.ModuleListNavigationEntry;
import pelsaTra.iface.vReader.ModuleNavigationEntry;
import pelsaTra.iface.vReader.NavigationEntry;
import pelsaTra.iface.vReader.NoteDatabase;
import pelsaTra.iface.vReader.VR2Document;
import pelsaTra.iface.vReader.VR2ImageDocument;
import pelsaTra.iface.vReader.VR2NavigationStack;
import pelsaTra.iface.vReader.VR2RichtextDocument;
import pelsaTra.iface.vReader.VR2TabletBlankScreenNavigationEntry;
import pelsaTra.vReader.fragments.BaseFragment;
import pelsaTra.vReader.fragments.CalculatorDocumentFragment;
import pelsaTra.vReader.fragments.ImageDocumentFragment;
import pelsaTra.vReader.fragments.IndexDocumentFragment;
import pelsaTra.vReader.fragments.ModuleFragment;
import pelsaTra.vReader.fragments.ModuleListFragment;
import pelsaTra.vReader.fragments.RichtextDocumentFragment;
import pelsaTra.vReader.fragments.VR2PreviousBookFragment;
import pelsaTra.vReader.fragments.VR2TabletBlankFragment;
import pelsaTra.vReader.share.ImageShareExecutor;
import pelsaTra.vReader.share.RichDocShareExecutor;
import pelsaTra.vReader.share.TShareExecutor;

/**
 * Base of the phone and tablet readers: the book component, the fragment for each navigation
 * entry and the toolbar buttons that act on the open document.
 */
public abstract class vReaderActivity extends FMSActivity {
	/**
	 * This is the current book's component singleton, or null when there is none; onCreate and
	 * exitComponent allow for null.
	 */
	protected pelsaTra_2 component;
	/**
	 * Starts as the intent's "searchTerm" extra, which is null when the intent has none.
	 */
	private String searchTerm;
	/**
	 * Created on the first showProgressDialog call and reused after that.
	 */
	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The fragments hold the book's objects, which can't be restored from a saved state: the
		// stacks are rebuilt from the navigation entries instead.
		super.onCreate(null);
		component = pelsaTra_2.getInstance();
		// The activity registers itself only when a book component exists.
		if (component != null)
			component.setReaderActivity(this);
		searchTerm = getIntent().getStringExtra("searchTerm");
	}

	public abstract VR2NavigationStack mainNavigationStack();
	public abstract void pushNavigationEntry(NavigationEntry entry, boolean animated);
	public abstract void setLeftFrameTitle(String text);
	public abstract void setRightFrameTitle(String text);
	public abstract void setUpLayoutAccordingToConfiguration(boolean animated);
	public abstract void notifyChangesInLayout(String title);
	public abstract void setUpLayoutToSingleFrame();
	public abstract View topToolbar();
	public abstract View bottomToolbar();
	public abstract void navigateToTop();
	public abstract void setupToolbarForRichtextDocumentFragment(DocumentId documentId);
	public abstract void setupToolbarForCalculatorDocumentFragment(DocumentId documentId);
	public abstract void setupToolbarForImageDocumentFragment(DocumentId documentId);
	public abstract void setupToolbarForIndexDocumentFragment(DocumentId documentId);
	public abstract void setupToolbarForModuleFragment();
	public abstract void setupToolbarForModuleListFragment();
	public abstract void setupToolbarForBookmarkFragment();
	public abstract ImageView indexButton();
	public abstract ImageView indexesButton();
	public abstract ImageView bookmarkButton();
	public abstract ImageView notesButton();
	public abstract ImageView shareButton();
	public abstract ImageView clearButton();
	public abstract ImageView openBookmarksButton();
	public abstract ImageView sectionsButton();
	public abstract void openBookmarks();
	public abstract void goHome();

	/**
	 * This overload always pushes with animation.
	 */
	public void pushNavigationEntry(NavigationEntry entry) {
		pushNavigationEntry(entry, true);
	}

	/**
	 * The instanceof tests send an AlgorithmDocumentNavigationEntry to the rich-text branch, since
	 * it is a RichtextDocumentNavigationEntry. A plain DocumentNavigationEntry or an entry of any
	 * other kind gives null.
	 */
	public BaseFragment fragmentForEntry(NavigationEntry entry) {
		if (entry instanceof ModuleListNavigationEntry)
			return ModuleListFragment.newInstance(component);
		if (entry instanceof ModuleNavigationEntry)
			return ModuleFragment.newInstance((ModuleNavigationEntry) entry, component);
		if (entry instanceof DocumentNavigationEntry.IndexDocumentNavigationEntry)
			return IndexDocumentFragment.newInstance(((DocumentNavigationEntry) entry).document_id_, component);
		if (entry instanceof DocumentNavigationEntry.ImageDocumentNavigationEntry)
			return ImageDocumentFragment.newInstance(((DocumentNavigationEntry) entry).document_id_, component);
		if (entry instanceof DocumentNavigationEntry.RichtextDocumentNavigationEntry) {
			RichtextDocumentFragment fragment = RichtextDocumentFragment.newInstance(((DocumentNavigationEntry) entry).document_id_, component);
			fragment.anchor = ((DocumentNavigationEntry.RichtextDocumentNavigationEntry) entry).anchor_;
			return fragment;
		}
		if (entry instanceof DocumentNavigationEntry.CalculatorDocumentNavigationEntry)
			return CalculatorDocumentFragment.newInstance(((DocumentNavigationEntry) entry).document_id_, component);
		if (entry instanceof BookNavigationEntry)
			return BaseFragment.newInstance(VR2PreviousBookFragment.class, component);
		if (entry instanceof VR2TabletBlankScreenNavigationEntry)
			return BaseFragment.newInstance(VR2TabletBlankFragment.class, component);
		return null;
	}

	public NavigationEntry entryForDocumentId(DocumentId documentId) {
		// Passes an empty anchor, which opens a rich-text document at its top.
		return entryForDocumentId(documentId, "");
	}

	/**
	 * Null for an id that names no kind of document. A rich-text document opens at the anchor
	 * ("vr2s1"; "" or null: at its top).
	 */
	public NavigationEntry entryForDocumentId(DocumentId documentId, String anchor) {
		// GetType reads the top byte. For example, packed 0x05000012 has type code 5,
		// dtAlgorithmStart, and gives an AlgorithmDocumentNavigationEntry.
		DocumentId.DocumentType type = documentId.GetType();
		if (type == null)
			return null;
		switch (type) {
			case dtDocument:
				return new DocumentNavigationEntry.RichtextDocumentNavigationEntry(documentId, anchor);
			case dtAlgorithmStart:
			case dtAlgorithmStep:
			case dtAlgorithmEnd:
				return new DocumentNavigationEntry.AlgorithmDocumentNavigationEntry(documentId, anchor);
			// Image, index and calculator entries don't take the anchor.
			case dtImageDocument:
				return new DocumentNavigationEntry.ImageDocumentNavigationEntry(documentId);
			case dtIndexDocument:
				return new DocumentNavigationEntry.IndexDocumentNavigationEntry(documentId);
			case dtCalculatorDocument:
				return new DocumentNavigationEntry.CalculatorDocumentNavigationEntry(documentId);
			// dtImage and dtVideo reach this branch and give null, because no document entry kind
			// exists for them.
			default:
				return null;
		}
	}

	/**
	 * The button with the id under parent, or cur when there is none.
	 */
	public ImageView initToolbarButton(View parent, ImageView cur, int id) {
		// With no parent, the current button is kept. The same happens when the id isn't found, so
		// calling this again for a second toolbar never replaces a found button with null.
		if (parent == null)
			return cur;
		ImageView button = (ImageView) parent.findViewById(id);
		return button != null ? button : cur;
	}

	public void hideButton(ImageView button) {
		if (button != null)
			button.setVisibility(View.GONE);
	}

	public void showButton(ImageView button) {
		if (button != null)
			button.setVisibility(View.VISIBLE);
	}

	public void showToolbar(View toolbar) {
		if (toolbar != null)
			toolbar.setVisibility(View.VISIBLE);
	}

	/**
	 * Closes the book and returns to the library.
	 */
	public void exitComponent() {
		// The database is released before the singleton is destroyed, and finish runs even when
		// there is no component.
		if (component != null) {
			component.database().release();
			pelsaTra_2.destroyInstance();
		}
		finish();
	}

	public void showProgressDialog() {
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(this);
			// Not cancelable, so it stays up until hideProgressDialog dismisses it.
			progressDialog.setCancelable(false);
		}
		// Not shown again while it is already showing or while the activity is finishing.
		if (!progressDialog.isShowing() && !isFinishing())
			progressDialog.show();
	}

	public void hideProgressDialog() {
		if (progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();
	}

	/**
	 * The bookmark button adds the document to the book's bookmarks, or removes it when it is
	 * there. The location keeps the document's docref under "docRef".
	 */
	public void setBookmarkClickListenerForDocument(final VR2Document document) {
		ImageView button = bookmarkButton();
		if (button == null)
			return;
		// The bookmark is looked up by docref on every click, so the button toggles: a second
		// click removes what the first one added.
		button.setOnClickListener(v -> {
			Map<String, Object> location = new HashMap<String, Object>();
			location.put("docRef", document.docref());
			MOBLBookmark bookmark = component.component.bookmarkForLocation(location);
			if (bookmark != null) {
				component.component.removeBookmark(bookmark);
				Toast.makeText(this, "Bookmark removed", Toast.LENGTH_SHORT).show();
			} else {
				component.component.addBookmarkWithTitleAndLocation(document.title(), location);
				Toast.makeText(this, "Bookmark added", Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * The share button offers print and email of the document.
	 */
	public void setShareClickListenerForDocument(final VR2Document document) {
		ImageView button = shareButton();
		if (button == null)
			return;
		button.setOnClickListener(v -> {
			// Image documents get an ImageShareExecutor; any other document is cast to
			// VR2RichtextDocument, so this listener must only be set for image or rich-text
			// documents.
			final TShareExecutor executor = document instanceof VR2ImageDocument
					? new ImageShareExecutor(document)
					: new RichDocShareExecutor((VR2RichtextDocument) document);
			new AlertDialog.Builder(this)
					.setTitle(document.title())
					.setItems(new String[] { "Print", "Email" }, (dialog, which) -> {
						// which is the position of the tapped item: 0 is Print and 1 is Email.
						if (which == 0)
							executor.printExecute(this);
						else
							executor.emailExecute(this);
					})
					.show();
		});
	}

	/**
	 * The notes button opens an editor for the document's note; the icon shows whether one is
	 * kept.
	 */
	public void setNotesClickListenerForDocument(final VR2Document document) {
		final ImageView button = notesButton();
		if (button == null)
			return;
		button.setOnClickListener(v -> {
			final EditText edit = new EditText(this);
			// Prefills the editor with the stored note, or "" when there is none.
			edit.setText(NoteDatabase.getNote(document.documentId()));
			new AlertDialog.Builder(this)
					.setTitle(document.title())
					.setView(edit)
					.setPositiveButton(R.string.dialog_button_ok, (dialog, which) -> {
						// Saving an empty text removes the note, through NoteDatabase.setNote.
						NoteDatabase.setNote(document.documentId(), edit.getText().toString());
						// The note is read back after saving, so the icon shows what is actually
						// stored: notes when the note is empty, otherwise notes_full.
						button.setImageResource(NoteDatabase.getNote(document.documentId()).equals("")
								? R.drawable.notes : R.drawable.notes_full);
					})
					.setNegativeButton(R.string.dialog_button_close, null)
					.show();
		});
	}

	/**
	 * Returns what onCreate took from the intent or what setSearchTerm last set; it may be null.
	 */
	public String getSearchTerm() {
		return searchTerm;
	}

	public void setSearchTerm(String searchTerm) {
		this.searchTerm = searchTerm;
	}
}
