/*
 * Lists the folders and files of one device so the user can browse them and act on songs. Local
 * storage (type 0) is read at once through java.io.File in loadFolder, while other device types
 * are fetched by a FolderBrowseTask that later calls setFolderContents or showLoadError, both of
 * which clear the loading flag. currentPath names the open folder and grows or shrinks as folders
 * are opened, while positionHistory keeps the first visible row of each parent so that going up
 * restores its scroll. Context-menu actions turn a row into track ids, looked up by path prefix
 * for folders, and then into now-playing or playlist changes, followed by refreshTabs.
 */
package com.norritia.musicplayer;

import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Pair;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.MenuInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.internal.widget.IcsToast;
import com.actionbarsherlock.view.MenuItem;
import com.norritia.remote.provider.DriveSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Stack;

public class FileBrowserFragment extends SherlockListFragment
    implements PlaylistNameListener
{
    /**
     * Name given to the up row, ending in a separator like every local folder row; it is matched
     * by name throughout to tell the up row apart from real folders.
     */
    static final String parentDirName = ".." + File.separator;
    /**
     * Name of a synthetic row that openEntry treats as the open folder itself, used by onResume to
     * reload in place.
     */
    private static final String currentDirName = "." + File.separator;

    ArrayList<FileEntry> entries;
    FileListAdapter adapter;
    MusicInfoDatabase library;
    MediaDevice device;
    String currentPath;
    String topPath;
    /**
     * Stays 0 for remote devices, so their folder paths reach the library uncut.
     */
    int rootPathLength;
    /**
     * Row to show at the top of the list after a load; it falls back to 0 when a named row is not
     * found.
     */
    private int selectedIndex;
    private int instanceId;
    /**
     * Add or remove action kept from the first context pick, applied when the playlist pick
     * arrives as a second item.
     */
    private int pendingItemId;
    /**
     * List position of that first pick, reused for the second pick, which arrives without menu
     * info.
     */
    private int contextPosition;
    private ListView listView;
    private boolean isPathFolder;
    boolean findFileMenuShown;
    boolean hideNonMusic;
    /**
     * Set before a remote load starts and cleared in setFolderContents or showLoadError; while it
     * is set, folder taps on remote devices are dropped.
     */
    private volatile boolean loading;
    private String musicFileTypes = "";
    String subtitle = "";
    /**
     * -1 lets setFolderContents point this at the selected file; openEntry sets -2 on navigation
     * so that step is skipped. Other values are row indexes.
     */
    int scrollTarget = -1;
    /**
     * First visible row of each folder above the open one, pushed on descent and popped on ascent.
     */
    private final Stack<Integer> positionHistory = new Stack<Integer>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Tags context menus opened by this instance. onContextItemSelected ignores items unless
        // MainApp.menuOwnerId still holds this value.
        instanceId = this.hashCode();
        Bundle args = getArguments();
        entries = new ArrayList<FileEntry>();
        adapter = new FileListAdapter(this);
        library = MusicInfoDatabase.getInstance();
        // When this is null, nothing is loaded and no adapter is set, so the list stays empty.
        device = library.getDevice(args.getInt("devId"));
        isPathFolder = args.getBoolean("isPathFolder");
        if (device == null) {
            IcsToast.makeText(getSherlockActivity(), R.string.error_msg_no_device, Toast.LENGTH_LONG).show();
        } else {
            // Cached so onResume can tell whether either preference changed in the meantime.
            hideNonMusic = MainApp.getPrefBoolean(R.string.pref_hide_non_music_files);
            musicFileTypes = MainApp.getPrefString(R.string.pref_music_file_type);

            // Type 0 is local storage, browsed directly through the file system
            if (device.type == 0) {
                String storagePath = device.server + device.name;
                // Length of server plus name. It is cut off full paths to get the
                // device-relative path used for library lookups.
                rootPathLength = storagePath.length();
                topPath = storagePath + args.getString("topPathName");
                String pathName = storagePath + args.getString("pathName");

                String baseName = null;
                // pathName names a file here: it is split into its folder and base name, and the
                // base-name row is selected. For example, prefix plus "/Music/a.mp3" gives the
                // folder prefix plus "/Music/" and the base name "a.mp3".
                if (!isPathFolder) {
                    int pos = pathName.lastIndexOf(File.separatorChar);
                    baseName = pathName.substring(pos + 1);
                    pathName = pathName.substring(0, pos + 1);
                }
                currentPath = pathName;
                loadFolder(currentPath);
                if (baseName != null) {
                    // Scrolls straight to the file; indexOfEntry gives 0 if the file is not
                    // listed.
                    selectedIndex = indexOfEntry(baseName);
                    scrollTarget = selectedIndex;
                }
            } else {
                String baseName = "";
                topPath = args.getString("topPathName");
                String pathName = args.getString("pathName");
                if (!isPathFolder) {
                    int pos = pathName.lastIndexOf(File.separatorChar);
                    baseName = pathName.substring(pos + 1);
                    pathName = pathName.substring(0, pos + 1);
                }
                // Type 9 devices get the hosting activity handed to DriveSource before the load
                // starts.
                if (device.type == 9) {
                    DriveSource.setActivity(getSherlockActivity());
                }
                // Set before execute so that taps during the load are dropped by openEntry.
                loading = true;
                currentPath = pathName;
                FolderBrowseTask task = new FolderBrowseTask(this);
                // The second parameter is the row to select when the listing arrives; it is empty
                // for a folder path.
                task.execute(new String[] { pathName, baseName });
            }
            setListAdapter(adapter);
            // The same instance, with its entries and history, survives activity recreation, so a
            // running FolderBrowseTask still reports to it.
            setRetainInstance(true);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
        SherlockFragmentActivity activity = getSherlockActivity();
        // Looks up the title view by ActionBarSherlock's own id first, then by the platform's
        // action_bar_title id, so that the way long titles are cut can be changed.
        TextView titleText = (TextView)activity.findViewById(R.id.abs__action_bar_title);
        if (titleText == null) {
            int id = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
            titleText = (TextView)activity.findViewById(id);
        }
        if (titleText != null) {
            // Folder paths keep their end visible; a file title is cut in the middle before
            // Honeycomb and scrolls as a marquee from Honeycomb on.
            if (isPathFolder) {
                titleText.setEllipsize(TextUtils.TruncateAt.START);
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                titleText.setEllipsize(TextUtils.TruncateAt.MIDDLE);
            } else {
                // Enable marquee scrolling on long title
                titleText.setSingleLine();
                titleText.setFocusable(true);
                titleText.setFocusableInTouchMode(true);
                titleText.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                titleText.requestFocus();
            }
        }
        String title;
        if (device == null) {
            title = "";
        } else if (device.type == 0) {
            // For local storage the server prefix is dropped, so the title starts at the device
            // name.
            title = currentPath.substring(device.server.length());
        } else {
            title = device.name + currentPath;
        }
        ActionBar actionBar = activity.getSupportActionBar();
        actionBar.setTitle(title);
        // subtitle was filled by loadFolder, or by the task for a remote load.
        actionBar.setSubtitle(subtitle);
        listView = getListView();
        // Applies the row chosen in onCreate now that the list view exists.
        listView.setSelection(selectedIndex);
        registerForContextMenu(listView);
        listView.setOnScrollListener(adapter);
        listView.setFastScrollEnabled(true);
        listView.setSmoothScrollbarEnabled(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (device == null) {
            IcsToast.makeText(getSherlockActivity(), R.string.error_msg_no_device, Toast.LENGTH_LONG).show();
        } else {
            boolean _hideNonMusic = MainApp.getPrefBoolean(R.string.pref_hide_non_music_files);
            String _musicFileTypes = MainApp.getPrefString(R.string.pref_music_file_type);
            // Reloads only when either filter preference changed; contentEquals compares the
            // extension lists as text.
            if (_hideNonMusic != hideNonMusic || !_musicFileTypes.contentEquals(musicFileTypes)) {
                hideNonMusic = _hideNonMusic;
                musicFileTypes = _musicFileTypes;
                // A "./" row makes openEntry reload the open folder without touching
                // positionHistory.
                FileEntry entry = new FileEntry();
                entry.isFolder = true;
                entry.name = currentDirName;
                openEntry(entry);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu, com.actionbarsherlock.view.MenuInflater inflater)
    {
        findFileMenuShown = false;
        // The up item appears only when the first row is the up row, that is, when the open folder
        // is below topPath.
        if (MainApp.isFindFileShown && entries.size() > 0 && entries.get(0).name.contentEquals(parentDirName)) {
            inflater.inflate(R.menu.option_findfile, menu);
            findFileMenuShown = true;
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = true;
        if (item.getItemId() == R.id.menu_findfile_up) {
            if (entries.size() > 0) {
                FileEntry entry = entries.get(0);
                if (entry.name.contentEquals(parentDirName))
                    openEntry(entry);
            }
        } else {
            processed = false;
        }
        return processed;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MainApp.menuOwnerId = instanceId;
        // Reset so that a position from an earlier menu is not reused.
        contextPosition = 0;
        boolean hasMenu = true;
        MenuInflater inflater = getSherlockActivity().getMenuInflater();
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        FileEntry entry = adapter.getEntry(info.position);
        // Folders get the folder menu, library songs get the song menu without find-file, and
        // other files get no menu.
        if (entry.isFolder) {
            inflater.inflate(R.menu.context_folder, menu);
        } else if (entry.songId > 0) {
            inflater.inflate(R.menu.context_song_list, menu);
            menu.removeItem(R.id.menu_find_file);
        } else {
            hasMenu = false;
        }
        if (hasMenu) {
            // Folders pass null; a song passes the playlists it is already in.
            ArrayList<Pair<Integer, String>> playlistList = null;
            if (entry.songId > 0)
                playlistList = library.getPlaylistsContaining(entry.songId);
            MainApp.populatePlaylistMenu(menu, playlistList);
        }
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean processed = false;
        if (MainApp.menuOwnerId == instanceId) {
            ContextMenuInfo menuInfo = item.getMenuInfo();
            int itemId = item.getItemId();
            int position;
            int playlistId = 0;
            // Items from the menu built in onCreateContextMenu carry the row position.
            if (menuInfo != null) {
                try {
                    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
                    position = info.position;
                } catch (ClassCastException ex) {
                    position = 0;
                }
            } else {
                // Without menu info, the item is read as a second pick: its id is a playlist id
                // and the action is the one kept in pendingItemId, unless it is the new-playlist
                // item. Example: add-to-playlist followed by playlist 7 gives itemId
                // add-to-playlist and playlistId 7.
                position = contextPosition;
                if (itemId == R.id.menu_new_playlist) {
                    playlistId = 0;
                } else {
                    playlistId = itemId;
                    itemId = pendingItemId;
                }
            }
            // A position past the last row is consumed without action.
            if (position >= entries.size()) {
                processed = true;
            } else {
                // A first add or remove pick is remembered for the second pick. Add stops here to
                // wait for the playlist choice; remove goes on with playlistId 0, which works when
                // the song is in exactly one playlist.
                if (playlistId == 0 && (itemId == R.id.menu_add_to_playlist || itemId == R.id.menu_remove_from_playlist)) {
                    pendingItemId = itemId;
                    contextPosition = position;
                    if (itemId == R.id.menu_add_to_playlist)
                        return true;
                }
                // Falls back to the superclass only when handleContextAction reports the item as
                // not handled.
                processed = handleContextAction(itemId, position, playlistId) || super.onContextItemSelected(item);
            }
        }
        return processed;
    }

    /**
     * Applies one context action to the row at position. New-playlist opens a naming dialog, a
     * library song acts on its own id, and a folder acts on the library tracks whose paths start
     * with its device-relative path. A non-library file is consumed with no effect. Returns false
     * only when applyActionToSongs does not know a song action.
     */
    private boolean handleContextAction(int itemId, int position, int playlistId) {
        boolean processed;
        FileEntry entry = adapter.getEntry(position);
        if (itemId == R.id.menu_new_playlist) {
            String namePrefix;
            if (entry.isFolder && !entry.name.contentEquals(parentDirName))
                namePrefix = entry.name;
            else {
                // Searching from length minus 2 skips the trailing separator, so "/Music/Rock/"
                // gives the prefix "Rock/", which becomes "Rock" below.
                int pos = currentPath.lastIndexOf(File.separatorChar, currentPath.length() - 2);
                namePrefix = currentPath.substring(pos + 1);
            }
            if (namePrefix.charAt(namePrefix.length() - 1) == File.separatorChar)
                namePrefix = namePrefix.substring(0, namePrefix.length() - 1);
            // The row position travels as the dialog's data and comes back to onNameEntered, which
            // reads the row again.
            PlaylistNameDialog dlg = PlaylistNameDialog.createForSong((long)position, namePrefix);
            dlg.setTargetFragment(this, 0);
            dlg.show(getFragmentManager(), "DlgPlaylistName");
            processed = true;
        } else if (!entry.isFolder && entry.songId > 0) {
            processed = applyActionToSongs(itemId, new int[] { entry.songId }, playlistId);
        } else {
            if (entry.isFolder) {
                // The up row stands for the open folder itself.
                String folderPath = entry.name.contentEquals(parentDirName) ? currentPath : currentPath + entry.name;
                folderPath = folderPath.substring(rootPathLength);
                if (itemId == R.id.menu_update_device) {
                    // A rescan is refused while the library still has unsynced paths, or when the
                    // folder has no path id; both cases show the scan-running message.
                    if (library.hasUnsyncedPaths()) {
                        IcsToast.makeText(getSherlockActivity(), R.string.error_msg_scan_running, Toast.LENGTH_LONG).show();
                        return true;
                    }
                    int pathId = library.findPathId(device.id, folderPath);
                    if (pathId == 0) {
                        IcsToast.makeText(getSherlockActivity(), R.string.error_msg_scan_running, Toast.LENGTH_LONG).show();
                        return true;
                    }
                    // ScanPollHandler then refreshes the adapter every 500 ms while the scan runs.
                    new ScanPollHandler(this, pathId).sendEmptyMessageDelayed(1, 500);
                } else {
                    // Null means there are no library tracks under the folder, which is reported
                    // as no file.
                    int[] trackIds = library.getTrackIdsByPathPrefix(device.id, folderPath);
                    if (trackIds != null)
                        applyActionToSongs(itemId, trackIds, playlistId);
                    else
                        IcsToast.makeText(getSherlockActivity(), R.string.error_msg_no_file, Toast.LENGTH_SHORT).show();
                }
            }
            processed = true;
        }
        return processed;
    }

    /**
     * Called by the naming dialog with the row position as data. Adds the row's song, or the
     * folder's tracks, to a playlist with the entered name. Returns true whether or not the add
     * worked, and refreshes the tabs only on success.
     */
    @Override
    public boolean onNameEntered(int code, String name, long data) {
        boolean success;
        SherlockFragmentActivity activity = getSherlockActivity();
        FileEntry entry = adapter.getEntry((int)data);
        if (entry.isFolder) {
            String folderPath = entry.name.contentEquals(parentDirName) ? currentPath : currentPath + entry.name;
            folderPath = folderPath.substring(rootPathLength);
            int[] trackIds = library.getTrackIdsByPathPrefix(device.id, folderPath);
            if (trackIds != null)
                success = library.addSongsToNamedPlaylist(activity, name, trackIds, false);
            else {
                IcsToast.makeText(getSherlockActivity(), R.string.error_msg_no_file, Toast.LENGTH_SHORT).show();
                success = false;
            }
        } else if (entry.songId > 0) {
            success = library.addSongsToNamedPlaylist(activity, name, new int[] { entry.songId }, false);
        } else
            success = false;
        if (success)
            refreshTabs();
        return true;
    }

    /**
     * Maps a song action to a library call on trackIds and refreshes the tabs when something
     * changed. Every listed action returns true even when nothing changed; an unknown id returns
     * false so that the caller can pass it on.
     */
    private boolean applyActionToSongs(int itemId, int[] trackIds, int playlistId) {
        boolean updated = false;
        SherlockFragmentActivity activity = getSherlockActivity();
        switch (itemId) {
            case R.id.menu_play_now:
                updated = library.addSongsToNowPlaying(activity, trackIds, true);
                break;
            case R.id.menu_queue_next:
                // Inserts after the current song rather than at the end.
                updated = library.addSongsToNowPlaying(activity, trackIds, MainApp.currentSongId, false);
                break;
            case R.id.menu_queue_last:
                updated = library.addSongsToNowPlaying(activity, trackIds, false);
                break;
            case R.id.menu_song_details:
                // Details show the first track only.
                MessageDialog dlg = MessageDialog.createMessage(R.string.title_song_details, library.describeTrack(trackIds[0], activity));
                dlg.show(getFragmentManager(), "DlgMsgBox");
                break;
            case R.id.menu_add_to_playlist:
                // Needs a playlist id from the second pick; with 0, nothing is added.
                updated = playlistId > 0 && library.addSongsToPlaylistId(activity, playlistId, trackIds);
                break;
            case R.id.menu_remove_from_playlist:
                // Removal works on a single song only; for folders it does nothing but still
                // counts as handled.
                if (trackIds.length == 1) {
                    int trackId = trackIds[0];
                    int pId = playlistId;
                    // With no playlist chosen, the song's only playlist is used; if the song is in
                    // none or in several, nothing is removed.
                    if (pId == 0) {
                        ArrayList<Pair<Integer, String>> playlistInfo = library.getPlaylistsContaining(trackId);
                        if (playlistInfo.size() == 1) {
                            pId = playlistInfo.get(0).first;
                        }
                    }
                    if (pId > 0) {
                        if (library.removeSongFromPlaylist(pId, trackId))
                            updated = true;
                    }
                }
                break;
            default:
                return updated;
        }
        if (updated)
            refreshTabs();
        return true;
    }

    @Override
    public void onListItemClick(ListView parentListView, View listItemView, int listItemPosition,
                                long listItemId) {
        FileEntry entry = (FileEntry)parentListView.getItemAtPosition(listItemPosition);
        openEntry(entry);
    }

    /**
     * Plays a file row or opens a folder row. Library songs are added to now playing; other files
     * only get a toast saying whether their extension counts as music. Folders load at once for
     * local storage and through a FolderBrowseTask otherwise.
     */
    private void openEntry(final FileEntry entry)
    {
        String entryName = entry.name;
        if (!entry.isFolder) {
            SherlockFragmentActivity activity = getSherlockActivity();
            if (entry.songId > 0) {
                if (library.addSongToNowPlaying(activity, entry.songId, false))
                    refreshTabs();
            } else if (isMusicFile(entry.name))
                IcsToast.makeText(activity, R.string.error_msg_file_not_in_database, Toast.LENGTH_SHORT).show();
            else
                IcsToast.makeText(activity, R.string.error_msg_file_not_music, Toast.LENGTH_SHORT).show();
        } else {
            // Taps during a remote load are ignored, so they change no scroll history.
            if (device.type != 0 && loading)
                return;
            String newPath;
            String selectedFile = "";
            if (entryName.equals(parentDirName)) {
                // Going up from "/Music/Rock/": pos is the separator before "Rock", so newPath is
                // "/Music/" and, with no history, "Rock/" is selected by name.
                int pos = currentPath.lastIndexOf(File.separatorChar, currentPath.length() - 2);
                newPath = currentPath.substring(0, pos + 1);
                // -2 stops setFolderContents from replacing the restored position with the
                // selected file's index.
                scrollTarget = -2;
                if (!positionHistory.empty()) {
                    // History exists only for folders entered from here; a start below topPath has
                    // none, so the folder just left is found by name instead.
                    selectedIndex = positionHistory.pop();
                } else {
                    selectedIndex = 0;
                    selectedFile = currentPath.substring(pos + 1);
                }
            } else if (entryName.equals(currentDirName)) {
                newPath = currentPath;
            } else {
                newPath = currentPath + entryName;
                scrollTarget = -2;
                // Saves the scroll of the folder being left before descending.
                positionHistory.push(listView.getFirstVisiblePosition());
                selectedIndex = 0;
            }
            if (device.type == 0) {
                // A subfolder that cannot be opened leaves the listing, so its push is taken back.
                if (!loadFolder(newPath) && newPath.length() > currentPath.length())
                    positionHistory.pop();
                // Reloads whether or not loading worked, since a failed load leaves entries
                // untouched.
                adapter.reload(getSherlockActivity());
                if (selectedFile.length() > 0) {
                    selectedIndex = indexOfEntry(selectedFile);
                }
                listView.setSelection(selectedIndex);
            } else if (!loading) {
                loading = true;
                FolderBrowseTask task = new FolderBrowseTask(this);
                task.execute(new String[] { newPath, selectedFile });
            }
        }
    }

    /**
     * Tells the hosting activity, which must implement ServiceEventListener, to update the player
     * and playlist tabs, then redraws this list so song state changes show.
     */
    private void refreshTabs()
    {
        ServiceEventListener listener = (ServiceEventListener)getSherlockActivity();
        listener.onUpdate(1, null, R.string.tab_player, R.string.tab_playlist);
        adapter.notifyDataSetChanged();
    }

    /**
     * Reads a local folder into entries and sets the title and subtitle. Returns false, leaving
     * entries and currentPath as they were, when the path is missing or is not a folder.
     */
    private boolean loadFolder(String pathName) {
        boolean success;
        SherlockFragmentActivity activity = getSherlockActivity();
        int itemCount = 0;
        File folder = new File(pathName);
        if (!folder.exists()) {
            IcsToast.makeText(activity, R.string.error_msg_folder_not_accessible, Toast.LENGTH_SHORT).show();
            success = false;
        } else if (!folder.isDirectory()) {
            IcsToast.makeText(activity, R.string.error_msg_not_folder, Toast.LENGTH_SHORT).show();
            success = false;
        } else {
            entries.clear();
            // The up row is left out only at topPath, compared ignoring case.
            if (!pathName.equalsIgnoreCase(topPath)) {
                FileEntry entry = new FileEntry();
                entry.name = parentDirName;
                entry.isFolder = true;
                entries.add(entry);
                // -1 offsets the up row so that only real rows are counted. Example: the up row
                // plus three files gives 4 entries and the subtitle "3 items".
                itemCount = -1;
            }
            // list() gives null when the folder cannot be read; the listing then holds only the up
            // row.
            String[] fileList = folder.list();
            if (fileList != null) {
                for (String fileName : fileList) {
                    // Names starting with a dot are hidden.
                    if (fileName.charAt(0) == '.')
                        continue;
                    File file = new File(folder, fileName);
                    boolean isFolder = file.isDirectory();
                    // Folders always show; files show unless hiding non-music is on and the
                    // extension is not a music type.
                    if (isFolder || !hideNonMusic || isMusicFile(fileName)) {
                        FileEntry entry = new FileEntry();
                        entry.name = fileName;
                        entry.isFolder = isFolder;
                        entry.modified = file.lastModified();
                        if (isFolder)
                            entry.name += File.separator;
                        else
                            entry.size = file.length();
                        entries.add(entry);
                    }
                }
            }
            itemCount += entries.size();
            subtitle = itemCount + " item";
            // Plural only above one, so a single row reads "1 item".
            if (itemCount > 1)
                subtitle += "s";
            subtitle += " | " + DateUtils.formatDateTime(activity, folder.lastModified(), DateUtils.FORMAT_NUMERIC_DATE|DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_SHOW_YEAR);
            ActionBar actionBar = activity.getSupportActionBar();
            currentPath = pathName;
            actionBar.setTitle(currentPath.substring(device.server.length()));
            actionBar.setSubtitle(subtitle);
            success = true;
        }
        return success;
    }

    /**
     * Runs on the UI thread after a remote load to install the rows, title and selection. With no
     * activity attached nothing is shown, but loading is still cleared so that later taps work.
     */
    public void setFolderContents(ArrayList<FileEntry> entryList, String pathName, String selectedFile) {
        SherlockFragmentActivity activity = getSherlockActivity();
        if (activity != null) {
            ActionBar actionBar = activity.getSupportActionBar();
            currentPath = pathName;
            actionBar.setTitle(device.name + currentPath);
            // subtitle was already set by the task.
            actionBar.setSubtitle(subtitle);
            entries.clear();
            entries.addAll(entryList);
            adapter.reload(activity);
            if (selectedFile.length() > 0) {
                selectedIndex = indexOfEntry(selectedFile);
                // Only the first load, where scrollTarget is still -1, scrolls to the selected
                // file.
                if (scrollTarget == -1)
                    scrollTarget = selectedIndex;
            }
            // listView is null until onActivityCreated, which applies selectedIndex itself.
            if (listView != null)
                listView.setSelection(selectedIndex);
        }
        loading = false;
    }

    /**
     * Shows the task's error and clears loading so that folders can be opened again.
     */
    public void showLoadError(String errorMessage) {
        SherlockFragmentActivity activity = getSherlockActivity();
        if (activity != null) {
            IcsToast.makeText(activity, "Error: " + errorMessage, Toast.LENGTH_SHORT).show();
        }
        loading = false;
    }

    /**
     * Case-insensitive search of the rows by name; returns 0, the first row, when none matches.
     */
    private int indexOfEntry(String name)
    {
        for (int i = 0; i < entries.size(); i++) {
            if (entries.get(i).name.equalsIgnoreCase(name))
                return i;
        }
        return 0;
    }

    /**
     * Takes the extension with its dot, lowercased, and looks for it inside the preference text.
     * Example: "Song.MP3" tests ".mp3", and a name with no dot is never music.
     */
    public boolean isMusicFile(String fileName) {
        int pos = fileName.lastIndexOf('.');
        return pos != -1 && musicFileTypes.contains(fileName.substring(pos).toLowerCase());
    }
}
