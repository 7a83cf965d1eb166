/*
 * Stand-in for the FFmpeg wrapper library's FFmpegCmd: a small replacement written from
 * MediaTool.clipVideo's call. It runs the command array (it starts with "ffmpeg") as Debian's
 * ffmpeg program on a new thread and reports success() or error(exit code) on the main thread;
 * error(-1) when the program can't be started.
 */
package cn.lineshine.ffmpeg;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class FFmpegCmd {

    public interface IFFmpegCmd {
        void success();

        void error(int code);
    }

    public static void cmd(Context context, final String[] cmd, final IFFmpegCmd iFFmpegCmd) {
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                int code;
                try {
                    Process process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
                    // ffmpeg writes its progress to stderr; it is read away so the pipe never fills.
                    InputStream in = process.getInputStream();
                    byte[] buf = new byte[4096];
                    while (in.read(buf) != -1) {
                    }
                    in.close();
                    code = process.waitFor();
                } catch (IOException e) {
                    e.printStackTrace();
                    code = -1;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    code = -1;
                }
                Log.v("MyLog", "FFmpegCmd " + Arrays.toString(cmd) + " exit " + code);
                final int exitCode = code;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (exitCode == 0) {
                            iFFmpegCmd.success();
                        } else {
                            iFFmpegCmd.error(exitCode);
                        }
                    }
                });
            }
        }).start();
    }
}
