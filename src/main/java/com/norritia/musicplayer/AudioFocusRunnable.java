/*
 * Applies one audio-focus change to the playback controller when run, so the change can be posted
 * to another thread as a Runnable. A permanent loss stops playback, a transient loss pauses and
 * sets pausedByFocus, and a can-duck loss lowers the volume of a playing player. A gain resumes
 * only a pause that focus caused, then restores full volume.
 */
package com.norritia.musicplayer;

import android.media.AudioManager;

class AudioFocusRunnable implements Runnable {
	final PlaybackController controller;
    int focusChange;

    public AudioFocusRunnable( PlaybackController playbackController, int focusChange ) {
    	this.controller = playbackController;
    	this.focusChange = focusChange;
    }

    @Override
    public void run() {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                // Without a player there is nothing to resume or restore, so a gain is ignored.
                if (controller.service.mediaPlayer != null) {
                    if (controller.pausedByFocus)
                        controller.resume();
                    // Undo ducking: ducked marks that the volume was dropped to 0.1 on a can-duck
                    // loss.
                    if (controller.ducked) {
                        controller.service.mediaPlayer.setVolume(1.0f, 1.0f);
                        controller.ducked = false;
                    }
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
            	controller.stopPlayback();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                // Skipping this when already paused keeps pausedByFocus false after a user pause,
                // so a later gain does not resume it.
                if (MainApp.isPlaybackActive && !MainApp.isPaused) {
                	controller.pausedByFocus = true;
                	controller.pause();
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                if (controller.service.mediaPlayer != null && controller.service.mediaPlayer.isPlaying()) {
                    controller.service.mediaPlayer.setVolume(0.1f, 0.1f);
                    controller.ducked = true;
                }
                break;
        }
    }
}
