/*
 * Checks how a search string is matched against track titles. Each test saves a few tracks that
 * differ only in title, runs queryTracks on the title column and compares the titles the cursor
 * returns, in the cursor's order. The first test covers wildcards, anchors and characters that
 * must match literally, and the second covers the exact-search preference.
 */
package com.norritia.musicplayer;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The rules by which the search box of the library tabs reads a query (MusicInfoDatabase.queryTracks). */
@RunWith(RobolectricTestRunner.class)
public class BrowseQueryTest {
	private final ServiceHost host = new ServiceHost();
	private final MusicInfoDatabase db = MusicInfoDatabase.getInstance();

	@After
	public void tearDown() throws Exception {
		host.destroy();
	}

	@Test
	public void wildcardsAnchorsAndLiteralCharacters() {
		for (String title : new String[] { "100% Pure", "1000 Days", "A_B", "AxB", "AC\\DC", "ACDC", "Blue", "Glue Sky" })
			add(title);
		// A lone * matches all eight titles.
		assertEquals("[100% Pure, 1000 Days, A_B, AC\\DC, ACDC, AxB, Blue, Glue Sky]", titles("*"));
		// ? stands for exactly one character, and an unanchored pattern may match anywhere, so
		// Glue Sky matches through its first word.
		assertEquals("[Blue, Glue Sky]", titles("?lue"));
		assertEquals("[Glue Sky]", titles("g*y"));
		// ^ pins the pattern to the start of the title, so Glue Sky is skipped; $ does the same
		// for the end, so sky$ keeps only the title ending in Sky.
		assertEquals("[Blue]", titles("^bl"));
		assertEquals("[Glue Sky]", titles("sky$"));
		// With both anchors the whole title would have to be lue, and no title is.
		assertEquals("[]", titles("^lue$"));
		// %, _ and \ typed by the user are plain characters
		assertEquals("[100% Pure]", titles("100%"));
		// If _ were a one-character wildcard, AxB would match too; the lower-case query still
		// finds A_B, so case is ignored.
		assertEquals("[A_B]", titles("a_b"));
		// The Java literal is c\d with a single backslash, so ACDC does not match.
		assertEquals("[AC\\DC]", titles("c\\d"));
	}

	@Test
	public void exactSearchPreferenceAnchorsAtTheStart() {
		for (String title : new String[] { "Blue", "Glue Sky" })
			add(title);
		assertEquals("[Blue, Glue Sky]", titles("lue"));
		// With the exact-search preference on, a plain query is anchored at the start of the
		// title: lue finds nothing, while gl finds Glue Sky.
		MainApp.setPrefBoolean(MainApp.appContext.getString(R.string.pref_search_opt), true);
		assertEquals("[]", titles("lue"));
		assertEquals("[Glue Sky]", titles("gl"));
		// A leading * lifts the start anchor again.
		assertEquals("[Blue, Glue Sky]", titles("*lue"));
	}

	private void add(String title) {
		TrackInfo track = new TrackInfo();
		track.title = title;
		track.artist = track.album = track.genre = track.albumArtist = track.year = "";
		track.file.deviceId = 1;
		// The path is built from the title, so each saved track has a file of its own.
		track.file.filePath = "/" + title + ".mp3";
		track.file.fileSize = 1;
		db.saveTrackInfo(track, 0);
	}

	private String titles(String query) {
		List<String> titles = new ArrayList<>();
		// Column 0 of the cursor holds the title, and try-with-resources closes the cursor.
		try (Cursor cursor = db.queryTracks("title", 0, query, 0, false)) {
			while (cursor.moveToNext())
				titles.add(cursor.getString(0));
		}
		return titles.toString();
	}
}
