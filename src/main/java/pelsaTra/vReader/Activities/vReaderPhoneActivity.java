/*
 * Shows a stack of reader screens in one frame on a phone. Two parallel lists track the fragments,
 * and the component's navigation stack holds entries only for the fragments that were pushed with
 * one. Pushing an entry resolves it to a fragment with fragmentForEntry, pushes the entry, then
 * adds and shows the fragment. Popping drops the top fragment and pops the navigation stack only
 * when that fragment's flag says it pushed an entry. onCreate rebuilds the fragments from an
 * existing stack, or pushes a root entry, and then may open the document named by the intent's
 * "docref" extra.
 */
package pelsaTra.vReader.Activities;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;

import com.zalnolin.fmslib.ui.FMSTextView;
import com.zalnolin.mobl.MOBL;
import com.zalnolin.mobl.MOBL.MOBLMode;
import com.zalnolin.mobl.component.pelsaTra_2;

import java.util.ArrayList;

import org.zalvatec.absmodel.target.AbsTargetFactory;
import org.zalvatec.component.vreader.R;

import pelsaTra.iface.vReader.DocumentId;
import pelsaTra.iface.vReader.Index;
import pelsaTra.iface.vReader.Module;
import pelsaTra.iface.vReader.ModuleList;
import pelsaTra.iface.vReader.ModuleListNavigationEntry;
import pelsaTra.iface.vReader.ModuleNavigationEntry;
import pelsaTra.iface.vReader.NavigationEntry;
import pelsaTra.iface.vReader.NoteDatabase;
import pelsaTra.iface.vReader.VR2Book;
import pelsaTra.iface.vReader.VR2NavigationStack;
import pelsaTra.vReader.fragments.BaseFragment;
import pelsaTra.vReader.fragments.BookmarkFragment;

/**
 * Phone reader: one frame showing the top of one stack, a title bar and a bottom bar. Fragments
 * pushed without a navigation entry (section list, bookmarks) are popped by back like the others.
 */
public class vReaderPhoneActivity extends vReaderActivity {
	/**
	 * Holds one entry for each fragmentStack position whose fragmentHasEntry flag is true, in the
	 * same order.
	 */
	private VR2NavigationStack navigationStack;
	/**
	 * fragmentStack and fragmentHasEntry are always added to and removed from together, so index i
	 * of both describes the same fragment.
	 */
	private ArrayList<BaseFragment> fragmentStack = new ArrayList<BaseFragment>();
	private ArrayList<Boolean> fragmentHasEntry = new ArrayList<Boolean>();
	private String bookTitle;
	/**
	 * Set once the last screen has closed the activity, so a second back press does not release
	 * the database or call finish again.
	 */
	private boolean isFinishing = false;

	private View topBar;
	private View bottomBar;
	private FMSTextView titleTextView;
	private ImageView backButton;
	private ImageView libraryButton;
	private ImageView indexButton;
	private ImageView indexesButton;
	private ImageView bookmarkButton;
	private ImageView openBookmarksButton;
	private ImageView notesButton;
	private ImageView shareButton;
	private ImageView clearButton;
	private ImageView sectionsButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without a component nothing is set up; the views and the stack stay null and the
		// activity closes.
		if (component == null) {
			finish();
			return;
		}
		navigationStack = VR2NavigationStack.stack(component);
		setContentView(R.layout.vreader_phone_layout);
		bookTitle = new VR2Book(component).title();

		topBar = findViewById(R.id.LayoutTabTitle);
		bottomBar = findViewById(R.id.vreader_bottom_bar);
		titleTextView = (FMSTextView) topBar.findViewById(R.id.TextView01_TitleBar);
		backButton = initToolbarButton(topBar, backButton, R.id.ImageButtonBack);
		sectionsButton = initToolbarButton(topBar, sectionsButton, R.id.ImageButtonSections);
		notesButton = initToolbarButton(topBar, notesButton, R.id.ImageButtonNotes);
		shareButton = initToolbarButton(topBar, shareButton, R.id.ImageButtonShare);
		clearButton = initToolbarButton(topBar, clearButton, R.id.ImageButtonClear);
		libraryButton = initToolbarButton(bottomBar, libraryButton, R.id.ImageButtonLibrary);
		indexButton = initToolbarButton(bottomBar, indexButton, R.id.ImageButtonIndex);
		indexesButton = initToolbarButton(bottomBar, indexesButton, R.id.ImageButtonIndexes);
		bookmarkButton = initToolbarButton(bottomBar, bookmarkButton, R.id.ImageButtonBookmarks);
		openBookmarksButton = initToolbarButton(bottomBar, openBookmarksButton, R.id.ImageButtonOpenBookmarks);

		backButton.setOnClickListener(v -> onBackPressed());
		libraryButton.setOnClickListener(v -> exitComponent());
		indexButton.setOnClickListener(v -> navigateToTop());
		openBookmarksButton.setOnClickListener(v -> openBookmarks());
		if (component.disableBookmarks())
			hideButton(openBookmarksButton);
		// In component mode the bottom bar stays hidden.
		if (MOBLMode.MOBLModeComponent == MOBL.moblMode())
			bottomBar.setVisibility(View.GONE);

		// A saved stack is replayed bottom to top through pushFragment, not pushNavigationEntry,
		// so its entries are not pushed a second time; each replayed fragment is flagged as having
		// an entry so back still pops it.
		if (navigationStack.size() == 0) {
			pushRootEntry();
		} else {
			for (int i = 0; i < navigationStack.size(); i++)
				pushFragment(fragmentForEntry(navigationStack.getNavigationEntryAtPosition(i)), true, false);
		}

		String docref = getIntent().getStringExtra("docref");
		if (docref != null && docref.length() > 0) {
			DocumentId docId = null;
			// Single quotes are doubled so the value stays one SQL string literal, for example a'b
			// becomes 'a''b'; executeRequest returns null when the query fails.
			Cursor cursor = component.database().executeRequest("SELECT document_id FROM document WHERE docref='" + docref.replace("'", "''") + "';");
			if (cursor != null) {
				// Only the first matching row is used; with no row docId stays null and nothing is
				// opened.
				if (cursor.moveToFirst())
					docId = new DocumentId(cursor.getInt(0));
				cursor.close();
			}
			if (docId != null)
				pushNavigationEntry(entryForDocumentId(docId), false);
		}
	}

	/**
	 * The module list for several modules, else the only module's first index; a module whose only
	 * index has one entry with one target opens that document.
	 */
	private void pushRootEntry() {
		ModuleList moduleList = new ModuleList(component);
		if (moduleList.size() > 1) {
			pushNavigationEntry(new ModuleListNavigationEntry(), false);
		} else if (moduleList.size() == 1) {
			Module module = new Module(moduleList.moduleIdForIndex(0), component);
			// A lone module without any index pushes nothing, and neither does an empty module
			// list.
			if (module.indexCount() == 0)
				return;
			Index index = new Index(module.indexIdForIndex(0), component);
			// For example, one index entry with one target skips the index list and opens that
			// target's document directly.
			if (index.size() == 1 && index.entryForIndex(0).targetCount() == 1)
				pushNavigationEntry(entryForDocumentId(index.entryForIndex(0).targetAtIndex(0)), false);
			else
				pushNavigationEntry(new ModuleNavigationEntry(module.moduleId(), module.indexIdForIndex(0)), false);
		}
	}

	@Override
	public VR2NavigationStack mainNavigationStack() {
		return navigationStack;
	}

	@Override
	public void pushNavigationEntry(NavigationEntry entry, boolean animated) {
		// A null entry, or one with no fragment, leaves both stacks untouched; the entry is pushed
		// only once a fragment exists for it.
		BaseFragment fragment = entry == null ? null : fragmentForEntry(entry);
		if (fragment == null)
			return;
		navigationStack.push(entry);
		pushFragment(fragment, true, animated);
	}

	/**
	 * Shows a fragment that has no navigation entry; back pops it.
	 */
	public void pushNavigationEntry(BaseFragment fragment, boolean animated) {
		pushFragment(fragment, false, animated);
	}

	private void pushFragment(BaseFragment fragment, boolean hasEntry, boolean animated) {
		// The lists grow before showFragment runs, so the back button sees the new size.
		fragmentStack.add(fragment);
		fragmentHasEntry.add(hasEntry);
		showFragment(fragment, animated ? R.anim.vreader_enter : 0, animated ? R.anim.vreader_exit : 0);
	}

	private void showFragment(BaseFragment fragment, int enter, int exit) {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		if (enter != 0)
			transaction.setCustomAnimations(enter, exit);
		// Replace keeps only one fragment in the frame; a popped-to fragment is shown again from
		// fragmentStack.
		transaction.replace(R.id.vreader_phone_frame, fragment, fragment.getClass().getName());
		transaction.commit();
		// Back shows only when there is a fragment to return to.
		backButton.setVisibility(fragmentStack.size() > 1 ? View.VISIBLE : View.GONE);
	}

	private void popFragment() {
		// Callers pop only when there are at least two fragments; with three, index 2 is removed
		// and index 1 is shown.
		int top = fragmentStack.size() - 1;
		fragmentStack.remove(top);
		// remove(int) returns the removed flag, so the navigation stack is popped only for a
		// fragment that pushed an entry.
		if (fragmentHasEntry.remove(top))
			navigationStack.pop();
		showFragment(fragmentStack.get(top - 1), R.anim.vreader_pop_enter, R.anim.vreader_pop_exit);
	}

	@Override
	public void onBackPressed() {
		if (isFinishing)
			return;
		// In standalone mode the root screen asks whether to exit instead of closing.
		if (MOBL.moblMode() == MOBLMode.MOBLModeStandalone && fragmentStack.size() == 1) {
			AbsTargetFactory.getAbsInstance().getDelegateStartApplicationModules().startDialog(this, "exitDlg", "", "", "");
		} else if (fragmentStack.size() > 1) {
			popFragment();
		} else {
			// Only the root screen is left outside standalone mode: the database is released and
			// the component instance destroyed before the activity closes.
			component.database().release();
			pelsaTra_2.destroyInstance();
			finish();
			isFinishing = true;
		}
	}

	@Override
	public void navigateToTop() {
		// Each pop is animated and also pops its navigation entry, down to the root fragment.
		while (fragmentStack.size() > 1)
			popFragment();
	}

	@Override
	public void openBookmarks() {
		pushNavigationEntry(BookmarkFragment.newInstance(component), true);
	}

	@Override
	public void setLeftFrameTitle(String text) {
		// A null or empty title falls back to the book's title.
		titleTextView.setText(text == null || text.length() == 0 ? bookTitle : text);
	}

	@Override
	public void setRightFrameTitle(String text) {
		// The phone has a single title bar, so both frame titles go to it.
		setLeftFrameTitle(text);
	}

	/**
	 * Shared by the rich-text, calculator and image screens; the calculator screen then also shows
	 * the clear button.
	 */
	private void setupToolbarForDocumentFragment(DocumentId documentId) {
		showToolbar(topBar);
		showToolbar(bottomBar);
		hideButton(indexesButton);
		hideButton(sectionsButton);
		hideButton(clearButton);
		if (component.hideIndexButton())
			hideButton(indexButton);
		else
			showButton(indexButton);
		if (component.disableBookmarks())
			hideButton(bookmarkButton);
		else
			showButton(bookmarkButton);
		if (component.hideNotesButton()) {
			hideButton(notesButton);
		} else {
			showButton(notesButton);
			// The notes icon switches to the full variant when the document already has a
			// non-empty note.
			notesButton.setImageResource(NoteDatabase.getNote(documentId).equals("") ? R.drawable.notes : R.drawable.notes_full);
		}
		if (component.isVReaderShareButtonEnable())
			showButton(shareButton);
		else
			hideButton(shareButton);
	}

	/**
	 * The index, indexes and open-bookmarks buttons keep whatever state they had.
	 */
	private void setupToolbarForListFragment() {
		showToolbar(topBar);
		showToolbar(bottomBar);
		hideButton(sectionsButton);
		hideButton(bookmarkButton);
		hideButton(notesButton);
		hideButton(shareButton);
		hideButton(clearButton);
	}

	@Override
	public void setupToolbarForRichtextDocumentFragment(DocumentId documentId) {
		setupToolbarForDocumentFragment(documentId);
	}

	@Override
	public void setupToolbarForCalculatorDocumentFragment(DocumentId documentId) {
		setupToolbarForDocumentFragment(documentId);
		showButton(clearButton);
	}

	@Override
	public void setupToolbarForImageDocumentFragment(DocumentId documentId) {
		setupToolbarForDocumentFragment(documentId);
	}

	@Override
	public void setupToolbarForIndexDocumentFragment(DocumentId documentId) {
		setupToolbarForListFragment();
		hideButton(indexesButton);
	}

	@Override
	public void setupToolbarForModuleFragment() {
		setupToolbarForListFragment();
	}

	@Override
	public void setupToolbarForModuleListFragment() {
		setupToolbarForListFragment();
		hideButton(indexButton);
		hideButton(indexesButton);
	}

	@Override
	public void setupToolbarForBookmarkFragment() {
		// Both bars are hidden here and shown again by the next document or list setup.
		topBar.setVisibility(View.GONE);
		bottomBar.setVisibility(View.GONE);
	}

	/**
	 * The phone has only one frame, so these layout hooks do nothing.
	 */
	@Override public void setUpLayoutAccordingToConfiguration(boolean animated) {}
	@Override public void notifyChangesInLayout(String title) {}
	@Override public void setUpLayoutToSingleFrame() {}
	@Override public void goHome() { navigateToTop(); }
	@Override public View topToolbar() { return topBar; }
	@Override public View bottomToolbar() { return bottomBar; }
	@Override public ImageView indexButton() { return indexButton; }
	@Override public ImageView indexesButton() { return indexesButton; }
	@Override public ImageView bookmarkButton() { return bookmarkButton; }
	@Override public ImageView notesButton() { return notesButton; }
	@Override public ImageView shareButton() { return shareButton; }
	@Override public ImageView clearButton() { return clearButton; }
	@Override public ImageView openBookmarksButton() { return openBookmarksButton; }
	@Override public ImageView sectionsButton() { return sectionsButton; }
}
