/*
 * Shows playlists as expandable groups of songs and turns options-menu and context-menu choices
 * into library changes, playback or cache commands, and dialogs. The adapter supplies groups and
 * children. The sort fields are set from the options menu and are followed by
 * adapter.refreshGroups. A context menu is built in onCreateContextMenu, which stamps
 * MainApp.menuOwnerId. The choice then comes back through onContextItemSelected into
 * handleMenuAction. Changes that alter playlists reload the adapter and notify the activity
 * through refreshTabs. Cached files of removed songs are deleted by SongFileDeleter, on a new
 * thread when there are more than ten.
 */
package com.norritia.musicplayer;

import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.util.Pair;
import android.view.ContextMenu;
import android.view.SubMenu;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockExpandableListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

public class PlaylistFragment extends SherlockExpandableListFragment implements PlaylistNameListener, ServiceListener {
  /**
   * Bundle key for the list view's own saved state, written in onSaveInstanceState and read back
   * in onActivityCreated.
   */
  final static String KEY_LIST_STATE = "keyPlaylistState";
  
  private PlaylistAdapter adapter;
  MusicInfoDatabase library;
  boolean sortDescending;
  /**
   * Sort codes used here: 0 default, 6 song count, 7 play time, 8 time added; onPrepareOptionsMenu
   * treats any other value as default.
   */
  int sortMode;
  private int menuOwnerId;
  /**
   * Packed position of the row whose context menu opened the equalizer submenu. The submenu item
   * arrives without menu info, so this stored position is the only way to find its target row.
   */
  private long savedPackedPosition;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Identifies this fragment as the owner of a context menu; the activity may deliver context
    // item clicks to every fragment, so onContextItemSelected acts only when MainApp.menuOwnerId
    // holds this value.
    menuOwnerId = hashCode();
    library = MusicInfoDatabase.getInstance();
    adapter = new PlaylistAdapter(this);
    setListAdapter(adapter);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    setHasOptionsMenu(true);
    
    ExpandableListView lv = getExpandableListView();
    registerForContextMenu(lv);
    // The adapter doubles as the scroll listener.
    lv.setOnScrollListener(adapter);
    lv.setSmoothScrollbarEnabled(false);
    
    if (savedInstanceState != null) {
      Parcelable pls = savedInstanceState.getParcelable(KEY_LIST_STATE);
      // A null state is stored when saving failed, so it is skipped here.
      if (pls != null) {
        lv.onRestoreInstanceState(pls);
      }
    }    
  }
  
  @Override
  public void onResume() {
    super.onResume();
    // Redraws rows on each resume so they show changes made while the fragment was paused.
    adapter.notifyDataSetChanged();
  }
  
  @Override
  public void onSaveInstanceState(Bundle outState) {
    Parcelable pls = null;
    // Getting the list view can throw before the content view exists; the error is logged and a
    // null state is stored instead.
    try {
      ExpandableListView lv = getExpandableListView();
      if (lv != null) {
        pls = lv.onSaveInstanceState();
      }
    } catch (Exception e) {
      Log.i("Tag:MusicList", e.getMessage());
    }
    outState.putParcelable(KEY_LIST_STATE, pls);
    super.onSaveInstanceState(outState);
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    // The menu is not inflated while the find-file or song-list view is shown, so
    // onPrepareOptionsMenu may find no items, hence its null checks.
    if (!MainApp.isFindFileShown && !MainApp.isSongListShown) {
      inflater.inflate(R.menu.option_playlist, menu);
    }
  }

  @Override
  public void onPrepareOptionsMenu(Menu menu) {
    int sortId;
    if (sortMode == 6) {
      sortId = R.id.menu_playlist_sort_song_count;
    } else if (sortMode == 7) {
      sortId = R.id.menu_playlist_sort_play_time;
    } else if (sortMode == 8) {
      sortId = R.id.menu_playlist_sort_time_added;
    } else {
      sortId = R.id.menu_playlist_sort_default;
    }
    // Example: sortMode 7 checks the play-time item; sortMode 3 falls back to the default item.
    MenuItem sort = menu.findItem(sortId);
    if (sort != null) {
      sort.setChecked(true);
    }
    MenuItem desc = menu.findItem(R.id.menu_playlist_sort_desc);
    if (desc != null) {
      desc.setChecked(sortDescending);
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // sortId stays -1 when the item chose no sort mode; desc keeps the old direction so a toggle
    // can be detected afterwards.
    int itemId = item.getItemId(), sortId = -1;
    boolean desc = this.sortDescending;

    switch (itemId) {
      case R.id.menu_playlist_sort_default:
        sortId = 0;
        break;
      case R.id.menu_playlist_sort_time_added:
        sortId = 8;
        break;
      case R.id.menu_playlist_sort_song_count:
        sortId = 6;
        break;
      case R.id.menu_playlist_sort_play_time:
        sortId = 7;
        break;
      case R.id.menu_playlist_add:
        // Id 0 asks for a new playlist: onNameEntered creates one for any listId not above zero.
        PlaylistNameDialog dlg = PlaylistNameDialog.createForPlaylist(0, null);
        dlg.setTargetFragment(this, 0);
        dlg.show(getFragmentManager(), "DlgPlaylistName");        
        break;
      case R.id.menu_playlist_sort_desc:
        // The new direction is the inverse of the item's current check state, not of the field.
        this.sortDescending = !item.isChecked();
        item.setChecked(this.sortDescending);
        break;
      default:
        return false;
    }
    if (sortId != -1) {
      item.setChecked(true);
      this.sortMode = sortId;
    }
    // Groups are re-sorted when a mode was picked, even the active one, or when the direction
    // flipped. Adding a playlist changes neither; its result arrives later through onNameEntered.
    if (sortId != -1 || desc != sortDescending) {
      adapter.refreshGroups();
    }

    return true;
  }
  
  @Override
  public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, view, menuInfo);
    // Claimed before the menu is built, so that a later click is handled only by this fragment.
    MainApp.menuOwnerId = menuOwnerId;
    android.view.MenuInflater inflater = getSherlockActivity().getMenuInflater();
    ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;
    int positionType = ExpandableListView.getPackedPositionType(info.packedPosition);
    boolean canAdd = false, hasPending = false, canDelete = false;
    
    if (positionType == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
      inflater.inflate(R.menu.context_playlist_group, menu);
      int group = ExpandableListView.getPackedPositionGroup(info.packedPosition);
      int[] songIds = adapter.getGroupSongIds(group);
      
      // One pending song in the group is enough to keep the cancel item and to drop the add and
      // delete cache items.
      for (int songId : songIds) {
        if (MainApp.pendingDownloadIds.contains(songId)) {
          hasPending = true;
          break;
        }
      }
      if (!hasPending) {
        menu.removeItem(R.id.menu_playlist_cache_cancel);
      }
      if (hasPending || MainApp.usingInternalCache) {
        menu.removeItem(R.id.menu_playlist_cache_add);
        menu.removeItem(R.id.menu_playlist_cache_delete);
      }
      int playItemId;
      // While a song plays, the play-list item is dropped and stop stays; otherwise stop is
      // dropped.
      if (MainApp.currentSongId > 0) {
        playItemId = R.id.menu_play_list;
      } else {
        playItemId = R.id.menu_play_stop;
      }
      menu.removeItem(playItemId);
      int playlistId = (int)adapter.getGroupId(group);
      addEqualizerMenu(menu, library.getPlaylistEqualizerId(playlistId));
    } else if (positionType == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
      inflater.inflate(R.menu.context_playlist_song, menu);
      int group = ExpandableListView.getPackedPositionGroup(info.packedPosition);
      int child = ExpandableListView.getPackedPositionChild(info.packedPosition);
      Pair<Integer, SongItem> tag = adapter.getChildItem(group, child);
      int songId = tag.first;
      
      // Local songs keep none of the three cache items. Add needs an external cache, status
      // 2 with available set, and no pending request. Delete needs status 1 and no pending
      // request.
      if (!tag.second.local) {
        canAdd = !MainApp.usingInternalCache;
        hasPending = MainApp.pendingDownloadIds.contains(songId);
        ItemState status = library.getCacheStatus(songId);
        canAdd = canAdd && status.cacheState != 1
          && status.cacheState == 2 && status.available && !hasPending;
        canDelete = status.cacheState == 1 && !hasPending;
      }
      if (!canAdd) {
        menu.removeItem(R.id.menu_cache_song_add);
      }
      if (!canDelete) {
        menu.removeItem(R.id.menu_cache_song_delete);
      }
      if (!hasPending) {
        menu.removeItem(R.id.menu_cache_song_cancel);
      }
      int playItemId;
      // Only the row of the current song offers stop; other rows offer play instead.
      if (MainApp.currentSongId == songId) {
        playItemId = R.id.menu_play_song;
      } else {
        playItemId = R.id.menu_play_stop;
      }
      menu.removeItem(playItemId);
      int playlistId = (int)adapter.getGroupId(group);
      addEqualizerMenu(menu, library.getSongEqualizerId(playlistId, songId));
    }
  }

  /**
   * Fills the equalizer submenu. The first existing item stands for "disabled" and is checked when
   * checkedId is -1. Each preset is appended with its preset id as the item id, so
   * onContextItemSelected can read the preset back from the item id. The group is made exclusively
   * checkable, so one entry shows as selected.
   */
  private void addEqualizerMenu(ContextMenu menu, int checkedId) {
    SubMenu submenu = menu.findItem(R.id.menu_set_equalizer).getSubMenu();

    if (checkedId == -1) {
      submenu.getItem(0).setChecked(true);
    }
    int index = 0;
    for (EqualizerPreset preset : library.getEqualizerPresets()) {
      int presetId = preset.presetId;
      android.view.MenuItem item = submenu.add(R.id.group_equalizer, presetId, index++, preset.presetName);
      if (preset.presetId == checkedId) {
        item.setChecked(true);
      }
    }
    submenu.setGroupCheckable(R.id.group_equalizer, true, true);
  }

  /**
   * Equalizer choice takes two calls. First the "set equalizer" item arrives with menu info and
   * presetId -2; it only stores the packed position. Then the submenu item arrives without menu
   * info; its id becomes presetId (the disabled item maps to -1), and itemId is rewritten to
   * menu_set_equalizer with the stored position. objectId stays 0 on that path, and the equalizer
   * branch of handleMenuAction does not use it.
   */
  @Override
  public boolean onContextItemSelected(android.view.MenuItem item) {
    boolean handled = false;
    
    if (MainApp.menuOwnerId == menuOwnerId) {
      int itemId = item.getItemId(), objectId = 0, presetId;
      long packedPos;
      
      if (item.getMenuInfo() != null) {
        ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo)item.getMenuInfo();
        packedPos = info.packedPosition;
        objectId = (int)info.id;
        // -2: the item belongs to the context menu itself, not to the equalizer submenu
        presetId = -2;
      } else {
        if (itemId == R.id.menu_equalizer_disabled) {
          presetId = -1;
        } else {
          presetId = itemId;
        }
        packedPos = savedPackedPosition;
        itemId = R.id.menu_set_equalizer;
      }
      handled = itemId  == R.id.menu_set_equalizer && presetId == -2;
      if (handled) {
        savedPackedPosition = packedPos;
      } else {
        // Items this fragment does not know go on to the superclass.
        handled = handleMenuAction(itemId, objectId, packedPos, presetId) || super
          .onContextItemSelected(item);
      }
    }
    return handled;
  }

  /**
   * objectId is the row id from the context menu info. Song actions use it as a song id, group
   * actions as a playlist id. packedPos locates the row, and presetId is used only by the
   * equalizer case. Returns false for unknown item ids.
   */
  final boolean handleMenuAction(int itemId, int objectId, long packedPos, int presetId)  {
    switch (itemId) {
      case R.id.menu_cache_song_add:
        MainApp.sendCacheCommand(objectId);
        return true;
      case R.id.menu_cache_song_delete:
        SongFileDeleter deleter = new SongFileDeleter(objectId);
        deleter.run();
        // Code 3 updates only the player tab; code 1 also updates the album and song tabs.
        refreshTabs(3);
        return true;
      case R.id.menu_cache_song_cancel:
        MainApp.sendCommandWithArg(13, objectId);
        return true;
      case R.id.menu_find_file:
        PlaybackCallback caller = (PlaybackCallback)getSherlockActivity();
        caller.onFindSongFile(objectId);
        return true;
      case R.id.menu_song_details:
        String text = library.describeTrack(objectId, getSherlockActivity());
        MessageDialog.createMessage(R.string.title_song_details, text).show(
          getFragmentManager(), "DlgMsgBox");
        return true;
      case R.id.menu_remove_song: {
        int group = ExpandableListView.getPackedPositionGroup(packedPos);
        int groupId = (int)adapter.getGroupId(group);
        // The song is removed from the playlist first, and then its cached file is deleted.
        library.removeSongFromPlaylist(groupId, objectId);
        deleter = new SongFileDeleter(objectId);
        deleter.run();
        refreshTabs(1);
        return true;
      }
      case R.id.menu_remove_album:
      case R.id.menu_remove_artist: {
        int listMode, group = ExpandableListView.getPackedPositionGroup(packedPos);
        int child = ExpandableListView.getPackedPositionChild(packedPos);
        int groupId = (int)adapter.getGroupId(group);
        
        // listMode 1 means album and 0 means artist. The clicked song's album or artist name
        // selects every playlist song sharing that value for removal.
        listMode = itemId == R.id.menu_remove_album ? 1 : 0;
        SongItem song = adapter.getChildItem(group, child).second;
        String column = listMode != 0 ? "album" : "artist";
        String name = listMode != 0 ? song.album : song.artist;
        int[] songIds = adapter.loadSongIds(groupId);
        int[] deleted = library.filterTrackIds(songIds, column, name);
        if (deleted != null) {
          library.removeSongsFromPlaylist(groupId, deleted);
          deleter = new SongFileDeleter(deleted);
          // More than ten files are deleted on a new thread; up to ten, for example 10, are
          // deleted right here.
          if (deleted.length > 10) {
            new Thread(deleter).start();
          } else {
            deleter.run();
          }
          refreshTabs(1);
        }
        return true;
      }
      case R.id.menu_play_list:
        // Starts the clicked playlist from index 0, while onChildClick and menu_play_song pass the
        // child index.
        MainApp.sendCommand(1, objectId, 0);
        return true;
      case R.id.menu_play_stop:
        MainApp.sendCommand(8);
        return true;
      case R.id.menu_rename:
        int group = ExpandableListView.getPackedPositionGroup(packedPos);
        PlaylistGroup item = adapter.getGroupItem(group);
        PlaylistNameDialog nameDialog = PlaylistNameDialog.createForPlaylist(objectId, item.name);
        nameDialog.setTargetFragment(this, 0);
        nameDialog.show(getFragmentManager(), "DlgPlaylistName");         
        return true;
      case R.id.menu_remove_all:
      case R.id.menu_delete:
        // Song ids are read before clearing or deleting, since afterwards the playlist no longer
        // lists them.
        int[] songIds = adapter.loadSongIds(objectId);
        if (itemId == R.id.menu_remove_all) {
          library.clearPlaylist(objectId);
        } else {
          library.deletePlaylist(objectId);
        }
        deleter = new SongFileDeleter(songIds);
        if (songIds.length > 10) {
          new Thread(deleter).start();
        } else {
          deleter.run();
        }
        refreshTabs(1);
        return true;
        
      case R.id.menu_set_equalizer:
        int positionType = ExpandableListView.getPackedPositionType(packedPos);
        group = ExpandableListView.getPackedPositionGroup(packedPos);
        int groupId = (int)adapter.getGroupId(group);
        if (positionType == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
          library.setPlaylistEqualizerId(groupId, presetId);
        } else if (positionType == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
          int child = ExpandableListView.getPackedPositionChild(packedPos);
          int songId = (int)adapter.getChildId(group, child);
          library.setSongEqualizerId(groupId, songId, presetId);
        }
        adapter.reload(false);
        return true;
        
      case R.id.menu_playlist_cache_add:
        songIds = adapter.loadSongIds(objectId);
        MainApp.sendCacheCommand(songIds);
        return true;
      case R.id.menu_playlist_cache_delete:
        songIds = adapter.loadSongIds(objectId);
        deleter = new SongFileDeleter(songIds);
        if (songIds.length > 10) {
          new Thread(deleter).start();
        } else {
          deleter.run();
        }
        refreshTabs(3);
        return true;
      case R.id.menu_playlist_cache_cancel:
        // Cancels through a task command that carries no playlist id.
        MainApp.startTaskCommand(12);
        return true;
      case R.id.menu_play_song:
        group = ExpandableListView.getPackedPositionGroup(packedPos);
        int child = ExpandableListView.getPackedPositionChild(packedPos);
        groupId = (int)adapter.getGroupId(group);
        MainApp.sendCommand(1, groupId, child);
        return true;
    }
    return false;
  }

  @Override
  public void onReset() {
  }

  @Override
  public boolean onChildClick(ExpandableListView parent, View view, int group, int child, long id) {
    int listId = (int)adapter.getGroupId(group);
    MainApp.sendCommand(1, listId, child);
    return true;
  }
  
  /**
   * Rejects a name already used by a group, then renames when listId is above zero or creates a
   * playlist otherwise. A failure shows a toast and returns false; success refreshes the tabs and
   * returns true.
   */
  @Override
  public boolean onNameEntered(int listId, String name, long songId) {
    boolean completed = false;
    // Also applies to renames, so keeping a playlist's current name is rejected as a duplicate.
    int existId = adapter.findGroupId(name);
    if (existId > 0) {
      String text = getString(R.string.error_msg_playlist_exist, name);
      Toast.makeText(getSherlockActivity(), text, Toast.LENGTH_LONG).show();
    } else {
      if (listId > 0) {
        boolean result = library.renamePlaylist(listId, name);
        if (!result) {
          String text = getString(R.string.error_msg_playlist_rename, name);
          Toast.makeText(getSherlockActivity(), text, Toast.LENGTH_LONG).show();
          return false;
        }
      } else {
        int newId = library.createPlaylist(name);
        if (newId == -1) {
          String text = getString(R.string.error_msg_playlist_add, name);
          Toast.makeText(getSherlockActivity(), text, Toast.LENGTH_LONG).show();
          return false;
        }
      }
      completed = true;
    }
    if (completed) {
      refreshTabs(1);
    }
    return completed;
  }

  /**
   * Reloads the adapter, then asks the activity to update the player tab with code what. For code
   * 1 it also sends code 7 to the album and song tabs.
   */
  private void refreshTabs(int what) {
    adapter.reload();
    ServiceEventListener caller = (ServiceEventListener)getSherlockActivity();
    caller.onUpdate(what, null, R.string.tab_player);
    if (what == 1) {
      caller.onUpdate(7, null, R.string.tab_albums, R.string.tab_songs);
    }
  }

  @Override
  public void onEvent(int eventId, Bundle args) {
    // Event 1 reloads, event 5 reloads with true. Any other event drops cached child data for the
    // song in notifyArg1 when it is above zero, then redraws.
    if (eventId == 1) {
      adapter.reload();
    } else if (eventId == 5) {
      adapter.reload(true);
    } else {
      int songId = 0;
      if (args != null) {
        songId = args.getInt("notifyArg1");
      }
      if (songId > 0) {
        adapter.invalidateChildCache(songId);
      }
      adapter.notifyDataSetChanged();
    }
  }
}
