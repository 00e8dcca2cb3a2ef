/*
 * Bridges JavaScript to a shop's HTTP API and to the app's local download files. Login stores a
 * context token in SharedPreferences with an expiry counted in hours. A later validation checks
 * that token against the customer record and binds the account to this device's stored address.
 * The order methods read the stored bundle list through Parser. They delete files that are not
 * whitelisted and enqueue one unique WorkManager download per bundle, returning the work ids.
 * JavaScript then passes those ids to addProgressListener, whose LiveData observers are attached
 * and detached on the main thread and forward "progress" events.
 */
package com.cyrovan;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.cyrovan.gsonmodel.AudioFile;
import com.cyrovan.gsonmodel.Bundle;
import com.cyrovan.gsonmodel.BundleList;
import com.cyrovan.worker.DownloadBundleWorker;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class ShopWareConnectionModule extends ReactContextBaseJavaModule {

    /**
     * Name of the private preferences file. It holds TOKEN, EXPIRE, USERNAME, PASSWORD and
     * MY_UNIQUE_ADDRESS.
     */
    public static final String SHOP_WARE = "SHOP_WARE";
    /**
     * handler to ensure all work happens in UI thread only for live data objects to work properly
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * map of all current progress listeners
     */
    private HashMap<String, Observer<WorkInfo>> listeners = new HashMap<>();
    /**
     * the live data each listener observes (WorkManager hands out a new one on every lookup)
     */
    private HashMap<String, LiveData<WorkInfo>> observed = new HashMap<>();
    /**
     * Opened once in the constructor and shared by every method that reads or writes the token,
     * the credentials or the device address.
     */
    SharedPreferences tokenPref;

    ReactApplicationContext reactApplicationContext;

    public ShopWareConnectionModule(ReactApplicationContext reactApplicationContext) {
        super(reactApplicationContext); //required by React Native
        this.reactApplicationContext = reactApplicationContext;
        tokenPref = reactApplicationContext.getSharedPreferences(SHOP_WARE, Context.MODE_PRIVATE);
    }

    @Override
    public String getName() {
        return "ShopWareConnection"; //Name is required when using Native Modules,
    }

    @Override
    public void initialize() {
    }

    /**
     * removeProgressListener only posts the actual removal to the main thread, so the key set is
     * not changed while this loop walks it.
     */
    @Override
    public void onCatalystInstanceDestroy() {
        // remove all progress listeners
        for (String id : listeners.keySet())
            removeProgressListener(id);
    }

    @SuppressLint("HardwareIds")
    public String getUniqueIdSync() {
        return Settings.Secure.getString(getReactApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public String getAndroidIdSync() {
        return getUniqueIdSync();
    }



    /**
     * The first call copies ANDROID_ID into MY_UNIQUE_ADDRESS. Later calls return the stored copy,
     * so the address compared in validateLogin stays fixed while the preference exists.
     */
    private String getUniqueAddress() {
        String address = tokenPref.getString("MY_UNIQUE_ADDRESS", null);
        if (address == null) {
            address = getAndroidIdSync();
            SharedPreferences.Editor editor = tokenPref.edit();
            editor.putString("MY_UNIQUE_ADDRESS", address);
            editor.apply();
        }
        return address;
    }

    /**
     * Posts the stored token with action registerNewDevice to the backend URL; a read timeout of 0
     * means OkHttp waits without limit. Any 2xx resolves true. Otherwise the error body is
     * reparsed as JSON, and a non-JSON body ends in the JSONException branch with the other reject
     * code.
     */
    @ReactMethod
    /** Registrierung eines neuen Gerätes */
    public void registerNewDevice(Promise promise) {
        try {
            String contextToken = tokenPref.getString("TOKEN", "");
            RequestBody body = RequestBody.create(MediaType.parse("application/json"), new JSONObject()
                    .put("contextToken", contextToken)
                    .put("action", "registerNewDevice")
                    .toString());
            Request request = new Request.Builder()
                    .url(BuildConfig.SHOPWARE_BACKEND)
                    .post(body)
                    .addHeader("Content-Type", "application/json")
                    .addHeader("Accept", "application/json")
                    .build();
            Response response = new OkHttpClient.Builder()
                    .retryOnConnectionFailure(true)
                    .readTimeout(0, TimeUnit.MILLISECONDS)
                    .build()
                    .newCall(request).execute();
            // get response and parse
            if (response.isSuccessful()) {
                promise.resolve(true);
            } else {
                promise.reject("1666870489", new JSONObject(response.body().string()).toString());
            }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            promise.reject("1666870488", Parser.getErrorBundle(e));
        }
    }

    /**
     * Resolves with the stored username, password and a local isValid flag, but only after
     * validateLogin has passed on the server; any server or binding failure rejects instead.
     */
    @ReactMethod
    public void validate(Promise promise) {
        String contextToken = tokenPref.getString("TOKEN", "");
        long expire = tokenPref.getLong("EXPIRE", 0);
        // EXPIRE is stored in whole hours since the epoch. Example: a login at hour 470000 stores
        // 470072, so isValid stays true until the current hour reaches 470072.
        long currentHours = TimeUnit.MILLISECONDS.toHours(System.currentTimeMillis());
        boolean isValid = !contextToken.isEmpty() && expire > currentHours;
        try {
            JSONObject obj = new JSONObject()
                    .put("username", tokenPref.getString("USERNAME", ""))
                    .put("password", tokenPref.getString("PASSWORD", ""))
                    .put("isValid", isValid);
            validateLogin(contextToken);
            promise.resolve(obj.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            promise.reject("1653474539", Parser.getErrorBundle(e));
        } catch (UnexpectedApiResponseException | LoginValidationFailedException | IOException e) {
            e.printStackTrace();
            promise.reject("1666870476", Parser.getErrorBundle(e));
        }
    }

    /**
     * The credentials are written in both branches, so they persist even when the login fails.
     * TOKEN and EXPIRE are only written when realLogin returns a token.
     */
    @ReactMethod
    public void login(String username, String password, Promise promise) {
        String contextToken;
        SharedPreferences.Editor editor = tokenPref.edit();
        editor.putString("USERNAME", username);
        editor.putString("PASSWORD", password);
        try {
            contextToken = realLogin(username, password);
            editor.putString("TOKEN", contextToken);
            editor.putLong("EXPIRE", TimeUnit.MILLISECONDS.toHours(System.currentTimeMillis()) + (24 * 3)); // valid for 3 days
        } catch (JSONException | IOException | LoginFailedException | UnexpectedLoginFailureException e) {
            e.printStackTrace();
            promise.reject("1653387315", Parser.getErrorBundle(e));
            editor.apply();
            return;
        }
        // The token is committed before validateLogin runs, so a binding failure rejects the
        // promise but leaves the new token and expiry stored.
        editor.apply();
        try {
            validateLogin(contextToken);
        } catch (IOException | JSONException | UnexpectedApiResponseException | LoginValidationFailedException e) {
            e.printStackTrace();
            promise.reject("1666870476", Parser.getErrorBundle(e));
            editor.apply();
            return;
        }
        promise.resolve(true);
    }

    /**
     * Sends an empty sw-context-token and returns the contextToken field of a 2xx body. A 401
     * becomes LoginFailedException, and any other status becomes UnexpectedLoginFailureException
     * carrying the code and message.
     */
    private String realLogin(String username, String password) throws JSONException, IOException, LoginFailedException, UnexpectedLoginFailureException {
        OkHttpClient client = new OkHttpClient();
        JSONObject obj = new JSONObject()
                .put("username", username)
                .put("password", password);
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), obj.toString());
        Request request = new Request.Builder()
                .url(BuildConfig.SHOPWARE_API + "/account/login")
                .post(body)
                .addHeader("Content-Type", "application/json")
                .addHeader("Accept", "application/json")
                .addHeader("sw-access-key", "YOUR_SW_ACCESS_KEY")
                .addHeader("sw-context-token", "")
                .build();
        Response response = client.newCall(request).execute();
        if (response.isSuccessful()) {
            JSONObject responseObj = new JSONObject(response.body().string());
            return responseObj.getString("contextToken");
        } else if (response.code() == 401) {
            throw new LoginFailedException("Benutzername oder Password falsch");
        } else {
            throw new UnexpectedLoginFailureException("Unexpected code " + response.code() + ": " + response.message());
        }
    }

    /**
     * Fetches the customer record for the token and enforces a one-device binding through
     * custom_customer_macadress. An empty or missing field binds this device. A different value
     * throws LoginValidationFailedException, and an equal value returns normally.
     */
    private void validateLogin(String contextToken) throws IOException, JSONException, LoginValidationFailedException, UnexpectedApiResponseException {
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(BuildConfig.SHOPWARE_API + "/account/customer")
                .get()
                .addHeader("Content-Type", "application/json")
                .addHeader("Accept", "application/json")
                .addHeader("sw-access-key", "YOUR_SW_ACCESS_KEY")
                .addHeader("sw-context-token", contextToken)
                .build();
        Response response = client.newCall(request).execute();

        // Any non-2xx status, such as an expired token, throws before the body is read.
        if (!response.isSuccessful()) {
            response.close();
            throw new UnexpectedApiResponseException("");
        }

        // check if response contains a custom_customer_macadress
        JSONObject responseObj = new JSONObject(response.body().string());
        try {
            // Reading through getString turns a JSON null into the text null, which is why that
            // text counts as unset below. A missing customFields object or key raises
            // JSONException and is handled in the catch.
            String macAddress = responseObj.getJSONObject("customFields").getString("custom_customer_macadress");
            if (macAddress.isEmpty() || macAddress.equalsIgnoreCase("null")) {
                // macadress not yet set...add it
                addMacAddress(contextToken, responseObj);
                return;
            }
            if (!getUniqueAddress().equals(macAddress)) {
                throw new LoginValidationFailedException("address already bound to another device/app");
            }
        } catch (JSONException e) {
            // macadress not yet set..add it
            addMacAddress(contextToken, responseObj);
        }
    }

    /**
     * Persist the current address as custom_customer_macadress
     *
     * @param contextToken
     * @param responseObj
     * @throws IOException
     * @throws JSONException
     */
    private void addMacAddress(String contextToken, JSONObject responseObj) throws IOException, JSONException {
        // obtain old fields
        String firstName = responseObj.getString("firstName");
        String lastName = responseObj.getString("lastName");
        String salutationId = responseObj.getString("salutationId");
        // get unique id for this app on this device (during this installation)

        String uniqueAddress = getUniqueAddress();
        OkHttpClient client = new OkHttpClient();
        // The fetched first name, last name and salutation id are sent again together with the new
        // custom field.
        JSONObject obj = new JSONObject()
                .put("firstName", firstName)
                .put("lastName", lastName)
                .put("salutationId", salutationId)
                .put("customFields", new JSONObject().put("custom_customer_macadress", uniqueAddress));
        Request request = new Request.Builder()
                .url(BuildConfig.SHOPWARE_API + "/account/change-profile")
                .post(RequestBody.create(MediaType.parse("application/json"), obj.toString()))
                .addHeader("Content-Type", "application/json")
                .addHeader("Accept", "application/json")
                .addHeader("sw-access-key", "YOUR_SW_ACCESS_KEY")
                .addHeader("sw-context-token", contextToken)
                .build();
        Response response = client.newCall(request).execute();
        // isSuccessful only checks the status code already received, so closing the response first
        // does not affect the check.
        response.close();
        if (!response.isSuccessful()) {
            throw new IOException("macaddress update failed");
        }
    }

    /**
     * Always resolves true. Network failures are swallowed by the private overload, and the local
     * token is removed either way.
     */
    @ReactMethod
    public void logout(Promise promise) {
        String contextToken = tokenPref.getString("TOKEN", "");
        logout(contextToken);
        promise.resolve(true);
    }

    /**
     * USERNAME, PASSWORD and MY_UNIQUE_ADDRESS are kept. Only the session values are removed, so
     * validate then reports isValid false.
     */
    private void logout(String contextToken) {
        try {
            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder()
                    .url(BuildConfig.SHOPWARE_API + "/account/logout")
                    .post(RequestBody.create(MediaType.parse("application/json"), ""))
                    .addHeader("Content-Type", "application/json")
                    .addHeader("Accept", "application/json")
                    .addHeader("sw-access-key", "YOUR_SW_ACCESS_KEY")
                    .addHeader("sw-context-token", contextToken)
                    .build();
            // ignore response
            client.newCall(request).execute().close();
        } catch (IOException ignore) {
            // ignored
        } finally {
            // delete token from preferences, also when the shop cannot be reached
            SharedPreferences.Editor editor = tokenPref.edit();
            editor.remove("TOKEN");
            editor.remove("EXPIRE");
            editor.apply();
        }
    }

    /**
     * Posts the email and the storefront URL. A 2xx resolves with the body's success boolean. A
     * 400 rejects, with the JSON code if the body is not JSON or else with the password-reset
     * IOException. Any other status, for example 500, still resolves true.
     */
    @ReactMethod
    public void forgotPassword(String email, Promise promise) {
        try {
            OkHttpClient client = new OkHttpClient();
            RequestBody body = RequestBody.create(MediaType.parse("application/json"), new JSONObject()
                    .put("email", email)
                    .put("storefrontUrl", BuildConfig.SHOPWARE_FRONTURL)
                    .toString());
            Request request = new Request.Builder()
                    .url(BuildConfig.SHOPWARE_API + "/account/recovery-password")
                    .post(body)
                    .addHeader("Content-Type", "application/json")
                    .addHeader("Accept", "application/json")
                    .addHeader("sw-access-key", "YOUR_SW_ACCESS_KEY")
                    .addHeader("sw-context-token", "")
                    .build();
            Response response = client.newCall(request).execute();
            // get response and parse
            if (response.isSuccessful()) {
                JSONObject obj = new JSONObject(response.body().string());
                promise.resolve(obj.getBoolean("success"));
            } else if (response.code() == 400) {
                new JSONObject(response.body().string());
                throw new IOException("Passwort Reset fehlgeschlagen");
            } else {
                promise.resolve(true);
            }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            promise.reject("1654839229", Parser.getErrorBundle(e));
        }
    }

    /**
     * Delegates the fetch to Parser.fetchAndStoreOrders. Only IOException and JSONException become
     * a rejection.
     */
    @ReactMethod
    public void loadOrders(Promise promise) {
        try {
            Parser.fetchAndStoreOrders();
            promise.resolve(true);
        } catch (IOException | JSONException e) {
            promise.reject("1654840254", Parser.getErrorBundle(e));
        }
    }

    /**
     * Cleans the app's files directory against a whitelist made of two fixed names plus the file
     * names of every non-expired bundle. When getLocalOrders returns null, only the two fixed
     * names survive.
     */
    @ReactMethod
    public void validateOrders(Promise promise) {
        // Context.fileList names the files in the same directory that getFilesDir returns, so each
        // name resolves to the file built below.
        String[] fileNames = reactApplicationContext.fileList();
        BundleList list;
        try {
            // Every Throwable is caught here, so a bad stored list rejects before anything is
            // deleted.
            list = Parser.getLocalOrders();
        } catch (Throwable t) {
            promise.reject("1654840267", Parser.getErrorBundle(t));
            return;
        }
        List<String> allowedFileNames = new ArrayList<>();
        allowedFileNames.add("ReactNativeDevBundle.js");
        allowedFileNames.add("orders.json");
        if (list != null) {
            for (Bundle bundle : list.bundles) {
                for (AudioFile file :
                        bundle.files) {
                    if (!bundle.expired)
                        allowedFileNames.add(file.fileName);
                }
            }
        }

        // delete empty files and all which are not in the white list (bundles or orders list)
        for(String fileName : fileNames) {
            File file = new File(reactApplicationContext.getFilesDir(), fileName);
            // Emptiness is checked before the whitelist, so a zero-length orders.json is deleted
            // as well.
            if (file.length() == 0) {
                file.delete();
            } else if (!allowedFileNames.contains(fileName)) {
                file.delete();
            }
        }

        promise.resolve(true);
    }

    /**
     * Rejects when no order list is stored. Otherwise it enqueues one download per bundle and
     * resolves with one work id per bundle, in bundle order, for use with addProgressListener.
     */
    @ReactMethod
    public void startDownloadWorker(Promise promise) {
        BundleList bundles;
        try {
            bundles = Parser.getLocalOrders();
            if (bundles == null) {
                throw new IOException("no orders stored");
            }
        } catch (JsonSyntaxException | IOException e) {
            promise.reject("1654840282", Parser.getErrorBundle(e));
            return;
        }


        WorkManager wm = WorkManager.getInstance(reactApplicationContext);
        WritableArray ids = Arguments.createArray();
        // The 1-based position is passed as ID. Example: with three bundles the workers get 1, 2
        // and 3, and index still advances when KEEP discards a request.
        int index = 1;
        for (Bundle bundle : bundles.bundles) {
            // Each attempt waits for unmetered network, enough storage and battery. Retries back
            // off linearly from 10 seconds.
            OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(DownloadBundleWorker.class)
                    .setConstraints(new Constraints.Builder()
                            .setRequiresStorageNotLow(true)  // storage must not be low
                            .setRequiresBatteryNotLow(true)  // battery must not be low
                            .setRequiredNetworkType(NetworkType.UNMETERED) // unmetered network only
                            .build())
                    // assign bundle (for name lookup afterwards)
                    .setInputData(new Data.Builder().putString("BUNDLE", bundle.id).putInt("ID", index).build())
                    .addTag("download")
                    .setBackoffCriteria(BackoffPolicy.LINEAR, 10000, TimeUnit.MILLISECONDS)
                    .build();
            // The name is unique per bundle id, so starting again while a bundle's download is
            // pending does not queue a second download of it.
            String uniqueName = "download-bundle-" + bundle.id;
            wm.beginUniqueWork(uniqueName, ExistingWorkPolicy.KEEP, workRequest).enqueue();
            index++;
            // KEEP drops the request while the bundle's download is pending: hand on the kept work's id
            try {
                // get() blocks until WorkManager answers. Any failure rejects the whole call, even
                // though earlier bundles are already enqueued.
                ids.pushString(wm.getWorkInfosForUniqueWork(uniqueName).get().get(0).getId().toString());
            } catch (ExecutionException | InterruptedException e) {
                promise.reject("1654840282", Parser.getErrorBundle(e));
                return;
            }
        }

        promise.resolve(ids);
    }

    @ReactMethod
    public void addProgressListener(String requestId) {
        // bypass if listener already exists
        if (listeners.containsKey(requestId))
            return;
        // obtain observer
        LiveData<WorkInfo> liveData = WorkManager.getInstance(reactApplicationContext).getWorkInfoByIdLiveData(UUID.fromString(requestId));
        // create callback listener to receive updates
        Observer<WorkInfo> observer = info -> {
            // A null WorkInfo is skipped, so JavaScript only receives events for work that
            // WorkManager knows.
            if (info == null)
                return;
            sendEvent("progress", Arguments.fromBundle(Parser.getDownloadProgress(info)));
        };
        // note the listener at once, so a second call for this id is bypassed; the callback is
        // attached in the UI thread only
        listeners.put(requestId, observer);
        observed.put(requestId, liveData);
        handler.post(() -> liveData.observeForever(observer));

        // check if there is currently a state although there was no live data update
        WorkInfo info = liveData.getValue();
        if (info != null) {
            sendEvent("progress", Arguments.fromBundle(Parser.getDownloadProgress(info)));
        }
    }

    /**
     * The entries are only removed inside the posted runnable. Until it runs, a new
     * addProgressListener for the same id is still bypassed.
     */
    @ReactMethod
    public void removeProgressListener(String requestId) {
        // obtain observer
        Observer<WorkInfo> listener = listeners.get(requestId);
        // bypass if no listener exists
        if (listener == null)
            return;
        LiveData<WorkInfo> liveData = observed.get(requestId);
        handler.post(() -> {
            // LiveData requires observers to be removed on the main thread, which the handler
            // provides.
            liveData.removeObserver(listener);
            listeners.remove(requestId);
            observed.remove(requestId);
        });
    }

    /**
     * Emits through the device event emitter, where JavaScript subscribes by event name; this
     * module only uses "progress".
     */
    public void sendEvent(String eventName, WritableMap params) {
        reactApplicationContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, params);
    }

}
