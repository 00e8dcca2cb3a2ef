/*
 * Exposes the stored orders to JavaScript as the PlaylistProvider native module. Both React
 * methods read orders.json afresh through getBundleList, which wraps Parser.getLocalOrders, and
 * answer through a Promise. getPlaylists lists every bundle with its tracks' ids and names.
 * getPlaylistById expands one bundle into track entries with URL, duration and download flag.
 * Nothing is cached, so once a fetch rewrites orders.json the next call shows the new data.
 */
package com.cyrovan;

import android.content.Context;
import android.content.SharedPreferences;

import com.cyrovan.gsonmodel.AudioFile;
import com.cyrovan.gsonmodel.Bundle;
import com.cyrovan.gsonmodel.BundleList;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import java.io.IOException;

public class PlaylistProviderModule  extends ReactContextBaseJavaModule {
    ReactApplicationContext reactApplicationContext;
    SharedPreferences tokenPref;

    public PlaylistProviderModule(ReactApplicationContext reactContext) {
        super(reactContext);
        reactApplicationContext = reactContext;
        tokenPref = reactApplicationContext.getSharedPreferences(ShopWareConnectionModule.SHOP_WARE, Context.MODE_PRIVATE);
    }

    /**
     * Turns any IOException, including a missing orders.json, into an empty list, so callers
     * resolve with no playlists instead of rejecting. An empty file still gives null through Gson,
     * and the callers' null checks handle that case.
     */
    private BundleList getBundleList() {
        try {
            return Parser.getLocalOrders();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return BundleList.empty();
    }

    @ReactMethod
    public void getPlaylists(Promise promise) {
        BundleList bundleList = this.getBundleList();

        if (null == bundleList) {
            promise.reject("1653896544", "Keine Playlisten verfügbar.");
            return;
        }

        WritableArray result = Arguments.createArray();
        // In each bundle map, artwork and artist come from the cover and title from the bundle
        // label. The tracks array holds only each file's id and fileName.
        for (Bundle playlist : bundleList.bundles) {
            WritableMap bundleMap = Arguments.createMap();
            bundleMap.putString("id", playlist.id);
            bundleMap.putString("artwork", playlist.cover.url);
            bundleMap.putString("title", playlist.label);
            bundleMap.putString("artist", playlist.cover.title);
            bundleMap.putBoolean("expired", playlist.expired);
            bundleMap.putString("expiresAt", playlist.expiresAt);
            // The state value uses the same strings as the state key written by
            // Parser.getDownloadProgress.
            bundleMap.putString("state", getState(playlist));

            WritableArray audioFileList = Arguments.createArray();
            for (AudioFile file : playlist.files) {
                WritableMap audioFile = Arguments.createMap();
                audioFile.putString("id", file.id);
                audioFile.putString("fileName", file.fileName);
                audioFileList.pushMap(audioFile);
            }
            bundleMap.putArray("tracks", audioFileList);
            result.pushMap(bundleMap);
        }

        promise.resolve(result);
    }

    /**
     * If even one file is not downloaded, the result is ENQUEUED. SUCCEEDED and ENQUEUED are the
     * only values returned.
     */
    private String getState(Bundle bundle) {
        if ( bundle.getAllDownloaded() ) {
            return "SUCCEEDED";
        }

        return "ENQUEUED";
    }

    @ReactMethod
    public void getPlaylistById(String id, Promise promise) {
        BundleList bundleList = this.getBundleList();
        if (null == bundleList) {
            promise.reject("1653896544", "Keine Playlisten verfügbar.");
            return;
        }

        // The first bundle with a matching id wins. An unknown id rejects with its own code,
        // distinct from the no-playlists code.
        Bundle playlist = bundleList.bundles.stream().filter(b -> b.id.equals(id)).findFirst().orElse(null);

        WritableArray result = Arguments.createArray();

        if (null == playlist) {
            promise.reject("1653896603", "Playlist nicht gefunden.");
            return;
        }

        for(AudioFile file : playlist.files) {
            WritableMap audioFile = Arguments.createMap();
            // Every track entry carries the playlist's id under id. The track's label and
            // _description become title and artist.
            audioFile.putString("id", playlist.id);
            audioFile.putString("artwork", playlist.cover.url);
            audioFile.putString("title", file.label);
            audioFile.putString("artist", file._description);
            // url comes from AudioFile.getUri. duration is the millisecond value set by Parser's
            // deserializer, or 0 when it could not be read.
            audioFile.putString("url", file.getUri().toString());
            audioFile.putInt("duration", file.duration);
            audioFile.putBoolean("downloaded", file.downloaded);
            result.pushMap(audioFile);
        }

        promise.resolve(result);
    }

    @Override
    public String getName() {
        // JavaScript reaches this module by this name.
        return "PlaylistProvider";
    }

}
