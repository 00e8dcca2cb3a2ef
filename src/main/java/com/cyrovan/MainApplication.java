/*
 * Prepares the process for React Native and WorkManager. The ReactNativeHost gives React Native
 * the packages whose native modules and views JavaScript may call, and it names "index" as the
 * JavaScript entry module. onCreate sets up native library loading and hands the Application to
 * Parser. WorkManager reads its default configuration from getWorkManagerConfiguration when it is
 * first asked for.
 */
package com.cyrovan;

import android.app.Application;

import androidx.work.Configuration;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.shell.MainReactPackage;
import com.facebook.soloader.SoLoader;

import java.util.Arrays;
import java.util.List;

public class MainApplication extends Application implements ReactApplication, Configuration.Provider {

  private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
    @Override
    public boolean getUseDeveloperSupport() {
      return BuildConfig.DEBUG;
    }

    @Override
    protected List<ReactPackage> getPackages() {
      return Arrays.asList(new MainReactPackage(), new MyAppPackage());
    }

    @Override
    protected String getJSMainModuleName() {
      return "index";
    }
  };

  @Override
  public ReactNativeHost getReactNativeHost() {
    return mReactNativeHost;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // SoLoader has to be initialised before React Native can load its native libraries.
    SoLoader.init(this, /* native exopackage */ false);
    // Parser keeps this Application in a static field; AppStartTest checks that it is this same
    // object.
    Parser.context = this;
  }

  /**
   * Nothing else starts WorkManager, so it initialises on demand with this configuration.
   */
  @Override
  public Configuration getWorkManagerConfiguration() {
    return new Configuration.Builder().build();
  }
}
