/*
 * Stand-in for React Native's JavaScript side and bridge, which cannot run on this JVM. Under
 * Robolectric it takes the packages from the app's React Native host, registers their modules and
 * view managers as React Native does, calls @ReactMethods with arguments and a promise of its own,
 * and records (and prints) what they resolve, reject and emit. It also sets the device up as a
 * phone would be, so that WorkManager's constraints can be met, and lets enqueued work finish.
 */
package host;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.provider.Settings;
import android.view.View;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkQuery;
import androidx.work.impl.WorkManagerImpl;

import com.facebook.react.NativeModuleRegistryBuilder;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.NativeModuleRegistry;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;

import eightbitlab.com.blurview.BlurView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.robolectric.Shadows.shadowOf;

public class ReactHost {
    public record Event(String name, ReadableMap params) {}

    public final Application app;
    public final ReactApplicationContext context;
    public final List<ReactPackage> packages;
    public final NativeModuleRegistry modules;
    public final Map<String, ViewManager> viewManagers = new HashMap<>();
    public final List<Event> events = new ArrayList<>();
    private final List<NativeModule> used = new ArrayList<>();
    private final List<HostPromise> results = new ArrayList<>();
    private View lastView;

    public ReactHost(Application app) {
        this.app = app;
        setUpDevice();
        context = new ReactApplicationContext(app) {
            @Override
            @SuppressWarnings("unchecked")
            public <T extends JavaScriptModule> T getJSModule(Class<T> type) {
                // Only RCTDeviceEventEmitter.emit is recorded; any other JavaScript module method
                // does nothing here and returns null, where React Native passes such calls on to
                // JavaScript.
                return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
                    if (type == DeviceEventManagerModule.RCTDeviceEventEmitter.class && method.getName().equals("emit")) {
                        Event event = new Event((String) args[0], (ReadableMap) args[1]);
                        events.add(event);
                        System.out.println("  event " + event.name() + " " + event.params());
                    }
                    return null;
                });
            }
        };
        ReactInstanceManager instanceManager = ((ReactApplication) app).getReactNativeHost().getReactInstanceManager();
        packages = instanceManager.getPackages();
        NativeModuleRegistryBuilder builder = new NativeModuleRegistryBuilder(context, instanceManager);
        for (ReactPackage reactPackage : packages) {
            builder.processPackage(reactPackage);
        }
        modules = builder.build();
        for (ViewManager manager : instanceManager.getOrCreateViewManagers(context)) {
            viewManagers.put(manager.getName(), manager);
        }
    }

    /** Battery full, unmetered Wi-Fi and an Android id, as on a phone. */
    private void setUpDevice() {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 100)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_FULL)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
    }

    /** Calls JavaScript's Module.method(args); a promise is appended where the method takes one. */
    public HostPromise call(String moduleName, String methodName, Object... args) throws Exception {
        NativeModule module = modules.getModule(moduleName);
        if (!used.contains(module)) used.add(module);
        for (Method method : module.getClass().getMethods()) {
            Class<?>[] types = method.getParameterTypes();
            boolean withPromise = types.length > 0 && types[types.length - 1] == Promise.class;
            if (!method.getName().equals(methodName) || !method.isAnnotationPresent(ReactMethod.class)
                    || types.length != args.length + (withPromise ? 1 : 0)) continue;
            Object[] values = Arrays.copyOf(args, types.length);
            HostPromise promise = withPromise ? new HostPromise() : null;
            if (withPromise) values[args.length] = promise;
            // Arguments reach the method as given, with no conversion, so a Double for an int
            // parameter fails in invoke, while React Native converts JavaScript numbers to the
            // declared type. The method also runs on the calling thread, not on React Native's
            // native-modules thread.
            method.invoke(module, values);
            idle();
            return promise;
        }
        throw new NoSuchMethodException(moduleName + "." + methodName + " with " + args.length + " arguments");
    }

    /** As React Native does for a native component: a themed context on the current activity, then createView. */
    public View createView(String name, ReadableMap props) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        context.onHostResume(activity);
        ThemedReactContext themed = new ThemedReactContext(context, activity);
        // The view tag is 1 for every view created here, where React Native gives each view a tag
        // of its own.
        lastView = viewManagers.get(name).createView(1, themed, new ReactStylesDiffMap(props), null, null);
        return lastView;
    }

    @SuppressWarnings("unchecked")
    public void updateProperties(String name, ReadableMap props) {
        viewManagers.get(name).updateProperties(lastView, new ReactStylesDiffMap(props));
    }

    public void idle() {
        shadowOf(app.getMainLooper()).idle();
    }

    /** Lets enqueued work run until none is left waiting or running, for at most the given time. */
    public void awaitWork(long millis) throws Exception {
        if (!WorkManagerImpl.isInitialized()) return;
        WorkQuery open = WorkQuery.fromStates(WorkInfo.State.ENQUEUED, WorkInfo.State.RUNNING, WorkInfo.State.BLOCKED);
        long end = System.currentTimeMillis() + millis;
        do {
            Thread.sleep(20);
            idle();
        } while (!WorkManager.getInstance(app).getWorkInfos(open).get().isEmpty() && System.currentTimeMillis() < end);
        // The last state changes reach their observers a moment later.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(20);
            idle();
        }
    }

    /** React Native's teardown: the used modules are invalidated; WorkManager is let go with this app. */
    public void close() throws Exception {
        awaitWork(30000);
        // Only modules reached through call() are invalidated here, while React Native's teardown
        // invalidates every module it has created.
        for (NativeModule module : used) module.invalidate();
        idle();
        for (String name : new String[] {"sDefaultInstance", "sDelegatedInstance"}) {
            Field field = WorkManagerImpl.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    private static final Pattern REFERENCE = Pattern.compile("\\$(\\d+)(?:\\[(\\d+)\\])?");

    /**
     * Runs calls such as {@code ShopWareConnection.login("anna@example.org","secret")} in order,
     * separated by ';'. {@code $N} stands for what call N resolved, {@code $N[i]} for element i of
     * it. {@code BlurView.createView({...})} and {@code BlurView.updateProperties({...})} drive a
     * view manager with props; a colour given as "#RRGGBB" is turned into a number as JavaScript's
     * processColor does. {@code awaitWork()} waits, as JavaScript would, until enqueued work has finished.
     */
    public void run(String script) throws Exception {
        for (String text : split(script)) {
            if (text.trim().equals("awaitWork()")) {
                awaitWork(60000);
                continue;
            }
            int open = text.indexOf('(');
            String[] target = text.substring(0, open).trim().split("\\.");
            String argsText = text.substring(open + 1, text.lastIndexOf(')'));
            Matcher matcher = REFERENCE.matcher(argsText);
            StringBuilder resolved = new StringBuilder();
            while (matcher.find()) {
                Object value = results.get(Integer.parseInt(matcher.group(1)) - 1).value;
                if (matcher.group(2) != null) value = ((ReadableArray) value).toArrayList().get(Integer.parseInt(matcher.group(2)));
                matcher.appendReplacement(resolved, Matcher.quoteReplacement(value instanceof String
                        ? JSONObject.quote((String) value) : String.valueOf(JSONObject.wrap(value))));
            }
            matcher.appendTail(resolved);
            JSONArray json = new JSONArray("[" + resolved + "]");
            Object[] args = new Object[json.length()];
            for (int i = 0; i < args.length; i++) args[i] = fromJson(json.get(i));
            System.out.println("[" + (results.size() + 1) + "] " + text.trim());
            HostPromise promise = new HostPromise();
            if (viewManagers.containsKey(target[0]) && target[1].equals("createView")) {
                describe(createView(target[0], (ReadableMap) args[0]));
            } else if (viewManagers.containsKey(target[0]) && target[1].equals("updateProperties")) {
                updateProperties(target[0], (ReadableMap) args[0]);
                describe(lastView);
            } else {
                HostPromise called = call(target[0], target[1], args);
                if (called != null) promise = called;
                System.out.println("  " + (called == null ? "called" : called));
            }
            results.add(promise);
        }
        awaitWork(60000);
    }

    private static void describe(View view) {
        BlurView blur = (BlurView) view;
        System.out.println("  view BlurView blurRadius=" + blur.getBlurRadius()
                + " overlayColor=#" + String.format("%08X", blur.getOverlayColor())
                + " blurSource=" + blur.getBlurSource().getClass().getName()
                + (blur.getBlurSource().getId() == android.R.id.content ? " (android.R.id.content)" : ""));
    }

    /** JSON as JavaScript hands it to native code: numbers are doubles, objects maps. */
    private static Object fromJson(Object json) throws Exception {
        if (json instanceof Number) return ((Number) json).doubleValue();
        // An eight-digit colour is read by Color.parseColor as #AARRGGBB, alpha first, while
        // JavaScript's processColor reads it as #RRGGBBAA, alpha last.
        if (json instanceof String && ((String) json).matches("#[0-9a-fA-F]{6,8}")) return (double) Color.parseColor((String) json);
        if (json instanceof JSONObject) {
            JavaOnlyMap map = new JavaOnlyMap();
            for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
                String key = keys.next();
                Object value = fromJson(((JSONObject) json).get(key));
                if (value instanceof Double) map.putDouble(key, (Double) value);
                else if (value instanceof String) map.putString(key, (String) value);
                else if (value instanceof Boolean) map.putBoolean(key, (Boolean) value);
                else if (value == JSONObject.NULL) map.putNull(key);
                else map.putMap(key, (ReadableMap) value);
            }
            return map;
        }
        // JSON arrays stay JSONArray here, where React Native hands native code a ReadableArray.
        return json;
    }

    private static List<String> split(String script) {
        List<String> calls = new ArrayList<>();
        boolean quoted = false;
        int start = 0;
        for (int i = 0; i < script.length(); i++) {
            char c = script.charAt(i);
            if (c == '"' && (i == 0 || script.charAt(i - 1) != '\\')) quoted = !quoted;
            if (c == ';' && !quoted) {
                calls.add(script.substring(start, i));
                start = i + 1;
            }
        }
        calls.add(script.substring(start));
        calls.removeIf(call -> call.isBlank());
        return calls;
    }
}
