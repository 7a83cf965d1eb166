/*
 * A dialog that plays audio from a URL while a frame animation runs, and closes itself when
 * playback ends. The animation starts in show. Both hide and dismiss stop the animation and
 * release the MediaPlayer, so either one ends playback.
 */
package com.dortalin.android_web.controllers.customs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.dortalin.android_web.R;

import java.io.IOException;

public class AudioDialog extends Dialog {

  private ImageView img_anim;
  private AnimationDrawable anim;
  private MediaPlayer mediaPlayer;

  public AudioDialog(Context context) {
    super(context, R.style.AppDialog);
    View view = getLayoutInflater().inflate(R.layout.layout_audio, null);
    img_anim = (ImageView) view.findViewById(R.id.img_anim);
    setContentView(view);
    // The frame animation is set as the image background. It only runs between show and hide or
    // dismiss.
    anim = (AnimationDrawable) context.getResources().getDrawable(R.drawable.anim_yybf);
    img_anim.setBackground(anim);
  }

  /**
   * The back key is ignored. The dialog closes only when playback completes or fails to start, or
   * when hide/dismiss is called.
   */
  @Override
  public void onBackPressed() {
  }

  /**
   * Preparation is synchronous, and the prepared listener starts playback. On IOException the
   * stack trace is printed, nothing plays and the dialog is dismissed.
   */
  public void setURL(String url) {
    try {
      mediaPlayer = new MediaPlayer();
      mediaPlayer.setDataSource(getContext(), Uri.parse(url));
      mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
          dismiss();
        }
      });
      mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
          // Because prepare() below is synchronous, this listener fires during setURL, so playback
          // begins as soon as the data is ready.
          mediaPlayer.start();
        }
      });
      mediaPlayer.prepare();

    } catch (IOException e) {
      e.printStackTrace();
      dismiss();
    }
  }

  @Override
  public void show() {
    super.show();
    anim.start();
  }

  @Override
  public void hide() {
    anim.stop();
    // After release, the field is nulled so a later hide or dismiss skips the player.
    if (mediaPlayer != null) {
      if (mediaPlayer.isPlaying()) {
        mediaPlayer.stop();
      }
      mediaPlayer.release();
      mediaPlayer = null;
    }
    super.hide();
  }

  @Override
  public void dismiss() {
    anim.stop();
    if (mediaPlayer != null) {
      if (mediaPlayer.isPlaying()) {
        mediaPlayer.stop();
      }
      mediaPlayer.release();
      mediaPlayer = null;
    }
    super.dismiss();
  }

}
