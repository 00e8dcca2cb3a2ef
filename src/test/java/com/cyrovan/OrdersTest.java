/*
 * Tests how ShopWareConnection stores orders and how PlaylistProvider turns them into playlists.
 * loadOrders needs the login token and writes the shop's answer to orders.json in the app's files
 * directory. validateOrders prunes the files directory against those orders, and getPlaylists and
 * getPlaylistById build their maps from orders.json and from which audio files are present.
 */
package com.cyrovan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;

import host.HostPromise;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

public class OrdersTest extends HostTest {
    private void writeFile(String name, byte[] bytes) throws Exception {
        Files.write(new File(host.app.getFilesDir(), name).toPath(), bytes);
    }

    /** The audio file as the shop has it, as if it had been downloaded. */
    private void downloaded(String name) throws Exception {
        // The sample audio files lie in the same directory as the shop data file.
        writeFile(name, Files.readAllBytes(Path.of(System.getProperty("shop.data")).resolveSibling(name)));
    }

    private ReadableArray playlists() throws Exception {
        return (ReadableArray) host.call("PlaylistProvider", "getPlaylists").value;
    }

    @Test
    public void loadOrdersStoresShopAnswerAndRejectsWithoutToken() throws Exception {
        // Called before login, so no token is stored.
        HostPromise noToken = shopWare("loadOrders");
        assertTrue(noToken.rejected);
        assertEquals("1654840254", noToken.code);
        assertEquals("missing token", message(noToken));

        login();
        assertEquals(true, shopWare("loadOrders").value);
        // orders.json holds the shop's bundles, each with its files and their contentLength, and
        // an expired flag.
        JSONArray bundles = new JSONObject(new String(Files.readAllBytes(new File(host.app.getFilesDir(), "orders.json").toPath()))).getJSONArray("bundles");
        assertEquals(3, bundles.length());
        assertEquals("b-tiefenentspannung", bundles.getJSONObject(0).getString("id"));
        assertEquals(4044, bundles.getJSONObject(0).getJSONArray("files").getJSONObject(0).getLong("contentLength"));
        assertFalse(bundles.getJSONObject(0).getBoolean("expired"));
        assertTrue(bundles.getJSONObject(2).getBoolean("expired"));

        // A token the shop refuses makes loadOrders reject without overwriting the orders stored
        // before.
        prefs.edit().putString("TOKEN", "not-a-shop-token").commit();
        HostPromise refused = shopWare("loadOrders");
        assertTrue(refused.rejected);
        assertEquals("invalid response", message(refused));
        // The three bundles from the earlier successful load are still readable.
        assertEquals(3, Parser.getLocalOrders().bundles.size());
    }

    @Test
    public void validateOrdersKeepsOnlyFilesOfUnexpiredBundles() throws Exception {
        login();
        shopWare("loadOrders");
        // fokus-1.wav belongs to an unexpired bundle and has content, schlaf-1.wav belongs to the
        // expired one, other.mp3 belongs to no bundle, and tiefenentspannung-1.wav is empty.
        writeFile("fokus-1.wav", new byte[] {1, 2, 3});
        writeFile("schlaf-1.wav", new byte[] {1, 2, 3});
        writeFile("other.mp3", new byte[] {1, 2, 3});
        writeFile("tiefenentspannung-1.wav", new byte[0]);

        assertEquals(true, shopWare("validateOrders").value);

        // Only orders.json and the non-empty file of an unexpired bundle remain, so the empty file
        // is removed as well.
        assertEquals(Set.of("orders.json", "fokus-1.wav"), new TreeSet<>(Arrays.asList(host.app.fileList())));
    }

    @Test
    public void playlistsShowStateAndTracks() throws Exception {
        // No orders are stored yet, so there are no playlists.
        assertEquals(0, playlists().size());

        login();
        shopWare("loadOrders");
        // One of the two files of the first bundle and the only file of the second are put in
        // place.
        downloaded("tiefenentspannung-1.wav");
        downloaded("fokus-1.wav");

        ReadableArray playlists = playlists();
        assertEquals(3, playlists.size());
        ReadableMap relax = playlists.getMap(0);
        assertEquals("b-tiefenentspannung", relax.getString("id"));
        assertEquals("Tiefenentspannung", relax.getString("title"));
        assertEquals("Cyrovan Studio", relax.getString("artist"));
        assertEquals("https://shop.example/media/tiefenentspannung.jpg", relax.getString("artwork"));
        // With one of its two files present, the first playlist reports ENQUEUED; the second,
        // whose only file is present, reports SUCCEEDED.
        assertEquals("ENQUEUED", relax.getString("state"));
        assertEquals("f-102", relax.getArray("tracks").getMap(1).getString("id"));
        assertEquals("tiefenentspannung-2.wav", relax.getArray("tracks").getMap(1).getString("fileName"));
        assertEquals("SUCCEEDED", playlists.getMap(1).getString("state"));
        assertTrue(playlists.getMap(2).getBoolean("expired"));

        ReadableArray tracks = (ReadableArray) host.call("PlaylistProvider", "getPlaylistById", "b-tiefenentspannung").value;
        assertEquals(2, tracks.size());
        ReadableMap first = tracks.getMap(0);
        assertEquals("b-tiefenentspannung", first.getString("id"));
        assertEquals("Ankommen", first.getString("title"));
        assertEquals("Atem und Ruhe", first.getString("artist"));
        // A track's url is the file URI in the files directory, and it is given whether or not the
        // file is there yet.
        assertEquals(new File(host.app.getFilesDir(), "tiefenentspannung-1.wav").toURI().toString(), first.getString("url"));
        assertTrue(first.getBoolean("downloaded"));
        assertFalse(tracks.getMap(1).getBoolean("downloaded"));
        // Checking which files are downloaded leaves none of them open.
        assertFalse(isOpen("tiefenentspannung-1.wav"));

        HostPromise unknown = host.call("PlaylistProvider", "getPlaylistById", "b-unknown");
        assertTrue(unknown.rejected);
        assertEquals("1653896603", unknown.code);
        // This rejection carries its text as the promise message, not in userInfo.
        assertEquals("Playlist nicht gefunden.", unknown.message);
    }
}
