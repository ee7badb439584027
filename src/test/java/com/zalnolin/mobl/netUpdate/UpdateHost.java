package com.zalnolin.mobl.netUpdate;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.zalnolin.mobl.netUpdate.service.NetUpdateService;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The host's part for the update screen, as Android does it: a network and free storage on
 * the device, the bound NetUpdateService, and each intent started for the service handed to it.
 */
final class UpdateHost {
	private final Application app = RuntimeEnvironment.getApplication();
	private final ServiceController<NetUpdateService> controller = Robolectric.buildService(NetUpdateService.class).create();
	private final NetUpdateService service = controller.get();

	UpdateHost(long freeBytes, int networkType) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				networkType, 0, true, NetworkInfo.State.CONNECTED));
		ShadowStatFs.registerStats(app.getFilesDir(), (int) (freeBytes / 4096), (int) (freeBytes / 4096), (int) (freeBytes / 4096));
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, NetUpdateService.class), service.onBind(null));
	}

	/** Runs the main looper and the service's started intents until done holds (at most 20 s). */
	void runUntil(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
				if (NetUpdateService.class.getName().equals(intent.getComponent().getClassName())) service.onStartCommand(intent, 0, 0);
			}
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	void stop() {
		controller.destroy();
	}
}
