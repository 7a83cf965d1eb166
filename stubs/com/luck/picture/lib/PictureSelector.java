/*
 * Stand-in for the album picker library's PictureSelector: a small replacement written from
 * BaseWebActivity's calls. forResult hands on to the system's own picker (ACTION_GET_CONTENT);
 * obtainMultipleResult turns what it returned into LocalMedia (file path, MIME type, video
 * duration, compressed JPEG copy of images).
 */
package com.luck.picture.lib;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.entity.LocalMedia;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class PictureSelector {

    // obtainMultipleResult is static and called on a worker thread, so the settings of the last
    // picker built are kept here.
    private static Context sContext;
    private static boolean sCompress;
    private static int sMaxSelectNum = Integer.MAX_VALUE;

    private final Activity activity;
    private int mediaType;
    private int selectionMode = 1;

    private PictureSelector(Activity activity) {
        this.activity = activity;
    }

    public static PictureSelector create(Activity activity) {
        sContext = activity.getApplicationContext();
        sCompress = false;
        sMaxSelectNum = Integer.MAX_VALUE;
        return new PictureSelector(activity);
    }

    public PictureSelector openGallery(int mediaType) {
        this.mediaType = mediaType;
        return this;
    }

    // The system picker has no theme, camera, preview, grid or compression-grade options, so
    // these are accepted and ignored.
    public PictureSelector theme(int themeResId) {
        return this;
    }

    public PictureSelector isCamera(boolean camera) {
        return this;
    }

    public PictureSelector previewImage(boolean preview) {
        return this;
    }

    public PictureSelector previewVideo(boolean preview) {
        return this;
    }

    public PictureSelector imageSpanCount(int count) {
        return this;
    }

    public PictureSelector compressGrade(int grade) {
        return this;
    }

    public PictureSelector compressMode(int mode) {
        return this;
    }

    /** 1 single, 2 multiple. */
    public PictureSelector selectionMode(int mode) {
        this.selectionMode = mode;
        return this;
    }

    /** The system picker can't be limited, so obtainMultipleResult keeps the first num items. */
    public PictureSelector maxSelectNum(int num) {
        sMaxSelectNum = num;
        return this;
    }

    public PictureSelector compress(boolean compress) {
        sCompress = compress;
        return this;
    }

    public void forResult(int requestCode) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        if (mediaType == PictureMimeType.ofImage()) {
            intent.setType("image/*");
        } else if (mediaType == PictureMimeType.ofVideo()) {
            intent.setType("video/*");
        } else {
            intent.setType("*/*");
            intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"});
        }
        if (selectionMode == 2) {
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }
        activity.startActivityForResult(intent, requestCode);
    }

    /** Items the picker could not hand over are left out (and logged). */
    public static List<LocalMedia> obtainMultipleResult(Intent data) {
        List<LocalMedia> list = new ArrayList<LocalMedia>();
        if (data == null) {
            return list;
        }
        List<Uri> uris = new ArrayList<Uri>();
        ClipData clip = data.getClipData();
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) {
                uris.add(clip.getItemAt(i).getUri());
            }
        } else if (data.getData() != null) {
            uris.add(data.getData());
        }
        for (int i = 0; i < uris.size() && list.size() < sMaxSelectNum; i++) {
            try {
                list.add(toLocalMedia(uris.get(i), i));
            } catch (IOException e) {
                Log.v("MyLog", "PictureSelector: " + uris.get(i) + " " + e);
            }
        }
        return list;
    }

    private static LocalMedia toLocalMedia(Uri uri, int index) throws IOException {
        String mime = null;
        String path;
        if ("file".equals(uri.getScheme())) {
            path = uri.getPath();
        } else {
            mime = sContext.getContentResolver().getType(uri);
            String ext = mime == null ? null : MimeTypeMap.getSingleton().getExtensionFromMimeType(mime);
            // A content Uri has no file path, so its bytes are copied to a new file in the cache
            // dir named by time and index. The real library hands back the path of the media file
            // itself and makes no copy.
            File file = new File(sContext.getCacheDir(), "pick_" + System.currentTimeMillis() + "_" + index + (ext == null ? "" : "." + ext));
            InputStream in = sContext.getContentResolver().openInputStream(uri);
            if (in == null) {
                throw new IOException("no stream");
            }
            copy(in, new FileOutputStream(file));
            path = file.getPath();
        }
        if (mime == null) {
            int dot = path.lastIndexOf('.');
            if (dot >= 0) {
                mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(path.substring(dot + 1).toLowerCase());
            }
        }
        long duration = 0;
        String compressPath = path;
        // The video duration is read from the file with MediaMetadataRetriever, and it is 0 when
        // that fails. Images get a JPEG copy only when compress(true) was set on the last picker
        // built.
        if (PictureMimeType.isVideo(mime)) {
            duration = videoDuration(path);
        } else if (sCompress) {
            compressPath = compressImage(path, index);
        }
        return new LocalMedia(path, mime, duration, compressPath);
    }

    private static long videoDuration(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String ms = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return ms == null ? 0 : Long.parseLong(ms);
        } catch (RuntimeException e) {
            Log.v("MyLog", "PictureSelector: no duration for " + path + " " + e);
            return 0;
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /** A JPEG copy at quality 80 in the cache dir, named apart by the item's index; the original path when it can't be decoded. */
    private static String compressImage(String path, int index) throws IOException {
        InputStream in = new FileInputStream(path);
        Bitmap bitmap;
        try {
            bitmap = BitmapFactory.decodeStream(in);
        } finally {
            in.close();
        }
        if (bitmap == null) {
            return path;
        }
        String name = new File(path).getName();
        int dot = name.lastIndexOf('.');
        File out = new File(sContext.getCacheDir(), "compress_" + index + "_" + (dot > 0 ? name.substring(0, dot) : name) + ".jpg");
        OutputStream os = new FileOutputStream(out);
        try {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, os);
        } finally {
            os.close();
        }
        return out.getPath();
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
        } finally {
            in.close();
            out.close();
        }
    }
}
