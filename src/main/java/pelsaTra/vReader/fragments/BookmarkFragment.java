/*
 * Shows the bookmarks stored for the current component, sorted A to Z, in a list, or a placeholder
 * layout when there are none. The fragment must be created through newInstance so that component
 * is set, because onCreateView reads the component's identifier to load the bookmarks. Tapping a
 * row opens the bookmarked document through the component, and the Done button acts as the back
 * key. Destroying the view shows the activity's top and bottom toolbars again.
 */
package pelsaTra.vReader.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.zalnolin.fmslib.ui.FMSButton;
import com.zalnolin.fmslib.ui.FMSTextView;
import com.zalnolin.mobl.MOBLBookmark;
import com.zalnolin.mobl.component.pelsaTra_2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;

import org.zalvatec.component.vreader.R;

import pelsaTra.vReader.Activities.vReaderActivity;

public class BookmarkFragment extends BaseFragment {

	protected vReaderActivity activity;
	/**
	 * Sets component on the instance that BaseFragment.newInstance returns, since onCreateView
	 * reads it.
	 */
	public static BookmarkFragment newInstance(pelsaTra_2 component)
	{
		BookmarkFragment fg = (BookmarkFragment)BaseFragment.newInstance(BookmarkFragment.class, component);
		fg.component = component;
		return fg;
	}

	/**
	 * Kept across onCreateView calls so the same view tree is reused instead of inflated again.
	 */
	private View mInflateView;
	private ListView listViewBookmarks;
	private FMSButton buttonDone;

	private RelativeLayout layoutNoBookmarks;
	private pelsaTra_2 component;

	private String componentId;

	/**
	 * Undoes the toolbar setup done in onCreateView by showing both toolbars again before
	 * teardown.
	 */
	@Override
	public void onDestroyView() {
		activity.showToolbar(activity.bottomToolbar());
		activity.showToolbar(activity.topToolbar());
		super.onDestroyView();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// reuse the view inflated before, detaching it from its old parent
		if (mInflateView != null && mInflateView.getParent() != null) {
            ((ViewGroup)mInflateView.getParent()).removeView(mInflateView);
        } else {
            // activity is refreshed and the layout inflated whenever there is no earlier view
            // still attached to a parent.
            activity = (vReaderActivity) getActivity();
            mInflateView = LayoutInflater.from(this.activity).inflate(R.layout.vreader_bookmarks_layout, null, false);
		}
		
		componentId = component.component.identifier();

		activity.setupToolbarForBookmarkFragment();
		initTitleBar(getString(R.string.bookmarks_screen_title));

		listViewBookmarks = (ListView) mInflateView.findViewById(R.id.ListViewBookmarks);
		// The adapter must be set before updateBookmarksList, which does nothing when the list has
		// no adapter.
		listViewBookmarks.setAdapter(new BookmarksAdapter(activity, android.R.layout.simple_list_item_1));
		updateBookmarksList();		

		// initLayouts must run first, because setStateForLayouts toggles the layout it looks up.
		initLayouts();
		setStateForLayouts();
		
		listViewBookmarks.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, 
			        final int position, final long id) {
			    MOBLBookmark bookmark = ((MOBLBookmark)listViewBookmarks.getAdapter().getItem(position));
			    openDocument(bookmark);
			  }
			});
		initButtons();
		return mInflateView;
	}
	
	private void initTitleBar(String title) {
		FMSTextView textView01_TitleBar = (FMSTextView) mInflateView.findViewById(R.id.TextView01_TitleBar);
		textView01_TitleBar.setText(title);
	}

	private void initLayouts() {
		layoutNoBookmarks=(RelativeLayout) mInflateView.findViewById(R.id.LayoutNoBookmarks);
	}

	private void initButtons() {
		buttonDone = (FMSButton) mInflateView.findViewById(R.id.ImageButtonDone);

		buttonDone.setVisibility(View.VISIBLE);

		buttonDone.setEnabled(true);
		buttonDone.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				activity.onBackPressed();
			}
		});
	}

	/**
	 * An empty adapter, including the case where loading returned null, shows the no-bookmarks
	 * layout and hides the list; otherwise the reverse.
	 */
	private void setStateForLayouts() {
		if (listViewBookmarks.getAdapter() != null && !listViewBookmarks.getAdapter().isEmpty()){
			layoutNoBookmarks.setVisibility(View.GONE);
			listViewBookmarks.setVisibility(View.VISIBLE);
		}
		else {
			layoutNoBookmarks.setVisibility(View.VISIBLE);
			listViewBookmarks.setVisibility(View.GONE);
		}
	}

	private void updateBookmarksList() {
		BookmarksAdapter bookmarksAdapter = (BookmarksAdapter) listViewBookmarks.getAdapter();
		if (bookmarksAdapter == null) return;
		// Clearing first keeps repeated calls from duplicating rows.
		bookmarksAdapter.clear();

		ArrayList<MOBLBookmark> temp = MOBLBookmark.getBookmarksForComponentId(componentId, MOBLBookmark.SORT_AZ);
		if (temp != null)
			bookmarksAdapter.addAll(temp);
	}

	/**
	 * Opens the document named by the bookmark's "docRef" location entry, which must be a String
	 * or the cast throws; the other two navigation arguments are passed as null.
	 */
	public void openDocument(MOBLBookmark mBookmark) {
		String docRef = (String) mBookmark.location.get("docRef");		
		component.navigateToDocument(docRef, null, null);
	}
	
	private class BookmarksAdapter extends ArrayAdapter<MOBLBookmark> {

		private LayoutInflater mInflater;

		public BookmarksAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);
		}

		@Override
		public void sort(Comparator<? super MOBLBookmark> comparator) {
			super.sort(comparator);
		}

		@SuppressLint("NewApi")
		@Override
		public void addAll(Collection<? extends MOBLBookmark> collection) {
			// ArrayAdapter.addAll exists only from API level 11, so older devices add the items
			// one at a time.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				super.addAll(collection);
			} else {
				for (MOBLBookmark item : collection) {
					super.add(item);
				}
			}
		}

		@Override
		public void notifyDataSetChanged() {
			
			super.notifyDataSetChanged();
		}

		@SuppressWarnings("unused")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// The inflater is created lazily from the parent's context on the first call.
			if (mInflater == null)
				mInflater = LayoutInflater.from(parent.getContext()); 
			// Color and ellipsis are set only when a row is inflated, since recycled rows keep
			// them; the title text and bookmark are set on every call.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.vreader_bookmarks_list_item, null);

				holder = new ViewHolder();
				holder.title = (FMSTextView) convertView.findViewById(R.id.Text);
				holder.title.setTextColor(convertView.getContext().getResources().getColor(R.color.lancherTextColor));
				holder.title.setEllipsize(TextUtils.TruncateAt.END);
				convertView.setTag(holder);
			}
			else {
				holder = (ViewHolder) convertView.getTag();
			}

			MOBLBookmark oo = this.getItem(position);
			holder.title.setText(oo.title());
			holder.bookmark = oo;
			return convertView;
		}

		/**
		 * Holds a row's title view and the bookmark it shows, and is stored as the row's tag.
		 */
		class ViewHolder {
			FMSTextView title;
			MOBLBookmark bookmark;
		}
	}
	
}
