/*
 * Plain holder for one row of a browsed folder listing.
 */
package com.norritia.musicplayer;

class FileEntry
{
    String name;
    String mimeType;
    String extension;
    String sortName;
    long size;
    long modified;
    boolean isFolder;
    boolean isSelected;
    int songId;
}
