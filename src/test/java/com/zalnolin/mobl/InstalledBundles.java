package com.zalnolin.mobl;

import android.content.Intent;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.mobl.target.BaseTargetFactory;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Puts a component bundle into the installed-components folder, as an update would, and has the
 * app pick it up: the component manager rescans and the Library rebuilds its grid.
 */
final class InstalledBundles {

    private InstalledBundles() {
    }

    /** An Info.plist with these keys (plist XML of key/value pairs) in a folder named by the id. */
    static void install(String id, String name, int type, String moreKeys) throws IOException {
        File folder = new File(MOBL.urlForInstalledComponents().getPath(), id);
        folder.mkdirs();
        try (FileWriter plist = new FileWriter(new File(folder, "Info.plist"))) {
            plist.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?><plist version=\"1.0\"><dict>"
                    + "<key>PDAV-UniqueID</key><string>" + id + "</string>"
                    + "<key>PDAV-ComponentType</key><integer>" + type + "</integer>"
                    + "<key>PDAV-ComponentName</key><string>" + name + "</string>"
                    + "<key>CFBundleVersion</key><string>1.0</string>" + moreKeys + "</dict></plist>");
        }
        BaseTargetFactory.getInstance().refreshComponentManagerComponents();
        FMSApplication.appContext().sendBroadcast(new Intent("UPDATE_COMPONENT_LIST_UI"));
    }

    /** A URL component showing a page of the app. */
    static void installUrlComponent(String id, String name, String moreKeys) throws IOException {
        install(id, name, 5, "<key>MOBL-ComponentURL</key><string>file:///android_asset/components/Resources/index.html</string>" + moreKeys);
    }
}
