/*
 * Supplies the player list rows from the song ids of the playlist picked in an action bar spinner,
 * loading each song's details through the fragment's library and caching them by song id. reload
 * fills the playlists, the selected playlist, its song ids and device availability; refresh,
 * spinner selection and syncToPlayback then reset or move the list. setListView must come before
 * any call that scrolls the list. getView draws titles, stats, artwork and a status icon, and
 * while the list scrolls it reads artwork and cache status only from caches, redrawing once
 * scrolling stops. Each row's overflow button opens a popup whose choice is passed to the fragment
 * with the row's song id.
 */
package com.norritia.musicplayer;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.internal.widget.IcsAdapterView;
import com.actionbarsherlock.internal.widget.IcsAdapterView.OnItemSelectedListener;
import com.actionbarsherlock.util.SpinnerArrayAdapter;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.PopupMenu;
import com.actionbarsherlock.widget.SherlockSpinner;
import com.norritia.util.Triple;

import java.util.ArrayList;

/**
 * Adapter for the player list: the songs of the playlist chosen in the player's spinner.
 */
class SongListAdapter extends BaseAdapter
  implements View.OnClickListener, OnScrollListener, OnItemSelectedListener,
             PopupMenu.OnMenuItemClickListener {
    /**
     * Owning fragment; its library supplies playlists, songs, stats and cache status, and it
     * resolves equalizer names and menu actions.
     */
    private final PlayerFragment fragment;
    /**
     * Holds the playlist names in the same order as rows, so one spinner position indexes both.
     */
    private final ArrayAdapter<String> spinnerAdapter;
    private ListView listView;
    private SherlockSpinner playlistSpinner;
    /**
     * Playlists as the library returns them: first is the playlist id and second is the name shown
     * in the spinner.
     */
    private ArrayList<Triple<Integer, String, Integer>> rows;


    private int selectedPosition;   ///Spinner position of the currently selected playlist
    private int selectedId;         ///ID of currently selected playlist
    private int songIds[];          ///List of songs in the currently selected playlist
    /**
     * Song details keyed by song id; invalidateSong, setRating, refresh and a playlist change drop
     * entries so they are read again from the library.
     */
    private SparseArray<SongInfo> songCache;
    /**
     * Only values above 0 make the adapter scroll to this song.
     */
    private int targetSongId;       ///We have to set list selection to song selected in the playing playlist

    private final ArtworkCache artCache;
    /**
     * Cache status last read for each song id while the list was idle, reused while it scrolls;
     * nothing here clears it.
     */
    private final SparseArray<ItemState> statusCache;
    private final LayoutInflater inflater;
    /**
     * Indices are used directly: 0 is the default art, 1 and 2 are chosen by cacheState, and 3 is
     * the warning sign.
     */
    private final Drawable[] statusIcons;
    /**
     * Maps device id to whether that device's type is 0; loadSongInfo turns this into
     * SongInfo.available.
     */
    private SparseBooleanArray availability;

    /**
     * 0 means the normal title color has not been captured yet.
     */
    private int defaultTextColor;

    ///State variables
    private volatile boolean scrolling;
    /**
     * Set when a row is drawn during scrolling with art or status missing from the caches; the
     * idle redraw clears it.
     */
    private volatile boolean needsRefresh;

    /**
     * Time of the last touch scroll; flings do not update it, and shouldRefresh reads it.
     */
    private long lastScrollTime;

    /**
     * The playlist and song ids are only requests: an unknown playlist id falls back to the first
     * playlist, and the song is scrolled to later in attachSpinner.
     */
    public SongListAdapter(PlayerFragment fragment, int playlistId, int songId) {
        super();
        this.fragment = fragment;
        SherlockFragmentActivity activity = fragment.getSherlockActivity();

        ///Initialize default items
        artCache = ArtworkCache.getInstance(activity);
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        Resources resources = activity.getResources();
        statusIcons = new Drawable[] {
           resources.getDrawable(R.drawable.music_file),
           resources.getDrawable(R.drawable.status_download),
           resources.getDrawable(R.drawable.status_wifi),
           resources.getDrawable(R.drawable.status_warning)
        };

        ///Create the spinner adapter
        spinnerAdapter = new SpinnerArrayAdapter<String>(
           activity.getSupportActionBar().getThemedContext(),
           com.actionbarsherlock.R.layout.sherlock_spinner_item, new ArrayList<String>());
        spinnerAdapter.setDropDownViewResource(R.layout.sherlock_spinner_dropdown_item);
        
        statusCache = new SparseArray<ItemState>();
        songCache = new SparseArray<SongInfo>();

        selectedId = playlistId;
        targetSongId = songId;

        // spinnerAdapter starts empty here, so reload's appends give exactly one entry per
        // playlist.
        reload();
    }

    /**
     * Appends playlist names without clearing the spinner adapter, so any call other than the
     * first must clear it first, as refresh does.
     */
    private void reload() {
        rows = fragment.library.getAllPlaylists();
        for (Triple<Integer, String, Integer> row : rows) {
            spinnerAdapter.add(row.second);
        }
        selectedPosition = indexOfPlaylist(selectedId);
        // An id that is not found, such as that of a deleted playlist, selects position 0.
        if (selectedPosition == -1) {
            selectedPosition = 0;
        }
        // With no playlists, position 0 is out of range and selectedId becomes 0.
        selectedId = (selectedPosition < rows.size()) ? rows.get(selectedPosition).first : 0;
        songIds = fragment.library.getPlaylistSongIds(selectedId);

        ///Load state of all devices
        MediaDevice[] devices = fragment.library.getDevices();
        availability = new SparseBooleanArray(devices.length);
        for (MediaDevice device : devices) {
            // Only devices returned here are in the map; any other device id reads as unavailable
            // in loadSongInfo.
            availability.put(device.id, device.type == 0);
        }
    }

    /**
     * Clears names, rows and song details before reload so spinner entries are not duplicated and
     * stale details are not shown, then reselects the possibly moved position.
     */
    public void refresh() {
        spinnerAdapter.clear();
        rows.clear();
        songCache.clear();
        reload();
        if (playlistSpinner != null) {
            playlistSpinner.setSelection(selectedPosition);
        }
        notifyDataSetChanged();
    }

    /**
     * Reloads only the current playlist's song ids and keeps the song that sat in the middle of
     * the visible range in the same spot; listView must be set when keepScrollPosition is true.
     */
    public void refreshPreservingScroll(boolean keepScrollPosition) {
        ///Store current position in the list
        int centerId = 0, centerDiff = 0;
        if (keepScrollPosition) {
            centerDiff = (listView.getLastVisiblePosition() - listView.getFirstVisiblePosition())/2;
            centerId = (int)getItemId(listView.getFirstVisiblePosition() + centerDiff);
        }
        songIds = fragment.library.getPlaylistSongIds(selectedId);
        notifyDataSetChanged();
        if (keepScrollPosition) {
            ///Restore position
            int centerPosition = indexOfSongId(centerId) - centerDiff;
            if (centerPosition >= 0) {
                listView.setSelection(centerPosition);
            }
        }
    }

    /**
     * Scrolls listView directly when targetSongId is found, so setListView has to be called first.
     */
    public void attachSpinner(SherlockSpinner spinner) {
        playlistSpinner = spinner;
        spinner.setAdapter(spinnerAdapter);
        spinner.setOnItemSelectedListener(this);
        spinner.setSelection(selectedPosition);
        if (targetSongId > 0) {
            int position = indexOfSongId(targetSongId);
            if (position != -1) {
                listView.setSelection(position);
            }
        }
    }

    public void setListView(ListView lv) {
        listView = lv;
    }

    /**
     * The next load of this song reads fresh details and play stats.
     */
    public void invalidateSong(int songId) {
        songCache.remove(songId);
    }

    @Override
    public Object getItem(int position) {
        return getSongInfo(position);
    }

    @Override
    public void onNothingSelected(IcsAdapterView<?> parent) { }

    @Override
    public void onItemSelected(
            IcsAdapterView<?> parent, View view, int position, long id) {
        // The position also indexes rows because spinner names were appended in rows order.
        selectedPosition = position;
        selectedId = rows.get(selectedPosition).first;
        songCache.clear();
        songIds = fragment.library.getPlaylistSongIds(selectedId);
        notifyDataSetChanged();
        // Without a list view the scroll is skipped, but targetSongId stays for a later call.
        if (targetSongId > 0 && listView != null) {
            int songPosition = indexOfSongId(targetSongId);
            if (songPosition != -1) {
                listView.setSelection(songPosition);
            }
        }
    }

    /**
     * Follows playback. If another playlist is playing, the spinner is switched and onItemSelected
     * later scrolls to targetSongId. Otherwise the list scrolls, and the list view must already be
     * set. MainApp.currentPlaylistId is compared as a playlist id here.
     */
    public void syncToPlayback(boolean move) {
        if (selectedId != MainApp.currentPlaylistId) {
            int index = indexOfPlaylist(MainApp.currentPlaylistId);
            if (index != -1 && playlistSpinner != null) {
                playlistSpinner.setSelection(index);
            }
            // Scrolling waits for onItemSelected on the new playlist; when the playlist is not
            // found or no spinner is attached, only the target is stored.
            targetSongId = MainApp.currentSongId;
        } else {
            targetSongId = MainApp.currentSongId;
            int position = indexOfSongId(targetSongId);
            if (position != -1) {
                // With move false the list only jumps when the song is off screen: with rows 5 to
                // 15 visible, a song at 20 jumps and a song at 8 stays put.
                if (move || (position < listView.getFirstVisiblePosition()
                          || position > listView.getLastVisiblePosition())) {
                    listView.setSelection(position);
                }
            }
        }
    }

    @Override
    public int getCount() {
        return songIds.length;
    }

    /**
     * No range check; position must be within songIds.
     */
    public SongInfo getSongInfo(int position) {
        return loadSongInfo(songIds[position]);
    }

    @Override
    public long getItemId(int position) {
        if (position < 0 || position >= songIds.length) {
            return 0;
        }
        return songIds[position];
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SongViewHolder holder;
        if (convertView != null) {
            // The holder comes from the tag set when this row was first inflated.
            holder = (SongViewHolder) convertView.getTag();
        } else {
            convertView = inflater.inflate(R.layout.player_item, parent, false);
            holder = new SongViewHolder(convertView);
            convertView.setTag(holder);
            // One listener serves every row; onClick finds the row through the position tag set on
            // each bind.
            holder.menuView.setOnClickListener(this);
        }

        SongInfo song = getSongInfo(position);
        // Set on every bind so a recycled button reports its current row, not the one it was
        // created for.
        holder.menuView.setTag(R.id.menu_more_position, position);
        if (song != null) {
            holder.titleView.setText(song.title);
            holder.artistView.setText(song.artist);

            // Album "Blue", track 3 and genre "Jazz" give "Blue #3 | Jazz"; track 0 gives "Blue |
            // Jazz".
            String text = (song.trackNumber > 0) ? (song.album + " #" + song.trackNumber) : song.album;
            if (song.genre.length() > 0) {
                text += " | " + song.genre;
            }
            //Playlist ids from 2147483633 up are built-in lists without equalizer settings
            if (selectedId < 2147483633) {
                // An equalizer id below 0 means none; a null or empty name adds nothing to the
                // line.
                int eqId = fragment.library.getSongEqualizerId(selectedId, (int) getItemId(position));
                String eqName = (eqId > -1) ? fragment.getEqualizerName(eqId) : "";
                if (eqName != null && eqName.length() > 0) {
                    text += " | " + eqName;
                }
            }
            holder.albumView.setText(text);
            holder.timeView.setText(song.durationText);

            // Rating 4.5 with 12 plays gives "4.5, 12", plays alone give "12", and neither leaves
            // the field empty.
            text = "";
            if (song.rating > 0.0) {
                text = Float.toString(song.rating);
            }
            if (song.playCount > 0) {
                if (text.length() > 0) {
                    text += ", ";
                }
                text += Integer.toString(song.playCount);
            }
            holder.countView.setText(text);

            int songId = (int)getItemId(position);
            if (MainApp.currentSongId == songId) {
                // Captured from the first row about to be recolored, before its color changes;
                // only holders marked highlighted get it back, so other rows keep their own color.
                if (defaultTextColor == 0) {
                    defaultTextColor = holder.titleView.getTextColors().getDefaultColor();
                }
                holder.titleView.setTextColor(0xFF33B5E5); //Holo blue
                holder.highlighted = true;
            } else
            if (holder.highlighted) {
                holder.titleView.setTextColor(defaultTextColor);
                holder.highlighted = false;
            }

            Bitmap bitmap = null;
            if (song.artPath.length() > 0) {
                // When idle, loadBitmap is used; while scrolling, only an already cached bitmap is
                // shown and a miss flags a redraw.
                if (!scrolling) {
                    bitmap = artCache.loadBitmap(song.artPath);
                } else {
                    bitmap = artCache.getCachedBitmap(song.artPath);
                    if (bitmap == null) {
                        needsRefresh = true;
                    }
                }
            }
            if (bitmap != null) {
                holder.imageView.setImageBitmap(bitmap);
            } else {
                // Rows with no art path, or with no bitmap yet, show the default music icon so
                // recycled rows lose old art.
                holder.imageView.setImageDrawable(statusIcons[0]);
            }

            // Stays true when a status icon was set; false hides the view with INVISIBLE, which
            // keeps its space in the row.
            boolean statusAvailable = true;
            if (MainApp.currentSongId == songId) {
                holder.statusView.setImageResource(R.drawable.music_play_anim);
                AnimationDrawable anim = (AnimationDrawable) holder.statusView.getDrawable();
                if (MainApp.isPaused) {
                    anim.stop();    //Stop playing animation
                } else {
                    // Stopping first restarts the animation, since start on a running
                    // AnimationDrawable does not restart it.
                    if (anim.isRunning()) {
                        anim.stop();
                    }
                    anim.start();   //Play animation
                }
            } else {
                // Songs on an available device show a warning only when the library reports their
                // cache status as unavailable; otherwise no icon is shown.
                if (song.available) {
                    if (!fragment.library.getCacheStatus(songId).available) {
                        holder.statusView.setImageDrawable(statusIcons[3]); //Warning sign
                    } else {
                        statusAvailable = false;
                    }
                } else {
                    //In download queue?
                    if (MainApp.pendingDownloadIds.contains(songId)) {
                        // Queued downloads get the animated sync icon whatever their cache status.
                        holder.statusView.setImageResource(R.drawable.sync_file_anim);
                        AnimationDrawable anim = (AnimationDrawable) holder.statusView.getDrawable();
                        anim.start();
                    } else {
                        ItemState status;
                        // While scrolling, only a status remembered from an idle bind is used, so
                        // a song first bound mid-scroll gets null and waits for the idle redraw.
                        if (scrolling) {
                            status = statusCache.get(songId);
                        } else {
                            status = fragment.library.getCacheStatus(songId);
                            statusCache.put(songId, status);
                        }

                        if (status == null) {
                            needsRefresh = true; //Reload once scrolling stops
                            statusAvailable = false;
                        } else {
                            ///Does it even need a status icon?
                            boolean needsIcon = (status.cacheState == 1)
                                             || (status.cacheState == 2 && status.available);

                            // cacheState 1 picks status_download; cacheState 2 with available set
                            // picks status_wifi; any other state goes to the warning check.
                            if (needsIcon) {
                                ///Determine which status icon to show
                                holder.statusView.setImageDrawable(statusIcons[status.cacheState]);
                            } else {
                                if (!status.available) {
                                    holder.statusView.setImageDrawable(statusIcons[3]); //Warning sign
                                } else {
                                    statusAvailable = false;
                                }
                            }
                        }
                    }
                }
            }
            holder.statusView.setVisibility(statusAvailable ? View.VISIBLE : View.INVISIBLE);
        } else {
            // The row keeps whatever its recycled views last showed when the song's details cannot
            // be loaded.
            Log.w("SMP","Error finding song info at line 1176 file MusicPlayer.java");
        }

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        // Item ids are the song ids from songIds.
        return true;
    }

    /**
     * Go through the list of ids to find the position.
     * @return Position of the specified id, or -1 (INVALID_POSITION) if not found.
     */
    public int indexOfSongId(int id) {
        // Linear scan that returns the first match, so a song listed twice resolves to its first
        // position.
        for (int i = 0; i < songIds.length; i++) {
            if (songIds[i] == id) {
                return i;
            }
        }
        return AdapterView.INVALID_POSITION;
    }

    /**
     * Go through the playlists to find the position of the given playlist id.
     */
    private int indexOfPlaylist(int playlistId) {
        // Returns the first row with this id, or INVALID_POSITION.
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).first == playlistId) {
                return i;
            }
        }
        return AdapterView.INVALID_POSITION;
    }

    /**
     * Returns the adapter's own array; reloads replace it rather than change it.
     */
    final int[] getSongIds() {
        return songIds;
    }

    /**
     * When details are missing, null is returned and nothing is cached, so the library is asked
     * again on the next bind; play stats are looked up by title and artist.
     */
    final SongInfo loadSongInfo(int songId) {
        SongInfo song = songCache.get(songId);
        if (song == null) {
            TrackDetails track = fragment.library.getTrackDetails(songId);
            if (track != null) {
                Boolean deviceAvailable = availability.get(track.deviceId);
                Pair<Integer, Float> stats = fragment.library.getPlayStats(track.title, track.artist);
                song = new SongInfo(track, deviceAvailable, stats.first, stats.second);
                songCache.put(songId, song);
            }
        }
        return song;
    }

    final int getSelectedId() {
        return selectedId;
    }

    /**
     * The rating is stored by title and artist, then only this song's cache entry is dropped so
     * the redraw reloads its stats.
     */
    public void setRating(int songId, float rating) {
        SongInfo song = loadSongInfo(songId);
        if (song != null) {
            fragment.library.setRating(song.title, song.artist, rating);
            songCache.remove(songId);
        }
        notifyDataSetChanged();
    }

    /**
     * Integer seconds: 31 s after the last touch scroll gives 31 and true, while 30.9 s gives 30
     * and false; after resetScrollTime the elapsed time is the whole clock value, so the result is
     * true.
     */
    final boolean shouldRefresh() {
        return ((System.currentTimeMillis() - lastScrollTime)/1000) > 30;
    }

    final void resetScrollTime() {
        // Makes shouldRefresh return true until the next touch scroll.
        lastScrollTime = 0;
    }

    /////////////////////////////
    /// OnScrollListener Methods
    /////////////////////////////

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) { }

    /**
     * Track the scrolling state; while scrolling, images and status are taken from cache only.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        ///Set scrolling state to load data through cache
        switch (scrollState){
          case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL: //moving finger on screen
              scrolling = true;
              // Only touch scrolls are timed, not flings.
              lastScrollTime = System.currentTimeMillis();
              break;
          case OnScrollListener.SCROLL_STATE_IDLE: //finished
              scrolling = false;
              // One redraw on idle fills in the art and statuses that were skipped while
              // scrolling.
              if (needsRefresh) {
                  needsRefresh = false;
                  notifyDataSetChanged();
              }
              break;
          case OnScrollListener.SCROLL_STATE_FLING: //item is moving
              scrolling = true;
              break;
        }
    }

    ///////////////////
    /// OnClick Event
    ///////////////////

    @Override
    public void onClick(View button) {
        // The popup is anchored on the tapped overflow button.
        PopupMenu popup = new PopupMenu(fragment.getSherlockActivity(), button);
        popup.setOnMenuItemClickListener(this);
        popup.inflate(R.menu.context_player_list);
        
        Menu menu = popup.getMenu();
        // Playlist ids 2147483633 to 2147483638 lose the remove and cache items; ids from
        // 2147483639 up keep them here.
        if (selectedId >= 2147483633
            && selectedId <= 2147483638) {
            menu.removeItem(R.id.menu_remove_song);
            menu.removeItem(R.id.menu_remove_album);
            menu.removeItem(R.id.menu_remove_artist);
            menu.removeItem(R.id.menu_cache_song_add);
            menu.removeItem(R.id.menu_cache_song_delete);
            menu.removeItem(R.id.menu_cache_song_cancel);
        }

        ///Determine which cache options to show
        boolean addOption = false, deleteOption = false, cancelOption = false;
        // Cache options are offered only for songs with details whose device is unavailable. Add
        // needs the non-internal cache, status type 2 with available set, and no pending download.
        // Delete needs type 1. Cancel needs the song to be in the pending list.
        int songId = (int)getItemId((Integer)button.getTag(R.id.menu_more_position));
        SongInfo song = loadSongInfo(songId);
        if (song != null && !song.available) {
            addOption = !MainApp.usingInternalCache;
            cancelOption = MainApp.pendingDownloadIds.contains(songId);
            ItemState status = fragment.library.getCacheStatus(songId);
            addOption = (addOption && status.cacheState != 1 
                                   && status.cacheState == 2
                                   && status.available && !cancelOption);
            deleteOption = (status.cacheState == 1 && !cancelOption);
        }

        // Each option that was not earned is removed, so songs without details or on an available
        // device keep none of the three cache items.
        if (!addOption) {
            menu.removeItem(R.id.menu_cache_song_add);
        }
        if (!deleteOption) {
            menu.removeItem(R.id.menu_cache_song_delete);
        }
        if (!cancelOption) {
            menu.removeItem(R.id.menu_cache_song_cancel);
        }

        popup.show();
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem, View button) {
        int menuId = menuItem.getItemId();
        // The position comes from the tag getView set on this button; the fragment's return value
        // tells whether the click was handled.
        int position = (Integer)button.getTag(R.id.menu_more_position);
        int id = (int)getItemId(position);
        return fragment.handleMenuAction(menuId, id);
    }
}
