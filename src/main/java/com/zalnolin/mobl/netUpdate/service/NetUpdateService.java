/*
 * Runs update checks, installs and cancels through one UpdateFactory made in onCreate, chosen by
 * the "event" extra of each start command. A bound screen reaches this same instance through
 * NetUpdateBind.getService and hands its listener to the factory. On creation the service makes
 * itself the delegate of the shared UpdateEnvironment, so newRPCTarget here supplies the targets
 * the server's RPCs name. onDestroy cancels running updates and drops both observers before the
 * service ends.
 */
package com.zalnolin.mobl.netUpdate.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.zalnolin.mobl.MOBLComponent;
import com.zalnolin.mobl.MOBLComponentManager;
import com.zalnolin.mobl.netUpdate.NUProtocol;
import com.zalnolin.mobl.netUpdate.RPCTarget;
import com.zalnolin.mobl.netUpdate.UpdateEnvironment;
import com.zalnolin.mobl.netUpdate.UpdateEnvironmentDelegate;
import com.zalnolin.mobl.netUpdate.UpdateFactory;
import com.zalnolin.mobl.target.BaseTargetFactory;

import java.nio.charset.StandardCharsets;

/**
 * Runs the update flow for the screen bound to it. Each start intent carries a ServiceEvent
 * under "event"; the bound screen gets the flow's callbacks. It also answers the server's RPCs
 * on the components of the device.
 */
public class NetUpdateService extends Service implements UpdateEnvironmentDelegate {
	public enum ServiceEvent {
		START_CHECK_UPDATE,
		INSTALL_UPDATES,
		CANCEL_UPDATE
	}

	public class NetUpdateBind extends Binder {
		public NetUpdateService getService() {
			return NetUpdateService.this;
		}
	}

	private final IBinder binder = new NetUpdateBind();
	private UpdateFactory updateFactory;

	@Override
	public void onCreate() {
		super.onCreate();
		// Created on the main thread: the factory keeps a Handler of the thread that makes it.
		updateFactory = new UpdateFactory();
		UpdateEnvironment.getSharedUpdateEnvironment().delegate = this;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent, or one without the extra, leaves event null; no branch matches it and the
		// command does nothing.
		ServiceEvent event = intent != null ? (ServiceEvent) intent.getSerializableExtra("event") : null;
		if (event == ServiceEvent.START_CHECK_UPDATE) {
			updateFactory.startCheckForUpdates(this, null);
		} else if (event == ServiceEvent.INSTALL_UPDATES) {
			updateFactory.installCurrentUpdates();
		} else if (event == ServiceEvent.CANCEL_UPDATE) {
			updateFactory.cancelCurrentUpdates();
		}
		// START_NOT_STICKY: if the process is killed, Android does not recreate the service unless
		// new start commands are pending.
		return START_NOT_STICKY;
	}

	public void setInterfaceChangeForUpdates(UpdateFactory.onInterfaceChangeForUpdates listener) {
		updateFactory.setOnInterfaceChangeForUpdates(listener);
	}

	public void setVisibleStateForUpdates() {
		updateFactory.setVisibleStateForUpdates();
	}

	@Override
	public void onDestroy() {
		updateFactory.cancelCurrentUpdates();
		updateFactory.deleteObserverCheckUpdates();
		updateFactory.deleteObserverInstalUpdates();
		super.onDestroy();
	}

	@Override
	public RPCTarget newRPCTarget(String targetID) {
		// Only the components target is answered; any other id yields null.
		if (!NUProtocol.RPC_TARGET_COMPONENTS.equals(targetID)) return null;
		return new RPCTarget() {
			@Override
			public int performRPC(int actionCode, byte[] data, byte[] resultData, Object extra) {
				// The result is 1 only when a deletable component with the identifier in data,
				// read as UTF-8, was found and deleted. Otherwise it is 0: another action code,
				// null data, an unknown identifier or a component that may not be deleted.
				if (actionCode != NUProtocol.RPC_REMOVE_COMPONENT || data == null) return 0;
				MOBLComponentManager manager = BaseTargetFactory.getInstance().componentManager();
				MOBLComponent component = manager.componentWithIdentifier(new String(data, StandardCharsets.UTF_8));
				if (component == null || !component.isDeletable()) return 0;
				manager.deleteComponent(component);
				return 1;
			}
		};
	}
}
