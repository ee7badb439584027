/*
 * Runs the launcher's library screen: a paged drag-and-drop grid of the visible components, shown
 * over a background image picked from the assets to match the screen's aspect, with an optional
 * quick search bar, a sponsor banner and page dots. A worker thread loads the components, and a
 * handler builds the grid adapter with them on the main thread. Broadcast receivers are registered
 * in onResume and removed in onPause, and they rebuild the grid or the banner when other parts of
 * the app signal changes. A one-shot global layout listener on the header image waits until view
 * sizes are known, then sets the background crop and the grid's top margin. Deleting a component
 * takes a confirmation dialog and two chained server requests; the grid and the component manager
 * are updated only after both succeed.
 */
package com.zalnolin.mobl.ui.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.bll.ApplicationPDB;
import com.zalnolin.fmslib.net.OkhttpClientServerFactory;
import com.zalnolin.fmslib.net.ResponseListener;
import com.zalnolin.fmslib.telemetry.FMSTelemetry;
import com.zalnolin.fmslib.ui.FMSActivity;
import com.zalnolin.fmslib.ui.FMSKillSwitchAlertCompletion;
import com.zalnolin.fmslib.ui.FMSKillSwitchClient;
import com.zalnolin.fmslib.ui.FMSKillSwitchCompletion;
import com.zalnolin.fmslib.ui.FMSKillSwitchResponse;
import com.zalnolin.fmslib.xml.plist.PListFile;
import com.zalnolin.fmslib.xml.plist.domain.Array;
import com.zalnolin.fmslib.xml.plist.domain.Dict;
import com.zalnolin.fmslib.xml.plist.domain.Real;
import com.zalnolin.mobl.MOBL;
import com.zalnolin.mobl.MOBLComponent;
import com.zalnolin.mobl.MOBLComponentLaunchMethodNormal;
import com.zalnolin.mobl.MOBLComponentManager;
import com.zalnolin.mobl.R;
import com.zalnolin.mobl.graggableGridView.BakerComponentsGridAdapter;
import com.zalnolin.mobl.graggableGridView.OnItemActionListener;
import com.zalnolin.mobl.graggableGridView.PagedDragDropGrid;
import com.zalnolin.mobl.target.BaseTargetFactory;
import com.zalnolin.mobl.target.config.ConfigFactory;
import com.zalnolin.mobl.ui.DialogHelper;
import com.zalnolin.mobl.ui.controls.sponsorBanner.SponsorBanner;
import com.zalnolin.mobl.ui.controls.sponsorBanner.SponsorBannerManager;
import com.zalnolin.mobl.utils.OkhttpNetProccess;
import com.zalnolin.mobl.utils.Work_Json;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.zalvatec.absmodel.target.AbsTargetFactory;

/**
 * Hosted inside a parent activity: the progress dialog, the search launch and several server
 * helpers use getParent(), and the search click casts it to LancherTabActivity.
 */
public class LibraryActivity extends FMSActivity {

	/**
	 * Each of the three receivers exists only between onResume and onPause. It is created and
	 * registered there, then unregistered and nulled, so every registration is paired with one
	 * unregistration.
	 */
	private UpdateComponentsListReciver updateComponentsListReciver;
	private UpdateBadgeTextReciver updateBadgeTextReciver;
	private UpdateSponsorBannerReceiver updateSponsorBannerReceiver;
	PagedDragDropGrid gridview;
	BakerComponentsGridAdapter adapter;
	/**
	 * Created in onCreate with the parent as its context. deleteComponent shows it, and it is
	 * hidden by either the error handler or the successful disable path.
	 */
	private ProgressDialog dialogprogress = null;
	/**
	 * The thread from the latest setGridOfComponents call; it is checked so that only one
	 * component load runs at a time.
	 */
	private Thread threadGetComponent;
	/**
	 * One dot per grid page, indexed by page number; it is filled only when there is more than one
	 * page.
	 */
	private ImageView[] mDotsImage;
	LinearLayout mDotsLayout;
	/**
	 * Resolved colour values for the current-page dot and the other dots, read in onCreate before
	 * any dots are built.
	 */
	int selected_dot, usual_dot;

	@Override
	public void onBackPressed() {
		Log.v(FMSApplication.APP_LOG_TAG, "back pressed: true");
		// The grid's onEditModeTurnedOn result decides who handles back: when it returns false,
		// the press goes to the parent activity; otherwise the grid keeps it.
		if (!gridview.onEditModeTurnedOn()) {
			getParent().onBackPressed();
		}
	}

	private class UpdateComponentsListReciver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Compares the visible component count with previous_size, which is set when the grid
			// last received a list. The grid is rebuilt only when the count differs, so a
			// broadcast that leaves the count unchanged costs nothing.
			int size = BaseTargetFactory.getInstance().componentManager().visibleComponents().size();
			if (size != previous_size) {
				componentListChanged();
			}
		}
	}

	private class UpdateBadgeTextReciver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Badge text changes don't alter the count, so the grid is rebuilt on every badge
			// broadcast, once the grid exists.
			if (gridview != null)
				componentListChanged();
		}
	}

	private class UpdateSponsorBannerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Rebuilds the banner from the manager's current banner. If no banner zip or banner
			// exists, the container is left as it was.
			initSponsorBannerContainer();
		}
	}

	/**
	 * Turns deletion failures into an error dialog by msg.what: -1 offline, 0 empty or unparsable
	 * response or missing id, 1 server answered without success "1", 2 transport error. Any other
	 * code only hides the progress dialog.
	 */
	Handler error_during_deletion = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Hiding comes first so the error dialog never sits under the progress spinner.
			dialogprogress.hide();
			if (msg.what == -1) {
				DialogHelper.showErrorWindow(LibraryActivity.this, getString(R.string.error_connection),
						getString(R.string.dialog_button_close));
			} else if (msg.what == 0) {
				DialogHelper.showErrorWindow(LibraryActivity.this, getString(R.string.error_bad_response),
						getString(R.string.dialog_button_close));
			} else if (msg.what == 1) {
				DialogHelper.showErrorWindow(LibraryActivity.this, getString(R.string.dialog_bad_request),
						getString(R.string.dialog_button_close));
			} else if (msg.what == 2) {
				DialogHelper.showErrorWindow(LibraryActivity.this, getString(R.string.server_error_deletion),
						getString(R.string.dialog_button_close));
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Colours are read before setContentView, because dots can only be built after the grid
		// gets an adapter.
		selected_dot = getResources().getColor(R.color.library_selected_dot);
		usual_dot = getResources().getColor(R.color.library_usual_dot);

		// The init calls below look up views from this layout, so they must follow setContentView.
		setContentView(R.layout.lancher_library_layout);

		if (getSupportActionBar() != null)
			getSupportActionBar().hide();

		// The dialog is built on the parent activity, the window this activity is embedded in.
		dialogprogress = new ProgressDialog(getParent());
		dialogprogress.setCancelable(true);
		dialogprogress.setMessage(getString(R.string.dialog_msg_load));

		// Background sizing waits for the first layout pass through this listener, because the
		// header image has no width or height yet during onCreate.
		setupBackgroundImageOnGlobalListener();
		initQuickSearchContainer();
		initSponsorBannerContainer();
	}

	/**
	 * When the config enables the quick search bar, both the container and its button open search
	 * through the parent tab activity. Otherwise the container and the search layout are removed
	 * from layout entirely with GONE.
	 */
	private void initQuickSearchContainer() {
		FrameLayout searchContentLayout = (FrameLayout) findViewById(R.id.searchQuickButtonLayout);
		if (ConfigFactory.getInstance(this).homeHasQuickSearchBar()) {
			searchContentLayout.setVisibility(View.VISIBLE);
			searchContentLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((LancherTabActivity)getParent()).startSearchActivity(null);
				}
			});

			Button searchButton = (Button) findViewById(R.id.searchQuickButton);
			searchButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((LancherTabActivity)getParent()).startSearchActivity(null);
				}
			});

		} else {
			searchContentLayout.setVisibility(View.GONE);
			findViewById(R.id.search_layout).setVisibility(View.GONE);
		}
	}

	/**
	 * Sizes and shows the sponsor banner. It is called again on configuration changes and banner
	 * broadcasts, so the height is recomputed for the current orientation each time.
	 */
	private void initSponsorBannerContainer() {

		// Either missing precondition returns before the container is touched, so a banner shown
		// earlier stays visible.
		if (!SponsorBannerManager.sponsorBannerZipExist())
			return;

		SponsorBannerManager sponsorBannerManager = BaseTargetFactory.getInstance().getSponsorBannerManager();

		if (sponsorBannerManager.getBanner() == null)
			return;

		final SponsorBanner banner = sponsorBannerManager.getBanner();

		final RelativeLayout sponsorBannerContainer = (RelativeLayout) findViewById(R.id.sponsor_banner_container);

		double bannerHeight;

		// The banner keeps separate height percentages for landscape and portrait.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			bannerHeight = banner.getBannerHeightLandscape();
		} else {
			bannerHeight = banner.getBannerHeightPortret();
		}

		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);

		int metric;

		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) sponsorBannerContainer.getLayoutParams();

		// Landscape uses widthPixels and portrait uses heightPixels, so the long side is used
		// either way. Example: portrait heightPixels 1920 with bannerHeight 10 gives 1920 / 100 =
		// 19 in integer arithmetic, times 10.0, so 190 pixels.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			metric = outMetrics.widthPixels;
		} else {
			metric = outMetrics.heightPixels;
		}

		// banner height is given as a percentage of the screen's long side
		params.height = (int) (metric / 100 * bannerHeight);

		sponsorBannerContainer.setLayoutParams(params);

		final ImageView sponsorBannerImage = (ImageView) sponsorBannerContainer.findViewById(R.id.sponsor_banner_image);
		sponsorBannerImage.setImageBitmap(SponsorBannerManager.getBannerImage());

		// A tap logs telemetry with the banner identifier and opens a title-less dialog showing
		// the banner's button image.
		sponsorBannerContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				FMSTelemetry.addEntry("sponsor_image_tapped", "sponsor",
						banner.getIdentifier());

				final Dialog dialog = new Dialog(LibraryActivity.this, 0);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.launcher_sponsorship_dialog);

				ImageView imageDialog = (ImageView) dialog.findViewById(R.id.imageView);

				imageDialog.setImageBitmap(SponsorBannerManager.getButtonImage());

				// Tapping the dialog image logs a second telemetry entry, opens the banner URL in
				// the internal web widget, then dismisses the dialog.
				imageDialog.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						FMSTelemetry.addEntry("sponsor_learn_more_tapped", "sponsor",
								banner.getIdentifier());
						AbsTargetFactory.getAbsInstance().getDelegateStartApplicationModules()
								.startWebInternalWidget(LibraryActivity.this, banner.getUrl());
						dialog.dismiss();
					}
				});

				dialog.show();
			}
		});

		// Shown last, after its height and image are set, so it never appears with the layout's
		// default size.
		sponsorBannerContainer.setVisibility(View.VISIBLE);

	}

	@Override
	public void onDestroy() {
		// Releases the view tree before super.onDestroy while the views can still be found by id.
		unbindDrawables(findViewById(R.id.LauncherRootView));
		System.gc();
		super.onDestroy();
	}

	/**
	 * Walks the tree depth-first. It clears each background drawable's callback so the drawable no
	 * longer points at its view, then empties each ViewGroup after its children are processed.
	 */
	private void unbindDrawables(View view) {
		if (view.getBackground() != null) {
			view.getBackground().setCallback(null);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				unbindDrawables(((ViewGroup) view).getChildAt(i));
			}
			((ViewGroup) view).removeAllViews();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Binds the grid and its listeners before setGridOfComponents, whose handler later calls
		// updateDots and relies on mDotsLayout being set.
		setDisplayOfLancher();

		// The grid is loaded only when external storage is mounted; otherwise it keeps whatever
		// adapter it had.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
			setGridOfComponents();

		if (OkhttpClientServerFactory.isOnline(getParent()))
			if (BaseTargetFactory.getInstance().getTargetConfig().isAllowAccountInSystem()) {

				// Fetches the products JSON off the main thread, and only when online and the
				// target config allows accounts. A JSONException is printed and otherwise ignored.
				Thread work = new Thread() {
					public void run() {
						try {
							Work_Json.get_json(OkhttpNetProccess.getInstance(getParent()).getProductsUrl().toString());
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				};

				work.start();

			}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Runs on every resume, so the kill switch is checked each time the screen returns to the
		// foreground.
		checkForKillSwitch();

		updateComponentsListReciver = new UpdateComponentsListReciver();
		registerReceiver(updateComponentsListReciver, new IntentFilter("UPDATE_COMPONENT_LIST_UI"));

		updateBadgeTextReciver = new UpdateBadgeTextReciver();
		registerReceiver(updateBadgeTextReciver, new IntentFilter("UPDATE_BADGE_TEXT_UI"));

		updateSponsorBannerReceiver = new UpdateSponsorBannerReceiver();
		registerReceiver(updateSponsorBannerReceiver, new IntentFilter("UPDATE_BANNER_MSG_RECEIVED"));
	}

	@Override
	protected void onPause() {
		super.onPause();

		unregisterReceiver(updateComponentsListReciver);
		updateComponentsListReciver = null;

		unregisterReceiver(updateBadgeTextReciver);
		updateBadgeTextReciver = null;

		unregisterReceiver(updateSponsorBannerReceiver);
		updateSponsorBannerReceiver = null;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Log.v(FMSApplication.APP_LOG_TAG, "Configuration: onConfigurationChanged");
		super.onConfigurationChanged(newConfig);
		// A new listener is needed because the earlier one removed itself after its first run. The
		// background and grid margin are then recomputed for the new width and height.
		setupBackgroundImageOnGlobalListener();

		if (newConfig.locale != this.getResources().getConfiguration().locale) {
			// On a locale change the component manager is refreshed before reloading, so the grid
			// shows the components for the new configuration.
			BaseTargetFactory.getInstance().refreshComponentManagerComponents();
			setGridOfComponents();
		}

		// Orientation may have changed, and the banner height depends on it.
		initSponsorBannerContainer();
	}

	private void setupBackgroundImageOnGlobalListener() {
		final ImageView backgroundImageView = (ImageView) findViewById(R.id.HeaderImage);

		ViewTreeObserver vto = backgroundImageView.getViewTreeObserver();
		// One-shot listener. It removes itself with whichever removal method the API level
		// provides, then resizes, so later layout passes don't repeat the work.
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@SuppressWarnings("deprecation")
			@SuppressLint("NewApi") // We handle this in the conditional logic
			@Override
			public void onGlobalLayout() {
				Log.d(FMSApplication.APP_LOG_TAG, "onGlobalLayout");
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
					backgroundImageView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				} else {
					backgroundImageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				}
				resizeBackgroundAndGrid();
			}
		});
	}

	/**
	 * Installs a background bitmap cropped to the header image's size, then recomputes the grid's
	 * top margin while the search bar is temporarily hidden.
	 */
	private void resizeBackgroundAndGrid() {
		ImageView backgroundImageView = (ImageView) findViewById(R.id.HeaderImage);
		if (backgroundImageView == null)
			return;

		int width = backgroundImageView.getWidth();
		int height = backgroundImageView.getHeight();

		// Null means no background could be built; the current image is then kept and the grid is
		// still updated.
		Bitmap b = backgroundImageForWidth(width, height);

		if (b != null) {
			BitmapDrawable oldBitmapDrawable = (BitmapDrawable) backgroundImageView.getDrawable();
			if (oldBitmapDrawable != null && oldBitmapDrawable instanceof BitmapDrawable) {
				Bitmap oldBitmap = oldBitmapDrawable.getBitmap();
				// When the new bitmap matches the installed one pixel for pixel, the new copy is
				// freed and the method returns early, which also skips the grid margin update.
				// Otherwise the old bitmap is freed before being replaced.
				if (!oldBitmap.isRecycled() && !b.isRecycled()) {
					if (oldBitmap.sameAs(b)) {
						Log.d(FMSApplication.APP_LOG_TAG, "resizeBackgroundAndGrid: bitmap already installed");
						b.recycle();
						System.gc();
						return;
					} else {
						oldBitmap.recycle();
						System.gc();
					}
				}
			}
			backgroundImageView.setImageBitmap(b);
		}

		// Hides the search bar before the grid margin may change; it is shown again half a second
		// later.
		setSearchBarInvisible(true);

		updateGridViewForWidth(width, height);

		setSearchBarInvisible(false);
	}

	/**
	 * true hides the quick search container at once. false posts a 500 ms delayed runnable that
	 * makes it visible again. Nothing happens when the config disables the quick search bar.
	 */
	private void setSearchBarInvisible(final boolean isVisibility) {
		if (ConfigFactory.getInstance(this).homeHasQuickSearchBar()) {
			final FrameLayout searchContentLayout = (FrameLayout) findViewById(R.id.searchQuickButtonLayout);

			if (isVisibility) {
				searchContentLayout.setVisibility(View.INVISIBLE);
			} else {
				searchContentLayout.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (searchContentLayout != null)
							searchContentLayout.setVisibility(View.VISIBLE);
					}
				}, 500);
			}
		}
	}

	// Picks the grid top offset from config.plist whose screen aspect is closest to the current one
	private void updateGridViewForWidth(int width, int height) {
		// Example: 1080×1920 gives an aspect of 0.5625. Entries {screenAspect 0.5, top 0.3} and
		// {0.75, 0.25} are 0.0625 and 0.1875 away, so top 0.3 wins and the margin becomes 0.3 ×
		// 1920 = 576.
		double usefulWidth = width * 1.0;
		double screenAspect = usefulWidth / height;

		Log.d(FMSApplication.APP_LOG_TAG, "updateGridViewForWidth: " + width + " height: " + height + "(" + screenAspect + ")");

		try {
			Uri configPlistUri = Uri.parse("file:///android_asset/files/config.plist");
			try (InputStream inputStream = MOBL.inputStreamForURL(configPlistUri)) {
				Dict configPlistDict = (Dict) PListFile
						.PList(inputStream).getRootElement();
				Array configDict = (Array) configPlistDict
						.getConfigurationObject("grid/rectangle");
				double bestTop = 0.0;
				// 9999 is a sentinel that any real distance beats. With no grid/rectangle entries,
				// bestTop stays 0 and the margin becomes zero.
				double bestDistance = 9999;
				if (configDict != null) {
					for (int ii = 0; ii < configDict.size(); ii++) {
						Dict thisDict = (Dict) configDict
								.get(ii);
						double thisScreenAspect = ((Real) thisDict
								.getConfigurationObject("screenAspect")).getValue().floatValue();
						double thisTop = ((Real) thisDict
								.getConfigurationObject("top")).getValue().floatValue();
						double thisDistance = Math.abs(thisScreenAspect - screenAspect);
						// Strict less-than, so on equal distances the earlier entry wins.
						if (thisDistance < bestDistance) {
							bestDistance = thisDistance;
							bestTop = thisTop;
						}
					}
				}
				Log.d(FMSApplication.APP_LOG_TAG, "bestTop = " + bestTop + "; bestDistance = " + bestDistance);

				RelativeLayout gridContainer = (RelativeLayout) findViewById(R.id.gridContainer);
				ViewGroup.MarginLayoutParams gridLayoutParams = (ViewGroup.MarginLayoutParams) gridContainer.getLayoutParams();
				int oldTopMargin = gridLayoutParams.topMargin;
				int newTopMargin = (int) (bestTop * height);
				Log.d(FMSApplication.APP_LOG_TAG, "oldTopMargin = " + oldTopMargin + "; newTopMargin = " + newTopMargin);
				// The grid is rebuilt only when the margin actually changes, because rebuilding
				// reloads all components.
				if (newTopMargin != oldTopMargin) {
					gridLayoutParams.topMargin = newTopMargin;
					gridContainer.setLayoutParams(gridLayoutParams);
					componentListChanged();
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Picks a background asset whose aspect is at or below the screen's, so it can be scaled to
	 * screen width and still be at least screen height. It then crops the top-left screen-sized
	 * region.
	 */
	private Bitmap backgroundImageForWidth(int width, int height) {
		double usefulWidth = width * 1.0;
		double screenAspect = usefulWidth / height;
		double bestAspect = 0.0;
		int bestWidth = 0;
		String bestBackgroundImageFilename = "";

		String[] files;
		try {
			// If the asset directory can't be listed, the loop runs zero times and no image is
			// chosen.
			files = getApplicationContext().getResources().getAssets().list("backgrounds");
		} catch (Exception ex) {
			files = new String[0];
		}

		for (String oneFileName : files) {
			Uri backgroundImageUri = Uri.parse("file:///android_asset/backgrounds/" + oneFileName);

			BitmapFactory.Options options = new BitmapFactory.Options();
			// Bounds-only decoding reads each image's size without allocating pixels, so every
			// candidate can be checked cheaply.
			options.inJustDecodeBounds = true;
			options.inPurgeable = true;

			try (InputStream inputStream = MOBL.inputStreamForURL(backgroundImageUri)) {
				BitmapFactory.decodeStream(inputStream, null, options);

				int imageWidth = options.outWidth;
				int imageHeight = options.outHeight;

				double imageAspect = (imageWidth * 1.0) / imageHeight;

				if (imageAspect <= screenAspect) { // Bias of design is to just a
					// little bit larger than that

					if ((imageAspect > bestAspect) || ((imageWidth > bestWidth) && (bestWidth < width))) {
						bestAspect = imageAspect;
						bestWidth = imageWidth;
						bestBackgroundImageFilename = oneFileName;
					}
				}

			} catch (Exception ex) {
			}
		}

		// No asset qualified, so the screen size and aspect are recorded as telemetry for
		// diagnosis.
		if (bestBackgroundImageFilename.isEmpty()) {
			Map<String, String> bundle = new HashMap<String, String>();
			bundle.put("width", "" + width);
			bundle.put("height", "" + height);
			bundle.put("screenAspect", "" + screenAspect);

			FMSTelemetry.addEntry("mobl_android_missing_launcher_background", bundle);
		}

		Log.d(FMSApplication.APP_LOG_TAG,
				" backgroundImageForWidth(" + width + ", " + height + ") choosing " + bestBackgroundImageFilename);

		Uri backgroundImageUri = Uri.parse("file:///android_asset/backgrounds/" + bestBackgroundImageFilename);
		
		try (InputStream inputStream = MOBL.inputStreamForURL(backgroundImageUri)) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPurgeable = true;
			Bitmap b1 = BitmapFactory.decodeStream(inputStream, null, options);
			int aspectWidth = width;
			// Scales to screen width with the chosen aspect. Since bestAspect ≤ screenAspect,
			// width / bestAspect ≥ height, so the crop below fits. Example: 1080 / 0.5625 = 1920.
			int aspectHeight = (int) (usefulWidth / bestAspect);
			
			inputStream.close();
			
			Bitmap b2 = Bitmap.createScaledBitmap(b1, aspectWidth, aspectHeight, true);
			// Each intermediate bitmap is freed only when the next step returned a new object,
			// because the framework may return the same bitmap when no change is needed.
			if (b2 != b1) {
				b1.recycle();
				System.gc();
			}
			Bitmap b3 = Bitmap.createBitmap(b2, 0, 0, width, height);
			if (b3 != b2) {
				b2.recycle();
				System.gc();
			}
			return b3;
		} catch (Exception ex) {}
		
		return null;
	}

	private void setDisplayOfLancher() {
		getWindowManager().getDefaultDisplay();

		RelativeLayout linearLayoutGrid = (RelativeLayout) findViewById(R.id.LinearLayoutGrid);

		// The grid reference is refreshed on every start, and the listeners are attached to it.
		gridview = (PagedDragDropGrid) findViewById(R.id.gridComponents);
		initListeners();

		mDotsLayout = (LinearLayout) findViewById(R.id.container_count);
		// Tapping the page-dots area calls the grid's onEditModeTurnedOn, the same call the back
		// button uses.
		mDotsLayout.setOnClickListener((view) -> {
				gridview.onEditModeTurnedOn();
		});


		linearLayoutGrid.requestLayout();

		setBuildtext();
	}

	private void initListeners() {
		// Page changes recolour the dots.
		gridview.setOnPageChangedListener((pagedGridView, currentPage) -> {
			setSelectedDot(currentPage);
		});

		// The tapped view's tag holds its MOBLComponent. A tagless view launches nothing, but
		// delete icons are hidden after any tap.
		gridview.setClickListener((view) -> {
			if (view.getTag() != null) {
				MOBLComponent component = (MOBLComponent) view.getTag();
				BaseTargetFactory.getInstance().getComponentLoader().launchComponent(component, new MOBLComponentLaunchMethodNormal(), this);
			}
			gridview.hideDeleteIcons();
		});

		gridview.setOnActionListener(new OnItemActionListener() {
			@Override
			public void onTouch() {
			}

			@Override
			public void onItemClickToDelete(View view, int page, int idInPage) {
				// Needs both a tagged view and a valid position (idInPage -1 means none). The
				// server deletion starts only after the user confirms the dialog.
				if (view.getTag() != null && idInPage != -1) {
					final MOBLComponent component = (MOBLComponent) view.getTag();
					String title = component.name();

					DialogHelper.showMessageWindow(LibraryActivity.this, getString(R.string.grid_item_delete_title),
							getString(R.string.grid_item_delete_msg) + " " + title + "?", new Handler() {
								@Override
								public void handleMessage(Message msg) {
									deleteComponent(page, idInPage, component.identifier());
								}
							});
				} else {
					Log.v(FMSApplication.APP_LOG_TAG, "onItemClickToDelete: tag = null");
				}
			}
		});

	}

	public void setBuildtext() {
		TextView build = (TextView) findViewById(R.id.TextViewBuild);
		// Only debug builds show the version name and version code; in any other build mode the
		// text view is removed with GONE.
		if (ApplicationPDB.BUILD_MODE_APP.equals("debug")) {
			try {
				build.setText(String.format(getString(R.string.account_build) + " %s (%s)",
						getPackageManager().getPackageInfo(getParent().getPackageName(), 0).versionName,
						getPackageManager().getPackageInfo(getParent().getPackageName(), 0).versionCode));
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		} else {
			build.setVisibility(View.GONE);
		}
	}

	public void setGridOfComponents() {
		// A call made while a load thread is still alive is dropped. A new thread is created each
		// time because a terminated Thread can't be restarted.
		if (threadGetComponent == null || threadGetComponent.getState() == Thread.State.TERMINATED) {
			threadGetComponent = new Thread(runnubleGetComponents, "threadGetComponent");
			threadGetComponent.start();
		}
	}

	/**
	 * Visible component count from the last list delivered to the grid, compared by
	 * UpdateComponentsListReciver.
	 */
	private int previous_size = 0;

	/**
	 * Created on the main thread, so handleMessage runs there. msg.obj is the component list, or
	 * null for the empty message sent when none are visible.
	 */
	Handler handlerSetComponentsGrid = new Handler() {
		public void handleMessage(Message msg) {

			if (msg != null) {
				@SuppressWarnings("unchecked") final ArrayList<MOBLComponent> cList = (ArrayList<MOBLComponent>) msg.obj;
				gridview = (PagedDragDropGrid) findViewById(R.id.gridComponents);

				if (gridview != null) {
					gridview.requestLayout();

					if (cList != null) {
						previous_size = cList.size();
						// Posted so the adapter is built after the grid's pending layout, when
						// getWidth and getHeight return real sizes for the grid's page geometry.
						gridview.post(new Runnable() {
							@Override
							public void run() {
								Log.d(FMSApplication.APP_LOG_TAG, "LibraryActivity.gridview.post()");

								Log.d(FMSApplication.APP_LOG_TAG, "post:gridView.getHeight = " + gridview.getHeight()
										+ "; gridView.getWidth = " + gridview.getWidth());

								adapter = new BakerComponentsGridAdapter(getParent(), gridview, cList,
										!(ConfigFactory.getInstance(LibraryActivity.this).disableComponentReordering()));
								gridview.setGridWidth(gridview.getWidth());
								gridview.setGridHeight(gridview.getHeight());
								gridview.setAdapter(adapter);
								updateDots();
							}
						});
					} else {
						Log.d(FMSApplication.APP_LOG_TAG, "LibraryActivity.gridview.setAdapter()");
						BakerComponentsGridAdapter myList = new BakerComponentsGridAdapter(LibraryActivity.this,
								gridview, new ArrayList<MOBLComponent>(),
								!(ConfigFactory.getInstance(LibraryActivity.this).disableComponentReordering()));
						gridview.setAdapter(myList);
						updateDots();
					}

				}
			}

		}
	};

	/**
	 * Resets every dot to the usual colour, then marks the grid's current page. It does nothing
	 * with zero or one dot, which also keeps it from indexing the array when that holds no dots.
	 */
	private void setSelectedDot(int position) {

		if (mDotsLayout.getChildCount() > 1) {
			for (int i = 0; i < mDotsLayout.getChildCount(); i++) {
				((ImageView) mDotsLayout.getChildAt(i)).getDrawable().clearColorFilter();
				((ImageView) mDotsLayout.getChildAt(i)).getDrawable()
						.setColorFilter(usual_dot, PorterDuff.Mode.SRC_IN);
			}
			mDotsImage[gridview.currentPage()].clearColorFilter();
			mDotsImage[gridview.currentPage()].setColorFilter(selected_dot, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Rebuilds the dots from the adapter's page count. With one page or none the layout stays
	 * empty, so no indicator is shown.
	 */
	private void updateDots() {

		int pages = gridview.getAdapter().pageCount();

		Log.d(FMSApplication.APP_LOG_TAG, "current: " + gridview.gridCurrentPage());

		mDotsLayout.removeAllViews();
		mDotsImage = new ImageView[pages];

		if (pages > 1) {
			for (int i = 0; i < pages; i++) {

				mDotsImage[i] = new ImageView(this);
				mDotsImage[i].setPadding(10, 0, 0, 0);
				mDotsImage[i].setImageDrawable(ContextCompat.getDrawable(this, R.drawable.dot_usual));
				// The first dot starts selected, matching a grid shown from its first page.
				if (i == 0) {
					mDotsImage[i].setColorFilter(selected_dot, PorterDuff.Mode.SRC_IN);
				} else {
					mDotsImage[i].getDrawable().setColorFilter(usual_dot, PorterDuff.Mode.SRC_IN);
				}

				mDotsLayout.addView(mDotsImage[i]);
			}
		}
	}

	/**
	 * Runs on threadGetComponent. When no components are visible, it refreshes the manager once
	 * and checks again before reporting an empty list.
	 */
	Runnable runnubleGetComponents = new Runnable() {
		public void run() {

			ArrayList<MOBLComponent> components = BaseTargetFactory.getInstance().componentManager().visibleComponents();

			if (components.size() > 0) {
				Message msg = new Message();
				msg.obj = components;
				handlerSetComponentsGrid.sendMessage(msg);
			} else {
				BaseTargetFactory.getInstance().refreshComponentManagerComponents();
				components = BaseTargetFactory.getInstance().componentManager().visibleComponents();
				if (components.size() > 0) {
					Message msg = new Message();
					msg.obj = components;
					handlerSetComponentsGrid.sendMessage(msg);
				} else
					handlerSetComponentsGrid.sendEmptyMessage(0);
			}

		}
	};

	/**
	 * First step of a deletion. It posts the component's identifier to get the server-side id from
	 * the response's "ids"."id", then hands that id to disableComponentOnServer. The server's
	 * success field must be the string "1".
	 */
	private void deleteComponent(final int page, final int idInPage, final String uniqueID) {
		dialogprogress.show();

		final OkhttpClientServerFactory np = new OkhttpClientServerFactory();

		if (OkhttpClientServerFactory.isOnline(this)) {
			np.sendRequest(OkhttpNetProccess.getInstance(getParent()).PostIdentifiers(uniqueID),
					new ResponseListener() {

						@Override
						public void onResponseReceivedSuccess(InputStream inpStr) {
							try {
								String json = OkhttpClientServerFactory.getJsonFromInputStream(inpStr);

								Log.v(FMSApplication.APP_LOG_TAG, "JSON = " + json);

								if (json != null && !json.equals("")) {
									JSONObject obj = new JSONObject(json);

									if (obj.has("success") && obj.getString("success").equals("1")) {
										JSONObject id;
										String id_final = "";
										id = obj.getJSONObject("ids");
										// An empty id counts as a bad response (code 0), and the
										// second request is not sent.
										if (id != null) {
											id_final = id.getString("id");
										}
										if (!id_final.equals("")) {
											disableComponentOnServer(id_final, page, idInPage, uniqueID);
										} else {
											error_during_deletion.sendEmptyMessage(0);
										}
									} else {
										error_during_deletion.sendEmptyMessage(1);
									}
								} else {
									error_during_deletion.sendEmptyMessage(0);
								}
							} catch (Exception e) {
								e.printStackTrace();
								error_during_deletion.sendEmptyMessage(0);
							}
						}

						@Override
						public void onResponseReceivedError(String errorMessage) {

							Message msg = new Message();
							msg.obj = errorMessage;
							error_during_deletion.sendEmptyMessage(2);

						}
					});
		} else {
			error_during_deletion.sendEmptyMessage(-1);
		}
	}

	/**
	 * Second deletion step. After the server confirms, the UI thread hides the progress dialog,
	 * removes the grid cell at page/idInPage, rebuilds the dots and deletes the component from the
	 * local manager if it is still there.
	 */
	protected void disableComponentOnServer(String component_id, final int page, final int idInPage,
			final String uniqueID) {

		final OkhttpClientServerFactory np = new OkhttpClientServerFactory();

		if (OkhttpClientServerFactory.isOnline(this)) {
			np.sendRequest(OkhttpNetProccess.getInstance(getParent()).disableComponentWithIdentifier(component_id),
					new ResponseListener() {

						@Override
						public void onResponseReceivedSuccess(InputStream inpStr) {
							try {
								String json = OkhttpClientServerFactory.getJsonFromInputStream(inpStr);

								Log.v(FMSApplication.APP_LOG_TAG, "JSON = " + json);
								if (json != null && !json.equals("")) {
									JSONObject obj = new JSONObject(json);

									if (obj.has("success") && obj.getString("success").equals("1")) {
										Log.v(FMSApplication.APP_LOG_TAG, "SUCCESS: disable on server");
										// Grid, dots and dialog are views and must be changed on
										// the UI thread, not on the response callback's thread.
										runOnUiThread(new Runnable() {
											public void run() {
												dialogprogress.hide();
												gridview.deleteView(page, idInPage);
												updateDots();

												MOBLComponentManager manager = BaseTargetFactory.getInstance().componentManager();
												MOBLComponent component = manager.componentWithIdentifier(uniqueID);
												if (component != null) {
													manager.deleteComponent(component);
												}

											}
										});
									} else {
										error_during_deletion.sendEmptyMessage(1);
									}
								} else {
									error_during_deletion.sendEmptyMessage(0);
								}
							} catch (Exception e) {
								e.printStackTrace();
								error_during_deletion.sendEmptyMessage(0);
							}
						}

						@Override
						public void onResponseReceivedError(String errorMessage) {

							Message msg = new Message();
							msg.obj = errorMessage;
							error_during_deletion.sendEmptyMessage(2);

						}
					});

		} else {
			error_during_deletion.sendEmptyMessage(-1);
		}
	}

	/**
	 * Installs an empty adapter first so the grid clears at once, then starts an asynchronous
	 * reload that fills it through handlerSetComponentsGrid.
	 */
	public void componentListChanged() {

		Log.d(FMSApplication.APP_LOG_TAG, "LibraryActivity.componentListChanged()");

		BakerComponentsGridAdapter myList = new BakerComponentsGridAdapter(LibraryActivity.this, gridview,
				new ArrayList<MOBLComponent>(),
				!(ConfigFactory.getInstance(LibraryActivity.this).disableComponentReordering()));
		gridview.setAdapter(myList);
		gridview.notifyDataSetChanged();
		setGridOfComponents();
	}

	/**
	 * Asks the kill-switch service, on a background thread, about this app id and version name.
	 * Only alert and kill actions show the response's alert, on the UI thread, and its completion
	 * dismisses it. Errors are logged, and exceptions such as a missing package are ignored.
	 */
	private void checkForKillSwitch() {
		if (OkhttpClientServerFactory.isOnline(this)) {

			final LibraryActivity activity = this;

			Thread work = new Thread(new Runnable() {

				@Override
				public void run() {
					String appid = FMSApplication.getInstance().getAppId();

					try {
						PackageInfo packInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
						String buildVersion = packInfo.versionName;
						FMSKillSwitchClient ksc = new FMSKillSwitchClient(null, appid, buildVersion, null);
						ksc.query("killswitch", new FMSKillSwitchCompletion() {

							@Override
							public void result(Object request, final FMSKillSwitchResponse response) {
								FMSKillSwitchResponse.Actions action = response.action();
								Log.i("Killswitch", "Result:" + action.toString());

								if (action == FMSKillSwitchResponse.Actions.alert
										|| action == FMSKillSwitchResponse.Actions.kill) {
									activity.runOnUiThread(new Runnable() {
										public void run() {
											response.alert(activity, new FMSKillSwitchAlertCompletion() {

												@Override
												public void completion() {
													response.alert().dismiss();
												}
											}).show();
										}
									});
								}

							}

							@Override
							public void error(Object request, FMSKillSwitchClient.Errors error) {
								Log.i("Killswitch", "Error:" + error.toString());
							}
						});
					} catch (Exception e) {
					}
				}
			});

			work.start();
		}
	}

}
