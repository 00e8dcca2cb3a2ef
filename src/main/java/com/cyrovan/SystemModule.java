/*
 * A React Native native module that JavaScript reaches under the name "System"; it declares no
 * methods of its own.
 */
package com.cyrovan;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

public class SystemModule extends ReactContextBaseJavaModule {

    public SystemModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "System";
    }
}
