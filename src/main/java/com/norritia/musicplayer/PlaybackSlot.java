package com.norritia.musicplayer;

class PlaybackSlot {
	final PlaybackController controller;

	PlaybackSlot(PlaybackController playbackController){
		controller=playbackController; 

	}
    public TrackDetails track;
    public boolean streamed, cached;
    int queueIndex, songId, bufferPercent;

    public boolean isStreamed() {
        return streamed && !cached;
    }

    /**
     * True when fully buffered, or when not streamed at all, so local or cached slots
     * never block.
     */
    public boolean isBuffered() {
        return !isStreamed() || bufferPercent == 100;
    }
}
