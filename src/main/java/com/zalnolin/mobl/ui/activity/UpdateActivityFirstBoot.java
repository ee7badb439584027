/*
 * Runs the first-boot network update and then opens the launcher. Each resume checks connectivity,
 * asks the user when there is no network or only a mobile connection, and otherwise binds
 * NetUpdateService. Once connected, the activity registers itself as the service's callback and
 * sends START_CHECK_UPDATE. From there the service drives the flow through the callback methods:
 * showListProducts supplies the items, setVisibleInstallCount starts INSTALL_UPDATES,
 * setVisibleStateDownload moves the progress bar, and setVisibleNoUpdates or
 * setVisibleInstallComplite hand off to the launcher. Destroying the activity sends CANCEL_UPDATE
 * and unbinds.
 */
package com.zalnolin.mobl.ui.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.FMSLog;
import com.zalnolin.fmslib.FMSTrace;
import com.zalnolin.fmslib.ui.FMSActivity;
import com.zalnolin.fmslib.ui.FMSAlertAction;
import com.zalnolin.fmslib.ui.FMSAlertController;
import com.zalnolin.mobl.MOBL;
import com.zalnolin.mobl.R;
import com.zalnolin.mobl.catalog.DownloadItem;
import com.zalnolin.mobl.netUpdate.ActionItems.ActionItem;
import com.zalnolin.mobl.netUpdate.UpdateFactory;
import com.zalnolin.mobl.netUpdate.service.NetUpdateService;
import com.zalnolin.mobl.reminder.ReminderManager;
import com.zalnolin.mobl.target.BaseTargetFactory;
import com.zalnolin.mobl.ui.DialogHelper;

import java.util.ArrayList;

/**
 * Implements both UpdateFactory callback interfaces, but this screen shows only a progress bar, so
 * many callbacks are empty or just log.
 */
public class UpdateActivityFirstBoot extends FMSActivity implements
        UpdateFactory.onInterfaceChangeForUpdates,
        UpdateFactory.onUpdateCountChenged {

	/**
	 * Set by showListProducts and read by calculateProgress, so the service must deliver the list
	 * before the first download progress callback.
	 */
	ArrayList<DownloadItem> listOfAction;
	/**
	 * Passed to the cancel-updates dialog opened by back press. A message with what 0 keeps the
	 * activity, and any other value finishes it.
	 */
	public Handler no_pressed = new Handler() {
	    @Override
	    public void handleMessage(Message msg) {
		switch (msg.what) {
		case 0: {
		    break;
		}
		default: {
		    finish();
		    break;
		}
		}
	    }
	};
	/**
	 * Passed to the error dialogs. A message with what 0 retries by sending START_CHECK_UPDATE to
	 * the service again, and any other value finishes the activity.
	 */
	public Handler error_message = new Handler() {
	    @Override
	    public void handleMessage(Message msg) {
		switch (msg.what) {
		case 0: {
		    intentService = new Intent(UpdateActivityFirstBoot.this, NetUpdateService.class);
		    intentService.putExtra("event", NetUpdateService.ServiceEvent.START_CHECK_UPDATE);
		    startService(intentService);
		    break;
		}
		default: {
		    finish();
		    break;
		}
		}
	    }
	};
	/**
	 * Holds the most recent service intent. Each command builds a fresh intent with an "event"
	 * extra, and doBindService binds with whatever value is current at that moment.
	 */
	Intent intentService;
	public NetUpdateService mBoundService;
	/**
	 * Taken from the launching intent, defaulting to false, and used by startLauncherActivity to
	 * choose how the launcher is started.
	 */
	boolean startLauncherInNewTask;
	ProgressBar bar;
	private TextView textViewProgress;
	/**
	 * Prevents a second bindService call, because onResume runs on every resume and also on each
	 * Retry tap.
	 */
	private boolean isBoundService = false;
	private ServiceConnection serviceConnection = new ServiceConnection() {
	    @Override
	    public void onServiceConnected(ComponentName className,
					   IBinder service) {
		// Registers the callback before starting the check, so the first results from the service
		// already reach this activity.
		mBoundService = ((NetUpdateService.NetUpdateBind) service).getService();
		mBoundService.setInterfaceChangeForUpdates(UpdateActivityFirstBoot.this);
		mBoundService.setVisibleStateForUpdates();
		Log.d(FMSApplication.APP_LOG_TAG, "onServiceConnected");
		// The update check is started only here, after binding, so it never runs without a
		// listener attached.
		intentService = new Intent(UpdateActivityFirstBoot.this, NetUpdateService.class);
		intentService.putExtra("event", NetUpdateService.ServiceEvent.START_CHECK_UPDATE);
		startService(intentService);
	    }

	    @Override
	    public void onServiceDisconnected(ComponentName name) {
		mBoundService = null;
		Log.d(FMSApplication.APP_LOG_TAG, "onServiceDisconnected");
	    }
	};
	/**
	 * The launching intent's data string, forwarded to the launcher only when it is non-null and
	 * non-empty.
	 */
	private String dataString = "";
	/**
	 * Highest percentage shown so far. It is reset to 0 in onCreate and whenever a new item list
	 * arrives.
	 */
	private int lastPercentage;
	private double totalDownloadSize;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
		setContentView(R.layout.lancher_update);
		ActionBar ab = getSupportActionBar();
		if(ab != null)
			ab.hide();

		// A Rainier container on a tablet gets a rounded background here, a square window in
		// onResume and an ignored back button.
		if (MOBL.moblMode() == MOBL.MOBLMode.MOBLModeRainierContainer && MOBL.deviceClass() == MOBL.DeviceClass.DeviceClassTablet) {
			RelativeLayout layout = (RelativeLayout) findViewById(R.id.updateLayout);
			layout.setBackground(ContextCompat.getDrawable(this, R.drawable.rainier_rounded_edittext));
		}

	    // The initial intent has no event extra; it is used only for binding.
	    intentService = new Intent(this, NetUpdateService.class);

	    dataString = getIntent().getDataString();
	    startLauncherInNewTask = getIntent().getBooleanExtra("startLauncherInNewTask", false);

		bar = (ProgressBar) findViewById(R.id.progressBarDownload);
		// Stretches the bar vertically to double its height.
		bar.setScaleY(2f);
		textViewProgress = (TextView)findViewById(R.id.textViewProgress);
		lastPercentage = 0;
	}

	@Override
	protected void onResume() {
		super.onResume();
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		// A null active network counts as not connected.
		boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
		if (!isConnected) {
			Log.d(FMSApplication.APP_LOG_TAG, "No active network \u2014\u00a0prompting user");
			FMSAlertController controller = new FMSAlertController(this, R.string.initial_update_no_internet_title, R.string.initial_update_no_internet_message, FMSAlertController.FMSAlertControllerStyle.FMSAlertControllerStyleAlert);
			controller.addAction(new FMSAlertAction(R.string.initial_update_no_wifi_quit, FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleCancel, new FMSAlertAction.FMSAlertActionHandler() {
				@Override
				public void handler(FMSAlertAction action) {
					finishAffinity();
				}
			}));
			controller.addAction(new FMSAlertAction(R.string.initial_update_no_internet_retry, FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleDefault, new FMSAlertAction.FMSAlertActionHandler() {
				@Override
				public void handler(FMSAlertAction action) {
					// Calls onResume directly rather than through the lifecycle, which re-runs the
					// network check and may show another dialog.
					onResume();
				}
			}));
			controller.show();
		} else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
			Log.d(FMSApplication.APP_LOG_TAG, "Active network is a mobile connection \u2014\u00a0prompting user");
			FMSAlertController controller = new FMSAlertController(this, R.string.initial_update_no_wifi_title, R.string.initial_update_no_wifi_message, FMSAlertController.FMSAlertControllerStyle.FMSAlertControllerStyleAlert);
			controller.addAction(new FMSAlertAction(R.string.initial_update_no_wifi_quit, FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleCancel, new FMSAlertAction.FMSAlertActionHandler() {
				@Override
				public void handler(FMSAlertAction action) {
					finishAffinity();
				}
			}));
			// Continuing on mobile data binds the service exactly as the Wi-Fi path does.
			controller.addAction(new FMSAlertAction(R.string.initial_update_no_wifi_continue, FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleDestructive, new FMSAlertAction.FMSAlertActionHandler() {
				@Override
				public void handler(FMSAlertAction action) {
					doBindService();
				}
			}));
			controller.show();
		} else {
			Log.d(FMSApplication.APP_LOG_TAG, "Active network is not a mobile connection \u2014\u00a0proceeding");
			doBindService();
		}

		// Runs on every resume, whichever network branch was taken.
		if (MOBL.moblMode() == MOBL.MOBLMode.MOBLModeRainierContainer && MOBL.deviceClass() == MOBL.DeviceClass.DeviceClassTablet) {
			setWindowSize();
		}
	}

	@Override
	protected void onPause() {
	    super.onPause();
	}

	@Override
	protected void onRestart() {
	    super.onRestart();
	}

	@Override
	public void onDestroy() {
	    try {
		// A local intent, so the field used for binding is left unchanged.
		Intent intentService = new Intent(this, NetUpdateService.class);
		intentService.putExtra("event", NetUpdateService.ServiceEvent.CANCEL_UPDATE);
		this.startService(intentService);
	    } catch (Throwable t) {
		FMSLog.v("Caught an exception while trying to startService from UpdateActivityFirstBoot.onDestroy().");
	    }

		// Clears the callback before unbinding so the service stops calling into a destroyed
		// activity.
		if (mBoundService != null) {
			mBoundService.setInterfaceChangeForUpdates(null);
		}

	    doUnBindService();
	    super.onDestroy();
	}

	@Override
	protected void onStop() {
	super.onStop();

	}

	@Override
	protected void onStart() {
	    super.onStart();
	}

	@Override
	public void onBackPressed() {
		// On a Rainier tablet, back is ignored and the update cannot be cancelled.
		if (MOBL.moblMode() == MOBL.MOBLMode.MOBLModeRainierContainer && MOBL.deviceClass() == MOBL.DeviceClass.DeviceClassTablet) {
			return;
		}

		DialogHelper.showDialogCancelUpdates(getContext(), no_pressed);
	}

	@Override
	public void setTheme(int resid) {
		// A Rainier container on a non-tablet device forces RainierUITheme and ignores the
		// requested theme; every other case uses the theme passed in.
		if (MOBL.moblMode() == MOBL.MOBLMode.MOBLModeRainierContainer && MOBL.deviceClass() != MOBL.DeviceClass.DeviceClassTablet) {
			super.setTheme(R.style.RainierUITheme);
		}
		else {
			super.setTheme(resid);
		}
	}

	@Override
    public Context getContext() {
		return this;
	}

    private void doBindService() {
	Log.d(FMSApplication.APP_LOG_TAG, "UpdateActivityFirstBoot.doBindService");
	// The flag is set right after bindService, not when the connection arrives, so repeated
	// resumes bind only once.
	if (!isBoundService) {
	    bindService(intentService, serviceConnection,
			BIND_AUTO_CREATE);
	    isBoundService = true;
	}

    }

    public void doUnBindService() {
	Log.d(FMSApplication.APP_LOG_TAG, "UpdateActivityFirstBoot.doUnBindService");
	// A second call skips unbindService because the flag is reset below.
	if (isBoundService) {
	    unbindService(serviceConnection);
	}

	if (mBoundService != null) {
		mBoundService.setInterfaceChangeForUpdates(null);
	}

	isBoundService = false;
    }

    @Override
    public void setVisibleCheckForUpdates() {
        Log.d(FMSApplication.APP_LOG_TAG, "CheckForUpdates");

    }

    @Override
    public void setVisibleDefault() {
    }

    @Override
    public void setVisibleInstallComplite() {
	    // Records the update time before handing off to the launcher.
	    ReminderManager.getInstance(getContext()).setLastUpdatesTime(System.currentTimeMillis());
	    startLauncherActivity();
    }

    @Override
    public void setVisibleInstallingPrepare() {
    }

    @Override
    public void setVisibleInstallingStart() {
    }

    @Override
    public void showCansel() {
        Log.d(FMSApplication.APP_LOG_TAG, "showCansel");
    }

    @Override
    public void hideCansel() {
        Log.d(FMSApplication.APP_LOG_TAG, "hideCansel");
    }

    @Override
    public void showAuthenticate() {
        Log.d(FMSApplication.APP_LOG_TAG, "showAuthenticate");
    }

    @Override
    public void hideAuthenticate() {
        Log.d(FMSApplication.APP_LOG_TAG, "hideAuthenticate");
    }

    @Override
    public void showError(final String error) {
	// Callbacks may arrive off the UI thread, so the dialog is posted to it.
	runOnUiThread(new Runnable() {
		@Override
		public void run() {

	DialogHelper.showErrorWithRetryWindow(UpdateActivityFirstBoot.this, error, error_message);
		}
	    });

    }

    @Override
    public void showError(final int error) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
	DialogHelper.showErrorWithRetryWindow(
		UpdateActivityFirstBoot.this,
		UpdateActivityFirstBoot.this.getString(error),
		error_message);
			}
		});
    }



    @Override
    public void showMessage(final String title, final String message) {
	runOnUiThread(new Runnable() {
		@Override
		public void run() {
		    DialogHelper.ShowMessageWindow( UpdateActivityFirstBoot.this,title, message );
		}
	    });


    }

	@Override
	public void showMessage( final int title, final int message ) {
	runOnUiThread(new Runnable() {
		@Override
		public void run() {
		    // A title of 0 means no title, so an empty string is shown instead.
		    DialogHelper.ShowMessageWindow( UpdateActivityFirstBoot.this, title != 0 ? getString(title) : "",
		    getString(message) );
		}
	    });
    }

    @Override
    public void showConfigurateUpdates() {
    }

    @Override
    public void hideConfigurateUpdates() {
        Log.d(FMSApplication.APP_LOG_TAG, "hideConfigurateUpdates");

    }

    @Override
    public void showPruposeLoginDialog() {
        Log.d(FMSApplication.APP_LOG_TAG, "showPruposeLoginDialog");
    }

    @Override
    public void setCountUpdates(int count) {
        Log.d(FMSApplication.APP_LOG_TAG, "setCountUpdates");
    }

	@Override
	public void setVisibleInstallCount(int countUpdate, double total_size, String mSessionId) {

		totalDownloadSize = total_size;
		// Starts installing as soon as the count arrives, without asking the user.
		intentService = new Intent(this, NetUpdateService.class);
		intentService.putExtra("event", NetUpdateService.ServiceEvent.INSTALL_UPDATES);
		startService(intentService);
	}

	// Overall download percentage across all items; never goes below the last reported value.
	private int calculateProgress(){
		FMSTrace.beginSection("UpdateActivityFirstBoot.calculateProgress");
		double downloaded=0.0;
		double totalItems=0.0;
		for(int i=0;i<listOfAction.size();i++){
			DownloadItem item = listOfAction.get(i);
			double totalSizeItem = item.getSizeDownloadItem();
			totalItems=totalItems+totalSizeItem;
			if(item.isComplite()){
				downloaded += totalSizeItem;
			} else {
				downloaded += item.getTotalDownloadProgress();
			}
		}
		// The int cast truncates, so the value reaches 100 only when every byte has been counted.
		int result = (int)(100*(downloaded/totalItems));
		if(result>100){
			result=100;
		}
		// If a later calculation gives less, for example 60 after 62, the bar stays at 62.
		if(lastPercentage < result) {
			Log.i(FMSApplication.APP_LOG_TAG, "downloaded " + result + "%");
		} else {
			result = lastPercentage;
		}
		lastPercentage = result;
		FMSTrace.endSection();
		return result;
	}

	@Override
	public void setVisibleStateDownload(final ActionItem action, float totalSize, float currentSize) {
		FMSTrace.beginSection( "UpdateActivityFirstBoot.setVisibleStateDownload" );
		// The percentage is computed on the calling thread, and only the view updates are posted.
		// The action and size arguments are not used; progress comes from the item list.
		final int progress = calculateProgress();
		runOnUiThread( new Runnable() {
			@Override
			public void run() {
				FMSTrace.beginSection( "UpdateActivityFirstBoot.set progress to views" );
				bar.setProgress( progress );
				textViewProgress.setText( progress + "%" );
				FMSTrace.endSection();
			}
		} );
			FMSTrace.endSection();
	}

    @Override
    public void showListProducts(ArrayList<DownloadItem> listOfAction) {
	this.listOfAction = listOfAction;
	// A new list restarts the bar from 0; otherwise the non-decreasing rule would keep an old
	// value.
	lastPercentage = 0;
    }

	@Override
	public void setUpdateOneItemFinish() {
		Log.d(FMSApplication.APP_LOG_TAG, "setUpdateOneItemFinish");
	}

	@Override
	public void setUpdateFinish() {
		Log.d(FMSApplication.APP_LOG_TAG, "setUpdateFinish");
	}

	@Override
	public void setVisibleStateInstall(ActionItem action, float totalSize, float currentSize) {
	}

	@Override
	public void setVisibleNoUpdates() {
	    startLauncherActivity();
	}

	/**
	 * Builds the launcher bundle, refreshes component-manager components on the calling thread,
	 * then starts the launcher and finishes on the UI thread.
	 */
	public void startLauncherActivity() {
		FMSTrace.beginSection( "UpdateActivityFirstBoot.startLauncherActivity" );
		final Bundle bundle = new Bundle();
	    if (dataString != null) {
		if (dataString.length() > 0)
		    bundle.putString("dataString", dataString);
	    }

	    final BaseTargetFactory factory = BaseTargetFactory.getInstance();
	Log.d(FMSApplication.APP_LOG_TAG, "about to reload components");
		FMSTrace.beginSection( "UpdateActivityFirstBoot.reload component" );
		// Components are reloaded before the launcher starts so it sees what the update installed.
		factory.refreshComponentManagerComponents();
		FMSTrace.endSection();
	Log.d(FMSApplication.APP_LOG_TAG, "back from reloading components");

	    // Captured so the anonymous Runnable can pass the activity to the delegate.
	    final UpdateActivityFirstBoot context = this;

	runOnUiThread(new Runnable() {
		@Override
		public void run() {
			FMSTrace.beginSection( "UpdateActivityFirstBoot.startLauncherActivity run on UI" );
		    if (startLauncherInNewTask) {
			BaseTargetFactory.getInstance()
				.getDelegateStartApplicationModules()
					.startLauncherActivityInNewTask(
							context, bundle);
		    } else {
			BaseTargetFactory.getInstance()
				.getDelegateStartApplicationModules()
					.startLauncherActivityClearTop(
							context, bundle);
		    }

		    // Finishing after the launcher starts removes this screen from the back stack.
		    UpdateActivityFirstBoot.this.finish();
			FMSTrace.endSection();
		}
	    });
		FMSTrace.endSection();
	}

	private void setWindowSize(){
		Window window = getWindow();
		window.setBackgroundDrawable(new ColorDrawable(0));
		// The window becomes a square whose side is the smaller of width and height minus 200
		// pixels. Example: 1200x1920 gives w=1000 and h=1720; w-h is negative, so the window is
		// 1000x1000.
		int h= getResources().getDisplayMetrics().heightPixels - 200;
		int w= getResources().getDisplayMetrics().widthPixels - 200;
		if(w-h<0)
			window.setLayout(w, w);
		else
			window.setLayout(h, h);

		WindowManager.LayoutParams params = window.getAttributes();
		// Dims the content behind the floating window to 0.6.
		params.dimAmount = 0.6f;
		window.setAttributes(params);
		window.setBackgroundDrawableResource(android.R.color.transparent);
	}
}
