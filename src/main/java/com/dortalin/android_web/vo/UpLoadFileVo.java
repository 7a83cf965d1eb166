/*
 * Holds the upload details: type, file type tag, path, stream and position.
 */
package com.dortalin.android_web.vo;

import java.io.InputStream;

public class UpLoadFileVo {
 public int type;
 /**
  * Defaults to "user-tcp" unless a caller assigns another value.
  */
 public String FILE_TYPE="user-tcp";
 public String filePath;
 public InputStream inStream;
 public long pos;
}
