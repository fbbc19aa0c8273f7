package com.norritia.musicplayer;

class PlaybackSlot {
	final PlaybackController controller;

	PlaybackSlot(PlaybackController playbackController){
		controller=playbackController; 

	}
    public TrackDetails track;
    public boolean prepared, released;
    int duration, position, bufferPercent;

    public boolean isPlayable() {
        return prepared && !released;
    }

    /**
     * Ready when fully buffered, or when not playable at all, so unprepared or released slots
     * never block.
     */
    public boolean isReady() {
        return !isPlayable() || bufferPercent == 100;
    }
}
