/*
 * Wraps a list of bundles and counts the audio files across all of them.
 */
package com.cyrovan.gsonmodel;

import java.util.ArrayList;
import java.util.List;

public class BundleList {
  public List<Bundle> bundles = new ArrayList<>();
  /**
   * Each call returns a new instance with its own empty list.
   */
  public static BundleList empty() {
    return new BundleList();
  }

  /**
   * Adds each bundle's file count, so two bundles with 3 and 4 files give 7.
   */
  public int getFileCount() {
    int sum = 0;
    for( Bundle b : bundles ) {
      sum += b.getFileCount();
    }
    return sum;
  }
}
