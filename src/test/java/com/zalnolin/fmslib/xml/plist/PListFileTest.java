/*
 * Parses a property list and reads values out of it by slash-separated paths. The inline list
 * nests dicts and an array and holds real, string, true, false and date values, so each typed
 * getter is covered, as well as the paths that must find nothing. The second test reads the config
 * asset bundled with the app and checks two entries in it.
 */
package com.zalnolin.fmslib.xml.plist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zalnolin.fmslib.xml.plist.domain.Array;
import com.zalnolin.fmslib.xml.plist.domain.Date;
import com.zalnolin.fmslib.xml.plist.domain.Dict;
import com.zalnolin.fmslib.xml.plist.domain.False;
import com.zalnolin.fmslib.xml.plist.domain.PListObjectType;
import com.zalnolin.fmslib.xml.plist.domain.Real;
import com.zalnolin.fmslib.xml.plist.domain.True;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PListFileTest {

    /**
     * The root dict holds grid (a dict with a two-dict array and a string), feedback (a true and a
     * false) and a date under a key that contains a space.
     */
    private static final String PLIST = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n"
            + "<plist version=\"1.0\"><dict>\n"
            + " <key>grid</key><dict>\n"
            + "  <key>rectangle</key><array>\n"
            + "   <dict><key>screenAspect</key><real>0.5625</real><key>top</key><real>120</real></dict>\n"
            + "   <dict><key>screenAspect</key><real>1.33</real><key>top</key><real>80.5</real></dict>\n"
            + "  </array>\n"
            + "  <key>iconGradientEffect</key><string>standard</string>\n"
            + " </dict>\n"
            + " <key>feedback</key><dict><key>hideEmailForLoggedUser</key><true/><key>prompt</key><false/></dict>\n"
            + " <key>Expiration Date</key><date>2031-02-03T04:05:06Z</date>\n"
            + "</dict></plist>";

    @Test
    public void readsNestedValuesThroughSlashPaths() throws Exception {
        // The text is parsed from its UTF-8 bytes, and the root element is expected to be a dict.
        Dict root = (Dict) PListFile.PList(new ByteArrayInputStream(PLIST.getBytes("UTF-8"))).getRootElement();

        // Each path segment steps one dict deeper: grid, then rectangle inside it.
        Array rectangles = (Array) root.getConfigurationObject("grid/rectangle");
        assertEquals(2, rectangles.size());
        // Index 1 is the second dict in the array, so these values come from it and not from the
        // first.
        assertEquals(1.33f, ((Real) ((Dict) rectangles.get(1)).getConfigurationObject("screenAspect")).getValue(), 0f);
        assertEquals(80.5f, ((Real) ((Dict) rectangles.get(1)).getConfigurationObject("top")).getValue().floatValue(), 0f);
        assertEquals(PListObjectType.STRING, root.getConfigurationObject("grid/iconGradientEffect").getType());
        // getConfiguration on a string entry gives an object whose value is the string itself.
        assertEquals("standard", root.getConfiguration("grid/iconGradientEffect").getValue());
        assertTrue(root.getConfigurationObject("feedback/hideEmailForLoggedUser") instanceof True);
        assertTrue(root.getConfigurationObject("feedback/prompt") instanceof False);
        // The date comes back as a Java Date, which is compared by its millisecond time.
        assertEquals(1927857906000L, ((Date) root.getConfigurationObject("Expiration Date")).getValue().getTime());
        // A path through a missing key or through a value that is not a dict finds nothing.
        assertNull(root.getConfigurationObject("grid/missing/top"));
        assertNull(root.getConfigurationObject("grid/iconGradientEffect/x"));
        // getConfiguration on a path that ends at an array gives null, while
        // getConfigurationObject gives the array.
        assertNull(root.getConfiguration("grid/rectangle"));
    }

    @Test
    public void readsTheAppConfig() throws Exception {
        // try-with-resources closes the asset stream even when an assertion fails.
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("files/config.plist")) {
            Dict config = (Dict) PListFile.PList(in).getRootElement();
            // Both entries must exist in the asset with exactly these values.
            assertEquals("http://localhost:8089/killswitch", config.getConfiguration("services/killswitch").getValue());
            assertEquals("ACOGCustomizations", config.getConfiguration("global/CustomizationClass").getValue());
        }
    }
}
