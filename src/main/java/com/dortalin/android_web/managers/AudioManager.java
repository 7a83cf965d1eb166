/*
 * Plays one audio URI at a time with a MediaPlayer. Each playAudio call releases any previous
 * player, builds a new one, prepares it synchronously and starts it once prepared. Normal
 * completion or an IOException while opening releases it again, and the caller's IAudio hears only
 * of normal completion.
 */
package com.dortalin.android_web.managers;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.IOException;

/**
 * 完整的音频类
 */
public class AudioManager {
    private Context mContext;
    /**
     * Null whenever no player is held; stopAudio releases it and clears it back to null.
     */
    private MediaPlayer mediaPlayer;

    public AudioManager(Context context) {
        mContext = context;
    }

    public void playAudio(String uri, final IAudio listener){
        stopAudio();
        try {
            if (mediaPlayer == null) {
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setDataSource(mContext, Uri.parse(uri));
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        // Releases the player before notifying, so the listener may start the next
                        // track by calling playAudio.
                        stopAudio();
                        listener.onPlayComplete();
                    }
                });
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mediaPlayer.start();
                    }
                });
                mediaPlayer.prepare();//prepare之后自动播放
            } else {
                mediaPlayer.setDataSource(mContext, Uri.parse(uri));
            }
        } catch (IOException e) {
            e.printStackTrace();
            stopAudio();// 打不开的播放器不保留
        }
    }

    public void stopAudio(){
        if (mediaPlayer != null){
            if (mediaPlayer.isPlaying()){
                mediaPlayer.stop();
            }
            // Released even when not playing, freeing its native resources; a released player
            // cannot be reused, hence the reset to null.
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    public interface IAudio{
        void onPlayComplete();
    }
}
