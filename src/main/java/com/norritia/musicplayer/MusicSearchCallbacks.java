/*
 * Receives the query, device id, sort code and sort direction whenever the music search menu's
 * state changes.
 */
package com.norritia.musicplayer;

interface MusicSearchCallbacks {
    public void setQuery(String value);

    public void setCategory(int value);

    public void setSortMode(int value);

    public void setDescending(boolean value);
}
