package com.norritia.musicplayer;

/**
 * An enumeration of the kinds of items in the list
 */
enum ItemKind {
    /** Musician or performing group */
    ARTIST,
    /** Compilation of songs released together */
    ALBUM,
    /** Song category */
    GENRE,
    /** A single song track */
    SONG
}
