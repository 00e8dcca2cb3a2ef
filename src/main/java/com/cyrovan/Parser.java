/*
 * Bridges background work and stored orders to the React layer. getDownloadProgress turns
 * WorkManager WorkInfo records into Bundles, either one per worker or keyed by id for a list.
 * fetchAndStoreOrders posts the saved token to BuildConfig.SHOPWARE_BACKEND and writes the reply
 * to orders.json in app-private storage. getLocalOrders then parses that file with Gson into a
 * BundleList, and AudioFileDeserializer also checks each file on disk. All file and preference
 * access goes through the static context field, which must be assigned before any of these methods
 * run.
 */
package com.cyrovan;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;

import androidx.work.WorkInfo;

import com.cyrovan.gsonmodel.AudioFile;
import com.cyrovan.gsonmodel.BundleList;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class Parser {
    /**
     * The static methods and the deserializer all read this field, so while it is null every file
     * or preference call throws NullPointerException.
     */
    public static MainApplication context;

    /**
     * Copies the worker's state, id and attempt count into a Bundle tagged with worker "download".
     * Progress fields come from the progress Data while RUNNING and from the output Data once
     * SUCCEEDED. Any other state, such as ENQUEUED or FAILED, carries only these four base keys.
     */
    public static Bundle getDownloadProgress(WorkInfo workInfo) {
        Bundle bundle = new Bundle();

        WorkInfo.State workerStatus = workInfo.getState();
        bundle.putString("state", workerStatus.toString());

        bundle.putString("id", workInfo.getId().toString());
        bundle.putString("worker", "download");
        bundle.putInt("runAttemptCount", workInfo.getRunAttemptCount());

        if ( workerStatus == WorkInfo.State.RUNNING) {
            // Missing keys fall back to 0 or null, so a progress update that has no values yet
            // reports progress 0.
            bundle.putInt("progress", workInfo.getProgress().getInt("progress", 0));
            bundle.putString("bundle", workInfo.getProgress().getString("bundle"));
            bundle.putString("message", workInfo.getProgress().getString("message"));
            bundle.putLong("contentLength", workInfo.getProgress().getLong("contentLength", 0));
            bundle.putLong("totalBytesRead", workInfo.getProgress().getLong("totalBytesRead", 0));
        }

        if ( workerStatus == WorkInfo.State.SUCCEEDED) {
            // Success reports 100 whatever the last progress value was.
            bundle.putInt("progress", 100);
            bundle.putString("bundle", workInfo.getOutputData().getString("bundle"));
            bundle.putString("message", workInfo.getOutputData().getString("message"));
            bundle.putLong("contentLength", workInfo.getOutputData().getLong("contentLength", 0));
            bundle.putLong("totalBytesRead", workInfo.getOutputData().getLong("totalBytesRead", 0));
        }

        return bundle;
    }

    /**
     * Nests each per-worker Bundle under its WorkInfo id string. An empty list gives an empty
     * Bundle, and a repeated id keeps only the last entry.
     */
    public static Bundle getDownloadProgress(List<WorkInfo> workInfos) {
        final Bundle result = new Bundle();
        for( WorkInfo workInfo : workInfos ) {
            result.putBundle(workInfo.getId().toString(), getDownloadProgress(workInfo));
        }
        return result;
    }

    /**
     * Needs a non-empty TOKEN in the SHOP_WARE preferences. orders.json is opened only once the
     * whole answer has been read, so a missing token, a failed call or a non-success response
     * leaves the existing file untouched.
     */
    public static void fetchAndStoreOrders() throws IOException, JSONException {
        SharedPreferences preferences = context.getSharedPreferences(ShopWareConnectionModule.SHOP_WARE, Context.MODE_PRIVATE);
        String token = preferences.getString("TOKEN", "");

        if( token.isEmpty() ) {
            throw new IOException("missing token");
        }

        // The request body is a JSON object with only the contextToken key, for example
        // {"contextToken":"abc"}.
        RequestBody body = RequestBody.create(
                MediaType.parse("application/json"),
                new JSONObject()
                        .put("contextToken", token)
                        .toString()
        );

        Request request = new Request.Builder()
                .url(BuildConfig.SHOPWARE_BACKEND)
                .post(body)
                .addHeader("Content-Type", "application/json")
                .addHeader("Accept", "application/json")
                .build();




        // A read timeout of 0 means OkHttp never stops waiting for data. Because execute() is
        // synchronous, a slow backend blocks the calling thread for as long as it takes.
        OkHttpClient client = new OkHttpClient.Builder()
                .retryOnConnectionFailure(true)
                .readTimeout(0, TimeUnit.MILLISECONDS)
                .build();


        Response response = client.newCall(request).execute();

        if( !response.isSuccessful() ) {
            response.body().string();

            throw new IOException("invalid response");
        }

        // The response body is copied byte for byte into the file without parsing. Validation
        // happens only when getLocalOrders reads it. openFileOutput in private mode truncates
        // the file, so it is opened only after the whole body has arrived.
        byte[] orders = response.body().bytes();
        try(FileOutputStream fileOutputStream = context.openFileOutput("orders.json", Context.MODE_PRIVATE)) {
            fileOutputStream.write(orders);
        }
    }

    /**
     * The file is opened before the reader exists, so a missing orders.json throws
     * FileNotFoundException, which is an IOException. For an empty file Gson returns null instead
     * of throwing, so callers must check for null.
     */
    public static BundleList getLocalOrders() throws IOException {
        FileInputStream fileInputStream = context.openFileInput("orders.json");
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(AudioFile.class, new AudioFileDeserializer())
                .create();

        // Decoding as UTF-8 keeps parsing independent of the device's default charset.
        try (InputStreamReader inputStreamReader = new InputStreamReader(
                new BufferedInputStream(fileInputStream),
                StandardCharsets.UTF_8
        )) {
            return gson.fromJson(inputStreamReader, BundleList.class);
        }
    }

    /**
     * Chosen when the argument's static type is Throwable, as for LoginFailedException and
     * LoginValidationFailedException, which do not extend Exception. Here code is always 0.
     */
    public static WritableMap getErrorBundle(Throwable e) {
        WritableMap errorMap = Arguments.createMap();
        errorMap.putInt("code", 0);
        errorMap.putString("name", e.getClass().getName());
        errorMap.putString("message", e.getMessage());
        errorMap.putString("messageLocalized", e.getLocalizedMessage());
        return errorMap;
    }

    /**
     * Chosen for any argument whose static type is Exception or a subclass. Here code holds the
     * exception's hashCode, so it differs between instances.
     */
    public static WritableMap getErrorBundle(Exception e) {
        WritableMap errorMap = Arguments.createMap();
        errorMap.putInt("code", e.hashCode());
        errorMap.putString("name", e.getClass().getName());
        errorMap.putString("message", e.getMessage());
        errorMap.putString("messageLocalized", e.getLocalizedMessage());
        return errorMap;
    }

    /**
     * Re-reads and parses orders.json on every call. The first bundle with an equal id wins. An
     * empty file throws IOException too.
     */
    public static com.cyrovan.gsonmodel.Bundle getBundleById(String bundleId) throws IOException {
        BundleList localOrders = Parser.getLocalOrders();
        if (localOrders == null) {
            throw new IOException("no orders stored");
        }

        // Objects.equals tolerates a bundle with a null id, which matches only a null bundleId.
        for ( com.cyrovan.gsonmodel.Bundle bundle : localOrders.bundles ) {
            if (Objects.equals(bundle.id, bundleId)) {
                return bundle;
            }
        }

        throw new IOException( "bundle not found" );
    }

    /**
     * Builds an AudioFile from each JSON object and fills it in from local storage. JSON null
     * strings become "" and a null contentLength becomes 0. An element that is not an object
     * yields null.
     */
    private static class AudioFileDeserializer implements JsonDeserializer<AudioFile> {
        @Override
        public AudioFile deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext context) throws JsonParseException {
            if ( jsonElement.isJsonObject() ) {
                JsonObject jsonObject = jsonElement.getAsJsonObject();

                AudioFile audioFile = new AudioFile();
                audioFile.id = jsonObject.get("id").isJsonNull() ? "" : jsonObject.get("id").getAsString();
                audioFile.fileName = jsonObject.get("fileName").isJsonNull() ? "" : jsonObject.get("fileName").getAsString();
                audioFile.label = jsonObject.get("label").isJsonNull() ? "" : jsonObject.get("label").getAsString();
                audioFile.group = jsonObject.get("group").isJsonNull() ? "" : jsonObject.get("group").getAsString();
                audioFile._label = jsonObject.get("_label").isJsonNull() ? "" : jsonObject.get("_label").getAsString();
                audioFile._description = jsonObject.get("_description").isJsonNull() ? "" : jsonObject.get("_description").getAsString();
                audioFile.contentLength = jsonObject.get("contentLength").isJsonNull() ? 0 : jsonObject.get("contentLength").getAsLong();

                // Only named files are looked up under getFilesDir. For an empty fileName,
                // localFile, downloaded and duration are left untouched.
                if (!audioFile.fileName.isEmpty()) {
                    audioFile.localFile = new File( Parser.context.getFilesDir(), audioFile.fileName);

                    // A finished download is recognised by size alone. With contentLength 5000000
                    // the local file must be exactly 5000000 bytes, so a partial file stays not
                    // downloaded.
                    if ( audioFile.localFile.length() == audioFile.contentLength ) {
                        audioFile.downloaded = true;
                    }

                    // Duration is the metadata value in milliseconds. A missing file, unreadable
                    // media or an absent duration key all leave 0, since parseInt(null) throws
                    // NumberFormatException, which is caught as a RuntimeException.
                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                    try (FileInputStream inputStream = new FileInputStream(audioFile.localFile.getAbsolutePath())) {
                        retriever.setDataSource(inputStream.getFD());
                        String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                        audioFile.duration = Integer.parseInt(duration);
                    } catch (RuntimeException | IOException e) {
                        audioFile.duration = 0;
                    } finally {
                        try {
                            // Release runs on every path, so the retriever is freed even when
                            // reading failed.
                            retriever.release();
                        } catch (IOException ignore) {
                            // nothing left to release
                        }
                    }
                }

                return audioFile;
            }

            return null;
        }
    }
}
