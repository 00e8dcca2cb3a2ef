/*
 * Describes one purchased bundle and its list of audio files, with totals computed by looping over
 * that list.
 */
package com.cyrovan.gsonmodel;

import java.util.ArrayList;
import java.util.List;

public class Bundle {
  public String id;
  public String label;
  public String description;
  public Boolean expired;
  public Cover cover;
  public List<AudioFile> files = new ArrayList<>();
  public String expiresAt;
  public String paidAt;
  public String orderId;
  public Abo abo;

  /**
   * Counts the files in the list, which is created empty, so a bundle without files gives 0.
   */
  public Integer getFileCount() {
    return files.size();
  }

  /**
   * Adds up the declared sizes as a long. For example, files of 300 and 700 bytes give 1000, and
   * an empty list gives 0.
   */
  public long getContentLength() {
    long sum = 0;

    for (AudioFile file : files) {
      sum += file.contentLength;
    }
    return sum;
  }

  /**
   * Returns true for an empty list. After one file is not downloaded, the result stays false.
   */
  public boolean getAllDownloaded() {
    boolean allDownloaded = true;

    for (AudioFile file : files) {
      allDownloaded = allDownloaded && file.downloaded;
    }
    return allDownloaded;
  }
}
