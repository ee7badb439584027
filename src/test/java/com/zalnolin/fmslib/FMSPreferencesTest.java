/*
 * Checks the string preferences' default, their removal and key lookup by pattern, all in the
 * default preferences file.
 */
package com.zalnolin.fmslib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
@Config(application = FMSApplication.class)
public class FMSPreferencesTest {

    @Test
    public void absentStringsReadEmptyAndKeysMatchWholeRegex() {
        String file = FMSPreferences.DEFAULT_PREFERENCES_NAME;
        // A key that was never set reads as an empty string, not null.
        assertEquals("", FMSPreferences.preferenceString(file, "authorizationToken"));
        FMSPreferences.setPreferenceString(file, "authorizationToken", "t0k3n");
        assertEquals("t0k3n", FMSPreferences.preferenceString(file, "authorizationToken"));
        // Writing null removes the key entirely rather than storing an empty value.
        FMSPreferences.setPreferenceString(file, "authorizationToken", null);
        assertFalse(FMSPreferences.preferenceExists(file, "authorizationToken"));

        FMSPreferences.setPreferenceBoolean(file, "favourites_A1", true);
        FMSPreferences.setPreferenceBoolean(file, "favourites_B2", true);
        FMSPreferences.setPreferenceBoolean(file, "my_favourites_C3", true);
        // The key my_favourites_C3 also contains the text favourites_ but must not be returned,
        // because the pattern has to match the whole key.
        assertEquals(new HashSet<>(Arrays.asList("favourites_A1", "favourites_B2")),
                FMSPreferences.keysMatching(file, "favourites_" + ".*"));
    }
}
