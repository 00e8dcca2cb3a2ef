/*
 * Registers this app's native code with React Native: four native modules, each built with the
 * same ReactApplicationContext, and one view manager, BlurViewManager.
 */
package com.cyrovan;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.List;

public class MyAppPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext)
    {
        // A new list and new module instances are built on every call, so no state is shared
        // between lists.
        List<NativeModule> modules=new ArrayList<>();
        modules.add(new VolumeControlModule(reactContext));
        modules.add(new PlaylistProviderModule(reactContext));
        modules.add(new ShopWareConnectionModule(reactContext));
        modules.add(new SystemModule(reactContext));

        return modules;
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {

        List<ViewManager> viewManagers = new ArrayList<>();
        viewManagers.add(new BlurViewManager(reactContext));

        return viewManagers;
    }
}
