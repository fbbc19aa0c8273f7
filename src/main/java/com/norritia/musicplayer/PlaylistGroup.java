package com.norritia.musicplayer;

/**
 * A playlist with its equalizer preset, song count and total time.
 */
public class PlaylistGroup {
	public final int id;
	public final String name;
	public final int equalizerId;
	public final int songCount;
	public final String duration;

	public PlaylistGroup(int id, String name, int equalizerId, int songCount, String duration) {
		this.id = id;
		this.name = name;
		this.equalizerId = equalizerId;
		this.songCount = songCount;
		this.duration = duration;
	}
}
