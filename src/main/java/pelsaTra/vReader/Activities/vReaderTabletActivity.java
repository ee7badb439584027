/*
 * Shows the reader on a tablet as two side-by-side frames: a left list frame for module lists,
 * modules, index documents or a document's section list, and a right content frame. Each side
 * keeps a navigation stack of entries from the component and a parallel list of the fragments
 * shown for them. pushNavigationEntry sends an entry to one side by its type, and the back buttons
 * and back key pop both lists together. onCreate rebuilds fragments from whatever the stacks
 * already hold, then adds a start entry, a homepage or blank screen, and an optional docref from
 * the intent. Frame widths, the show/hide toggle and swipe handling follow orientation, and
 * updateButtons refreshes toolbar state after a short delay.
 */
package pelsaTra.vReader.Activities;

import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zalnolin.fmslib.ui.FMSTextView;
import com.zalnolin.mobl.MOBL;
import com.zalnolin.mobl.MOBL.MOBLMode;
import com.zalnolin.mobl.component.pelsaTra_2;

import java.util.ArrayList;

import org.zalvatec.absmodel.target.AbsTargetFactory;
import org.zalvatec.component.vreader.R;

import pelsaTra.iface.vReader.BookNavigationEntry;
import pelsaTra.iface.vReader.DocumentId;
import pelsaTra.iface.vReader.DocumentNavigationEntry;
import pelsaTra.iface.vReader.Index;
import pelsaTra.iface.vReader.Module;
import pelsaTra.iface.vReader.ModuleList;
import pelsaTra.iface.vReader.ModuleListNavigationEntry;
import pelsaTra.iface.vReader.ModuleNavigationEntry;
import pelsaTra.iface.vReader.NavigationEntry;
import pelsaTra.iface.vReader.NoteDatabase;
import pelsaTra.iface.vReader.VR2Book;
import pelsaTra.iface.vReader.VR2NavigationStack;
import pelsaTra.iface.vReader.VR2TabletBlankScreenNavigationEntry;
import pelsaTra.vReader.VR2Database;
import pelsaTra.vReader.controls.iOnMoveSidesListener;
import pelsaTra.vReader.controls.viewControllers.CustomRelativeLayout;
import pelsaTra.vReader.fragments.BaseFragment;
import pelsaTra.vReader.fragments.RichtextDocumentFragment;
import pelsaTra.vReader.fragments.VR2TabletBlankFragment;
import pelsaTra.vReader.fragments.VR2TabletSectionListFragment;

/**
 * Tablet form of vReaderActivity that splits navigation across a left list frame and a right
 * content frame.
 */
public class vReaderTabletActivity extends vReaderActivity{
	protected RelativeLayout allLayout;
	protected RelativeLayout leftFrame;
	protected RelativeLayout rightFrame;
	protected CustomRelativeLayout rightFrameRelativeLayout;
	private FMSTextView titleTextView;
	private FMSTextView showHideIndexTextView;
	private ImageView bookmarkButton;
	private ImageView indexesButton;
	private ImageView indexButton;
	private ImageView notesButton;
	private ImageView clearButton;
	private ImageView shareButton;
	private ImageView leftBackButton;
	private ImageView rightBackButton;
	/**
	 * Entry stacks per frame; pushNavigationEntry keeps each in step with its fragment list, but a
	 * sectioned document also adds a left fragment with no left entry, so the left fragment list
	 * can be one longer than leftNavigationStack.
	 */
	private VR2NavigationStack leftNavigationStack;
	private VR2NavigationStack rightNavigationStack;
	/**
	 * Fragments shown at each level of a frame; the last element is the one on screen.
	 */
	private ArrayList<BaseFragment> leftFragmentStack;
	private ArrayList<BaseFragment> rightFragmentStack;

	private boolean isHomePage = false;
	/**
	 * Set once onBackPressed has finished the activity, so further back presses do not release the
	 * database or destroy the pelsaTra_2 instance a second time.
	 */
	private boolean isFinishing = false;
    private ImageView libraryButton;
    private ImageView libraryButtonForListView;
	private ImageView bookmarkButtonForListView;
	/**
	 * The right stack is the main one: onBackPressed, navigateToTop and setUpIndexButton read its
	 * size and top from here.
	 */
	@Override
	public VR2NavigationStack mainNavigationStack() {
		return rightNavigationStack;
	}
	
	/**
	 * Uses the reverse of pushFragment's animation set so going back slides the opposite way;
	 * replace with the class-name tag leaves one fragment in the container.
	 */
	private void popFragment(BaseFragment frag, boolean animated, int idRes){
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		if (animated){
			transaction.setCustomAnimations(R.anim.vreader_pop_enter, R.anim.vreader_pop_exit, R.anim.vreader_enter, R.anim.vreader_exit);
		}
		transaction.replace(idRes, frag, frag.getClass().getName());
		transaction.commit();
	}
	
	/**
	 * Drops the top fragment and shows the one below it; when the dropped fragment was the last
	 * (pos 0) the frame is simply emptied. Example: with three fragments, index 2 is removed and
	 * index 1 is shown again.
	 */
	private void popLeftFragment(boolean animated){
		try {
			int pos = leftFragmentStack.size()-1;
			BaseFragment removed = leftFragmentStack.remove(pos);
			if (pos == 0)
				getSupportFragmentManager().beginTransaction().remove(removed).commit();
			else
				popFragment(leftFragmentStack.get(pos-1), animated, R.id.vreader_left_frame);
			updateButtons();
		} catch (Exception e) {
		}
		

	}
	
	/**
	 * If the removed right fragment had put a section list into the left frame, that list is
	 * popped too, so the left frame returns to what it showed before the document. Callers first
	 * check that the right stack holds more than one entry, so pos-1 is a valid index.
	 */
	private void popRightFragment(boolean animated){
		int pos = rightFragmentStack.size()-1;
		if (needsSectionList(rightFragmentStack.remove(pos))){
			popLeftFragment(animated);
		}
		popFragment(rightFragmentStack.get(pos-1), animated, R.id.vreader_right_frame);
		updateButtons();
	}
	
	/**
	 * Replaces the frame's content with the new fragment; the last two animations run when the
	 * transaction is reversed.
	 */
	private void pushFragment(BaseFragment frag, boolean animated, int idRes){
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		if (animated){
			transaction.setCustomAnimations(R.anim.vreader_enter, R.anim.vreader_exit, R.anim.vreader_pop_enter, R.anim.vreader_pop_exit);
		}
		transaction.replace(idRes, frag, frag.getClass().getName());
		transaction.commit();
	}
	
	private void pushLeftFragment(BaseFragment frag, boolean animated){
		leftFragmentStack.add(frag);
		pushFragment(frag, animated, R.id.vreader_left_frame);
		updateButtons();
	}
	
	/**
	 * A rich-text document with more than one section also gets a section list in the left frame,
	 * pushed without animation and with the document fragment as its delegate so a chosen section
	 * reaches that document. No left entry is pushed for it, which is why updateButtons hides the
	 * left back button.
	 */
	private void pushRightFragment(BaseFragment frag, boolean animated){
		rightFragmentStack.add(frag);
		pushFragment(frag, animated, R.id.vreader_right_frame);
		if (needsSectionList(frag)){
			RichtextDocumentFragment textFrag = (RichtextDocumentFragment)frag; 
			VR2TabletSectionListFragment tabletListFragment = VR2TabletSectionListFragment.newInstance(textFrag.document(), component);
			tabletListFragment.setDelegate(textFrag);
			pushLeftFragment(tabletListFragment, false);
			setLeftFrameTitle("Sections");
		}
		updateButtons();
	}
	
	/**
	 * Builds the fragment before touching either stack, then records the entry on the side it
	 * belongs to and shows the fragment there.
	 */
	@Override
	public void pushNavigationEntry(NavigationEntry entry, boolean animated) {
		BaseFragment frag = fragmentForEntry(entry);
		if (isLeftEntry(entry)){
			leftNavigationStack.push(entry);
			pushLeftFragment(frag, animated);
		}else {
			rightNavigationStack.push(entry);
			pushRightFragment(frag, animated);
		}
	}
	
	/**
	 * Only these three entry types go to the left frame; every other entry, including blank
	 * screens, books and rich-text documents, goes to the right.
	 */
	private boolean isLeftEntry(NavigationEntry entry){
		return (entry instanceof ModuleListNavigationEntry || entry instanceof ModuleNavigationEntry || entry instanceof DocumentNavigationEntry.IndexDocumentNavigationEntry);
	}
	
	/**
	 * Setup order matters: views and toolbars first, then fragments replayed from the stacks, then
	 * default entries, then the intent's docref on top.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Without a component there is no database or book to show, so the activity closes before
		// any of them is used.
		if(component == null){
 		   finish();
 		   return;
		}
		
		VR2Database db = component.database();
		
		// The left stack is kept under its own name so it stays apart from the default stack used
		// for the right side.
		leftNavigationStack = VR2NavigationStack.stack(component,"indexStack");
		rightNavigationStack = VR2NavigationStack.stack(component);
		
		leftFragmentStack = new ArrayList<BaseFragment>();
		rightFragmentStack = new ArrayList<BaseFragment>();

		if(MOBLMode.MOBLModeRainierContainer == MOBL.moblMode())
			setContentView(R.layout.vreader_rainier_tablet_layout);
		else
			setContentView(R.layout.vreader_lancher_layout_tab);
		
		// Get the layout associated with the activity
		allLayout = (RelativeLayout) findViewById(R.id.main_layoyt);
		leftFrame = (RelativeLayout) allLayout.findViewById(R.id.left_frame_layout);		

		
		// The toolbar and both bottom bars are looked up inside the main layout found above.
		View lTitleViewLayout = allLayout.findViewById(R.id.main_layoyt);
		
		initToolbar(lTitleViewLayout.findViewById(R.id.LayoutTabTitle));

		initLeftBottomBar(lTitleViewLayout.findViewById(R.id.vreader_bottom_bar_left));
		
		initRightBottomBar(lTitleViewLayout.findViewById(R.id.vreader_bottom_bar_right));
        		

		
		rightFrame = (RelativeLayout) allLayout.findViewById(R.id.right_frame_layout);
	    rightFrameRelativeLayout = (CustomRelativeLayout) allLayout.findViewById(R.id.vreader_custom_right_frame);
	    // Both back buttons pop only while more than one entry remains, so the bottom entry of a
	    // frame is never removed here.
	    leftBackButton = (ImageView)allLayout.findViewById(R.id.left_frame_back);
	    if (leftBackButton != null) {
	    	leftBackButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
						if (leftNavigationStack.size()> 1){
							leftNavigationStack.pop();
							popLeftFragment(true);
						}
				}
			});
		}
	    rightBackButton = (ImageView)allLayout.findViewById(R.id.right_frame_back);
	    if (rightBackButton != null) {
	    	rightBackButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(rightNavigationStack.size() > 1){
						rightNavigationStack.pop();
						popRightFragment(true);
					}
									
				}
			});
		}
	    indexesButton = (ImageView)allLayout.findViewById(R.id.left_frame_indexes);
	    showHideIndexTextView = (FMSTextView)allLayout.findViewById(R.id.right_frame_show_hide_index);
	    // Toggles the left list frame in place; the toggle itself is shown only in portrait by
	    // updateShowHideIndexButtonForConfig.
	    if (showHideIndexTextView != null){
	    	showHideIndexTextView.setOnClickListener(new OnClickListener() {				
				@Override
				public void onClick(View v) {
					if (leftFrame.getVisibility() == View.VISIBLE){
						hideListFragment();
					}else{
						showListFragment();
					}
				}
			});
	    }
		 
		// Starts in the split layout with the left frame visible.
		setUpLayoutAccordingToConfiguration(true);
		setTitle("");

		Bundle bundle = this.getIntent().getExtras();

		String docref = null;
		String bookCreator = null;

		if (bundle != null && bundle.containsKey("docref")) {
			docref = bundle.getString("docref");
		}

		if (bundle != null && bundle.containsKey("previousBookCreator")) {
			bookCreator = bundle.getString("previousBookCreator");
		}
		// A book counts as a direct entry when it has no modules, one module with no indexes, or
		// one module with one index whose only entry has one target; for these no start entry is
		// put in the left frame. Example: one module with two indexes is not direct, so its first
		// index is shown.
		ModuleList moduleList = new ModuleList(component);
		boolean wasPreviouslyInADirectEntry = false;
		if(moduleList.size() == 1){
			Module module = new Module(moduleList.moduleIdForIndex(0), component);
			if(module.indexCount() == 0) // no indexes, go to module directly
				wasPreviouslyInADirectEntry = true;
			else if(module.indexCount() == 1){
 				Index idx = new Index(module.indexIdForIndex(0), component);
 				if(idx.size() == 1){
 					if(idx.entryForIndex(0).targetCount() == 1){
 						wasPreviouslyInADirectEntry = true;
 					}
 					
 				}
			}
		}
		if(moduleList.size() == 0)
			wasPreviouslyInADirectEntry = true;
		// Seeds the left frame only when its stack is empty, so entries kept from earlier are not
		// duplicated. Reaching the else means exactly one module with at least one index.
		if(wasPreviouslyInADirectEntry == false && leftNavigationStack.size() == 0){
			if(moduleList.size() > 1)
				leftNavigationStack.push(new ModuleListNavigationEntry());
			else{
				int moduleId = moduleList.moduleIdForIndex(0);
				Module mod = new Module(moduleId, component);
				leftNavigationStack.push(new ModuleNavigationEntry(moduleId, mod.indexIdForIndex(0)));
			}
		}
		
		// Replays stored entries without animation; pushLeftFragment and pushRightFragment do not
		// touch the stacks, so no entry is added twice.
		for (int i = 0; i < leftNavigationStack.size(); i++) {
			pushLeftFragment(fragmentForEntry(leftNavigationStack.getNavigationEntryAtPosition(i)), false);
		}
		
		for (int i = 0; i < rightNavigationStack.size(); i++) {
			pushRightFragment(fragmentForEntry(rightNavigationStack.getNavigationEntryAtPosition(i)), false);
		}
		// With nothing on the right, the homepage docref is looked up, with single quotes doubled
		// for the SQL literal, and opened only if it resolves to a dtDocument id; otherwise a
		// blank screen fills the right frame.
		if(rightNavigationStack.size() == 0){
			
			String homePage = component.getiPadHomepage();
			
			// load homepage.
			DocumentId docId = null;
			if (homePage != null && homePage.length() > 0) {
				Cursor cursor = db.executeRequest("SELECT document_id FROM document WHERE docref='" + homePage.replace("'", "''") + "';");
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						int col = cursor.getColumnIndex("document_id");
						int documentId = cursor.getInt(col);
						docId = new DocumentId(documentId);
					}
					cursor.close();
				}
				
				if(docId != null && docId.GetType() == DocumentId.DocumentType.dtDocument)
					pushNavigationEntry(new DocumentNavigationEntry.RichtextDocumentNavigationEntry(docId, ""));

			}
			if(rightNavigationStack.size() == 0)// still
					pushNavigationEntry(new VR2TabletBlankScreenNavigationEntry());
		}
		
		// A docref from the intent is opened on top of the start state; when previousBookCreator
		// is given, a book entry is pushed first so it sits just below the document on the right
		// stack.
		if (docref != null && docref.length() > 0) {

			// If there is no 'previousBookCreator' data, we
			// just open to the docref

			if (bookCreator != null && bookCreator.length() > 0) {
				BookNavigationEntry bookNavigationEntry = new BookNavigationEntry(bookCreator);
				pushNavigationEntry(bookNavigationEntry);
			}

			DocumentId docId = null;
			Cursor cursor = db.executeRequest("SELECT document_id FROM document WHERE docref='" + docref.replace("'", "''") + "';");
			if(cursor != null) {
				if(cursor.moveToFirst()) {
					int col = cursor.getColumnIndex("document_id");
					int documentId = cursor.getInt(col);
					docId = new DocumentId(documentId);
				}
			    cursor.close();
			}
			
			if(docId != null){
				NavigationEntry entry = entryForDocumentId(docId);
				pushNavigationEntry(entry);
			}

		}		
	
		leftFrame.requestFocus();	
	}

	/**
	 * True only for a rich-text fragment whose document has more than one canonical section; a
	 * single section gets no left list. Push and pop both use it so they stay symmetric.
	 */
	private boolean needsSectionList(BaseFragment frag) {
		if (frag instanceof RichtextDocumentFragment){
			RichtextDocumentFragment textFrag = (RichtextDocumentFragment) frag;
			if (textFrag.document().getCanonicalSectionList_().size() > 1){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Work is posted 250 ms later because fragment commits are applied asynchronously and
	 * findFragmentById must see the new fragments. Each call posts its own runnable, so several
	 * pushes in onCreate each trigger a refresh.
	 */
	private void updateButtons(){	
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				BaseFragment leftFrag = (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.vreader_left_frame);
				BaseFragment rightFrag = (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.vreader_right_frame);
				
				if(leftFrag != null)
					leftFrag.initTopAndBottomButtons();	
				
				// A back button shows only when its stack has more than one entry.
				if(leftNavigationStack.size() <= 1)
					leftBackButton.setVisibility(View.GONE);
				else
					leftBackButton.setVisibility(View.VISIBLE);
				
				if (rightNavigationStack.size() <=1)
					rightBackButton.setVisibility(View.GONE);
				else
					rightBackButton.setVisibility(View.VISIBLE);
				
				if (rightFrag != null) {
					rightFrag.initTopAndBottomButtons();	
					// A sectioned document owns the left frame, so the left back button and
					// indexes button are hidden and the frame is titled "Sections".
					if (needsSectionList(rightFrag)){
						leftBackButton.setVisibility(View.GONE);
						setLeftFrameTitle("Sections");
						hideButton(indexesButton());
					}
				}else 
					setRightFrameTitle("");
				
				updateShowHideIndexButtonForConfig(getResources().getConfiguration());
				
				// An empty title lets notifyChangesInLayout reopen the list in portrait when the
				// right frame is empty.
				notifyChangesInLayout("");
				
				findViewById(R.id.left_frame_title).requestFocus();
			}
		}, 250);
		
	}
	
	/**
	 * Called before initRightBottomBar, which assigns the notes, clear and share fields again from
	 * the right bottom bar.
	 */
	private void initToolbar(View toolbarView) {

		titleTextView = (FMSTextView) toolbarView.findViewById(R.id.TextView01_TitleBar);

		String bookTitle = new VR2Book(component).title();
		titleTextView.setText(bookTitle);
		
		notesButton = initToolbarButton(toolbarView, notesButton, R.id.ImageButtonNotes);
		clearButton = initToolbarButton(toolbarView, clearButton, R.id.ImageButtonClear);
		shareButton = initToolbarButton(toolbarView, shareButton, R.id.ImageButtonShare);
	}

	/**
	 * The library button leaves the component; the bookmark button in the list bar is always
	 * hidden.
	 */
	private void initLeftBottomBar(View bottomBar){
        libraryButtonForListView = initToolbarButton(bottomBar, libraryButtonForListView, R.id.ImageButtonLibrary);
        if(libraryButtonForListView != null){
			libraryButtonForListView.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v) {
					exitComponent();
				}
			});
        }
		
		
		bookmarkButtonForListView = initToolbarButton(bottomBar, bookmarkButtonForListView, R.id.ImageButtonBookmarks);
		hideButton(bookmarkButtonForListView);

	}
	
	/**
	 * Notes is always shown at first; share follows the pelsaTra_2 setting.
	 */
	private void initRightBottomBar(View bottomBar){
        libraryButton = initToolbarButton(bottomBar, libraryButton, R.id.ImageButtonLibrary);
        if(libraryButton != null){
			libraryButton.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v) {
					exitComponent();
				}
			});
        }
		
		
		bookmarkButton = initToolbarButton(bottomBar, bookmarkButton, R.id.ImageButtonBookmarks);
		notesButton = initToolbarButton(bottomBar, notesButton, R.id.ImageButtonNotes);
		clearButton = initToolbarButton(bottomBar, clearButton, R.id.ImageButtonClear);
		shareButton = initToolbarButton(bottomBar, shareButton, R.id.ImageButtonShare);
		showButton(notesButton);
		if( pelsaTra_2.getInstance().isVReaderShareButtonEnable())
			showButton(shareButton);
		else
			hideButton(shareButton);
		
	}


	@Override
	public void setLeftFrameTitle(String text) {
		FMSTextView tv = (FMSTextView) findViewById(R.id.left_frame_title);
		tv.setText(text);
	}

	@Override
	public void setRightFrameTitle(String text) {
		FMSTextView tv = (FMSTextView) findViewById(R.id.right_frame_title);
		tv.setText(text);
	}
	

	/**
	 * Order of back handling: a standalone app at its last right entry asks through an exit
	 * dialog; otherwise the right frame pops first, then the left, and only when both hold one
	 * entry is the database released, the pelsaTra_2 instance destroyed and the activity finished.
	 */
	@Override
	public void onBackPressed() {
		
		if(isFinishing)
			return;
		
		if(MOBL.moblMode() == MOBLMode.MOBLModeStandalone &&  mainNavigationStack().size() == 1){
			AbsTargetFactory.getAbsInstance().getDelegateStartApplicationModules().startDialog(this,"exitDlg","","","");
		}
		else{	
			if(rightNavigationStack.size() > 1 ){
				 rightNavigationStack.pop();
				 popRightFragment(true);
			}else{
				if (leftNavigationStack.size() > 1){
					leftNavigationStack.pop();
					popLeftFragment(true);
				}else {
					component.database().release();
					pelsaTra_2.destroyInstance();
					this.finish();
					isFinishing = true;	
				}
			}
			
			
		}
		
	}

	/**
	 * The left frame is 320 units of a 768-unit portrait width or a 1024-unit landscape width.
	 * Example: 1536 px portrait gives 320*1536/768 = 640 px left and 896 px right; hidden, the
	 * left width is 0 and the right takes all 1536 px.
	 */
	void setFrameDimensions(boolean vis) {

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		int leftWidth = 0;
		int rightWidth = 0;

		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			leftWidth = (int) (320.0f * metrics.widthPixels / 768.0f);
		} else {
			leftWidth = (int) (320.0f * metrics.widthPixels / 1024.0f);
		}


		RelativeLayout.LayoutParams layoutParams;

		layoutParams = new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT,android.view.ViewGroup.LayoutParams.FILL_PARENT);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

		if (vis) {
			layoutParams.width = leftWidth;
			leftFrame.setVisibility(View.VISIBLE);
			// Brought to front so the list draws above the right frame where they meet.
			leftFrame.bringToFront(); 
		} else {
			layoutParams.width = 0;
			leftFrame.setVisibility(View.GONE);
		}

		leftFrame.setLayoutParams(layoutParams);
		RelativeLayout.LayoutParams lyp = (RelativeLayout.LayoutParams)leftFrame.getLayoutParams();
		lyp.bottomMargin =  0;
		
		layoutParams = new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT,android.view.ViewGroup.LayoutParams.FILL_PARENT);

		if (vis) {
			rightWidth = metrics.widthPixels - leftWidth;
			layoutParams.width = rightWidth;
		} else {
			layoutParams.width = metrics.widthPixels;
		}

		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

		rightFrame.setLayoutParams(layoutParams);
	}

	/**
	 * Always restores the split layout; in component mode the bottom bars are hidden, and swipes
	 * on the right frame can show or hide the list.
	 */
	@Override
	public void setUpLayoutAccordingToConfiguration(boolean animated) {

		setFrameDimensions(true);
		if(MOBLMode.MOBLModeComponent == MOBL.moblMode()){
			leftFrame.findViewById(R.id.vreader_bottom_bar_left).setVisibility(View.GONE);
			rightFrame.findViewById(R.id.vreader_bottom_bar_right).setVisibility(View.GONE);
		}
		rightFrameRelativeLayout.setOnMoveSidesListener(sideListener);
		
	}
	
	/**
	 * In portrait, an empty title opens the list when the right frame is empty, and a title
	 * without "Module" or "Index" hides it so content gets the full width. Landscape leaves the
	 * frames alone.
	 */
	@Override
	public void notifyChangesInLayout(String title){
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
			if (title.length() == 0) {
				if (getSupportFragmentManager().findFragmentById(R.id.vreader_right_frame) == null)
					showListFragment();
			}
			else if (!(title.contains("Module") || title.contains("Index")))
				hideListFragment();

		}
		
		BaseFragment rightFrag = (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.vreader_right_frame);
	}

	

	/**
	 * Shows only the right frame at full size and removes the swipe listener so a swipe cannot
	 * bring the list back.
	 */
	@Override
	public void setUpLayoutToSingleFrame(){

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		

		leftFrame.setVisibility(View.GONE);
		
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT,android.view.ViewGroup.LayoutParams.FILL_PARENT);
		rightFrame.setLayoutParams(layoutParams);
		
		rightFrameRelativeLayout.setOnMoveSidesListener(null);
	}

	@Override
	public View topToolbar() {
		return null;
	}
	
	/**
	 * Each onBackPressed pops one right entry while more than one remains, so the loop stops at
	 * the first right entry.
	 */
	@Override
	public void navigateToTop() {

		while(mainNavigationStack().size() > 1)
			onBackPressed();
	}


	/******* toolbars setup start *******/
	private void setUpIndexButton() {

		if(component.hideIndexButton()){
			hideButton(indexButton);
		}
		else{
			showButton(indexButton);
			VR2NavigationStack ns = mainNavigationStack();
			if(ns.size() == 1 && ns.top() instanceof DocumentNavigationEntry)
				hideButton(indexButton);
		}
	}

	/**
	 * Shared by the rich-text, calculator and image setups, which differ only in the clear button.
	 * The notes icon shows as full when NoteDatabase holds a non-empty note for this document.
	 */
	private void setupToolbarForDocumentFragment(DocumentId documentId) {
		if(MOBLMode.MOBLModeRainierContainer == MOBL.moblMode()){
			hideButton(libraryButtonForListView);
			hideButton(libraryButton);

		}else{
			showButton(libraryButton);

		}
		setUpIndexButton();
		if(component.disableBookmarks())
			hideButton(bookmarkButton);
		else
			showButton(bookmarkButton);

		if(component.hideNotesButton())
			hideButton(notesButton);
		else{
			showButton(notesButton);
			if(!NoteDatabase.getNote(documentId).equals(""))
				notesButton.setImageResource(R.drawable.notes_full);
			else
				notesButton.setImageResource(R.drawable.notes);
				
		}
		if( pelsaTra_2.getInstance().isVReaderShareButtonEnable())
			showButton(shareButton);
		else
			hideButton(shareButton);

	}

	@Override
	public void setupToolbarForRichtextDocumentFragment(DocumentId documentId) {
		setupToolbarForDocumentFragment(documentId);
		hideButton(clearButton);

	}

	@Override
	public void setupToolbarForCalculatorDocumentFragment(DocumentId documentId) {
		setupToolbarForDocumentFragment(documentId);
		showButton(clearButton);

	}

	@Override
	public void setupToolbarForImageDocumentFragment(DocumentId documentId) {
		setupToolbarForDocumentFragment(documentId);
		hideButton(clearButton);
	}

	/**
	 * Index documents keep only the library button (outside Rainier container mode) and the index
	 * button per setUpIndexButton.
	 */
	@Override
	public void setupToolbarForIndexDocumentFragment(DocumentId documentId) {
		if(MOBLMode.MOBLModeRainierContainer == MOBL.moblMode())
			hideButton(libraryButton);
		else
			showButton(libraryButton);
		setUpIndexButton();
		hideButton(indexesButton);
		hideButton(notesButton);
		hideButton(shareButton);
		hideButton(clearButton);
		hideButton(bookmarkButton);
	}

	@Override
	public void setupToolbarForModuleFragment() {
		if(MOBLMode.MOBLModeRainierContainer == MOBL.moblMode())
			hideButton(libraryButton);
		else
			showButton(libraryButton);
		hideButton(indexButton);
		hideButton(notesButton);
		hideButton(shareButton);
		hideButton(clearButton);
		hideButton(bookmarkButton);
	}

	/**
	 * Like the module setup, but the indexes button is hidden too.
	 */
	@Override
	public void setupToolbarForModuleListFragment() {
		if(MOBLMode.MOBLModeRainierContainer == MOBL.moblMode())
			hideButton(libraryButton);
		else
			showButton(libraryButton);
		hideButton(indexButton);
		hideButton(indexesButton);
		hideButton(notesButton);
		hideButton(shareButton);
		hideButton(clearButton);
		hideButton(bookmarkButton);
	}
	
	@Override
	public void setupToolbarForBookmarkFragment() {}

	/**
	 * Tablet toolbars are wired directly in onCreate, so no top or bottom toolbar view is given to
	 * callers.
	 */
	@Override
	public View bottomToolbar() {
		return null;
	}
	
	/**
	 * Accessors hand back the buttons found during setup; any that initToolbarButton did not set
	 * stay null.
	 */
	@Override
	public ImageView indexButton() {
		return indexButton;
	}

	@Override
	public ImageView indexesButton() {
		return indexesButton;
	}

	@Override
	public ImageView bookmarkButton() {
		return bookmarkButton;
	}

	@Override
	public ImageView notesButton() {
		return notesButton;
	}

	@Override
	public ImageView shareButton() {
		return shareButton;
	}

	@Override
	public ImageView clearButton() {
		return clearButton;
	}

	@Override
    public ImageView openBookmarksButton() {
        return null;
    }
	
	/******* toolbars setup end *******/
	@Override
    public ImageView sectionsButton() {
        return null;
    }
	/**
	 * Acts only when the list is hidden; the animation is set before setFrameDimensions restores
	 * the split widths.
	 */
	public void showListFragment(){
		if (leftFrame.getVisibility() == View.GONE) {
			leftFrame.setAnimation(AnimationUtils.loadAnimation(this, R.anim.vreader_right_out));
			this.setFrameDimensions(true);
		}
	}
	
	/**
	 * Acts only when the list is visible; setFrameDimensions(false) then gives the right frame the
	 * whole width.
	 */
	public void hideListFragment(){
		if (leftFrame.getVisibility() == View.VISIBLE) {
			leftFrame.setAnimation(AnimationUtils.loadAnimation(this, R.anim.vreader_left_out));
			this.setFrameDimensions(false);
		}
	}
	
	/**
	 * A right swipe on the content frame shows the list and a left swipe hides it; taps and
	 * scrolls are ignored.
	 */
	iOnMoveSidesListener sideListener = new iOnMoveSidesListener() {
		
		@Override
		public void onSingleTap() {
		}
		
		@Override
		public void onRightMovement() {
			showListFragment();
		}
		
		@Override
		public void onLeftMovement() {
			hideListFragment();
			
		}
		
		@Override
		public void onScroll() {
			
		}
	};

	/**
	 * The show/hide toggle appears only in portrait with an empty right frame or a blank screen on
	 * top; swiping is enabled in portrait and turned off in landscape.
	 */
	void updateShowHideIndexButtonForConfig(Configuration config){
		
		showHideIndexTextView.setVisibility(View.GONE);
		if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
			int len = rightFragmentStack.size();
			if (len == 0 || rightFragmentStack.get(len-1) instanceof VR2TabletBlankFragment)
				showHideIndexTextView.setVisibility(View.VISIBLE);
			rightFrameRelativeLayout.setOnMoveSidesListener(sideListener);
		}else rightFrameRelativeLayout.setOnMoveSidesListener(null);
	}

	/**
	 * Refreshes the toggle and swipe handling for the new orientation.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		updateShowHideIndexButtonForConfig(newConfig);
	}

	@Override
	public void openBookmarks() {
	}

	@Override
	public void goHome() {
	}
	
}
