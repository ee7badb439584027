package org.zalvatec.component;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.zalnolin.fmslib.ui.FMSActivity;
import com.zalnolin.mobl.MOBLComponent;
import com.zalnolin.mobl.MOBLComponentLaunchMethodNormal;
import com.zalnolin.mobl.target.BaseTargetFactory;

import org.robolectric.Robolectric;

import servers.KillSwitchService;
import servers.StubServer;

public class TmpLaunch {
    public static Intent launch(String name) throws Exception {
        FMSActivity a = Robolectric.buildActivity(FMSActivity.class).setup().get();
        MOBLComponent c = BaseTargetFactory.getInstance().componentManager().addOrUpdateComponentAtURL(android.net.Uri.parse("file:///android_asset/components/" + name), com.zalnolin.mobl.ComponentLocation.ComponentLocationBundled);
        BaseTargetFactory.getInstance().getComponentLoader().launchComponent(c, new MOBLComponentLaunchMethodNormal(), a);
        Intent started = null;
        for (int i = 0; i < 100 && started == null; i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50); started = shadowOf(a).getNextStartedActivity(); }
        return started;
    }
}
