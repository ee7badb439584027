/*
 * The host's part for listing the app's assets: on Android, AssetManager.list(dir) gives the names
 * of dir's own entries (files and folders); Robolectric's gives every file below dir, as relative
 * paths ("About/Info.plist"), so the component scan of assets/components found no bundle folder.
 * This shadow keeps Robolectric's asset manager and cuts each listed path to its first part.
 * Registered for every test in robolectric.properties.
 */
package host;

import android.content.res.AssetManager;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.ShadowPicker;
import org.robolectric.shadows.ShadowArscAssetManager10;
import org.robolectric.shadows.ShadowArscAssetManager14;
import org.robolectric.shadows.ShadowAssetManager;

@Implements(value = AssetManager.class, minSdk = 34, shadowPicker = AssetListing.Picker.class)
public class AssetListing extends ShadowArscAssetManager14 {

    public static class Picker implements ShadowPicker<ShadowAssetManager> {
        @Override
        public Class<? extends ShadowAssetManager> pickShadowClass() {
            return AssetListing.class;
        }
    }

    @Implementation
    protected static String[] nativeList(long ptr, String path) throws IOException {
        String[] paths = ShadowArscAssetManager10.nativeList(ptr, path);
        if (paths == null) {
            return null;
        }
        Set<String> names = new LinkedHashSet<>();
        for (String p : paths) {
            names.add(p.contains("/") ? p.substring(0, p.indexOf('/')) : p);
        }
        return names.toArray(new String[0]);
    }
}
