/*
 * When a player finishes preparing and the controller has set nextPrepared, chains it after the
 * service's current player and sets suppressCompletion.
 */
package com.norritia.musicplayer;

import android.media.MediaPlayer;

class PlaybackPreparedListener implements MediaPlayer.OnPreparedListener {
	final PlaybackController controller;

	PlaybackPreparedListener( PlaybackController playbackController ) {
		this.controller = playbackController;
	}

	@Override
	public void onPrepared( MediaPlayer mp ) {
		if (controller.nextPrepared) {
			controller.suppressCompletion = true;
			controller.service.mediaPlayer.setNextMediaPlayer( mp );
		}
	}
}
