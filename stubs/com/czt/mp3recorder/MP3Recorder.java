/*
 * Stand-in for the MP3 recorder library's MP3Recorder (the real one records the microphone, a
 * device this host lacks): a small replacement written from RecordDialog's calls. It hears
 * nothing, so every volume it reports is 0, and stop() writes a silent MP3 (96-byte MPEG-1
 * Layer III frames, 32 kbit/s, 48 kHz mono, 24 ms each) as long as the recording lasted.
 */
package com.czt.mp3recorder;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class MP3Recorder {

    public interface IRecordListener {
        void onVolume(int volume);

        void onFinish(String path);
    }

    private static final int MAX_VOLUME = 2000;
    private static final int FRAME_MS = 24;
    private static final int FRAME_SIZE = 96;

    private final File file;
    private IRecordListener listener;
    private FileOutputStream out;
    private volatile boolean recording;
    private long startTime;
    private int volume;

    public MP3Recorder(File file) {
        this.file = file;
    }

    public void setOnRecordListener(IRecordListener listener) {
        this.listener = listener;
    }

    public void start() throws IOException {
        if (recording) {
            return;
        }
        out = new FileOutputStream(file);
        startTime = SystemClock.uptimeMillis();
        recording = true;
        // The volume goes to the main thread, where the listener updates its view.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (recording) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (recording && listener != null) {
                                listener.onVolume(volume);
                            }
                        }
                    });
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }).start();
    }

    public void stop() {
        if (!recording) {
            return;
        }
        recording = false;
        try {
            byte[] frame = new byte[FRAME_SIZE];
            // Frame header: sync, MPEG-1 Layer III without CRC, 32 kbit/s, 48 kHz, mono. The zeroed
            // side information and main data decode as silence.
            frame[0] = (byte) 0xFF;
            frame[1] = (byte) 0xFB;
            frame[2] = (byte) 0x14;
            frame[3] = (byte) 0xC0;
            long frames = (SystemClock.uptimeMillis() - startTime) / FRAME_MS + 1;
            for (long i = 0; i < frames; i++) {
                out.write(frame);
            }
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        if (listener != null) {
            listener.onFinish(file.getPath());
        }
    }

    public void cancel() {
        if (!recording) {
            return;
        }
        recording = false;
        try {
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        file.delete();
    }

    public boolean isRecording() {
        return recording;
    }

    public int getVolume() {
        return volume;
    }

    public int getMaxVolume() {
        return MAX_VOLUME;
    }
}
