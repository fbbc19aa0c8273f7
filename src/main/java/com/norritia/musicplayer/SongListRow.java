/*
 * Copies one song row out of a cursor by fixed column index: 0 title, 1 track number, 2 duration,
 * 3 artist, 4 id, 5 album, 6 art extension, 7 device; a duration of zero or less becomes an empty
 * string.
 */
package com.norritia.musicplayer;

import android.database.Cursor;

class SongListRow {
	public final int id;
	public final String title;
	public final String artist;
	public final String duration;
	public final int trackNumber;
	public final String albumTitle;
	public final String artExtension;
	public final int devId;

	SongListRow(Cursor row) {
		id = row.getInt(4);
		title = row.getString(0);
		artExtension = row.getString(6);
		trackNumber = row.getInt(1);
		devId = row.getInt(7);
		duration = (row.getInt(2) > 0 ? MusicInfoDatabase.formatDuration(row.getInt(2)) : "");
		artist = row.getString(3);
		albumTitle = row.getString(5);
	}
}
