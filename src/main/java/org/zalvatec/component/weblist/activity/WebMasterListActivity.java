/*
 * Hosts a tablet master/detail screen: a list fragment sits on the left and a detail area shows a
 * web or PDF fragment for the chosen row. Row selections arrive through onListItemSelected, which
 * looks the row up as JSON in Web_list_Manager and either reloads the list or swaps in a new
 * detail fragment through showDatails. setConfogToScreen sizes both panes from the display width
 * on creation and on each configuration change. In portrait the list can be hidden and shown again
 * by swipe callbacks and the ACM button listener, and last_title and count survive recreation
 * through the saved-instance Bundle.
 */
package org.zalvatec.component.weblist.activity;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import com.zalnolin.fmslib.FMSApplication;

import org.json.JSONObject;
import org.zalvatec.absmodel.ui.activity.BaseAppletFragmentActivity;
import org.zalvatec.component.weblist.LOLURLRewriter;
import org.zalvatec.component.weblist.R;
import org.zalvatec.component.weblist.bll.Web_list_Manager;
import org.zalvatec.component.weblist.controll.RowItem;

public class WebMasterListActivity extends BaseAppletFragmentActivity implements MasterListFragment.OnListItemSelectedListener,
		DetailViewFragment.OnMoveSidesListener {
	/**
	 * Title of the last row that resolved to a JSON entry; it is saved and restored so
	 * onRestoreInstanceState can rebuild and highlight the list.
	 */
	String last_title = "";
	/**
	 * Counts detail loads in portrait plus empty-page loads; the list is hidden only once this
	 * exceeds 1, so the first portrait selection leaves it visible.
	 */
	int count = 0;
	GestureDetector gestureDetector;
	MasterListFragment listView;
	/**
	 * Shared with every detail fragment created here so its ACM button brings the list back with a
	 * right-out animation.
	 */
	View.OnClickListener onClickListenerButtonACM = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			listView = (MasterListFragment) getSupportFragmentManager()
					.findFragmentById(R.id.fragment_masterlist);
			listView.setOutAnimation(AnimationUtils.loadAnimation(
					WebMasterListActivity.this, R.anim.web_list_right_out));
			if (listView != null) {
				if (listView.isInLayout()) {
					listView.make_visible();
				}
			}

		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState != null) {
			last_title = savedInstanceState.getString("Title");
			this.count = savedInstanceState.getInt("Count", this.count);
		}
		// The shared manager is reset before it is requested for this activity, and setConfigs
		// runs only after the layout is inflated.
		Web_list_Manager.destroy();
		Web_list_Manager.getInstance(this);
		setContentView(R.layout.web_list_activity_tablet);
		Web_list_Manager.getInstance(this).setConfigs(this);
		// Cached here because onRestoreInstanceState, which runs after onCreate, uses listView
		// without looking it up again.
		listView = (MasterListFragment) getSupportFragmentManager()
				.findFragmentById(R.id.fragment_masterlist);
		setConfogToScreen();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		this.setConfogToScreen();

	}

	/**
	 * The list takes a third of the screen width but never less than 320 px, and the detail pane
	 * takes the rest. For example, 1200 px gives a 400 px list and an 800 px detail pane, while
	 * 800 px gives 266, which is raised to 320 and leaves 480.
	 */
	public void setConfogToScreen() {
		final View fragmentList = findViewById(R.id.fragment_masterlist);
		Web_list_Manager.getInstance(this).setConfigs(this);
		// Posting queues the sizing on the view's message queue, so it runs after the current
		// call, such as onCreate, returns.
		fragmentList.post(new Runnable() {

			@SuppressWarnings("deprecation")
			@Override
			public void run() {
				Display display = getWindowManager().getDefaultDisplay();
				int full_screen_width = display.getWidth();

				int w = full_screen_width / 3;
				if (w < 320) {
					w = 320;
				}
				int detail_w = full_screen_width - w;
				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(w,
						RelativeLayout.LayoutParams.MATCH_PARENT);
				fragmentList.setLayoutParams(layoutParams);
				listView.setLayoutParams();
				fragmentList.invalidate();

				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(w,
						RelativeLayout.LayoutParams.MATCH_PARENT);

				// In portrait the detail pane spans the full width with no margin and covers the
				// list area. In landscape it starts w pixels from the left beside the list, and
				// the list is forced visible.
				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
					params.width = RelativeLayout.LayoutParams.MATCH_PARENT;
				} else {
					if (listView != null && listView.isInLayout()) {
						listView.make_visible();
					}
					params.width = detail_w;
					params.setMargins(w, 0, 0, 0);
				}
				View container = findViewById(R.id.fragment_detailview);
				container.setPadding(0, 0, 0, 0);

				container.setLayoutParams(params);
				container.requestLayout();
				if (container.findViewById(R.id.TextViewTitle) != null) {
					container.findViewById(R.id.TextViewTitle).requestLayout();
				}
				((RelativeLayout) findViewById(R.id.tablet_view)).invalidate();
			}
		});
	}

	/**
	 * A row with a parent is looked up inside its parent's JSON by title, and any other row is
	 * looked up at the top level. If the lookup fails, nothing changes. Type 3 entries reload the
	 * list for that title. All other types open a detail pane, which is a PDF view only for type 1
	 * with an href ending in .pdf. Any JSON error is printed and the selection is dropped.
	 */
	@Override
	public void onListItemSelected(int position, String title) {
		RowItem row;
		JSONObject json_obj_webview;
		row = Web_list_Manager.getInstance(this).getParentForItem(position);
		if (row != null) {
			JSONObject parent_Obj = Web_list_Manager.getInstance(this)
					.getJsonObjetByTitle(row.getTitle());
			json_obj_webview = Web_list_Manager.getInstance(this)
					.getJsonObjetByTitle(parent_Obj, title);
		} else {
			json_obj_webview = Web_list_Manager.getInstance(this)
					.getJsonObjetByTitle(title);
		}
		if (json_obj_webview != null) {
			this.last_title = title;
			// get the fragment manager for this activity and retrieve the fragment you want to update
			listView= (MasterListFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_masterlist);
			
			try {
				if (json_obj_webview.getInt("type") == 3) {
					listView.initListAdapter(title);
				} else {
					boolean isPDF = false;
					// With no href the empty string is still passed through the rewriter and into
					// the detail fragment.
					String href = "";
					if (json_obj_webview.has("href")) {
						href = json_obj_webview.getString("href");
						if (json_obj_webview.getInt("type") == 1) {
							isPDF = href.endsWith(".pdf");
						}
					}
					href = rewriteURL(href);
					Log.v(FMSApplication.APP_LOG_TAG, "url: "+href);
					this.showDatails(isPDF, position, title, href);
					// Only portrait counts selections; from the second one on, the list is hidden
					// so the detail pane is seen.
					if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
						count++;
						if (count >1) {
							listView.make_invisible();
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/*
	 * If the intent extra "LOL-URLRewriter" holds the name of a LOLURLRewriter
	 * class, an instance of it is created and used to rewrite the URL.
	 * Otherwise, the url loaded from JSON data is returned unchanged.
	 */
	private String rewriteURL(String url) {
		try {
			Bundle extras = getIntent().getExtras();

			String provider_class_name = extras.getString("LOL-URLRewriter");
			if (provider_class_name.length() > 0) {
				Class<?> provider_class = Class.forName(provider_class_name);
				LOLURLRewriter url_rewriter = (LOLURLRewriter) provider_class
						.newInstance();
				url = url_rewriter.rewriteURL(url);
			}
		} catch (Exception e) {// if something goes wrong, proceed as if
								// there was no rewriter - just
								// use the url directly from json
		}
		return url;
	}

	/**
	 * The detail fragment is rebuilt when none exists, when it has no arguments, or when a
	 * DetailViewFragment or PdfViewFragment shows a different index than i. Selecting the row
	 * already shown does nothing.
	 */
	public void showDatails(boolean isPDF, int i, String title, String href) {
		Fragment f = getSupportFragmentManager().findFragmentById(R.id.fragment_detailview);
		if (f == null 
				|| (f != null 
					&& f.getArguments() == null)
				|| (f instanceof DetailViewFragment 
						&& ((DetailViewFragment) f).getShownIndex() != i)
				|| (f instanceof PdfViewFragment 
						&& ((PdfViewFragment) f).getShownIndex() != i)) {

			// fragment to remove
			FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
			// The old fragment is removed in its own committed transaction before a second
			// transaction adds the replacement.
			if (f != null) {
				// destroy and remove the old fragment
				f.onDestroy();
				trans.remove(f);
				trans.commit();
			}
			FragmentTransaction detailTransaction = getSupportFragmentManager().beginTransaction();

			Fragment detailFragment;
			if(isPDF){
				detailFragment = PdfViewFragment.newInstance(this, i, title, href, onClickListenerButtonACM);
			} else {
				detailFragment = DetailViewFragment.newInstance(this, i, title, href,
						onClickListenerButtonACM);
			}
			
			detailTransaction.replace(R.id.fragment_detailview, detailFragment);

			// Specify any transition that will take place between existing
			// content and the new fragment
			detailTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			detailTransaction.commit();
		}
	}
	
	/**
	 * Always replaces the detail area, even when nothing is shown, with an argument-less
	 * DetailViewFragment that only gets the ACM listener. The next showDatails call therefore
	 * always rebuilds it.
	 */
	public void showEmptyWebPage() {
		count++;
		Fragment f = getSupportFragmentManager().findFragmentById(R.id.fragment_detailview);
		// fragment to remove
		FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
		if (f != null) {
			// destroy and remove the old fragment
			f.onDestroy();
			trans.remove(f);
			trans.commit();
		}
		FragmentTransaction detailTransaction = getSupportFragmentManager().beginTransaction();
		Fragment detailFragment = new DetailViewFragment();
		((DetailViewFragment) detailFragment).onClickListenerButtonACM = onClickListenerButtonACM;

		detailTransaction.replace(R.id.fragment_detailview, detailFragment);
		// Specify any transition that will take place between existing
		// content and the new fragment
		detailTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		detailTransaction.commit();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		listView.initListAdapter(last_title);
		listView.setColorSelectionInList(last_title);
	}

	/**
	 * While the web fragment shows a custom view, Back only hides that view and the activity stays
	 * open.
	 */
	@Override
	public void onBackPressed() {
		Fragment f = getSupportFragmentManager().findFragmentById(R.id.fragment_detailview);
		if(f instanceof DetailViewFragment){
			if(((DetailViewFragment)f).isCustomViewShow()){
				((DetailViewFragment)f).hideCustomViewShow();
				return;
			}
		}
		super.onBackPressed();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putString("Title", this.last_title);
		savedInstanceState.putInt("Count", this.count);
	}

	@Override
	protected void onDestroy() {
		// Progress is hidden before super.onDestroy while the fragment is still reachable through
		// the manager.
		Fragment f = getSupportFragmentManager().findFragmentById(R.id.fragment_detailview);
		if(f != null && f instanceof DetailViewFragment){
			((DetailViewFragment)f).hideLoadingProgress();
		}
		super.onDestroy();
	}

	@Override
	public void onLeftMovement() {
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			listView = (MasterListFragment) getSupportFragmentManager()
					.findFragmentById(R.id.fragment_masterlist);
			if (listView != null) {
				if (listView.isInLayout()) {
					if (!listView.check_visible()) {
						listView.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.web_list_right_out));
						listView.make_visible();
					}
				}
			}

		}
	}

	@Override
	public void onRightMovement() {
		// Hides the list in portrait when it is visible, then sets the left-out animation for its
		// next transition.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			listView = (MasterListFragment) getSupportFragmentManager()
					.findFragmentById(R.id.fragment_masterlist);
			if (listView != null) {
				if (listView.isInLayout() && listView.check_visible()) {
					listView.make_invisible();
					listView.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.web_list_left_out));
				}
			}

		}
	}
}
