/*
 * Runs a tablet reader screen with three panes: a left pane for module, module-list and index
 * entries, a section pane listing the sections of the open rich text document, and a right pane
 * for documents. Each side keeps a navigation stack paired with a fragment stack.
 * pushNavigationEntry sends an entry to one side, and the back buttons pop the matching side.
 * setFrameDimensions sets every pane width from the screen width and stores the resulting
 * leftFrameState and sectionFrameState, which the show/hide methods read back. Button state is
 * refreshed after a delay so it reads the fragments that pushes and pops have just committed.
 */
package pelsaTra.vReader.Activities;

import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zalnolin.fmslib.ui.FMSTextView;
import com.zalnolin.mobl.MOBL;
import com.zalnolin.mobl.component.pelsaTra_2;

import java.util.ArrayList;

import org.zalvatec.absmodel.target.AbsTargetFactory;
import org.zalvatec.component.vreader.R;

import pelsaTra.iface.vReader.BookNavigationEntry;
import pelsaTra.iface.vReader.DocumentId;
import pelsaTra.iface.vReader.DocumentNavigationEntry;
import pelsaTra.iface.vReader.Index;
import pelsaTra.iface.vReader.ModuleList;
import pelsaTra.iface.vReader.ModuleListNavigationEntry;
import pelsaTra.iface.vReader.ModuleNavigationEntry;
import pelsaTra.iface.vReader.NavigationEntry;
import pelsaTra.iface.vReader.NoteDatabase;
import pelsaTra.iface.vReader.VR2Book;
import pelsaTra.iface.vReader.VR2NavigationStack;
import pelsaTra.vReader.VR2Database;
import pelsaTra.vReader.controls.iOnMoveSidesListener;
import pelsaTra.vReader.controls.viewControllers.CustomRelativeLayout;
import pelsaTra.vReader.fragments.BaseFragment;
import pelsaTra.vReader.fragments.RichtextDocumentFragment;
import pelsaTra.vReader.fragments.VR2PreviousBookFragment;
import pelsaTra.vReader.fragments.VR2TabletSectionListFragment;

/**
 * The left pane and the section pane share the left edge. The right pane is aligned to the right
 * edge and takes whatever width the left pane leaves.
 */
public class vReaderTabletSeparateSectionsActivity extends vReaderActivity {


    /**
     * Created in onCreate. The left stack is opened under the name "indexStack" and the right
     * stack with the default name. Either may already hold entries, which onCreate replays into
     * fragments.
     */
    private VR2NavigationStack leftNavigationStack;
    private VR2NavigationStack rightNavigationStack;

    /**
     * These lists mirror the navigation stacks. The last element is the fragment shown in the
     * frame; earlier ones are kept so a pop can show them again, because each transaction replaces
     * the frame content.
     */
    private ArrayList<BaseFragment> leftFragmentStack;
    private ArrayList<BaseFragment> rightFragmentStack;
    private ImageView libraryButton;
    private ImageView libraryButtonForListView;
    private FMSTextView titleTextView;
    private ImageView bookmarkButton;
    private ImageView notesButton;
    private ImageView clearButton;
    private ImageView shareButton;
    private ImageView bookmarkButtonForListView;
    private ImageView leftBackButton;
    private ImageView sectionBackButton;
    private ImageView indexesButton;
    private ImageView topBackButton;
    private ImageView showHideIndexTextView;
    private ImageView indexButton;

    private boolean isHomePage = false;
    /**
     * Set once the activity has released the database and called finish, so further back presses
     * do nothing.
     */
    private boolean isFinishing = false;
    /**
     * Read from the component in onCreate. It controls both the fragment transaction animations
     * and the slide animations of the side panes.
     */
    private boolean slideAnimationEnable = true;
    /**
     * Chosen per orientation from the component settings and recomputed on every button refresh
     * and configuration change. When false, hideListFragment leaves the left pane visible.
     */
    private boolean canHideLeftFrame = true;

    protected RelativeLayout allLayout;
    protected RelativeLayout leftFrame;
    protected CustomRelativeLayout leftFrameRelativeLayout;
    protected RelativeLayout rightFrame;
    protected CustomRelativeLayout rightFrameRelativeLayout;
    protected RelativeLayout sectionFrame;

    /**
     * The last state setFrameDimensions applied to each pane. Both are null until the first layout
     * pass, and a null argument to setFrameDimensions falls back to them.
     */
    private FrameState leftFrameState;
    private FrameState sectionFrameState;

    /**
     * Installed on the right frame's layout whenever layout or buttons are refreshed, and removed
     * in single-frame mode. A tap or scroll on the document brings the section list back while the
     * left pane is split.
     */
    iOnMoveSidesListener sideListener = new iOnMoveSidesListener() {
        @Override
        public void onSingleTap() {
            // showSectionListFragment does nothing unless the section pane is gone and the top
            // right fragment has more than one section.
            if (leftFrameState == FrameState.frameSplitUp) {
                showSectionListFragment(FrameState.frameSplitUp);
            }
        }

        @Override
        public void onLeftMovement() {

        }

        @Override
        public void onRightMovement() {

        }

        @Override
        public void onScroll() {
            if (leftFrameState == FrameState.frameSplitUp) {
                showSectionListFragment(FrameState.frameSplitUp);
            }
        }
    };

    /**
     * frameFullscreen uses the full screen width, frameSplitUp uses the side-pane width, and
     * frameHide sets width 0 and visibility GONE.
     */
    public enum FrameState {
        frameFullscreen,
        frameSplitUp,
        frameHide
    }

//navigation And fragment

    public VR2NavigationStack mainNavigationStack() {
        return rightNavigationStack;
    }


    /**
     * Uses the same replace as pushFragment with the enter/exit animation pairs swapped, so a pop
     * slides the opposite way. The fragment's class name is used as the tag.
     */
    private void popFragment(BaseFragment fragment, boolean withAnimation, int frameId) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (withAnimation) {
            transaction.setCustomAnimations(R.anim.vreader_pop_enter, R.anim.vreader_pop_exit, R.anim.vreader_enter, R.anim.vreader_exit);
        }
        transaction.replace(frameId, fragment, fragment.getClass().getName());
        transaction.commit();
    }

    /**
     * Drops the top left fragment and shows the one below it. Example: size 3 removes index 2 and
     * shows index 1. The only caller checks first that the left navigation stack has more than one
     * entry. Any exception is swallowed, so a bad index leaves the frame as it was.
     */
    private void popLeftFragment(boolean withAnimation) {
        try {
            int indexToRemove = leftFragmentStack.size() - 1;
            int indexToPop = indexToRemove - 1;
            leftFragmentStack.remove(indexToRemove);
            BaseFragment fragment = leftFragmentStack.get(indexToPop);
            popFragment(fragment, withAnimation, R.id.vreader_left_frame);
            updateButtons();
        } catch (Exception e) {

        }

    }

    /**
     * The navigation stack has already been popped by onBackPressed. indexToPop is computed before
     * the removal and so equals the new last index. Example: size 2 removes index 1 and shows
     * index 0; size 1 empties the list and sends the left pane full screen.
     */
    private void popRightFragment(boolean withAnimation) {
        int indexToRemove = rightFragmentStack.size() - 1;
        int indexToPop = indexToRemove - 1;
        rightFragmentStack.remove(indexToRemove);

        if (rightFragmentStack.size() == 0) {
            hideSectionListFragment();
            showListFragment(FrameState.frameFullscreen);
        } else {
            BaseFragment fragment = rightFragmentStack.get(indexToPop);
            // A previous-book fragment is removed from the list as well, and popPreviousBook
            // handles the step back instead of a fragment transaction here.
            if (fragment instanceof VR2PreviousBookFragment) {
                rightFragmentStack.remove(indexToPop);
                VR2PreviousBookFragment previousFragment = (VR2PreviousBookFragment) fragment;
                previousFragment.popPreviousBook(this);
            } else {
                popFragment(fragment, withAnimation, R.id.vreader_right_frame);
                // The section frame holds one list at a time, so it is rebuilt for the document
                // that becomes visible, or hidden if that document has one section or none.
                if (needsSectionList(fragment)) {
                    pushSectionListFragment(fragment, withAnimation);
                } else {
                    hideSectionListFragment();
                }
                updateButtons();
            }
        }

    }

    private void pushFragment(BaseFragment fragment, boolean withAnimation, int frameId) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (withAnimation) {
            transaction.setCustomAnimations(R.anim.vreader_enter, R.anim.vreader_exit, R.anim.vreader_pop_enter, R.anim.vreader_pop_exit);
        }
        transaction.replace(frameId, fragment, fragment.getClass().getName());
        transaction.commit();
    }

    /**
     * Only the fragment list is changed here. The navigation stack is pushed by the caller, which
     * is why onCreate can replay stored entries through this method without duplicating them.
     */
    private void pushLeftFragment(BaseFragment fragment, boolean withAnimation) {
        leftFragmentStack.add(fragment);
        pushFragment(fragment, withAnimation, R.id.vreader_left_frame);
        updateButtons();
    }

    /**
     * A document with several sections gets a fresh section list. Anything else shows the left
     * list in split mode and hides the section pane.
     */
    private void pushRightFragment(BaseFragment fragment, boolean withAnimation) {
        rightFragmentStack.add(fragment);
        pushFragment(fragment, withAnimation, R.id.vreader_right_frame);
        if (needsSectionList(fragment)) {
            pushSectionListFragment(fragment, withAnimation);
        } else {
            showListFragment(FrameState.frameSplitUp);
            hideSectionListFragment();
        }
        updateButtons();
    }

    /**
     * The fragment is built by fragmentForEntry before the side is chosen. Each entry goes onto
     * exactly one of the two stacks, together with its fragment.
     */
    public void pushNavigationEntry(NavigationEntry entry, boolean withAnimation) {
        BaseFragment fragment = fragmentForEntry(entry);

        if (isLeftEntry(entry)) {
            leftNavigationStack.push(entry);
            pushLeftFragment(fragment, withAnimation);
        } else {
            rightNavigationStack.push(entry);
            pushRightFragment(fragment, withAnimation);
        }
    }

    /**
     * Precondition: needsSectionList returned true, so the cast to RichtextDocumentFragment holds.
     * The new list receives that fragment's document and is given the fragment as its delegate
     * before being shown split beside the document.
     */
    private void pushSectionListFragment(BaseFragment fragment, boolean withAnimation) {
        RichtextDocumentFragment richtextDocumentFragment = (RichtextDocumentFragment) fragment;
        VR2TabletSectionListFragment sectionListFragment = VR2TabletSectionListFragment.newInstance(richtextDocumentFragment.document(), component);
        sectionListFragment.setDelegate(richtextDocumentFragment);
        pushFragment(sectionListFragment, withAnimation, R.id.vreader_section_frame);
        showSectionListFragment(FrameState.frameSplitUp);
        setSectionFrameTitle("Sections");

    }

    /**
     * Module lists, modules and index documents belong to the left pane. Every other entry type,
     * including rich text documents and book entries, goes to the right.
     */
    private boolean isLeftEntry(NavigationEntry entry) {
        return ((entry instanceof ModuleListNavigationEntry)
                || (entry instanceof ModuleNavigationEntry)
                || (entry instanceof DocumentNavigationEntry.IndexDocumentNavigationEntry)
        );
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Without a component there is nothing to read, so the activity closes before any view or
        // stack is created.
        if (component == null) {
            finish();
            return;
        }
        VR2Database db = component.database();
        leftNavigationStack = VR2NavigationStack.stack(component, "indexStack");
        rightNavigationStack = VR2NavigationStack.stack(component);

        leftFragmentStack = new ArrayList<>();
        rightFragmentStack = new ArrayList<>();


        setContentView(R.layout.vreader_tablet_separate_section_layout);

        // The id main_layoyt is used as spelled in the layout resources, and bottomLayout below
        // resolves to the same view.
        allLayout = (RelativeLayout) findViewById(R.id.main_layoyt);
        leftFrame = (RelativeLayout) allLayout.findViewById(R.id.left_frame_layout);
        leftFrameRelativeLayout = (CustomRelativeLayout) allLayout.findViewById(R.id.vreader_custom_left_frame);

        View bottomLayout = allLayout.findViewById(R.id.main_layoyt);
        View topLayout = bottomLayout.findViewById(R.id.LayoutTabTitle);
        View leftLayout = bottomLayout.findViewById(R.id.vreader_bottom_bar_left);
        View rightLayout = bottomLayout.findViewById(R.id.vreader_bottom_bar_right);
        View sectionLayout = bottomLayout.findViewById(R.id.vreader_bottom_bar_section);

        // The right bottom bar is set up after the top toolbar and reassigns the notes, clear and
        // share fields, so later calls use the right bar's results.
        initToolbar(topLayout);
        initLeftBottomBar(leftLayout);
        initRightBottomBar(rightLayout);
        initSectionBottomBar(sectionLayout);


        rightFrame = (RelativeLayout) allLayout.findViewById(R.id.right_frame_layout);
        rightFrameRelativeLayout = (CustomRelativeLayout) allLayout.findViewById(R.id.vreader_custom_right_frame);

        sectionFrame = (RelativeLayout) allLayout.findViewById(R.id.section_frame_layout);

        slideAnimationEnable = component.isVReaderAnimationEnable();
        canHideLeftFrame = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? component.isVReaderLFCanHideInLandscape() : component.isVReaderLFCanHideInPortrait();


        topBackButton = (ImageView) allLayout.findViewById(R.id.ImageButtonBack);
        if (topBackButton != null) {
            topBackButton.setOnClickListener(view -> onBackPressed());
        }

        leftBackButton = (ImageView) allLayout.findViewById(R.id.left_frame_back);
        if (leftBackButton != null) {
            leftBackButton.setOnClickListener(view -> {
                // The root left entry is never popped, so the left pane always keeps one list.
                if (leftNavigationStack.size() > 1) {
                    leftNavigationStack.pop();
                    popLeftFragment(slideAnimationEnable);
                }
            });
        }

        sectionBackButton = (ImageView) allLayout.findViewById(R.id.section_frame_back);
        if (sectionBackButton != null) {
            // Only hides the section pane; neither navigation stack changes.
            sectionBackButton.setOnClickListener(view -> hideSectionListFragment());
        }

        indexesButton = (ImageView) allLayout.findViewById(R.id.left_frame_indexes);
        showHideIndexTextView = (ImageView) allLayout.findViewById(R.id.right_frame_show_hide_index);
        if (showHideIndexTextView != null) {
            // Toggles the side panes: hides both if either is visible, otherwise reopens them (see
            // updateFrameStates).
            showHideIndexTextView.setOnClickListener(view -> {
                updateFrameStates();
            });
        }

        // The first layout pass sizes the frames from whatever the right stack already holds. A
        // second pass at the end of onCreate covers entries pushed in between.
        setUpLayoutAccordingToConfiguration(true);

        setTitle("");

        String docRef = null;
        String prevBookCreator = null;

        Bundle extras = getIntent().getExtras();
        if (extras != null) {

            if (extras.containsKey("docref")) {
                docRef = extras.getString("docref");
            }
            if (extras.containsKey("previousBookCreator")) {
                prevBookCreator = extras.getString("previousBookCreator");
            }
        }
        // Decides whether the left pane needs a root entry. One module with no index gives true.
        // One module with one index gives true only if that index has one entry with one target.
        // One module with two or more indexes stays false.
        ModuleList moduleList = new ModuleList(component);
        boolean singleModuleMode = (moduleList.size() == 1);
        if (singleModuleMode) {
            pelsaTra.iface.vReader.Module module =
                    new pelsaTra.iface.vReader.Module(moduleList.moduleIdForIndex(0), component);
            singleModuleMode = module.indexCount() == 0;
            if (module.indexCount() == 1) {
                Index dbIndex = new Index(module.indexIdForIndex(0), component);
                singleModuleMode = (dbIndex.size() == 1) && (dbIndex.entryForIndex(0).targetCount() == 1);
            }
        }

        // An empty module list also counts as single-module mode, so no left root is pushed and
        // moduleIdForIndex(0) is never reached.
        singleModuleMode = (moduleList.size() == 0) || singleModuleMode;
        // Seeds an empty left stack with the module list when there are several modules. With a
        // single module it seeds that module opened on its first index.
        if (!singleModuleMode && (leftNavigationStack.size() == 0)) {
            if (moduleList.size() > 1) {
                leftNavigationStack.push(new ModuleListNavigationEntry());
            } else {
                int moduleId = moduleList.moduleIdForIndex(0);
                pelsaTra.iface.vReader.Module module = new pelsaTra.iface.vReader.Module(moduleId, component);
                leftNavigationStack.push(new ModuleNavigationEntry(moduleId, module.indexIdForIndex(0)));
            }
        }
        // When opened from a previous book, the left stack is trimmed to its root entry.
        if ((prevBookCreator != null) && (prevBookCreator.length() > 0)) {
            while (leftNavigationStack.size() > 1) {
                leftNavigationStack.pop();
            }
        }
        // Restored entries are replayed without animation so each pane opens on its saved top.
        // Earlier fragments stay in the lists for popping.
        for (int i = 0; i < leftNavigationStack.size(); i++) {
            NavigationEntry entry = leftNavigationStack.getNavigationEntryAtPosition(i);
            pushLeftFragment(fragmentForEntry(entry), false);
        }

        for (int i = 0; i < rightNavigationStack.size(); i++) {
            NavigationEntry entry = rightNavigationStack.getNavigationEntryAtPosition(i);
            pushRightFragment(fragmentForEntry(entry), false);
        }

        // With no document restored, the home page docref is looked up. Only the first matching
        // row is read, and the cursor is closed whether or not a row was found.
        if (rightNavigationStack.size() == 0) {
            String iPadHomePage = component.getiPadHomepage();

            if ((iPadHomePage != null) && (iPadHomePage.length() > 0)) {
                // quotes are doubled so the value stays inside the SQL string literal
                Cursor readerCursor = db.executeRequest("SELECT document_id FROM document WHERE docref='" + iPadHomePage.replace("'", "''") + "';");
                DocumentId documentId = null;

                if (readerCursor != null) {
                    if (readerCursor.moveToFirst()) {
                        int document_id = readerCursor.getInt(readerCursor.getColumnIndex("document_id"));
                        documentId = new DocumentId(document_id);
                    }
                    readerCursor.close();
                }

                // Only a plain document id opens as a rich text document; other document types are
                // ignored here.
                if ((documentId != null) && (documentId.GetType() == DocumentId.DocumentType.dtDocument)) {
                    pushNavigationEntry(new DocumentNavigationEntry.RichtextDocumentNavigationEntry(documentId, ""));
                }
            }
        }

        if ((docRef != null) && (docRef.length() > 0)) {

            // The book entry is pushed onto the right stack below the requested document, so Back
            // from that document reveals it.
            if ((prevBookCreator != null) && (prevBookCreator.length() > 0)) {
                pushNavigationEntry(new BookNavigationEntry(prevBookCreator));
            }

            // quotes are doubled so the value stays inside the SQL string literal
            Cursor readerCursor = db.executeRequest("SELECT document_id FROM document WHERE docref='" + docRef.replace("'", "''") + "';");
            DocumentId documentId = null;

            if (readerCursor != null) {
                if (readerCursor.moveToFirst()) {
                    int document_id = readerCursor.getInt(readerCursor.getColumnIndex("document_id"));
                    documentId = new DocumentId(document_id);
                }
                readerCursor.close();
            }

            // No matching row means nothing is opened for docref, and the layout keeps its current
            // contents.
            if (documentId != null) {
                pushNavigationEntry(entryForDocumentId(documentId));
            }
        }

        // Second layout pass: picks split mode if the pushes above filled the right stack,
        // full-screen list otherwise.
        setUpLayoutAccordingToConfiguration(true);
    }

    /**
     * True only for rich text documents with more than one canonical section, so a single-section
     * document gets no section pane.
     */
    private boolean needsSectionList(BaseFragment fragment) {
        return (fragment instanceof RichtextDocumentFragment) &&
                (((RichtextDocumentFragment) fragment).document().getCanonicalSectionList_().size() > 1);
    }


    /**
     * Fragment commits run asynchronously, so the refresh is posted 250 ms later to give the
     * frames time to hold the fragments just committed. Each call posts its own runnable.
     */
    private void updateButtons(){

        Handler handler = new Handler();
        handler.postDelayed(() -> {

            BaseFragment leftFragment = (BaseFragment)getSupportFragmentManager().findFragmentById(R.id.vreader_left_frame);
            BaseFragment rightFragment = (BaseFragment)getSupportFragmentManager().findFragmentById(R.id.vreader_right_frame);

            if (leftFragment != null) {
                leftFragment.initTopAndBottomButtons();
            }

            // The left back button appears only when there is an entry below the root.
            if (leftNavigationStack.size() <= 1) {
                leftBackButton.setVisibility(View.GONE);

            } else {
                leftBackButton.setVisibility(View.VISIBLE);
            }

            if (rightFragment != null) {
                rightFragment.initTopAndBottomButtons();
                if (needsSectionList(rightFragment)) {
                    setSectionFrameTitle("Sections");
                }
            } else {
                setRightFrameTitle("");
            }

            // The top back button shows whenever a document is open, because Back pops the right
            // stack first.
            if (rightNavigationStack.size() >= 1) {
                topBackButton.setVisibility(View.VISIBLE);
            } else {
                topBackButton.setVisibility(View.GONE);
            }

            updateShowHideIndexButtonForConfig(getResources().getConfiguration());


            // With an empty title this only acts in portrait: it brings the list back full screen
            // if no document fragment is in the right frame.
            notifyChangesInLayout("");
            findViewById(R.id.left_frame_title).requestFocus();

        }, 250);
    }

    //setUp UI
    private void initToolbar(View parentView) {

        // The top bar shows the book title read through a VR2Book built on the component.
        titleTextView = (FMSTextView) parentView.findViewById(R.id.TextView01_TitleBar);
        VR2Book book = new VR2Book(component);
        titleTextView.setText(book.title());

        notesButton = initToolbarButton(parentView, notesButton, R.id.ImageButtonNotes);
        clearButton = initToolbarButton(parentView, clearButton, R.id.ImageButtonClear);
        shareButton = initToolbarButton(parentView, shareButton, R.id.ImageButtonShare);
    }

    private void initSectionBottomBar(View sectionBottomBar) {
        bookmarkButtonForListView = initToolbarButton(sectionBottomBar, bookmarkButtonForListView, R.id.ImageButtonBookmarks);
        // Bookmarks are hidden in the list-side bars; setupToolbarForDocumentFragment manages only
        // the right bar's bookmark button.
        hideButton(bookmarkButtonForListView);
    }

    private void initLeftBottomBar(View parentView) {
        libraryButtonForListView = initToolbarButton(parentView, libraryButtonForListView, R.id.ImageButtonLibrary);

        if(libraryButtonForListView != null){
            libraryButtonForListView.setOnClickListener(v -> exitComponent());
        }

        bookmarkButtonForListView = initToolbarButton(parentView, bookmarkButtonForListView, R.id.ImageButtonBookmarks);
        hideButton(bookmarkButtonForListView);
    }

    private void initRightBottomBar(View parentView) {

        libraryButton = initToolbarButton(parentView, libraryButton, R.id.ImageButtonLibrary);

        if(libraryButton != null){
            libraryButton.setOnClickListener(v -> exitComponent());
        }

        bookmarkButton = initToolbarButton(parentView, bookmarkButton, R.id.ImageButtonBookmarks);
        notesButton = initToolbarButton(parentView, notesButton, R.id.ImageButtonNotes);
        clearButton = initToolbarButton(parentView, clearButton, R.id.ImageButtonClear);
        shareButton = initToolbarButton(parentView, shareButton, R.id.ImageButtonShare);

        showButton(notesButton);
        // Share visibility follows a global singleton setting rather than the component.
        if (pelsaTra_2.getInstance().isVReaderShareButtonEnable()) {
            showButton(shareButton);
        } else {
            hideButton(shareButton);
        }
    }

    /**
     * Each of these three setters looks up its title view by id on every call.
     */
    public void setLeftFrameTitle(String title) {
        ((FMSTextView) findViewById(R.id.left_frame_title)).setText(title);
    }

    public void setRightFrameTitle(String title) {
        ((FMSTextView) findViewById(R.id.right_frame_title)).setText(title);
    }

    public void setSectionFrameTitle(String title) {
        ((FMSTextView) findViewById(R.id.section_frame_title)).setText(title);
    }

    //View Methods

    @Override
    public void onBackPressed() {

        // Guards against a second teardown after finish has been requested.
        if (isFinishing) {
            return;
        }

        // In standalone mode with one right entry left, an exit dialog is shown instead of popping
        // the last document.
        if (MOBL.moblMode() == MOBL.MOBLMode.MOBLModeStandalone && mainNavigationStack().size() == 1) {
            AbsTargetFactory.getAbsInstance().getDelegateStartApplicationModules()
                    .startDialog(this, "exitDlg", "", "", "");
        } else {
            if (rightNavigationStack.size() >= 1) {
                rightNavigationStack.pop();
                popRightFragment(slideAnimationEnable);
            } else {
                // With no documents left, the database is released and the singleton destroyed
                // before finishing.
                component.database().release();
                pelsaTra_2.destroyInstance();
                finish();
                isFinishing = true;
            }
        }
    }

    /**
     * Sets the width and visibility of the three panes. A null state keeps that pane's stored
     * state, and a stored state of frameHide or null hides the pane. The side width scales 320 of
     * a 768 (portrait) or 1024 (landscape) reference width. Example: a 1536 px portrait screen
     * gives 640 px; a 2048 px landscape screen also gives 640 px.
     */
    void setFrameDimensions(FrameState newFrameState, FrameState sectionListFrameState) {

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        int fullWidth = metrics.widthPixels;
        int sidePaneWidth = 0;
        float dim = 0;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            dim = metrics.widthPixels * 320.0f / 768f;
        } else {
            dim = metrics.widthPixels * 320.0f / 1024f;
        }
        sidePaneWidth = (int) dim;
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

        if ((newFrameState == FrameState.frameSplitUp) || ((newFrameState == null) && (leftFrameState == FrameState.frameSplitUp))) {
            params.width = sidePaneWidth;
            leftFrame.setVisibility(View.VISIBLE);
            // Both side panes sit on the left edge. The section pane is brought to the front after
            // the left pane, so it covers the list when both are visible.
            leftFrame.bringToFront();
            if (newFrameState != null) {
                leftFrameState = newFrameState;
            }
        } else if ((newFrameState == FrameState.frameFullscreen) || ((newFrameState == null) && (leftFrameState == FrameState.frameFullscreen))) {
            params.width = fullWidth;
            leftFrame.setVisibility(View.VISIBLE);
            leftFrame.bringToFront();
            if (newFrameState != null) {
                leftFrameState = newFrameState;
            }
        } else {
            params.width = 0;
            leftFrame.setVisibility(View.GONE);
            // A hidden pane always records frameHide, whichever argument led here.
            leftFrameState = FrameState.frameHide;
        }
        leftFrame.setLayoutParams(params);

        // These are the params just set, so the bottom margin is cleared on the new layout.
        RelativeLayout.LayoutParams leftFrameMargins = (RelativeLayout.LayoutParams) leftFrame.getLayoutParams();
        leftFrameMargins.bottomMargin = 0;


        RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        if ((sectionListFrameState == FrameState.frameSplitUp) || ((sectionListFrameState == null) && (sectionFrameState == FrameState.frameSplitUp))) {
            params1.width = sidePaneWidth;
            sectionFrame.setVisibility(View.VISIBLE);
            sectionFrame.bringToFront();
            if (sectionListFrameState != null) {
                sectionFrameState = sectionListFrameState;
            }
        } else if ((sectionListFrameState == FrameState.frameFullscreen) || ((sectionListFrameState == null) && (sectionFrameState == FrameState.frameFullscreen))) {
            params1.width = fullWidth;
            sectionFrame.setVisibility(View.VISIBLE);
            sectionFrame.bringToFront();
            if (sectionListFrameState != null) {
                sectionFrameState = sectionListFrameState;
            }
        } else {
            params1.width = 0;
            sectionFrame.setVisibility(View.GONE);
            sectionFrameState = FrameState.frameHide;

        }
        sectionFrame.setLayoutParams(params1);
        RelativeLayout.LayoutParams sectionFrameMargins = (RelativeLayout.LayoutParams) sectionFrame.getLayoutParams();
        sectionFrameMargins.bottomMargin = 0;


        RelativeLayout.LayoutParams rightFrameParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // The right width depends only on the left pane's state; the section pane overlays the
        // left area. Example: split on 1536 px leaves 896 px, and a full-screen list leaves 0.
        if (leftFrameState == FrameState.frameSplitUp) {
            rightFrameParams.width = metrics.widthPixels - sidePaneWidth;
        } else if (leftFrameState == FrameState.frameFullscreen) {
            rightFrameParams.width = 0;
        } else {
            rightFrameParams.width = fullWidth;
        }

        rightFrameParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        rightFrame.setLayoutParams(rightFrameParams);

    }

    @Override
    public void setUpLayoutAccordingToConfiguration(boolean animated) {

        // The list goes full screen when no document is open and split otherwise. The section pane
        // keeps its stored state.
        if (rightNavigationStack.size() == 0) {
            setFrameDimensions(FrameState.frameFullscreen, null);
        } else {
            setFrameDimensions(FrameState.frameSplitUp, null);
        }

        leftFrame.requestFocus();
        // In component mode both bottom bars are hidden.
        if (MOBL.moblMode() == MOBL.MOBLMode.MOBLModeComponent) {
            leftFrame.findViewById(R.id.vreader_bottom_bar_left).setVisibility(View.GONE);
            rightFrame.findViewById(R.id.vreader_bottom_bar_right).setVisibility(View.GONE);
        }

        rightFrameRelativeLayout.setOnMoveSidesListener(sideListener);

        updateButtons();
    }


    @Override
    public void notifyChangesInLayout(String title) {
        Configuration newConfig = getResources().getConfiguration();
        // Only portrait reacts. A non-empty title without "Module" or "Index" hides the list so
        // the document gets the width, subject to canHideLeftFrame.
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (title.length() == 0) {
                BaseFragment itemCheck = (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.vreader_right_frame);
                if (itemCheck == null) {
                    showListFragment(FrameState.frameFullscreen);
                }
            } else if (!(title.contains("Module") || title.contains("Index"))) {
                hideListFragment();
            }
        }

        BaseFragment currentFragment = (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.vreader_right_frame);
    }

    /**
     * Shows the right frame alone at full size and detaches the move listener so taps cannot
     * reopen the section pane. The stored frame states are left as they were.
     */
    @Override
    public void setUpLayoutToSingleFrame() {

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        leftFrame.setVisibility(View.GONE);
        sectionFrame.setVisibility(View.GONE);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        rightFrame.setLayoutParams(params);


        rightFrameRelativeLayout.setOnMoveSidesListener(null);
    }

    /**
     * Each onBackPressed call pops one right entry, so the loop stops once only the first document
     * remains.
     */
    public void navigateToTop() {
        while (mainNavigationStack().size() > 1) {
            onBackPressed();
        }
    }

    /**
     * The index button is hidden by a component setting, or when the only right entry is a
     * document.
     */
    private void setUpIndexButton() {
        if (component.hideIndexButton()) {
            hideButton(indexButton);
        } else {
            showButton(indexButton);
            VR2NavigationStack navigationStack = mainNavigationStack();
            if ((navigationStack.size() == 1) && (navigationStack.top() instanceof DocumentNavigationEntry)) {
                hideButton(indexButton);
            }
        }
    }

    /**
     * Shared setup for document views. Library visibility follows the container mode, and bookmark
     * and notes visibility follow the component flags.
     */
    private void setupToolbarForDocumentFragment(DocumentId docId) {

        if (MOBL.moblMode() == MOBL.MOBLMode.MOBLModeRainierContainer) {
            hideButton(libraryButtonForListView);
            hideButton(libraryButton);
        } else {
            showButton(libraryButton);
        }


        this.setUpIndexButton();

        if (component.disableBookmarks()) {
            hideButton(bookmarkButton);
        } else {
            showButton(bookmarkButton);
        }

        if (component.hideNotesButton()) {
            hideButton(notesButton);
        } else {
            showButton(notesButton);
            // A non-empty note switches the notes button to the filled icon; an empty note
            // restores the plain icon.
            String note = NoteDatabase.getNote(docId);
            if (!note.equals("")) {
                notesButton.setImageResource(R.drawable.notes_full);
            } else {
                notesButton.setImageResource(R.drawable.notes);
            }
        }
        if (pelsaTra_2.getInstance().isVReaderShareButtonEnable()) {
            showButton(shareButton);
        } else {
            hideButton(shareButton);
        }
    }

    /**
     * The document variants differ only in the clear button, which is shown for calculator
     * documents alone.
     */
    public void setupToolbarForRichtextDocumentFragment(DocumentId docId) {
        setupToolbarForDocumentFragment(docId);
        hideButton(clearButton);
    }

    public void setupToolbarForCalculatorDocumentFragment(DocumentId docId) {
        setupToolbarForDocumentFragment(docId);
        showButton(clearButton);
    }

    public void setupToolbarForImageDocumentFragment(DocumentId docId) {
        setupToolbarForDocumentFragment(docId);
        hideButton(clearButton);
    }

    /**
     * Index and module views hide every document-only button; library visibility still follows the
     * container mode.
     */
    public void setupToolbarForIndexDocumentFragment(DocumentId docId) {
        if (MOBL.moblMode() == MOBL.MOBLMode.MOBLModeRainierContainer) {
            hideButton(libraryButton);
        } else {
            showButton(libraryButton);
        }
        this.setUpIndexButton();
        hideButton(indexesButton);
        hideButton(notesButton);
        hideButton(shareButton);
        hideButton(clearButton);
        hideButton(bookmarkButton);
    }


    public void setupToolbarForModuleFragment() {

        if (MOBL.moblMode() == MOBL.MOBLMode.MOBLModeRainierContainer) {
            hideButton(libraryButton);
        } else {
            showButton(libraryButton);
        }
        hideButton(indexButton);
        hideButton(notesButton);
        hideButton(shareButton);
        hideButton(clearButton);
        hideButton(bookmarkButton);
    }

    public void setupToolbarForModuleListFragment() {

        if (MOBL.moblMode() == MOBL.MOBLMode.MOBLModeRainierContainer) {
            hideButton(libraryButton);
        } else {
            showButton(libraryButton);
        }
        hideButton(indexButton);
        hideButton(indexesButton);
        hideButton(notesButton);
        hideButton(shareButton);
        hideButton(clearButton);
        hideButton(bookmarkButton);
    }

    /**
     * Does nothing; there is no bookmark toolbar to prepare in this layout.
     */
    public void setupToolbarForBookmarkFragment() {
    }


    /**
     * This layout exposes no separate toolbar view through these accessors; callers get null.
     */
    public View topToolbar() {
        return null;
    }


    public View bottomToolbar() {
        return null;
    }


    public void goHome() {
    }

    public void openBookmarks() {
    }


    public ImageView indexButton() {
        return indexButton;
    }

    public ImageView indexesButton() {
        return indexesButton;
    }


    /**
     * Returns null, as does sectionsButton, since neither button is created in this layout.
     */
    public ImageView openBookmarksButton() {
        return null;
    }

    public ImageView bookmarkButton() {
        return bookmarkButton;
    }

    public ImageView notesButton() {
        return notesButton;
    }

    public ImageView shareButton() {
        return shareButton;
    }

    public ImageView clearButton() {
        return clearButton;
    }

    public ImageView sectionsButton() {
        return null;
    }

    /**
     * Acts only if the left pane is gone or its state changes. The slide animation is attached
     * before the resize so the new width animates in.
     */
    public void showListFragment(FrameState newFrameState) {

        if ((leftFrame.getVisibility() == View.GONE) || !newFrameState.equals(leftFrameState)) {

            if (slideAnimationEnable) {
                leftFrame.setAnimation(AnimationUtils.loadAnimation(this, R.anim.vreader_right_out));
            }

            setFrameDimensions(newFrameState, null);
            updateButtons();

        }
    }

    /**
     * Does nothing unless the left pane is visible and the current orientation allows hiding it.
     * Hiding it also widens the right frame to full width.
     */
    public void hideListFragment() {
        if ((leftFrame.getVisibility() == View.VISIBLE) && canHideLeftFrame) {
            if (slideAnimationEnable) {
                leftFrame.setAnimation(AnimationUtils.loadAnimation(this, R.anim.vreader_left_out));
            }
            setFrameDimensions(FrameState.frameHide, null);
            updateButtons();

        }

    }

    /**
     * Reads the top of the right fragment stack and returns at once when it is empty. The same
     * state goes to both panes, so opening the section list also resizes the left pane.
     */
    public void showSectionListFragment(FrameState newFrameState) {

        int index = rightFragmentStack.size() - 1;
        if (index < 0) {
            return;
        }
        BaseFragment fragment = rightFragmentStack.get(index);
        if ((sectionFrame.getVisibility() == View.GONE) && (needsSectionList(fragment))) {

            if (slideAnimationEnable) {
                sectionFrame.setAnimation(AnimationUtils.loadAnimation(this, R.anim.vreader_right_out));
            }

            setFrameDimensions(newFrameState, newFrameState);
            updateButtons();

        }
    }

    /**
     * Passing null for the left pane keeps its current state while the section pane hides.
     */
    public void hideSectionListFragment() {
        if (sectionFrame.getVisibility() == View.VISIBLE) {

            if (slideAnimationEnable) {
                sectionFrame.setAnimation(AnimationUtils.loadAnimation(this, R.anim.vreader_left_out));
            }

            setFrameDimensions(null, FrameState.frameHide);
            updateButtons();

        }
    }

    /**
     * Example: with both panes hidden and a document open, both reopen split. With nothing open,
     * only the list reopens, full screen.
     */
    private void updateFrameStates() {
        if ((leftFrame.getVisibility() == View.VISIBLE) || (sectionFrame.getVisibility() == View.VISIBLE)) {
            hideSectionListFragment();
            hideListFragment();
        } else {
            if (rightFragmentStack.size() == 0) {
                showListFragment(FrameState.frameFullscreen);
            } else {
                showListFragment(FrameState.frameSplitUp);
                showSectionListFragment(FrameState.frameSplitUp);
            }
        }
    }

    /**
     * Shows the expand icon while either side pane is visible and the collapse icon otherwise. It
     * also reinstalls the move listener, undoing setUpLayoutToSingleFrame's removal.
     */
    void updateShowHideIndexButtonForConfig(Configuration newConfig) {
        canHideLeftFrame = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ? component.isVReaderLFCanHideInLandscape() : component.isVReaderLFCanHideInPortrait();
        if (canHideLeftFrame) {
            showHideIndexTextView.setVisibility(View.VISIBLE);
            if ((leftFrame.getVisibility() == View.VISIBLE) || (sectionFrame.getVisibility() == View.VISIBLE)) {
                showHideIndexTextView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.vreader_expand));
            } else {
                showHideIndexTextView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.vreader_collapse));
            }
        } else {
            showHideIndexTextView.setVisibility(View.GONE);
        }

        rightFrameRelativeLayout.setOnMoveSidesListener(sideListener);
    }

    /**
     * Only the hide permission and the toggle icon are refreshed here; pane widths are recomputed
     * on the next layout pass.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateShowHideIndexButtonForConfig(newConfig);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }


}
