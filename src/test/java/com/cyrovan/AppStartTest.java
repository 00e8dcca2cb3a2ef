/*
 * Checks that the MainApplication Robolectric creates wires up React Native as JavaScript expects.
 * Parser receives the application, and the host built from its packages offers the four native
 * modules by name plus the BlurView view manager. The launcher activity reports the component name
 * that JavaScript registers.
 */
package com.cyrovan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.facebook.react.shell.MainReactPackage;

import host.ReactHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void applicationRegistersModulesAndBlurView() throws Exception {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        // onCreate ran when Robolectric created the application, so Parser already holds it.
        assertSame(app, Parser.context);

        ReactHost host = new ReactHost(app);
        // React Native puts its core package before the host's MainReactPackage and MyAppPackage.
        assertEquals(3, host.packages.size());
        assertTrue(host.packages.get(1) instanceof MainReactPackage);
        assertTrue(host.packages.get(2) instanceof MyAppPackage);
        assertTrue(host.modules.getModule("VolumeControl") instanceof VolumeControlModule);
        assertTrue(host.modules.getModule("PlaylistProvider") instanceof PlaylistProviderModule);
        assertTrue(host.modules.getModule("ShopWareConnection") instanceof ShopWareConnectionModule);
        assertTrue(host.modules.getModule("System") instanceof SystemModule);
        assertTrue(host.viewManagers.get("BlurView") instanceof BlurViewManager);
        // The launcher activity shows the JavaScript component of that name.
        assertEquals("burnoutout", new MainActivity().getMainComponentName());
        // Closing invalidates the modules the host used and releases WorkManager for the next
        // test.
        host.close();
    }
}
