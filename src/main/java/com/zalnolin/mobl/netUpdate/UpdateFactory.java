/*
 * Drives a two-pass update cycle: a dry run that counts pending updates and their download size,
 * then a real run that installs them. Each pass creates an Updater and registers this object with
 * NUNotificationCenter for a set of notifications; the Updater reports progress through the
 * overridden handlers below. Those handlers update the shared counters and the state field, then
 * call setVisibleStateForUpdates, which maps the state to calls on two optional listeners.
 * startCheckForUpdates or startCheckingUpdates must run before installCurrentUpdates, because
 * install reuses the size and Updater that the dry run left behind.
 */
package com.zalnolin.mobl.netUpdate;

import android.content.Context;
import android.os.Handler;
import android.os.StatFs;
import android.util.Log;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.FMSTrace;
import com.zalnolin.fmslib.bll.ApplicationPDB;
import com.zalnolin.fmslib.net.OkhttpClientServerFactory;
import com.zalnolin.mobl.R;
import com.zalnolin.mobl.catalog.AccountClass;
import com.zalnolin.mobl.catalog.DownloadItem;
import com.zalnolin.mobl.netUpdate.ActionItems.ActionItem;
import com.zalnolin.mobl.netUpdate.ActionItems.ActionPhase;
import com.zalnolin.mobl.netUpdate.NUNotificationCenter.NUNotificationCenter;
import com.zalnolin.mobl.netUpdate.NUNotificationCenter.NUNotificationsBase;
import com.zalnolin.mobl.netUpdate.NUNotificationCenter.NotificationParam;
import com.zalnolin.mobl.netUpdate.NUNotificationCenter.Notifications;
import com.zalnolin.mobl.reminder.ReminderManager;
import com.zalnolin.mobl.target.BaseTargetFactory;
import com.zalnolin.mobl.target.config.ConfigFactory;

import java.util.ArrayList;
import java.util.Map;

public class UpdateFactory extends NUNotificationsBase {
	/**
	 * Free space is block size times free block count for the app's files directory. Both are cast
	 * to long before multiplying so large volumes do not overflow int. For example, a 100 MB
	 * download needs more than 130 MB free to pass.
	 */
	public static boolean isAvalibleSize(double downBites) {
		StatFs stat = new StatFs(FMSApplication.appContext().getFilesDir().getPath());
		long bytesAvailable = (long)stat.getBlockSize() * (long)stat.getAvailableBlocks();
		
		// The download size keeps its fraction, but the free space is a long, so its MB figure is
		// truncated by integer division.
		Log.i(FMSApplication.APP_LOG_TAG, ApplicationPDB.LOG_TAG + ": size:" + downBites/(1024*1024) + 
				"Available MB :" + bytesAvailable/(1024*1024));
		// require 30% free space over the download size
		if(downBites*1.3 > bytesAvailable) {
			return false;
		}
		return true;
	}
	
	//updates count
	private int	coutUpdates = 0;
	/**
	 * Human-readable form of sizeDownload, filled by setUpdateSize; it stays empty until a count
	 * notification with items arrives.
	 */
	private String sizeUpdates = "";
	
	public int getUpdateCount() {
		return coutUpdates;
	}
	public String getUpdateSize() {
		return sizeUpdates;
	}
	/**
	 * Raw byte total of the pending download items, summed in NUNotificationUpdatesCount. It feeds
	 * the free-space check and the install-count screen.
	 */
	private double sizeDownload;
	/**
	 * Divides by 1024 while the value is above 1024, counting the steps to pick the unit. For
	 * example, 5,242,880 gives 5120 (m=1), then 5.0 (m=2), so "5.0 MB". Exactly 1024 stays "1024.0
	 * B" because the test is strict. A value needing four or more steps matches no branch and
	 * leaves sizeUpdates unchanged. String.format uses the default locale, so the decimal
	 * separator can vary.
	 */
	public void setUpdateSize(double size) {
		double b = size;
		int m = 0;
	
		while(b > 1024){
			b /= 1024;
			m++;
		}
		if(m == 0)
			sizeUpdates = String.format("%.1f B", b);
		if(m == 1)
			sizeUpdates = String.format("%.1f KB", b);
		if(m == 2)
			sizeUpdates = String.format("%.1f MB", b);
		if(m == 3)
			sizeUpdates = String.format("%.1f GB", b);
	}
	
	//state
	private State state = State.UPDATE_NOT_CALL;
	public State getUpdateState() {
		return state;
	}
	public void setUpdateState(State state) {
		this.state = state;
	}
	
	/**
	 * Updater for the pass in progress. installCurrentUpdates replaces the dry-run instance with a
	 * new one, and cancel calls always target whichever instance is stored here.
	 */
	private Updater currentUpdater;
	
	//update count change
	private onUpdateCountChenged updateCountChenged;
	public onUpdateCountChenged getUpdateCountChenged() {
		return updateCountChenged;
	}

	public void setUpdateCountChenged(onUpdateCountChenged updateCountChenged) {
		this.updateCountChenged = updateCountChenged;
	}

	/**
	 * Listener for the update count and completion events. It is told a count of 0 whenever
	 * setVisibleStateForUpdates resets, and the real count only after a dry run.
	 */
	public interface onUpdateCountChenged {
		public void setCountUpdates(int countUpdates);
		public void setUpdateFinish();
		public void setUpdateOneItemFinish();
		public Context getContext();
	}
	
	//Interface change
	private onInterfaceChangeForUpdates mInterfaceChenge;
	public onInterfaceChangeForUpdates getOnInterfaceChangeForUpdates() {
		return mInterfaceChenge;
	}

	public void setOnInterfaceChangeForUpdates(onInterfaceChangeForUpdates mInterfaceChenge) {
		this.mInterfaceChenge = mInterfaceChenge;
	}
	/**
	 * Screen-level callbacks; setVisibleStateForUpdates chooses which visibility method to call
	 * from the current state.
	 */
	public interface onInterfaceChangeForUpdates {
		public void setVisibleDefault();
		public void setVisibleCheckForUpdates();
		public void setVisibleNoUpdates();
		/**
		 * Receives the item count, the raw byte total and the formatted size string from
		 * setUpdateSize.
		 */
		public void setVisibleInstallCount(int countUpdates, double downlodasSize, String sizeTitle);
		public void setVisibleInstallingPrepare();
		public void setVisibleInstallingStart();
		public void setVisibleInstallComplite();
		/**
		 * In this class, both download-progress and install-progress notifications are routed
		 * here, with Integer sizes widened to float.
		 */
		void setVisibleStateDownload(ActionItem item, float totalSize, float downloadSize);
		void setVisibleStateInstall(ActionItem item, float totalSize, float installSize);
		public void showListProducts(ArrayList<DownloadItem> actionsDownload);
		public void showError(String error);
		public void showError(int resErrorText);
		public void showMessage(String title, String message);
		public void showMessage(int titelRes, int messageRes);
		
		public void showAuthenticate();
		public void showCansel();
		public void hideCansel();
		void hideAuthenticate();
		public Context getContext();
		public void showPruposeLoginDialog();
		void showConfigurateUpdates();
		void hideConfigurateUpdates();
	}
	
	public State getState() {
		return state;
	}
	//start check updates
	public void startCheckForUpdates(final Context mContext, final String compId) {
		UpdateProfile.setSharedUpdateProfile(new UpdateProfile(mContext,compId));
		if(OkhttpClientServerFactory.isOnline(mContext)){
			if(!BaseTargetFactory.getInstance().getTargetConfig().getUpdaterFirstSend()) {
				final Updater updater = new Updater();
				state = State.CONFIGURE_UPDATE;
				setVisibleStateForUpdates();
				// The first request runs on this worker thread. The flag is set after it returns
				// so the recursive call skips this branch. The state is reset so that
				// startCheckingUpdates' state gate lets the check start. The listener calls and
				// the recursive check in this branch run on this worker thread, not on the
				// handler's thread.
				Thread thread = new Thread() {
					public void run() {
						updater.sendFirstTimeReqest();
						BaseTargetFactory.getInstance().getTargetConfig().setUpdaterFirstSend(true);
						if(mInterfaceChenge != null) {
							mInterfaceChenge.hideConfigurateUpdates();
						}
						UpdateFactory.this.state = com.zalnolin.mobl.netUpdate.State.UPDATE_NOT_CALL;
						startCheckForUpdates(mContext, compId);
					}
				};
				thread.start();
				return;
			}
			if(BaseTargetFactory.getInstance().getTargetConfig().isAllowAccountInSystem() && mInterfaceChenge != null &&
					(AccountClass.getInstance(mContext).getAuthen_token().length()) == 0 && !ConfigFactory.getInstance(mContext).isAccounOnStart()) {
				// Posting moves the login prompt onto the Looper thread that created
				// handlerForThreadCollback. In this branch no check is started.
				handlerForThreadCollback.post(new Runnable() {
					@Override
					public void run() {
						// The state is tested again when the runnable runs, since a check or
						// install may have begun after the post.
						if(state ==  State.UPDATE_NOT_CALL || state == State.UPDATE_GET_COUNT || state == State.UPDATE_CONTINUE) {
							mInterfaceChenge.showPruposeLoginDialog();
						}
					}
				});
        } else {
			startCheckingUpdates(mContext, compId);
			}
		}
		else {
        // Without a screen there is nobody to show the error to, so only the reminder logic runs.
        if(mInterfaceChenge != null) {
            state = State.UPDATE_NOT_CALL;
            setVisibleStateForUpdates();
            mInterfaceChenge.showError(mContext.getString(R.string.error_connection));
        } else {
            ReminderManager.getInstance(mContext).checkNeedReminderShow();
        }
		}
	}
	
	/**
	 * Starts a dry run only from an idle-like state (not called, count shown, or continue), so
	 * repeated calls while checking or installing do nothing. A still-pending dry-run Updater in
	 * UPDATE_GET_COUNT is cancelled before a new one replaces it. The result comes back later
	 * through NUNotificationUpdatesCount and the ending handlers.
	 */
	public void startCheckingUpdates(final Context mContext, final String compId) {
		FMSTrace.beginSection("UpdateFactory.startCheckingUpdates");
		if(state ==  State.UPDATE_NOT_CALL || state == State.UPDATE_GET_COUNT || state == State.UPDATE_CONTINUE){
			if(state == State.UPDATE_GET_COUNT && currentUpdater != null) {
				deleteObserverInstalUpdates();
				currentUpdater.cancel();
			}
			UpdateProfile.setSharedUpdateProfile(new UpdateProfile(mContext,compId));
			//check online
			boolean online = OkhttpClientServerFactory.isOnline(mContext);
			if(online){
				// Observers are registered before makeUpdateAsync so that early notifications from
				// the new Updater are not missed.
				addObserverCheckUpdates();
				state = State.UPDATE_CALLING;
				setVisibleStateForUpdates();
				currentUpdater = new Updater();
				currentUpdater.setIsDryRun(true);
				currentUpdater.makeUpdateAsync();
			}
			else {
				if(mInterfaceChenge != null) {
					state = State.UPDATE_NOT_CALL;
					setVisibleStateForUpdates();
					mInterfaceChenge.showError(mContext.getString(R.string.error_connection));
				}
			}
		}
		FMSTrace.endSection();
	}
	
	/**
	 * Needs a completed dry run: sizeDownload must be set and currentUpdater must be non-null,
	 * otherwise the else-if branch does nothing. When space is short, it clears the count, marks
	 * UPDATE_CONTINUE, reports the error and cancels, without redrawing through
	 * setVisibleStateForUpdates. When sizeDownload is still 0, the space check passes because 0 ×
	 * 1.3 is never above the free bytes.
	 */
	public void installCurrentUpdates() {
		FMSTrace.beginSection("UpdateFactory.installCurrentUpdates");
		if(!isAvalibleSize(sizeDownload)) {
			coutUpdates = 0;
			state = State.UPDATE_CONTINUE;
			if(mInterfaceChenge != null) {
				mInterfaceChenge.showError(R.string.error_no_spcae);
			}
			if(currentUpdater != null) {
				currentUpdater.cancel();
			}
		}else if(currentUpdater != null) {
			// The dry-run observer set is swapped for the install set. The install set also
			// includes UpdatesCount, so the real run's count is handled with isDryRun false and
			// the state is left as is.
			deleteObserverCheckUpdates();
			addObserverinstalUpdates();
		
			// The state is set before the new Updater starts, and the screen is redrawn after,
			// which shows the prepare view.
			state = State.UPDATE_INSTALLING_PREPARE;
			currentUpdater = new Updater();
			currentUpdater.setIsDryRun(false);
			currentUpdater.makeUpdateAsync();
			setVisibleStateForUpdates();
		}
		FMSTrace.endSection();
	}
	
	/**
	 * Only cancels and clears the count; the state and observer registrations are left untouched.
	 */
	public void cancelCurrentUpdates() {
		if(currentUpdater != null) {
			currentUpdater.cancel();
		}
		coutUpdates = 0;
	}
	
	//Notification observes
	public synchronized void addObserverCheckUpdates() {
		FMSTrace.beginSection("UpdateFactory.addObserverCheckUpdates");
			NUNotificationCenter.AddObserver(this,
					Notifications.NUNotificationUpdateError);
			NUNotificationCenter.AddObserver(this,
					Notifications.NUNotificationHelloRequest);
			NUNotificationCenter.AddObserver(this,
					Notifications.NUNotificationHelloStarting);
			NUNotificationCenter.AddObserver(this,
					Notifications.NUNotificationHelloEnding);
			NUNotificationCenter.AddObserver(this,
					Notifications.NUNotificationUpdatesCount);
			NUNotificationCenter.AddObserver(this,
					Notifications.NUNotificationActionItemStarting);
			NUNotificationCenter.AddObserver(this,
					Notifications.NUNotificationUpdatesEnding);
			NUNotificationCenter.AddObserver(this,
					Notifications.NUNotificationNetupdateEnding);
		NUNotificationCenter.AddObserver(this, Notifications.NUNotificationActionItemEndingRPC);
		FMSTrace.endSection();
	}
	
	/**
	 * Registers the 21 notifications observed during a real run.
	 */
	public synchronized void addObserverinstalUpdates() {
		FMSTrace.beginSection("UpdateFactory.addObserverinstalUpdates");
			NUNotificationCenter.AddObserver(this,
					Notifications.NUNotificationUpdateError);
			NUNotificationCenter.AddObserver(this,
					Notifications.NUNotificationUpdatesStarting);
			NUNotificationCenter.AddObserver(this,
					Notifications.NUNotificationSingleUpdateStarting);
			NUNotificationCenter.AddObserver(this,
					Notifications.NUNotificationUpdatesRequest);
			NUNotificationCenter.AddObserver(this,
					Notifications.NUNotificationSingleUpdateEnding);
			NUNotificationCenter.AddObserver(this,
					Notifications.NUNotificationActionPhaseStarting);
			NUNotificationCenter.AddObserver(this,
					Notifications.NUNotificationUpdatesEnding);
			NUNotificationCenter.AddObserver(this,
					Notifications.NUNotificationDownloadActionStartingDownload);
			NUNotificationCenter.AddObserver(this,
					Notifications.NUNotificationDownloadItemProcessDownload);
			NUNotificationCenter.AddObserver(this,
					Notifications.NUNotificationDownloadItemProcessInstall);
			NUNotificationCenter.AddObserver(this,
					Notifications.NUNotificationDownloadActionCompliteInstall);
			NUNotificationCenter.AddObserver(this,
					Notifications.NUNotificationActionItemProcessed);
			NUNotificationCenter.AddObserver(this,
					Notifications.NUNotificationDownloadActionStartingInstall);
			NUNotificationCenter.AddObserver(this,
					Notifications.NUNotificationUpdateCancelled);
			NUNotificationCenter.AddObserver(this,
					Notifications.NUNotificationGoodbyeRequest);
			NUNotificationCenter.AddObserver(this,
					Notifications.NUNotificationGoodbyeStarting);
			NUNotificationCenter.AddObserver(this,
					Notifications.NUNotificationGoodbyeEnding);
			NUNotificationCenter.AddObserver(this,
					Notifications.NUNotificationNetupdateEnding);
			NUNotificationCenter.AddObserver(this,
					Notifications.NUNotificationInstallDownloadItemFinish);

			NUNotificationCenter.AddObserver(this, Notifications.NUNotificationUpdatesCount);

		NUNotificationCenter.AddObserver(this,  Notifications.NUNotificationActionItemEndingRPC);
		FMSTrace.endSection();
	}
	
	/**
	 * Removes exactly the nine notifications addObserverCheckUpdates registers. A notification
	 * added to either set must also be added to its matching delete method.
	 */
	public synchronized void deleteObserverCheckUpdates() {
		FMSTrace.beginSection("UpdateFactory.deleteObserverCheckUpdates");
		NUNotificationCenter.deleteObserver(this,
				Notifications.NUNotificationUpdateError);
		NUNotificationCenter.deleteObserver(this,
				Notifications.NUNotificationHelloRequest);
		NUNotificationCenter.deleteObserver(this,
				Notifications.NUNotificationHelloStarting);
		NUNotificationCenter.deleteObserver(this,
				Notifications.NUNotificationHelloEnding);
		NUNotificationCenter.deleteObserver(this,
				Notifications.NUNotificationUpdatesCount);
		NUNotificationCenter.deleteObserver(this,
				Notifications.NUNotificationActionItemStarting);
		NUNotificationCenter.deleteObserver(this,
				Notifications.NUNotificationUpdatesEnding);
		NUNotificationCenter.deleteObserver(this,
				Notifications.NUNotificationNetupdateEnding);
		NUNotificationCenter.deleteObserver(this, Notifications.NUNotificationActionItemEndingRPC);
		FMSTrace.endSection();
	}
	
	/**
	 * Mirrors addObserverinstalUpdates one-for-one, all 21 notifications.
	 */
	public synchronized void deleteObserverInstalUpdates() {
		FMSTrace.beginSection("UpdateFactory.deleteObserverInstalUpdates");
		NUNotificationCenter.deleteObserver(this,
				Notifications.NUNotificationUpdateError);
		NUNotificationCenter.deleteObserver(this,
				Notifications.NUNotificationUpdatesStarting);
		NUNotificationCenter.deleteObserver(this,
				Notifications.NUNotificationSingleUpdateStarting);
		NUNotificationCenter.deleteObserver(this,
				Notifications.NUNotificationUpdatesRequest);
		NUNotificationCenter.deleteObserver(this,
				Notifications.NUNotificationSingleUpdateEnding);
		NUNotificationCenter.deleteObserver(this,
				Notifications.NUNotificationActionPhaseStarting);
		NUNotificationCenter.deleteObserver(this,
				Notifications.NUNotificationUpdatesEnding);
		NUNotificationCenter.deleteObserver(this,
				Notifications.NUNotificationDownloadActionStartingDownload);
		NUNotificationCenter.deleteObserver(this,
				Notifications.NUNotificationDownloadItemProcessDownload);
		NUNotificationCenter.deleteObserver(this,
				Notifications.NUNotificationDownloadItemProcessInstall);
		NUNotificationCenter.deleteObserver(this,
				Notifications.NUNotificationDownloadActionCompliteInstall);
		NUNotificationCenter.deleteObserver(this,
				Notifications.NUNotificationActionItemProcessed);
		NUNotificationCenter.deleteObserver(this,
				Notifications.NUNotificationDownloadActionStartingInstall);
		NUNotificationCenter.deleteObserver(this,
				Notifications.NUNotificationUpdateCancelled);
		NUNotificationCenter.deleteObserver(this,
				Notifications.NUNotificationGoodbyeRequest);
		NUNotificationCenter.deleteObserver(this,
				Notifications.NUNotificationGoodbyeStarting);
		NUNotificationCenter.deleteObserver(this,
				Notifications.NUNotificationGoodbyeEnding);
		NUNotificationCenter.deleteObserver(this,
				Notifications.NUNotificationNetupdateEnding);
		NUNotificationCenter.deleteObserver(this,
				Notifications.NUNotificationInstallDownloadItemFinish);
		NUNotificationCenter.deleteObserver(this, Notifications.NUNotificationUpdatesCount);
		NUNotificationCenter.deleteObserver(this,  Notifications.NUNotificationActionItemEndingRPC);
		FMSTrace.endSection();
	}
	
	/**
	 * Translates the state into listener calls. The not-called, calling and cancel states clear
	 * coutUpdates and tell the count listener 0.
	 */
	public void setVisibleStateForUpdates() {
		FMSTrace.beginSection("UpdateFactory.setVisibleStateForUpdates");
		Log.i(FMSApplication.APP_LOG_TAG,ApplicationPDB.LOG_TAG + ": State:" + state + " countUpdates:" + coutUpdates);
		switch (state) {
		case CONFIGURE_UPDATE:
			if(mInterfaceChenge != null) {
				mInterfaceChenge.showConfigurateUpdates();
			}
			break;
		case UPDATE_NOT_CALL:
			coutUpdates = 0;
			if(mInterfaceChenge != null) {
				mInterfaceChenge.setVisibleDefault();
			}
			if(updateCountChenged != null) {
				updateCountChenged.setCountUpdates(0);
			}
			break;
		case UPDATE_CALLING:
			coutUpdates = 0;
			if(mInterfaceChenge != null) {
				mInterfaceChenge.setVisibleCheckForUpdates();
			}
			if(updateCountChenged != null) {
				updateCountChenged.setCountUpdates(0);
			}
			break;
		case UPDATE_GET_COUNT:
			if(mInterfaceChenge != null) {
				if(coutUpdates > 0) {
					mInterfaceChenge.setVisibleInstallCount(coutUpdates, sizeDownload, sizeUpdates);
				}else {
					mInterfaceChenge.setVisibleNoUpdates();
				}
			}
			break;
		case UPDATE_INSTALLING_PREPARE:
			if(mInterfaceChenge != null) {
				mInterfaceChenge.setVisibleInstallingPrepare();
			}
			break;
		case UPDATE_INSTALLING:
			if(mInterfaceChenge != null) {
				mInterfaceChenge.setVisibleInstallingStart();
				// Depends on currentUpdater being set, which installCurrentUpdates does before any
				// install-phase notification is observed.
				mInterfaceChenge.showListProducts(currentUpdater.getCurentActionPhase().getActionsDownload());
			}
			break;
		// UPDATE_CONTINUE is transient. It shows completion only when updates were counted, then
		// drops to UPDATE_NOT_CALL without drawing the default view in this call.
		case UPDATE_CONTINUE:
			if(updateCountChenged != null) {
				updateCountChenged.setCountUpdates(0);
			}
			if(mInterfaceChenge != null && coutUpdates > 0) {
				mInterfaceChenge.setVisibleInstallComplite();
			}
			state = State.UPDATE_NOT_CALL;
			break;
		case UPDATE_CUNSEL:
			if(updateCountChenged != null) {
				updateCountChenged.setCountUpdates(0);
			}
			coutUpdates = 0;
			break;
		}
		FMSTrace.endSection();
	}
	//Notification handlers
	@Override
	public void NUNotificationActionItemEndingRPC(NotificationParam param) {
		if(updateCountChenged != null) {
			updateCountChenged.setUpdateOneItemFinish();
		}
	}
	@Override
	public void NUNotificationNetupdateEnding(NotificationParam param) {
		// NetupdateEnding is the last event of a pass, and the isDryRun key must be present for
		// the unboxing. A dry run that found updates keeps its state and observers so the user can
		// install. A real run, or a dry run that found none, resets everything and unregisters
		// both sets. Example: dry run with 3 items does nothing here; real run with 3 calls
		// setUpdateFinish, then resets.
		boolean isDryRun = (Boolean)param.userInfo.get("isDryRun");
		if(!isDryRun && coutUpdates > 0) {
			if(updateCountChenged != null) {
				updateCountChenged.setUpdateFinish();
			}
		}
		if(!isDryRun ||coutUpdates == 0) {
			state = State.UPDATE_NOT_CALL;
			setVisibleStateForUpdates();
			deleteObserverInstalUpdates();
			deleteObserverCheckUpdates();
		}
	}
	@Override
	public void NUNotificationUpdateError(NotificationParam param) {
		// The errors list must be non-null, and each error is shown as a separate message. The
		// state is reset without a redraw, and observers stay registered until an ending
		// notification removes them.
		ArrayList<Exception> lst = (ArrayList<Exception>)param.userInfo.get("errors");
		state = State.UPDATE_NOT_CALL;
		if(currentUpdater != null){
			currentUpdater.cancel();
		}
		for (Exception exception : lst) {
			exception.printStackTrace();
			if(mInterfaceChenge != null) {
				mInterfaceChenge.showError(exception.getMessage());
			}
		}
	}
	@Override
	public void NUNotificationUpdatesCount(NotificationParam param) {
		FMSTrace.beginSection("UpdateFactory.NUNotificationUpdatesCount");
		if(param != null && param.userInfo != null) {
			final ActionPhase phase = (ActionPhase)param.userInfo.get("phase");
			// Parsing through toString accepts the flag whether it was stored as a Boolean or as
			// the text "true"; any other text reads as false.
			boolean isDryRun = Boolean.valueOf((param.userInfo.get("isDryRun").toString()));
			Log.i(FMSApplication.APP_LOG_TAG, ApplicationPDB.LOG_TAG + ": isDryRun d:" + isDryRun);
			if(phase == null) {
				// The trace section is closed before each early return so begin and end calls stay
				// paired.
				FMSTrace.endSection();
				return;
			}
			ArrayList<DownloadItem> items = phase.getActionsDownload();
			if(items.size() > 0){
				if(isDryRun) {
					state = State.UPDATE_GET_COUNT;
				}
				coutUpdates = items.size();
				sizeDownload = 0;
				for (DownloadItem item : items) {
					sizeDownload += item.getSizeDownloadItem();
				}
				setUpdateSize(sizeDownload);
				
				if(isDryRun && updateCountChenged != null) {
					updateCountChenged.setCountUpdates(coutUpdates);
				}
			}else {
				// Actions exist but nothing needs downloading, so the current state and screen are
				// left as they are.
				if(phase.getOriginalActions().size() > 0) {
                    FMSTrace.endSection();
                    return;
				}
				// No updates at all: the Updater is cancelled. The redraw below then sees
				// UPDATE_CONTINUE with a zero count, so it shows no completion and settles on
				// UPDATE_NOT_CALL.
				state = State.UPDATE_CONTINUE;
				if(currentUpdater != null) {
					currentUpdater.cancel();
				}
				if(mInterfaceChenge != null) {
					mInterfaceChenge.setVisibleNoUpdates();
				}
			}
		}
		// Also reached when param or userInfo is null, in which case it only redraws the current
		// state.
		setVisibleStateForUpdates();
		FMSTrace.endSection();
	}
	@Override
	public void NUNotificationUpdatesEnding(NotificationParam param) {
		// A dry run with updates and no error passes through untouched. Otherwise a zero count
		// without error shows "no updates" and records the time. A positive count, whether from a
		// real run or an errored one, goes to UPDATE_CONTINUE and also records the time. An error
		// with zero count just resets. ReminderManager's instance is null-checked because it may
		// not exist yet.
		boolean isError = (Boolean)param.userInfo.get("isError");
		boolean isDryRun = (Boolean)param.userInfo.get("isDryRun");
		if(!isDryRun || isError || coutUpdates == 0) {
			state = State.UPDATE_NOT_CALL;

			if (coutUpdates == 0 && !isError) {
				if(mInterfaceChenge != null) {
					mInterfaceChenge.setVisibleNoUpdates();
				}
				Log.e(FMSApplication.APP_LOG_TAG, ApplicationPDB.LOG_TAG + ": NO UPDATES");
				if(ReminderManager.getInstance() != null){
				ReminderManager.getInstance().setLastUpdatesTime(System.currentTimeMillis());}
			}
			else if(coutUpdates > 0) {
				state = State.UPDATE_CONTINUE;
				Log.e(FMSApplication.APP_LOG_TAG, "Updates ENDed");
				if(ReminderManager.getInstance() != null) {
				ReminderManager.getInstance().setLastUpdatesTime(System.currentTimeMillis());}
			}

			setVisibleStateForUpdates();
		}
	}
	@Override
	public void NUNotificationActionPhaseStarting(NotificationParam param) {
		if(param != null && param.userInfo != null) {
			// The phase must be non-null here. The state moves to UPDATE_INSTALLING without a
			// redraw, so setVisibleInstallingStart appears only on the next
			// setVisibleStateForUpdates call.
			ActionPhase phase = (ActionPhase)param.userInfo.get("phase");
			if(mInterfaceChenge != null) {
				mInterfaceChenge.showListProducts(phase.getActionsDownload());
			}
			//update state
			state = State.UPDATE_INSTALLING;
		}
	}
	@Override
	public void NUNotificationDownloadItemProcessDownload(NotificationParam param) {
		if(param.userInfo != null) {
			// The ActionItem arrives in param.obj, while "size" and "process" are Integer values
			// in userInfo; a missing key would fail on unboxing.
			ActionItem item = (ActionItem)param.obj;
			float totalSize = ((Integer)param.userInfo.get("size"));
			float downloadSize = ((Integer)param.userInfo.get("process"));
			if(mInterfaceChenge != null) {
				mInterfaceChenge.setVisibleStateDownload(item, totalSize, downloadSize);
			}
		}
	}
	@Override
	public void NUNotificationDownloadItemProcessInstall(NotificationParam param) {
		if(param.userInfo != null) {
			// Install progress goes to the same setVisibleStateDownload callback as download
			// progress.
			ActionItem item = (ActionItem)param.obj;
			float totalSize = ((Integer)param.userInfo.get("size"));
			float downloadSize = ((Integer)param.userInfo.get("process"));
			if(mInterfaceChenge != null) {
				mInterfaceChenge.setVisibleStateDownload(item, totalSize, downloadSize);
			}
		}
	}
	@Override
	public void NUNotificationDownloadActionCompliteInstall(NotificationParam param) {
		Map<String, Object> params = param.userInfo;
	}
	@Override
	public void NUNotificationInstallDownloadItemFinish(NotificationParam param) {
		// During a real run both this notification and ActionItemEndingRPC are observed, and each
		// one calls setUpdateOneItemFinish.
		if(updateCountChenged != null) {
			updateCountChenged.setUpdateOneItemFinish();
		}
	}
	@Override
	public void NUNotificationActionItemStarting(NotificationParam param) {
		if(updateCountChenged != null) {
			updateCountChenged.getContext();
		}else if(mInterfaceChenge != null) {
			mInterfaceChenge.getContext();
		}
	}
	
	/**
	 * new Handler() binds to the Looper of the thread that constructs this object, so construction
	 * must happen on a Looper thread or the constructor throws.
	 */
	private Handler handlerForThreadCollback = new Handler();
}
