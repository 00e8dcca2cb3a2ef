/*
 * A React Native native module registered under the name "VolumeControl"; it declares no callable
 * methods of its own.
 */
package com.cyrovan;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

public class VolumeControlModule extends ReactContextBaseJavaModule {

    public VolumeControlModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "VolumeControl";
    }
}
