/*
 * Runs the download work that ShopWareConnection enqueues for each stored order bundle and follows
 * it through WorkManager under Robolectric. startDownloadWorker resolves the work ids,
 * addProgressListener makes the module emit "progress" events for one id, and the tests wait on
 * ReactHost.awaitWork before reading each WorkInfo's output data and the files written. The tests
 * cover finished, expired, token-less and retried work, listeners that are removed, and module
 * teardown while the work is held back.
 */
package com.cyrovan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Intent;
import android.os.BatteryManager;

import androidx.work.Data;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;

import host.HostPromise;
import host.ReactHost;

import org.junit.Test;

import java.io.File;
import java.util.List;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

public class DownloadTest extends HostTest {
    /**
     * Login and loadOrders must come first, because the worker starts from the stored token and
     * orders.json; it resolves one work id string per bundle.
     */
    private List<Object> startDownloads() throws Exception {
        login();
        shopWare("loadOrders");
        return ((ReadableArray) shopWare("startDownloadWorker").value).toArrayList();
    }

    private WorkInfo work(Object id) throws Exception {
        // The id comes back from JavaScript as a string, and get() blocks until WorkManager
        // answers.
        return WorkManager.getInstance(host.app).getWorkInfoById(UUID.fromString((String) id)).get();
    }

    private long fileLength(String name) {
        return new File(host.app.getFilesDir(), name).length();
    }

    @Test
    public void downloadsEveryFileOfEachBundleWithProgress() throws Exception {
        List<Object> ids = startDownloads();
        assertEquals(3, ids.size());
        // Only the first bundle gets a listener, so every recorded event should belong to it.
        shopWare("addProgressListener", ids.get(0));
        host.awaitWork(30000);

        Data relax = work(ids.get(0)).getOutputData();
        assertEquals("BUNDLE_DOWNLOADED", relax.getString("message"));
        assertEquals("b-tiefenentspannung", relax.getString("bundle"));
        // Both files of the first bundle count toward the total: 4044 + 6044 = 10088 bytes, the
        // same figure that the progress events give as contentLength.
        assertEquals(4044 + 6044, relax.getLong("totalBytesRead", 0));
        assertEquals(4044, fileLength("tiefenentspannung-1.wav"));
        assertEquals(6044, fileLength("tiefenentspannung-2.wav"));
        assertEquals(3244, fileLength("fokus-1.wav"));
        // The third bundle is expired, so its work ends without writing its file.
        assertEquals("BUNDLE_EXPIRED", work(ids.get(2)).getOutputData().getString("message"));
        assertFalse(new File(host.app.getFilesDir(), "schlaf-1.wav").exists());

        ReadableMap running = null;
        for (ReactHost.Event event : host.events) {
            assertEquals("progress", event.name());
            assertEquals(ids.get(0), event.params().getString("id"));
            // Keeps the last RUNNING event that has made some progress, to check the fields the
            // worker reports mid-download.
            if ("RUNNING".equals(event.params().getString("state")) && event.params().getInt("progress") > 0) running = event.params();
        }
        assertNotNull(running);
        assertEquals("b-tiefenentspannung", running.getString("bundle"));
        assertEquals(10088, running.getDouble("contentLength"), 0);
        // The final event reports completion as 100 percent together with the work's output
        // message.
        ReadableMap last = host.events.get(host.events.size() - 1).params();
        assertEquals("SUCCEEDED", last.getString("state"));
        assertEquals(100, last.getInt("progress"));
        assertEquals("BUNDLE_DOWNLOADED", last.getString("message"));

        // The foreground notification: its channel, and WorkManager's foreground service started with it.
        assertNotNull(host.app.getSystemService(NotificationManager.class).getNotificationChannel("download"));
        // Robolectric records the services started, and the first one should be WorkManager's
        // foreground service.
        Intent service = shadowOf(host.app).getNextStartedService();
        assertEquals("androidx.work.impl.foreground.SystemForegroundService", service.getComponent().getClassName());
    }

    @Test
    public void workEndsWithEmptyTokenOrAsksForRetryOnFailedFile() throws Exception {
        login();
        // Opening and closing at once leaves orders.json empty, so the module has no orders to
        // start work for.
        host.app.openFileOutput("orders.json", 0).close();
        HostPromise noOrders = shopWare("startDownloadWorker");
        assertTrue(noOrders.rejected);
        assertEquals("no orders stored", message(noOrders));

        shopWare("loadOrders");
        // The orders are loaded with a valid token, which is removed afterwards, so the work
        // starts but finds no token.
        prefs.edit().remove("TOKEN").commit();
        List<Object> ids = ((ReadableArray) shopWare("startDownloadWorker").value).toArrayList();
        host.awaitWork(30000);
        assertEquals("EMPTY_TOKEN", work(ids.get(0)).getOutputData().getString("message"));

        // The shop refuses this token, so the first file fails and the work asks for a retry
        // instead of ending.
        prefs.edit().putString("TOKEN", "not-a-shop-token").commit();
        ids = ((ReadableArray) shopWare("startDownloadWorker").value).toArrayList();
        // Retried work stays ENQUEUED during its backoff, so awaitWork would wait until its limit;
        // the short limit keeps that wait brief.
        host.awaitWork(3000);
        WorkInfo failed = work(ids.get(0));
        // ENQUEUED with one run attempt shows that the work ran once and was put back for a retry.
        assertEquals(WorkInfo.State.ENQUEUED, failed.getState());
        assertEquals(1, failed.getRunAttemptCount());
        assertEquals(0, fileLength("tiefenentspannung-1.wav"));
        // The failed download still closes the file it opened.
        assertFalse(isOpen("tiefenentspannung-1.wav"));
        // Cancelling stops close() from waiting out the retry.
        WorkManager.getInstance(host.app).cancelAllWork();
    }

    @Test
    public void removedListenersAndTeardownStopProgressEvents() throws Exception {
        // A low battery holds the work back until the listeners are gone.
        host.app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 5).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
        List<Object> ids = startDownloads();
        // The downloads are pending: starting again hands on the same work.
        assertEquals(ids, ((ReadableArray) shopWare("startDownloadWorker").value).toArrayList());
        shopWare("addProgressListener", ids.get(0));
        shopWare("addProgressListener", ids.get(1));
        // Polls for up to 100 × 20 ms = 2 s until events for two distinct ids have arrived,
        // meaning both listeners are registered.
        for (int i = 0; i < 100 && listened() < 2; i++) {
            Thread.sleep(20);
            host.idle();
        }
        assertEquals(2, listened());

        // One listener is removed directly; the other should end with the module's invalidate, as
        // in React Native's teardown.
        shopWare("removeProgressListener", ids.get(0));
        host.modules.getModule("ShopWareConnection").invalidate();
        host.idle();
        // The battery-okay broadcast releases the held-back work, which then runs with no listener
        // left.
        host.app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_OKAY));
        host.awaitWork(30000);

        assertEquals(WorkInfo.State.SUCCEEDED, work(ids.get(0)).getState());
        assertEquals(WorkInfo.State.SUCCEEDED, work(ids.get(1)).getState());
        // Each recorded event dates from before the work ran, so no event came after removal or
        // teardown.
        for (ReactHost.Event event : host.events) {
            assertEquals("ENQUEUED", event.params().getString("state"));
        }
    }

    private long listened() {
        // Counts the distinct work ids among the recorded events, one per listener that has
        // emitted.
        return host.events.stream().map(event -> event.params().getString("id")).distinct().count();
    }
}
