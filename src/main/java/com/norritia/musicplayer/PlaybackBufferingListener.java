/*
 * Copies buffering progress from the media player into the controller's pending state, dropping
 * updates while none is pending.
 */
package com.norritia.musicplayer;

import android.media.MediaPlayer;

class PlaybackBufferingListener implements MediaPlayer.OnBufferingUpdateListener {
	final PlaybackController controller;
	
	PlaybackBufferingListener(PlaybackController playbackController){
		this.controller=playbackController;
	}
	
    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        if (controller.pendingState != null)
            controller.pendingState.bufferPercent = percent;
    }
}
