/*
 * Plain holder for a cover's file name, size, title and URL.
 */
package com.cyrovan.gsonmodel;

public class Cover {
  public String fileName;
  public String fileSize;
  public String title;
  public String url;
}
