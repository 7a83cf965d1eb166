/*
 * Static file helpers: string key-values in one private SharedPreferences file, paths under the
 * app's files directory, recursive size and delete, base64 conversions and JPEG writes. Most
 * failures are logged or printed and end in 0, "", null or a plain return.
 */
package com.dortalin.android_web.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileTool {

    /**
     * 永久数据的存储名
     */
    private static final String PERMANENT_NAME = "permanent_data";

    /**
     * 存储到文件（重启后仍在）
     */
    public static void savePermanentData(Context context, String key, String value) {
        SharedPreferences sp = context.getSharedPreferences(PERMANENT_NAME, Context.MODE_PRIVATE);
        // commit writes before returning; its success flag is not checked.
        sp.edit().putString(key, value).commit();
    }

    /**
     * 读取存储的数据，没有时为""
     */
    public static String getPermanentData(Context context, String key) {
        SharedPreferences sp = context.getSharedPreferences(PERMANENT_NAME, Context.MODE_PRIVATE);
        // A missing key and a stored empty string both come back as "".
        return sp.getString(key, "");
    }

    /**
     * App自己存储目录下的文件，如 cache/photo/x.jpg
     */
    public static File getDiskFileDir(Context context, String relativePath) {
        // Nothing is created: cache/photo/x.jpg names that path under the files directory whether
        // or not it exists.
        return new File(context.getFilesDir(), relativePath);
    }

    /**
     * 文件大小，文件夹为其中所有文件之和
     */
    public static long getFileSize(String path) {
        return getFileSize(new File(path));
    }

    /**
     * Missing paths and unlistable folders count 0; files of 1000 and 234 bytes under one folder
     * give 1234.
     */
    private static long getFileSize(File file) {
        if (!file.exists()) {
            return 0;
        }
        if (file.isFile()) {
            return file.length();
        }
        long size = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += getFileSize(child);
            }
        }
        return size;
    }

    /**
     * 删除文件或整个文件夹
     */
    public static void deleteFolder(String path) {
        deleteFile(new File(path));
    }

    private static void deleteFile(File file) {
        // Children go first because File.delete fails on a folder that is not empty.
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteFile(child);
                }
            }
        }
        // A missing path is skipped; a failed delete is only logged.
        if (file.exists() && !file.delete()) {
            Log.v("MyLog", "删除失败:" + file.getPath());
        }
    }

    /**
     * 路径的最后一段
     */
    public static String getFileName(String path) {
        // With no slash, lastIndexOf gives -1 and the whole path returns; a trailing slash gives
        // "".
        return path.substring(path.lastIndexOf("/") + 1);
    }

    /**
     * 文件的输入流，文件不存在时为null
     */
    public static InputStream getFileInputStream(String path) {
        try {
            // The caller must close the returned stream.
            return new FileInputStream(path);
        } catch (FileNotFoundException e) {
            Log.v("MyLog", "文件不存在:" + path);
            return null;
        }
    }

    /**
     * base64转输入流（可带 data:...;base64, 前缀）
     */
    public static InputStream base64ToInputStream(String base64) {
        int comma = base64.indexOf(",");
        // The prefix is cut only for data: strings, so data:image/png;base64,XYZ keeps XYZ; a
        // plain string decodes whole.
        if (base64.startsWith("data:") && comma >= 0) {
            base64 = base64.substring(comma + 1);
        }
        byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
        return new ByteArrayInputStream(bytes);
    }

    /**
     * 图片文件转base64（data:image/jpg;base64,…），无法解码时为""
     */
    public static String bitmapFileToBase64(String path) {
        // The isFile check keeps folders and missing paths from the decoder, which returns null
        // for anything it cannot read.
        Bitmap bitmap = new File(path).isFile() ? BitmapFactory.decodeFile(path) : null;
        if (bitmap == null) {
            Log.v("MyLog", "图片无法解码:" + path);
            return "";
        }
        String base64 = ImageTool.bitmapToBase64(bitmap);
        // Recycled once encoded, releasing its pixels; the bitmap must not be used afterwards.
        bitmap.recycle();
        return base64;
    }

    /**
     * 保存jpeg数据到文件
     */
    public static void saveImageToFile(byte[] jpegData, File file) {
        FileOutputStream fos = null;
        try {
            // Overwrites an existing file; a missing parent folder ends in a printed
            // FileNotFoundException.
            fos = new FileOutputStream(file);
            fos.write(jpegData);
            fos.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            closeQuietly(fos);
        }
    }

    /**
     * 保存图片到文件（jpeg）
     */
    public static void saveImageToFile(Bitmap bitmap, File file) {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            // Quality 100 is the JPEG maximum; compress's boolean result is ignored.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            closeQuietly(fos);
        }
    }

    /**
     * Runs from finally, so the stream is closed even after a failed write.
     */
    private static void closeQuietly(FileOutputStream fos) {
        if (fos != null) {
            try {
                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
