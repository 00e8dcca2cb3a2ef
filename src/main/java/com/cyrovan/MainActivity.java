package com.cyrovan;

import android.os.Bundle;

import com.facebook.react.ReactActivity;

public class MainActivity extends ReactActivity {

  /**
   * Returns the name of the main component registered from JavaScript.
   */
  @Override
    protected String getMainComponentName() {
        // Must equal the component name registered on the JavaScript side.
        return "burnoutout";
    }

  // Saved instance state is deliberately not restored.
  @Override
  protected void onCreate(Bundle savedInstanceState) {
      // Passing null starts every activity creation from a blank state.
      super.onCreate(null);
  }

}
