/*
 * Base class for the tests that drive the app through ReactHost. Before each test it starts the
 * shop server from the data file named by the shop.data system property, builds a host on the
 * Robolectric application and opens the SHOP_WARE preferences that the app writes. After each test
 * it closes the host and then stops the shop. Helpers call ShopWareConnection methods, log in with
 * the sample account, read a rejection's message from its userInfo and look for files the process
 * holds open.
 */
package com.cyrovan;

import android.content.Context;
import android.content.SharedPreferences;

import host.HostPromise;
import host.ReactHost;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import shop.ShopServer;

/** Each test gets the shop stand-in with its sample data and the app joined by the React Native host. */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {
    protected ShopServer shop;
    protected ReactHost host;
    protected SharedPreferences prefs;

    @Before
    public void startShopAndApp() throws Exception {
        // Each test gets freshly started shop data, so bindings and sessions from one test never
        // reach the next.
        shop = ShopServer.start(System.getProperty("shop.data"));
        host = new ReactHost(RuntimeEnvironment.getApplication());
        prefs = host.app.getSharedPreferences("SHOP_WARE", Context.MODE_PRIVATE);
    }

    @After
    public void stopAppAndShop() throws Exception {
        try {
            host.close();
        } finally {
            shop.stop();
        }
    }

    protected HostPromise shopWare(String method, Object... args) throws Exception {
        return host.call("ShopWareConnection", method, args);
    }

    protected HostPromise login() throws Exception {
        return shopWare("login", "anna@example.org", "secret");
    }

    protected static String message(HostPromise rejected) {
        return rejected.userInfo.getString("message");
    }

    /** Whether this process still holds a file of that name open. */
    protected static boolean isOpen(String fileName) throws IOException {
        // Linux lists each open descriptor of the process under /proc/self/fd as a symbolic link
        // to its file.
        try (Stream<Path> descriptors = Files.list(Path.of("/proc/self/fd"))) {
            return descriptors.anyMatch(descriptor -> {
                try {
                    // Path.endsWith compares whole name elements, so only a file with exactly this
                    // last name counts.
                    return Files.readSymbolicLink(descriptor).endsWith(fileName);
                } catch (IOException closedMeanwhile) {
                    // A descriptor can close between listing and reading its link; it then counts
                    // as not open.
                    return false;
                }
            });
        }
    }
}
