/*
 * Checks the component manager that the application's onCreate builds inside BaseTargetFactory:
 * which bundled components it finds and shows, that an installed bundle replaces a bundled one
 * with the same identifier, and that favourites persist. restart destroys the factory and reruns
 * onCreate, as a new process start would. newProcess applies it before a test only when the
 * factory belongs to an earlier test's application, so that test's state does not leak in.
 */
package com.zalnolin.mobl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.zalnolin.fmslib.FMSPreferences;
import com.zalnolin.mobl.target.BaseTargetFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.zalnorix.acog.bll.target.ACOGDelegateLauncherConfig;

import java.util.ArrayList;
import java.util.List;

/** Issue 3: the application's start builds the target factory, finds the bundles, keeps favourites. */
@RunWith(RobolectricTestRunner.class)
public class ComponentManagerTest {

    /**
     * Identifiers of two bundled components, used by the replacement and favourites tests.
     */
    private static final String EDD = "3C76EA04-E798-4BD3-BD8D-6A2F6BDDF998";
    private static final String CONTACTS = "5B6C7D8E-9F0A-4B1C-8D2E-3F4A5B6C7D03";

    /**
     * Names in list order, so assertions check the manager's ordering as well as membership.
     */
    private static List<String> names(List<MOBLComponent> components) {
        List<String> names = new ArrayList<>();
        for (MOBLComponent component : components) {
            names.add(component.name());
        }
        return names;
    }

    /** As a new start of the process: a new factory from the application's onCreate. */
    private static MOBLComponentManager restart() {
        // The old factory is destroyed before onCreate so that the manager returned comes from the
        // rebuilt factory.
        BaseTargetFactory.getInstance().destroy();
        RuntimeEnvironment.getApplication().onCreate();
        return BaseTargetFactory.getInstance().componentManager();
    }

    @Before
    public void newProcess() {
        // Tests share the JVM: a factory left by an earlier test's application is that process's.
        if (BaseTargetFactory.getInstance().getApplicationContext() != RuntimeEnvironment.getApplication()) {
            restart();
        }
    }

    @Test
    public void startBuildsTheFactoryAndFindsTheBundledComponents() {
        BaseTargetFactory factory = BaseTargetFactory.getInstance();
        assertTrue(factory.getDelegatLauncherConfig() instanceof ACOGDelegateLauncherConfig);
        assertEquals("acog_Preferences", FMSPreferences.DEFAULT_PREFERENCES_NAME);
        MOBLComponentManager manager = factory.componentManager();
        // The visible list is in alphabetical order by name and leaves out the hidden About
        // component.
        assertEquals(List.of("Contacts", "EDD Calculator", "Immunizations", "Indicated Deliveries", "List of Links",
                "Member Resources", "Patient Resources", "Practice Book"), names(manager.visibleComponents()));
        // The About component is there for its tab, hidden from the grid.
        MOBLComponent about = manager.componentWithIdentifier("434f4731-FE10-4532-BF7C-9B896E3E5590");
        assertTrue(about instanceof MOBLURLComponent);
        assertFalse(about.isVisible());
        assertTrue(manager.componentWithIdentifier(EDD) instanceof MOBLCustomComponent);
        // The EDD component's first category is the calculators one.
        assertEquals("calculators", manager.componentWithIdentifier(EDD).categories().get(0).identifier());
    }

    @Test
    public void anInstalledBundleReplacesTheBundledOneWithItsIdentifier() throws Exception {
        // install calls refreshComponentManagerComponents, so the manager already holds the
        // replacement when it is looked up.
        InstalledBundles.install(EDD, "EDD Calculator 2", 3, "<key>NSPrincipalClass</key><string>EddCalculator</string>");
        MOBLComponent edd = BaseTargetFactory.getInstance().componentManager().componentWithIdentifier(EDD);
        assertEquals("EDD Calculator 2", edd.name());
        assertSame(ComponentLocation.ComponentLocationInstalled, edd.location());
        // On the next start the bundled copy is found first and the installed one still wins.
        assertEquals("EDD Calculator 2", restart().componentWithIdentifier(EDD).name());
    }

    @Test
    public void favouritesKeepTheirStateAcrossRestartsAndAreBroadcast() {
        MOBLComponentManager manager = BaseTargetFactory.getInstance().componentManager();
        manager.addToFavourites(manager.componentWithIdentifier(EDD));
        manager.addToFavourites(manager.componentWithIdentifier(CONTACTS));
        // Contacts was added after EDD Calculator yet is listed first.
        assertEquals(List.of("Contacts", "EDD Calculator"), names(manager.favouriteComponents()));
        // The last broadcast sent must be the favourites update, so the UI can redraw the list.
        Intent broadcast = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(
                shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size() - 1);
        assertEquals(MOBLComponentManager.UPDATE_FAVOURITES_UI, broadcast.getAction());
        manager.removeFromFavourites(manager.componentWithIdentifier(CONTACTS));

        // After a restart only EDD remains: both the addition and the removal were kept.
        manager = restart();
        assertEquals(List.of("EDD Calculator"), names(manager.favouriteComponents()));
        assertTrue(manager.isComponentFavourite(manager.componentWithIdentifier(EDD)));
        assertFalse(manager.isComponentFavourite(manager.componentWithIdentifier(CONTACTS)));
    }
}
