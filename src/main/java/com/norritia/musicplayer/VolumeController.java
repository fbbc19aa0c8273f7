/*
 * Shows the owning fragment's volume bar and applies seek bar drags to the music stream. Message 1
 * on this handler hides the bar: show schedules it for 4 seconds later, touching the bar cancels
 * it so the bar stays up while dragging, and releasing schedules it for 2 seconds later. The
 * volume only changes while a touch is tracked, so the setProgress call in show does not change
 * the volume.
 */
package com.norritia.musicplayer;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.SeekBar;

/**
 * Volume control helper class
 */
class VolumeController extends Handler implements SeekBar.OnSeekBarChangeListener {
    final PlayerFragment owner;
    private final AudioManager audioManager;
    private final int maxVolume;
    /**
     * True between touch start and stop; onProgressChanged acts only while it is set.
     */
    private boolean tracking = false;

    /**
     * Create the controller
     * @param owner Parent fragment
     * @param context Application or activity context
     */
    public VolumeController(PlayerFragment owner, Context context) {
        this.owner = owner;
        this.audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        // Upper bound for the seek bar and for any progress that is applied.
        this.maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    /** Show the volume control.*/
    public void show() {
        // Max is set before progress so the current volume is not clamped to an older, smaller
        // max.
        owner.volumeSeekBar.setMax(maxVolume);
        owner.volumeSeekBar.setOnSeekBarChangeListener(this);
        int audioVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        owner.volumeSeekBar.setProgress(audioVolume);
        owner.volumeText.setText(Integer.toString(audioVolume));
        owner.volumeBar.setVisibility(View.VISIBLE);
        sendEmptyMessageDelayed(1, 4000);
    }

    /** Hide the volume control.*/
    public void hide() {
        // Drops any pending timed hide so it does not fire after this hide.
        removeMessages(1);
        owner.volumeBar.setVisibility(View.GONE);
    }

    @Override
    public void handleMessage(Message message) {
        hide();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        ///Stop hiding volume bar
        removeMessages(1);
        tracking = true;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        tracking = false;
        sendEmptyMessageDelayed(1, 2000);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // With max 15, dragging to 10 shows "10" and sets the volume to 10; flags 0 means no
        // system volume panel or sound.
        if (tracking && fromUser && (progress >= 0 && progress <= maxVolume)) {
            owner.volumeText.setText(Integer.toString(progress));
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
        }
    }
}
