package com.norritia.musicplayer;

/** This is the communication interface used by the shutdown timer dialog. */
interface TimerListener {

	/** This is called by the shutdown timer dialog to notify the caller that the timer has been changed. */
	void onTimerChanged();
}
