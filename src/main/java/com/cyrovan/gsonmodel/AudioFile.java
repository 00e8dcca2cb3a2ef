/*
 * Describes one downloadable audio file of a bundle, with metadata, byte size, download flag and
 * local file location.
 */
package com.cyrovan.gsonmodel;

import java.io.File;
import java.net.URI;

public class AudioFile {
  public String fileName;
  public long contentLength;
  public int duration;
  public String id;
  public String label;
  public String group;
  public String _description;
  public String _label;
  public boolean downloaded;
  public File localFile;

  /**
   * Needs localFile to be set first, otherwise this throws a NullPointerException.
   */
  public URI getUri() {
    return localFile.toURI();
  }
}
