/*
 * Shows a modal dialog that records an MP3 file as soon as it is shown. While recording it drives
 * a volume meter and counts elapsed seconds. Recording ends on the stop or cancel button, the back
 * key, or a delayed auto-stop. Results go out as local broadcasts with action "listener" and
 * listenerName "record": errCode "0" with the file path and second count when the recorder
 * finishes, or errCode "1" when start fails. The Timer counter, the recorder and the delayed
 * runnable are shared state that each ending path tears down.
 */
package com.dortalin.android_web.controllers.customs;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.czt.mp3recorder.MP3Recorder;
import com.dortalin.android_web.R;
import com.dortalin.android_web.cast.AppType;
import com.dortalin.android_web.tools.FileTool;
import com.dortalin.android_web.tools.TimerTool;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 录音对话框
 *
 */

public class RecordDialog extends Dialog {

    /**
     * Counts seconds on its own background thread, and is null whenever no count runs, which
     * startTime checks.
     */
    private Timer timer;
    /**
     * Written by the Timer thread and read when the finish result is built, hence volatile.
     */
    private volatile int count;
    private RecordVolume recordVolume;
    private MP3Recorder mp3Recorder;
    private String filePath;

    public RecordDialog(Context context) {
        super(context, R.style.AppDialog);
        // Only the stop and cancel buttons, the back key or a failed start may close the dialog,
        // so recording is always ended first.
        setCanceledOnTouchOutside(false);
        View view = getLayoutInflater().inflate(R.layout.layout_record, null);
        setContentView(view);

        recordVolume = view.findViewById(R.id.recordVolume);
        TextView txt_stop = view.findViewById(R.id.txt_stop);
        TextView txt_cancel = view.findViewById(R.id.txt_cancel);

        txt_stop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopRecorder();
                dismiss();
            }
        });

        txt_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelRecorder();
                dismiss();
            }
        });
    }

    @Override
    public void show() {
        super.show();
        // Recording starts on every show, once the window is up, and each start creates a new file
        // and recorder.
        startRecorder(getContext());
    }

    @Override
    public void onBackPressed() {
        cancelRecorder();
        dismiss();
    }

    /*------------停止录音------------*/

    private void stopRecorder() {
        recordVolume.removeCallbacks(runnable);
        // The isRecording check makes a second end call, e.g. after the auto-stop already ran,
        // leave the recorder alone.
        if (mp3Recorder != null && mp3Recorder.isRecording()) {
            mp3Recorder.stop();
        }
        endTime();
    }

    /*------------取消录音------------*/

    private void cancelRecorder() {
        recordVolume.removeCallbacks(runnable);
        if (mp3Recorder != null && mp3Recorder.isRecording()) {
            // Same as stopRecorder except that the recorder is cancelled rather than stopped.
            mp3Recorder.cancel();
        }
        endTime();
    }

    /*-------------开始录音-----------*/

    private void startRecorder(Context context) {
        // The path is relative and FileTool.getDiskFileDir resolves it for this context.
        filePath = "cache/audio/" + TimerTool.getIdentif() + ".mp3";
        File file = FileTool.getDiskFileDir(context, filePath);
        // The recorder writes straight into this file, so its folder must exist before start.
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        mp3Recorder = new MP3Recorder(file);
        mp3Recorder.setOnRecordListener(new MP3Recorder.IRecordListener() {
            @Override
            public void onVolume(int preVolume) {
                // Scales the current level to the meter's volumeNum steps: a volume of 45 with a
                // maximum of 90 and volumeNum 10 sets 5.
                recordVolume.setVolume(mp3Recorder.getVolume() * recordVolume.volumeNum / mp3Recorder.getMaxVolume());
            }

            @Override
            public void onFinish(String filePath) {
                // Reports success with the path the recorder passes back and the seconds counted
                // so far.
                try {
                    JSONObject object = new JSONObject();
                    object.put("filePath", filePath);
                    object.put("time", count);

                    Intent intent = new Intent("listener");
                    intent.putExtra("listenerName", "record");
                    intent.putExtra("data", object.toString());
                    intent.putExtra("errCode", "0");
                    intent.putExtra("errMsg", "调用录音成功");
                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        try {
            // Counting starts just before the recorder so the time covers the whole take.
            startTime();
            mp3Recorder.start();
            // Recording stops by itself after the audio limit, one minute. stopRecorder and
            // cancelRecorder remove this callback first, so it never fires on a recorder the user
            // already ended.
            recordVolume.postDelayed(runnable, AppType.AUDIO_LIMIT);
        } catch (IOException e) {
            e.printStackTrace();
            // Nothing records: the dialog closes and the page is told.
            cancelRecorder();
            dismiss();
            Intent intent = new Intent("listener");
            intent.putExtra("listenerName", "record");
            intent.putExtra("errCode", "1");
            intent.putExtra("errMsg", "调用录音失败");
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
        }
    }

    /*------------计数------------*/

    private void startTime() {
        // The task runs at once and then each second, so count is one above the whole seconds
        // elapsed: stopping 2.5 seconds in leaves ticks at 0, 1 and 2, giving 3.
        count = 0;
        // Keeps a second Timer from being made if counting is started while one runs.
        if (timer == null) {
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    count++;
                }
            }, 0, 1000);
        }
    }

    private void endTime() {
        if (timer != null) {
            timer.cancel();
            // A cancelled java.util.Timer cannot schedule again, so it is dropped and startTime
            // builds a new one.
            timer = null;
        }
    }

    /*-----------一分钟后自动结束-------------*/

    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // Ends like the stop button, with stop rather than cancel, but does not dismiss the
            // dialog.
            if (mp3Recorder != null && mp3Recorder.isRecording()) {
                mp3Recorder.stop();
                endTime();
            }
        }
    };

}
