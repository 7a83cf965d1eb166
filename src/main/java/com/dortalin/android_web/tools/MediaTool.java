/*
 * Media helpers. getVideoThumbnail takes one frame from a local or remote video and scales it so
 * its longer side is at most 512 pixels. clipVideo builds an ffmpeg argument list that cuts a time
 * range into a re-encoded 960x540 file, and FFmpegCmd runs it.
 */
package com.dortalin.android_web.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;

import cn.lineshine.ffmpeg.FFmpegCmd;

import java.util.Hashtable;

public class MediaTool {
    /**获取视频缩略图 */
    public static Bitmap getVideoThumbnail(String videoPath)
    {
        Bitmap bitmap = null;
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try
        {
            // Remote videos go through the overload that takes headers, here an empty table.
            if(videoPath.startsWith("http://") || videoPath.startsWith("https://"))
            {
                Hashtable<String,String> headers = new Hashtable<String,String>();
                mmr.setDataSource(videoPath, headers);
            }
            else
            {
                mmr.setDataSource(videoPath);
            }

            // -1 asks the retriever for a representative frame rather than one at a set time. Any
            // RuntimeException leaves bitmap null, and the method returns null.
            bitmap = mmr.getFrameAtTime(-1);

        }
        catch (RuntimeException ex){}
        finally
        {
            try
            {
                mmr.release();
            }
            catch (Exception ex) {}
        }

        if (bitmap == null)
        {
            return null;
        }

        int outWidth = bitmap.getWidth();
        int outHeight = bitmap.getHeight();

        // 长边超过512时等比缩放
        int max = Math.max(outWidth, outHeight);
        // Example: 1920x1080 gives scale 512/1920 ≈ 0.267 and an output of 512x288; 400x300 is
        // returned unscaled.
        if (max > 512)
        {
            float scale = 512f / max;
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(outWidth * scale), Math.round(scale * outHeight), true);
        }

        return bitmap;
    }
    //剪切本地视频
    public static void clipVideo(Context context, String path, String localPath, double startTime, double during, FFmpegCmd.IFFmpegCmd iFFmpegCmd){
        // Seeks to startTime, keeps during seconds, re-encodes video at 1600k and 960x540, copies
        // the audio, and overwrites localPath through -y.
        String[] cmd = {"ffmpeg", "-ss", startTime+"", "-t", during+"", "-i", path, "-b", "1600k", "-s", "960x540", "-acodec", "copy", "-y", localPath};
        FFmpegCmd.cmd(context, cmd, iFFmpegCmd);
    }

    /**播放本地音频*/
    public static void playAudio(){
        MediaPlayer mediaPlayer = new MediaPlayer();
    }
}
