package com.norritia.musicplayer;

/**
 * An item in the music list
 */
class ListItem {
    /** The item's title */
    String title;
    /** The description text */
    String description;
    /** The track time or duration */
    String time;
    /** The song's track number */
    String track;
    /** The file name of the album art image (empty if none) */
    String imagePath;
    /** The type of this item */
    ItemKind kind;
}
