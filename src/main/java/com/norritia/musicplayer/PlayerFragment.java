/*
 * Drives the music player screen: it inflates the player layout, fills a playlist list view from a
 * SongListAdapter, and shows the current track's details, seek bar and transport buttons. User
 * actions become numeric commands sent through MainApp. Playback changes come back through onEvent
 * and handlePlayerEvent, which redraw the views through showTrack or resetPlayerUi. State is
 * shared with the rest of the app through MainApp static fields and preferences: panel visibility
 * and the last playlist and song are written in onPause and read back in onCreate when there is no
 * saved state. Events that arrive while the fragment is paused are mostly dropped, and onResume
 * rebuilds the display from MainApp.
 */
package com.norritia.musicplayer;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VerticalSeekBar;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SherlockSpinner;

import java.util.Random;

public class PlayerFragment extends SherlockFragment implements View.OnClickListener, 
            View.OnLongClickListener, AdapterView.OnItemClickListener, RatingBar.OnRatingBarChangeListener, 
            SeekBar.OnSeekBarChangeListener, ServiceListener, TimerListener {
    /**
     * Created on the first volume button tap in onClick and reused for every later tap.
     */
    private VolumeController volumePanel;

	VerticalSeekBar volumeSeekBar;
	TextView volumeText;
	/**
	 * Starts hidden in onCreateView. Its current visibility decides whether the next volume button
	 * tap hides or shows volumePanel.
	 */
	View volumeBar;
	
    private ImageView albumArt;
    private TextView equalizerView;
    private TextView albumView;
    private TextView artistView;
    private TextView trackNoView;
    private TextView yearView;
    private TextView bitrateView;
    private TextView titleView;
    private TextView curTimeView;
    private TextView endTimeView;
    
    ImageButton shuffleButton;
    ImageButton repeatButton;
    ImageButton rateButton;
    ImageButton moreButton;
    ImageButton playButton;
    ImageButton prevButton;
    ImageButton nextButton;
    ImageButton stopButton;
    private RatingBar trackRatingBar;
    
    private View detailsPanel;
    private ListView playlistView;
    private View ratingDivider;
    
    private RatingBar ratingBar;
    private View optDivider;
    private View optButtonSet;
    private View seekbarPanel;
    private SeekBar seekBar;
    /**
     * Maps preset id to preset name. It is filled in onCreate, rebuilt on event 5 in onEvent, and
     * read by showTrack and getEqualizerName.
     */
    private SparseArray<String> equalizerNames;
    
    private SongListAdapter playlistAdapter;
    /**
     * Cycles 0, 1, 2 and back to 0 in onClick, and is stored under the keyRepeat preference.
     */
    private int repeatMode;
    private boolean shuffleOn;
    MusicInfoDatabase library;
    
    /**
     * Set true only by showTrack once song details load, and false by resetPlayerUi. It decides
     * whether seeking is allowed and whether the play button starts a new song or resumes.
     */
    private boolean hasCurrentSong;
    private boolean isPlaying;
    /**
     * True between onStartTrackingTouch and onStopTrackingTouch, so progress events from playback
     * do not move the bar while the user drags it.
     */
    private boolean isSeeking;
    /**
     * The playlist and the details panel always get opposite visibility; true means the playlist
     * is the one shown.
     */
    private boolean playlistVisible = true;
    private boolean optPanelVisible;
    private boolean ratingPanelVisible;
    /**
     * Written to MainApp.menuOwnerId when this fragment builds a context menu, and compared
     * against it when an item is chosen.
     */
    private int instanceId;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The hash code serves as this fragment's identity for the context-menu ownership check in
        // onContextItemSelected.
        instanceId = hashCode();
        library = MusicInfoDatabase.getInstance();
        
        int playlistId = 0;
        int songId = 0;
        
        // Saved instance state takes priority over the MainApp fields, which apply only to a fresh
        // creation. The keys match those written in onSaveInstanceState.
        if (savedInstanceState != null) {
            playlistVisible = savedInstanceState.getBoolean("keyPlaylistVisible", true);
            optPanelVisible = savedInstanceState.getBoolean("keyOptBtnPanelVisible", false);
            ratingPanelVisible = savedInstanceState.getBoolean("keyRatingPanelVisible", false);
            playlistId = savedInstanceState.getInt("keyPlaylistId", 0);
            songId = savedInstanceState.getInt("keySongId", 0);
        } else {
            playlistVisible = MainApp.isPlaylistVisible;
            optPanelVisible = MainApp.isOptPanelVisible;
            ratingPanelVisible = MainApp.isRatingPanelVisible;
            playlistId = MainApp.lastPlaylistId;
            songId = MainApp.lastSongId;
        }
        
        // Fall back to the playlist and song currently playing
        if (playlistId == 0 && MainApp.isPlaybackActive
                && MainApp.currentPlaylistId > 0 && MainApp.currentSongId > 0) {
            playlistId = MainApp.currentPlaylistId;
            songId = MainApp.currentSongId;
        }
	    // Example: with no saved or last playlist (0) while playback runs on playlist 7 and song
	    // 42, the adapter is built with 7 and 42.
	    playlistAdapter = new SongListAdapter(this, playlistId, songId);
        
        // Preset names are loaded once here, so showTrack can label the equalizer without querying
        // the library for each track.
        equalizerNames = new SparseArray<String>();
        for (EqualizerPreset prs : library.getEqualizerPresets()) {
            equalizerNames.put(prs.presetId, prs.presetName);
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, 
            Bundle savedInstanceState) {
        SherlockFragmentActivity activity = getSherlockActivity();
        View mainView = inflater.inflate(R.layout.music_player, 
                container, false);
        
        playlistView = (ListView) mainView.findViewById(R.id.play_listView);
        // The adapter also receives scroll events, through the listener set two lines below.
        playlistView.setAdapter(playlistAdapter);
        playlistView.setOnItemClickListener(this);
        playlistView.setOnScrollListener(playlistAdapter);
        playlistView.setFastScrollEnabled(true);
        playlistView.setSmoothScrollbarEnabled(false);
        playlistView.setFocusableInTouchMode(false);
        
        detailsPanel = mainView.findViewById(R.id.play_details);
        
        albumArt = (ImageView) mainView.findViewById(R.id.play_imageView);
        equalizerView = (TextView)mainView.findViewById(R.id.play_equalizer);
        trackRatingBar = (RatingBar) mainView.findViewById(R.id.play_ratingBar);
        // Stays hidden until showTrack finds a rating above zero. INVISIBLE, unlike GONE, keeps
        // its space in the layout.
        trackRatingBar.setVisibility(View.INVISIBLE);
        volumeBar = mainView.findViewById(R.id.play_volumeBar);
        volumeSeekBar = (VerticalSeekBar)mainView.findViewById(R.id.volSeekBar);
        volumeText = (TextView)mainView.findViewById(R.id.volText);
        volumeBar.setVisibility(View.GONE);
        
        albumView = (TextView)mainView.findViewById(R.id.play_album);
        artistView = (TextView)mainView.findViewById(R.id.play_artist);
        trackNoView = (TextView)mainView.findViewById(R.id.play_trackno);
        yearView = (TextView)mainView.findViewById(R.id.play_year);
        bitrateView = (TextView)mainView.findViewById(R.id.play_bitrate);
        curTimeView = (TextView)mainView.findViewById(R.id.play_cur_time);
        endTimeView = (TextView)mainView.findViewById(R.id.play_end_time);
        titleView = (TextView)mainView.findViewById(R.id.play_title);
        titleView.setOnClickListener(this);

        ratingBar = (RatingBar)mainView.findViewById(R.id.player_ratingBar);
        // The rating and option panels, with their dividers, restore the visibility read in
        // onCreate.
        ratingBar.setVisibility(ratingPanelVisible ? View.VISIBLE : View.GONE);
        ratingBar.setOnRatingBarChangeListener(this);
        ratingDivider = mainView.findViewById(R.id.divider_rating_bar);
        ratingDivider.setVisibility(ratingPanelVisible ? View.VISIBLE : View.GONE);
        
        seekBar = (SeekBar)mainView.findViewById(R.id.play_seekBar);
        seekBar.setOnSeekBarChangeListener(this);
        
        optButtonSet = mainView.findViewById(R.id.player_button_set_opt);
        optButtonSet.setVisibility(optPanelVisible ? View.VISIBLE : View.GONE);
        optDivider = mainView.findViewById(R.id.divider_opt_btn_set);
        optDivider.setVisibility(optPanelVisible ? View.VISIBLE : View.GONE);
        
        seekbarPanel = mainView.findViewById(R.id.player_seekbar_panel);
        // The seek panel stays hidden until showTrack loads a song.
        seekbarPanel.setVisibility(View.GONE);

        playButton = (ImageButton)mainView.findViewById(R.id.player_play);
        playButton.setOnClickListener(this);
        prevButton = (ImageButton)mainView.findViewById(R.id.player_prev);
        prevButton.setOnClickListener(this);
        nextButton = (ImageButton)mainView.findViewById(R.id.player_next);
        nextButton.setOnClickListener(this);
        
        ImageButton eqButton = (ImageButton)mainView.findViewById(R.id.player_equalizer);
        // Gingerbread is API level 9; onClick checks the same version again before it opens the
        // equalizer dialog.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
            eqButton.setOnClickListener(this);
        else { // Remove equalizer button on older phones
            eqButton.setVisibility(View.GONE);
            mainView.findViewById(R.id.player_equalizer_sep).setVisibility(View.GONE);
        }

        shuffleButton = (ImageButton)mainView.findViewById(R.id.player_shuffle);
        shuffleOn = MainApp.getPrefBoolean("keyShuffle");
        shuffleButton.setImageResource(MainApp.getThemeAttrResId(activity, 
                shuffleOn ? R.attr.icon_shuffle : R.attr.icon_shuffle_off));
        shuffleButton.setOnClickListener(this);

        repeatButton = (ImageButton)mainView.findViewById(R.id.player_repeat);
        repeatButton.setOnClickListener(this);
        // Any stored value other than 0 or 1 shows the repeat-all icon, matching the wrap rule in
        // onClick.
        repeatMode = MainApp.getPrefInt("keyRepeat");
        if (repeatMode == 0) 
            repeatButton.setImageResource(MainApp.getThemeAttrResId(activity, R.attr.icon_repeat_none));
        else if (repeatMode == 1) 
            repeatButton.setImageResource(MainApp.getThemeAttrResId(activity, R.attr.icon_repeat_one));
        else 
            repeatButton.setImageResource(MainApp.getThemeAttrResId(activity, R.attr.icon_repeat_all));

        rateButton = (ImageButton)mainView.findViewById(R.id.player_rate);
        // Rate and stop stay disabled until showTrack enables them for a loaded song;
        // resetPlayerUi disables them again.
        rateButton.setEnabled(false);
        rateButton.setOnClickListener(this);
        
        moreButton = (ImageButton)mainView.findViewById(R.id.player_more);
        moreButton.setImageResource(MainApp.getThemeAttrResId(getSherlockActivity(), 
                optPanelVisible ? R.attr.icon_menu_less : R.attr.icon_menu_more));
        moreButton.setOnClickListener(this);
        
        stopButton = (ImageButton)mainView.findViewById(R.id.player_stop);
        stopButton.setEnabled(false);
        stopButton.setOnClickListener(this);
        // A long press on stop opens the sleep timer dialog through onLongClick, while a short
        // press goes to onClick.
        stopButton.setOnLongClickListener(this);
        
       	View volButton = mainView.findViewById(R.id.player_vol);
    	volButton.setOnClickListener(this);
    	// The volume button view and the whole layout are handed to the layout listener that
    	// onCreateView sets up.
    	addVolumeLayoutListener(volButton, mainView);

        return mainView;
    }

	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The opposite visibility settings leave exactly one of the playlist and the details panel
        // on screen.
        playlistView.setVisibility(playlistVisible ? View.VISIBLE : View.INVISIBLE);
        registerForContextMenu(playlistView);
        detailsPanel.setVisibility(playlistVisible ? View.INVISIBLE : View.VISIBLE);
        // The adapter is given its list view only once the activity exists, after onCreateView has
        // found the view.
        playlistAdapter.setListView(playlistView);
        setHasOptionsMenu(true);
    }
    
    private void addVolumeLayoutListener(final View relativeView, final View layoutView) {
    	// Converts 5 dp into pixels for the current screen; for example, display density 2.0 gives
    	// 10 px.
    	int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5,
                getResources().getDisplayMetrics());
    	
    	ViewTreeObserver vto = relativeView.getViewTreeObserver();
    	// The layout listener is added only when the view returns a tree observer.
    	if (vto != null) { 
	    	vto.addOnGlobalLayoutListener(new ColumnWidthLayoutListener(this, layoutView,
	    			margin, relativeView));
    	}
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // The flag is set before the replay below so that onEvent(1) passes its resumed check.
        MainApp.isPlayerResumed = true;
        
        if (MainApp.isRefreshPending) {
            MainApp.isRefreshPending = false;
            // Replays a list refresh that arrived while the fragment was paused.
            onEvent(1, null);
        }
        
        // Restores the display from MainApp at MainApp.positionSeconds, because progress events
        // were dropped while paused.
        if (MainApp.isPlaybackActive && MainApp.currentSongId > 0) {
            showTrack(MainApp.currentSongId, MainApp.positionSeconds);
            isPlaying = !MainApp.isPaused;
            playButton.setImageResource(MainApp.getThemeAttrResId(this.getSherlockActivity(), 
                    isPlaying ? R.attr.icon_media_pause : R.attr.icon_media_play));
        } else {
            resetPlayerUi();
        }
        
        // Redraws every row so that row state changed while paused is shown.
        playlistAdapter.notifyDataSetChanged();
        
        // Show current playlist, positioned to current song
        if (MainApp.isPlaybackActive && MainApp.currentSongId > 0 
                && playlistAdapter.shouldRefresh())
            playlistAdapter.syncToPlayback(false);
    }
    
    @Override 
    public void onPause() {
        // Cleared first, so any event from now until onResume is dropped or deferred by onEvent.
        MainApp.isPlayerResumed = false;
        MainApp.isPlaylistVisible = playlistVisible;
        MainApp.isOptPanelVisible = optPanelVisible;
        MainApp.isRatingPanelVisible = ratingPanelVisible;
        
        int oldPlaylistId = MainApp.lastPlaylistId;
        // Widgets are updated only when the selected playlist differs from the one stored before.
        MainApp.lastPlaylistId = playlistAdapter.getSelectedId();
        if (MainApp.lastPlaylistId != oldPlaylistId)
            MainApp.updateAllWidgets();
        // Records the song in the top visible row, not the playing song, so the next fresh
        // onCreate reopens the list at the same scroll point.
        MainApp.lastSongId = (int) playlistAdapter.getItemId(playlistView.getFirstVisiblePosition());
        MainApp.setPrefInt("keyLastPlaylistId", MainApp.lastPlaylistId);
        MainApp.setPrefInt("keyLastSongId", MainApp.lastSongId);
        
        super.onPause();
    }
    
    @Override 
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // On a layout that is not large and has the find-file view shown, no player menu items are
        // added.
        if (MainApp.isFindFileShown && !MainApp.isLargeLayout)
            return;
        SherlockFragmentActivity activity = getSherlockActivity();
        // MainApp.isDualPaneLeft selects which of two menu layouts is used.
        inflater.inflate(MainApp.isDualPaneLeft ? 
                R.menu.option_player_left : R.menu.option_player, menu);

        MenuItem listItem = menu.findItem(R.id.menu_toggle_list);
        listItem.setIcon(MainApp.getThemeAttrResId(activity, 
                playlistVisible ? R.attr.icon_menu_music : R.attr.icon_menu_playlist));
        
        SherlockSpinner spin = (SherlockSpinner)menu.findItem(
                R.id.menu_playlist_spinner).getActionView();
        spin.setGravity(Gravity.RIGHT);
        // The action-bar spinner is handed to the adapter, which uses it for playlist selection.
        playlistAdapter.attachSpinner(spin);
        spin.setPromptId(R.string.msg_playlist_menu_select);
        
        int sortMenuId = R.id.menu_player_sort_default;
        // MainApp.playerSortOrder values 1 to 4 match the sort items set in onOptionsItemSelected. Any
        // other value checks the default sort.
        if (MainApp.playerSortOrder == 1)
            sortMenuId = R.id.menu_player_sort_title;
        else if (MainApp.playerSortOrder == 2)
            sortMenuId = R.id.menu_player_sort_artist;
        else if (MainApp.playerSortOrder == 3)
            sortMenuId = R.id.menu_player_sort_album;
        else if (MainApp.playerSortOrder == 4)
            sortMenuId = R.id.menu_player_sort_year;
        
        // The descending item is checked only when the flag is set; otherwise it keeps its state
        // from the menu resource.
        if (MainApp.isSortDescending) {
            MenuItem descItem = menu.findItem(R.id.menu_player_sort_desc);
            descItem.setChecked(true);
        }
        menu.findItem(sortMenuId).setChecked(true);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any sort item sets this to 1. After the switch, that item is checked and the list is
        // refreshed once, which covers all five sort cases.
        int sortMode = 0;
        boolean done = true;
        
        switch (item.getItemId()) {

        case R.id.menu_toggle_list:
            // The current flag is passed before it is flipped. The two panels get opposite
            // hide values and opposite directions, so exactly one of them shows.
            animateToggle(playlistView, playlistVisible, true);
            animateToggle(detailsPanel, !playlistVisible, false);
            playlistVisible = !playlistVisible;
            item.setIcon(MainApp.getThemeAttrResId(getSherlockActivity(), 
                    playlistVisible ? R.attr.icon_menu_music : R.attr.icon_menu_playlist));
            break;

        case R.id.menu_player_sort_default:
            MainApp.playerSortOrder = 0;
            sortMode = 1;
            break;

        case R.id.menu_player_sort_title:
            MainApp.playerSortOrder = 1;
            sortMode = 1;
            break;

        case R.id.menu_player_sort_artist:
            MainApp.playerSortOrder = 2;
            sortMode = 1;
            break;

        case R.id.menu_player_sort_album:
            MainApp.playerSortOrder = 3;
            sortMode = 1;
            break;
            
        case R.id.menu_player_sort_year:
            MainApp.playerSortOrder = 4;
            sortMode = 1;
            break;
            
        case R.id.menu_player_sort_desc:
            // The checkable item is not toggled automatically on click, so its state is flipped
            // here and mirrored in MainApp.isSortDescending, which onCreateOptionsMenu reads.
            MainApp.isSortDescending = !item.isChecked();
            item.setChecked(MainApp.isSortDescending);
            // The argument is true only when a song is playing, and the same value is passed for
            // the sort refresh below.
            playlistAdapter.refreshPreservingScroll(
                    MainApp.isPlaybackActive && MainApp.currentSongId > 0);
            break;

        default:
            // Returning false lets the activity or other fragments handle items this fragment does
            // not know.
            done = false;
        }
        
        if (sortMode != 0) { // Sort mode changed - refresh list
            item.setChecked(true);
            playlistAdapter.refreshPreservingScroll(
                    MainApp.isPlaybackActive && MainApp.currentSongId > 0);
        }
        
        return done;
    }

    @Override 
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // The fragment records itself as owner before inflating, so onContextItemSelected knows
        // which fragment built the open menu.
        MainApp.menuOwnerId = instanceId;
        getSherlockActivity().getMenuInflater().inflate(R.menu.context_player_list, menu);

        int playlistId = playlistAdapter.getSelectedId();
        // For a selected playlist id inside this fixed range, the removal and cache items are all
        // removed from the menu.
        if (playlistId >= 2147483633 && playlistId <= 2147483638) {
            menu.removeItem(R.id.menu_remove_song);
            menu.removeItem(R.id.menu_remove_album);
            menu.removeItem(R.id.menu_remove_artist);
            menu.removeItem(R.id.menu_cache_song_add);
            menu.removeItem(R.id.menu_cache_song_delete);
            menu.removeItem(R.id.menu_cache_song_cancel);
        }

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // The adapter's row id is the song id, narrowed to an int.
        int songId = (int) info.id;
        
        boolean showPending = false;
        boolean showAdd = false;
        boolean showDelete = false;
        
        SongInfo songInfo = playlistAdapter.loadSongInfo(songId);
        // A song whose file is available, or without details, gets none of the three cache items,
        // because all flags stay false and the items are removed below.
        if (songInfo != null && !songInfo.available) { // Song file not available
            showAdd = !MainApp.usingInternalCache;
            // A pending download for this song switches on the cancel item, and that also blocks
            // both add and delete below.
            showPending = MainApp.pendingDownloadIds.contains(songId);
            ItemState item = library.getCacheStatus(songId);
            
            // Add is offered only without the internal cache, when the cache status cacheState is 2
            // with available set, and when no request for the song is pending.
            showAdd = showAdd && item.cacheState != 1 
                    && item.cacheState == 2 
                    && item.available && !showPending;
            
            // Delete is offered only when cacheState is 1 and no download for the song is pending.
            showDelete = item.cacheState == 1 
                    && !showPending;
        }
        
        // Items whose flag stayed false are removed. Removing an id already dropped by the
        // playlist range check above has no effect.
        if (!showAdd)
            menu.removeItem(R.id.menu_cache_song_add);
        if (!showDelete)
            menu.removeItem(R.id.menu_cache_song_delete);
        if (!showPending)
            menu.removeItem(R.id.menu_cache_song_cancel);
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        // Context-menu selections reach every fragment in the activity until one returns true.
        // Only the fragment whose instanceId was stamped into MainApp.menuOwnerId when the menu was
        // built handles the item, so another PlayerFragment cannot act on this menu.
        if (MainApp.menuOwnerId != instanceId)
            return false;
        
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int songId = (int) info.id;
        return handleMenuAction(item.getItemId(), songId)
                || super.onContextItemSelected(item);
    }

    /**
     * Returns true for each handled menu id and false for any other id. onContextItemSelected then
     * falls back to the superclass.
     */
    final boolean handleMenuAction(int menuItemId, int songId) {
        
        SherlockFragmentActivity activity = getSherlockActivity();
        switch (menuItemId) {
            case R.id.menu_remove_song:
            {
                int playlistId = playlistAdapter.getSelectedId();
                library.removeSongFromPlaylist(playlistId, songId);
                // The song is first removed from the playlist, then its file deleter runs on the
                // calling thread.
                new SongFileDeleter(songId).run();
                // Argument 1 refreshes the list with its scroll position kept, and updates the
                // playlist, albums and songs tabs.
                updateTabsAfterRemoval(1);
                return true;
            }
            
            case R.id.menu_remove_album:
            case R.id.menu_remove_artist:
            {
                // Album or artist removal matches only the songs in the list now shown, using the
                // album or artist of the long-pressed song.
                int currentIds[] = playlistAdapter.getSongIds();
                boolean isAlbum = (menuItemId == R.id.menu_remove_album);
                SongInfo info = playlistAdapter.loadSongInfo(songId);
                int[] ids = (info == null) ? null : library.filterTrackIds(currentIds,
                            isAlbum ? "album" : "artist", isAlbum ? info.album : info.artist);
                
                // A song without details or a null result removes nothing, but the action still
                // counts as handled.
                if (ids != null) {
                    int playlistId = playlistAdapter.getSelectedId();
                    library.removeSongsFromPlaylist(playlistId, ids);
                    SongFileDeleter remover = new SongFileDeleter(ids);

                    // Run in background if filtered ids > 10
                    if (ids.length > 10)
                        (new Thread(remover)).start();
                    else
                        remover.run();
                    updateTabsAfterRemoval(1);
                }
                return true;
            }
            
            case R.id.menu_find_file:
                ((PlaybackCallback)activity).onFindSongFile(songId);
                return true;
            
            case R.id.menu_cache_song_add:
                MainApp.sendCacheCommand(songId);
                return true;
                
            case R.id.menu_cache_song_delete:
                (new SongFileDeleter(songId)).run();
                // Argument 3 only redraws the rows and updates the playlist tab; the song stays in
                // the playlist.
                updateTabsAfterRemoval(3);
                return true;
                
            case R.id.menu_cache_song_cancel:
                // Cancelling a pending cache download sends command 13 with the song id as its
                // argument.
                MainApp.sendCommandWithArg(13, songId);
                return true;
                
            case R.id.menu_song_details:
                // The track description is built by the library and shown in a message dialog
                // under the tag DlgMsgBox.
                String message = library.describeTrack(songId, activity);
                MessageDialog.createMessage(R.string.title_song_details, 
                        message).show(getFragmentManager(), "DlgMsgBox");
                return true;
        }
        
        return false;
    }
    
    /**
     * hide means the view is currently shown and is being hidden. slideUp flips the slide
     * direction: with height 300, closing moves 0 to -300 instead of 0 to 300, and opening moves
     * -300 to 0.
     */
    private static void animateToggle(View container, boolean hide, boolean slideUp) {
        // A view being opened is made visible before the slide starts, so it can be drawn while it
        // moves in.
        if (!hide)
            container.setVisibility(View.VISIBLE);
        int height = container.getHeight();
        if (slideUp)
            height = -height;
        // Example: hide true, slideUp false, height 300 moves the view from 0 to 300 over the 500
        // ms set next.
        TranslateAnimation animation = new TranslateAnimation(0, 0, hide ? 0 : height, hide ? height : 0);
        animation.setDuration(500);
        container.startAnimation(animation);
        
        if (hide)
            container.setVisibility(View.GONE);
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Tapping a row whose song is not the current one sends command 1 with the selected
        // playlist and the row position, like the start path of the play button.
        if (MainApp.currentSongId != (int) playlistAdapter.getItemId(position))
            MainApp.sendCommand(1, 
                    playlistAdapter.getSelectedId(), position);
        else if (hasCurrentSong) {
            SherlockFragmentActivity activity = getSherlockActivity();
            if (isPlaying) {
                MainApp.sendCommand(5);
                playButton.setImageResource(MainApp.getThemeAttrResId(activity, R.attr.icon_media_play));
            } else {
                MainApp.sendCommand(6);
                playButton.setImageResource(MainApp.getThemeAttrResId(activity, R.attr.icon_media_pause));
            }
        }
    }

    @Override
    public void onClick(View v) {
        SherlockFragmentActivity activity = getSherlockActivity();
        switch (v.getId()) {
        case R.id.player_equalizer:
            // The version is checked again, even though the button is hidden on older versions in
            // onCreateView.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
                new EqualizerDialog().show(getFragmentManager(), "DlgEqualizer");
            break;

        case R.id.player_shuffle:
            shuffleOn = !shuffleOn;
            MainApp.setPrefBoolean("keyShuffle", shuffleOn);
            shuffleButton.setImageResource(MainApp.getThemeAttrResId(activity, 
                        shuffleOn ? R.attr.icon_shuffle : R.attr.icon_shuffle_off));
            // When nothing is playing, only the preference and the icon change and no command is
            // sent.
            if (MainApp.isPlaybackActive)
                MainApp.sendCommand(13);
            break;

        case R.id.player_repeat:
            // Example: mode 2 becomes 3, which wraps to 0 and shows the repeat-none icon.
            repeatMode++;
            if (repeatMode > 2) repeatMode = 0;
            MainApp.setPrefInt("keyRepeat", repeatMode);
            if (MainApp.isPlaybackActive)
                MainApp.sendCommand(14);
            
            if (repeatMode == 0) 
                repeatButton.setImageResource(MainApp.getThemeAttrResId(activity, R.attr.icon_repeat_none));
            else if (repeatMode == 1) 
                repeatButton.setImageResource(MainApp.getThemeAttrResId(activity, R.attr.icon_repeat_one));
            else 
                repeatButton.setImageResource(MainApp.getThemeAttrResId(activity, R.attr.icon_repeat_all));
            
            break;

        case R.id.player_rate:
            // Toggles only the rating panel and its divider; the rating value itself changes
            // through onRatingChanged.
            ratingPanelVisible = !ratingPanelVisible;
            ratingBar.setVisibility(ratingPanelVisible ? View.VISIBLE : View.GONE);
            ratingDivider.setVisibility(ratingPanelVisible ? View.VISIBLE : View.GONE);
            break;

        case R.id.player_more:
            optPanelVisible = !optPanelVisible;
            // Closing the option panel also closes the rating panel if it is open, while opening
            // the option panel leaves the rating panel closed.
            if (!optPanelVisible && ratingPanelVisible) {
                ratingPanelVisible = false;
                ratingBar.setVisibility(View.GONE);
                ratingDivider.setVisibility(View.GONE);
            }
            optButtonSet.setVisibility(optPanelVisible ? View.VISIBLE : View.GONE);
            optDivider.setVisibility(optPanelVisible ? View.VISIBLE : View.GONE);
            moreButton.setImageResource(MainApp.getThemeAttrResId(activity, 
                    optPanelVisible ? R.attr.icon_menu_less : R.attr.icon_menu_more));
            break;
            
        case R.id.play_title:
            // Tapping the title asks the adapter to sync the list to the current playback; true is
            // passed here, while onResume passes false.
            if (MainApp.isPlaybackActive && MainApp.currentSongId > 0) 
                playlistAdapter.syncToPlayback(true);
            break;
            
        case R.id.player_prev:
            if (MainApp.isPlaybackActive) {
                playlistAdapter.resetScrollTime();
                MainApp.sendCommand(4);
            }
            break;

        case R.id.player_play:
            if (isPlaying) {
                MainApp.sendCommand(5);
                playButton.setImageResource(MainApp.getThemeAttrResId(activity, R.attr.icon_media_play));
            } else if (!hasCurrentSong) { // No current song, start playback
                int playlistId = playlistAdapter.getSelectedId();
                int playlistSize = playlistAdapter.getCount();
                // Example: with shuffle on and 5 songs, Random picks a start position from 0 to 4.
                // With one song, or with shuffle off, the start is always 0.
                if (playlistId != -1 && playlistSize > 0) {
                    int position = 0;
                    if (MainApp.getPrefBoolean("keyShuffle") && playlistSize > 1)
                        position = (new Random()).nextInt(playlistSize);
                    playlistAdapter.resetScrollTime();
                    MainApp.sendCommand(1, 
                            playlistId, position);
                } else
                    Toast.makeText(getSherlockActivity(), R.string.error_msg_empty_playlist, 
                            Toast.LENGTH_LONG).show();
            } else {
                MainApp.sendCommand(6);
                playButton.setImageResource(MainApp.getThemeAttrResId(activity, R.attr.icon_media_pause));
            }
            break;

        case R.id.player_next:
            if (MainApp.isPlaybackActive) {
                playlistAdapter.resetScrollTime();
                MainApp.sendCommand(3);
            }
            break;

        case R.id.player_stop:
            MainApp.sendCommand(8);
            break;
            
        case R.id.player_vol:
        	// The first tap creates and shows the volume panel. Later taps hide it when volumeBar
        	// is visible and show it otherwise.
        	if(volumePanel == null){
        		volumePanel = new VolumeController(this, getSherlockActivity());
        		volumePanel.show();
        	}
        	else if(volumeBar.getVisibility() == View.VISIBLE){
        		volumePanel.hide();
        	}
        	else
        		volumePanel.show();
        	break;
            
		default:                
		}
	}
    
    @Override
    public boolean onLongClick(View v) {
        if (v.getId() == R.id.player_stop) {
            TimerDialog dlg = new TimerDialog();
            // The fragment is set as the dialog's target and implements TimerListener, whose
            // onTimerChanged redraws the stop icon.
            dlg.setTargetFragment(this, 0); 
            dlg.show(getFragmentManager(), "DlgTimerStop");
            return true;
        }
        return false;
    }

    @Override
    public void onTimerChanged() {
        // Uses the same sleepTimerHour test as showTrack to choose the stop icon.
        stopButton.setImageResource(MainApp.getThemeAttrResId(getSherlockActivity(),
                MainApp.sleepTimerHour > -1 ? R.attr.icon_media_stop_timer : R.attr.icon_media_stop));
    }

    private void handlePlayerEvent(Bundle args) {
        // The sub-event id is read from keyPlayerEvent; the started, progress and buffering events
        // take their argument from keyPlayerEventArg1.
        int actionId = args.getInt("keyPlayerEvent");
        
        if (actionId == 1) { // Started
            int songId = args.getInt("keyPlayerEventArg1");
            showTrack(songId, 0);
        } else if (actionId == 3) { // Paused
            isPlaying = false;
            playlistAdapter.notifyDataSetChanged();
        } else if (actionId == 4) { // Resumed
            isPlaying = true;
            playlistAdapter.notifyDataSetChanged();
        } else if (actionId == 5) { // Completed
        	resetPlayerUi();
        
        } else if (actionId == 2) { // Playback progress
        	// Progress is not applied while the user drags the bar, so the bar is not moved under
        	// the finger.
        	if (!isSeeking) {
	    		int progress = args.getInt("keyPlayerEventArg1");
		        seekBar.setProgress(progress);
		        curTimeView.setText(MusicInfoDatabase.formatDuration(progress));
        	}
	        // Any progress event marks playback as running, even during seeking.
	        isPlaying = true;
            
        } else if (actionId == 6) { // Buffering progress
	        int progress = args.getInt("keyPlayerEventArg1");
	        // Buffering fills the secondary progress, in the same units as the seek bar's maximum.
	        seekBar.setSecondaryProgress(progress);
        }
	}
    
    /**
     * Returns the screen to its no-song state. Completion events and onResume with nothing playing
     * both end up here.
     */
    private void resetPlayerUi() {
    	hasCurrentSong = false;
    	isPlaying = false;
        seekbarPanel.setVisibility(View.GONE);
        
        albumArt.setImageResource(R.drawable.music_default_icon);
        trackRatingBar.setVisibility(View.INVISIBLE);
        equalizerView.setText("");
        albumView.setText("");
        artistView.setText("");
        trackNoView.setText("");
        yearView.setText("");
        bitrateView.setText("");
        curTimeView.setText("");
        endTimeView.setText("");
        seekBar.setProgress(0);
        seekBar.setSecondaryProgress(0);
        titleView.setText(getString(R.string.msg_no_file_selected));
        
        SherlockFragmentActivity activity = getSherlockActivity();
        playButton.setImageResource(MainApp.getThemeAttrResId(activity, R.attr.icon_media_play));
    	prevButton.setEnabled(false);
    	nextButton.setEnabled(false);
    	stopButton.setEnabled(false);
    	ratingBar.setRating(0);
    	ratingBar.setVisibility(View.GONE);
        ratingDivider.setVisibility(View.GONE);
    	// The rating panel is closed and its flag cleared, so onPause stores it as closed.
    	ratingPanelVisible = false;
    	rateButton.setImageResource(MainApp.getThemeAttrResId(activity, R.attr.icon_rate_disabled));
    	rateButton.setEnabled(false);
    }
    
    /**
     * Does nothing when the song details cannot be loaded, which leaves the previous display and
     * hasCurrentSong unchanged.
     */
    private void showTrack(int songId, int progress) {
    	SongInfo info = playlistAdapter.loadSongInfo(songId);
    	if (info != null) {
	        Bitmap bmp = MainApp.loadScaledBitmap(info.artPath);
	        if (bmp != null)
	        	albumArt.setImageBitmap(bmp);
	        else
	        	albumArt.setImageResource(R.drawable.music_default_icon);
	        
	        // An equalizer id that is not in equalizerNames clears the label, just as an id of -1
	        // does.
	        if (MainApp.currentEqualizerId > -1) {
	        	String name = equalizerNames.get(MainApp.currentEqualizerId);
	        	equalizerView.setText(name != null ? "EQ: " + name : "");
	        } else
	        	equalizerView.setText("");
	        
	        if (info.rating > 0) {
	            trackRatingBar.setRating(info.rating);
	            trackRatingBar.setVisibility(View.VISIBLE);
	        } else
	            trackRatingBar.setVisibility(View.INVISIBLE);
            albumView.setText(info.album);
	        artistView.setText(info.artist);
	        trackNoView.setText("Track # " + Integer.toString(info.trackNumber));
	        yearView.setText(info.genre);
	        bitrateView.setText(info.bitrateText);
	        titleView.setText(info.title);
	        curTimeView.setText(MusicInfoDatabase.formatDuration(progress));
	        endTimeView.setText(info.durationText);
	        // The seek bar maximum is the song duration; progress and buffering events are applied
	        // against it.
	        seekBar.setMax(info.duration);
	        seekBar.setProgress(progress);
	        // Secondary progress starts from MainApp.bufferedSeconds, because buffering events
	        // only arrive while resumed.
	        seekBar.setSecondaryProgress(MainApp.bufferedSeconds);
	
	        boolean isDark = MainApp.getAppThemeResId() == R.style.Theme_RMP_Dark;
	        SherlockFragmentActivity activity = getSherlockActivity();
	        // The play icon follows MainApp.isPaused rather than the event that called this
	        // method.
	        isPlaying = !MainApp.isPaused;
	        playButton.setImageResource(MainApp.getThemeAttrResId(activity, 
                    isPlaying ? R.attr.icon_media_pause : R.attr.icon_media_play));

	        prevButton.setEnabled(true);
	        nextButton.setEnabled(true);
	        
	        int iconAttr;
	        int iconResId;
	        // The timer variant of the stop icon is used when MainApp.sleepTimerHour is above -1. The
	        // drawable passed alongside the attribute is chosen by isDark.
	        if (MainApp.sleepTimerHour > -1) {
                iconAttr = R.attr.icon_media_stop_timer;
                iconResId = isDark ? R.drawable.ic_btn_stop_timer : R.drawable.ic_btn_stop_timer_light;
            } else {
                iconAttr = R.attr.icon_media_stop;
                iconResId = isDark ? R.drawable.ic_btn_stop : R.drawable.ic_btn_stop_light;
            }
	        
	    	stopButton.setImageResource(MainApp.getThemeAttrResId(activity, iconAttr, iconResId));
	    	stopButton.setEnabled(true);
	    	
            if (info.rating > 0) {
                iconAttr = R.attr.icon_rate_on;
                iconResId = isDark ? R.drawable.ic_btn_star_on_dark : R.drawable.ic_btn_star_on_light;
            } else {
                iconAttr = R.attr.icon_rate_off;
                iconResId = isDark ? R.drawable.ic_btn_star_off_dark : R.drawable.ic_btn_star_off_light;
            }
	    	rateButton.setImageResource(MainApp.getThemeAttrResId(activity, iconAttr, iconResId));
	    	rateButton.setEnabled(true);
	    	
	    	ratingBar.setRating(info.rating);
	    	seekbarPanel.setVisibility(View.VISIBLE);
	    	// Set last, after every view has been filled, so seeking and the play button treat the
	    	// song as loaded.
	    	hasCurrentSong = true;
	    	
	    	// Example: first visible row 20 and song at row 12 gives a gap of 8, so the list
	    	// scrolls smoothly. Song at row 5 gives 15, so the list jumps to it with setSelection.
	    	// A song below the last visible row 30 at row 45 also jumps.
	    	if (playlistAdapter.shouldRefresh()) {
		    	int position = playlistAdapter.indexOfSongId(songId);
		    	if (position != -1) {
		    		// Smooth scroll only when the song is less than 10 rows off screen
		    		int first = playlistView.getFirstVisiblePosition();
		    		boolean smooth;
		    		if (position < first)
		    			smooth = (first - position) < 10;
		    		else {
		    			int last = playlistView.getLastVisiblePosition();
		    			smooth = position <= last || (position - last) < 10;
		    		}
		    		
		    		if (smooth)
		    			playlistView.smoothScrollToPosition(position);
		    		else
		    			playlistView.setSelection(position);
		    	}
	    	}
    	}
    }
    
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        isSeeking = true;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        isSeeking = false;
    }

	@Override
    public void onProgressChanged(SeekBar bar, int progress, boolean user) {
	   // Only user drags during a touch seek. Without a song the bar snaps back to 0; otherwise
	   // each change updates the time and sends command 7 with the new position.
	   if (isSeeking && user) {
            if (!hasCurrentSong) 
                seekBar.setProgress(0);
            else {
                curTimeView.setText(MusicInfoDatabase.formatDuration(progress));
                MainApp.sendCommand(7, progress);
            }
        } 
    }

    @Override
    public void onRatingChanged(RatingBar bar, float rating, boolean user) {
        // Calls to setRating from showTrack and resetPlayerUi arrive with user false and are
        // ignored. The rating goes to the playing song, not to a list row.
        if (user && MainApp.currentSongId > 0) {
            playlistAdapter.setRating(MainApp.currentSongId, rating);
            rateButton.setImageResource(MainApp.getThemeAttrResId(getSherlockActivity(), 
                    rating > 0 ? R.attr.icon_rate_on : R.attr.icon_rate_off));
            if (rating > 0) {
                trackRatingBar.setRating(rating);
                trackRatingBar.setVisibility(View.VISIBLE);
            } else
                trackRatingBar.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onEvent(int actionId, Bundle args) {
    	// Between onPause and onResume the flag is false and events are not applied to the views.
    	// Action 1 is remembered in MainApp.isRefreshPending and replayed by onResume. Other events are
    	// dropped, and onResume rebuilds the player state from MainApp instead.
    	if (!MainApp.isPlayerResumed) {
    		if (actionId == 1) 
    			MainApp.isRefreshPending = true;
    		return;
    	}
    	
    	// Example: 50 songs with row 49 last visible means the list is at its end, so after
    	// refresh it selects the new last row, which keeps it at the end if songs were added.
    	if (actionId == 1) {
            // Refresh current view, keeping last (partial) item on view
            boolean atEnd = (playlistAdapter.getCount() 
                    == playlistView.getLastVisiblePosition() + 1);                    
            playlistAdapter.refresh();
            if (atEnd) // Scroll to last item
                playlistView.setSelection(playlistAdapter.getCount() - 1);
    	} else if (actionId == 2) {
            handlePlayerEvent(args);
        } else if (actionId == 5) {
        	// Presets are reloaded into the map. A missing or empty name clears the label, a check
        	// stricter than the one in showTrack.
        	equalizerNames.clear();
            for (EqualizerPreset prs : library.getEqualizerPresets()) {
                equalizerNames.put(prs.presetId, prs.presetName);
            }
            String value = (MainApp.currentEqualizerId > -1) ? equalizerNames.get(
            		MainApp.currentEqualizerId) : "";
            equalizerView.setText((value != null && value.length() > 0) ? "EQ: " + value : "");
        	playlistAdapter.notifyDataSetChanged();
    	} else {
    		// Null arguments give song id 0, so only the rows are redrawn and no song is
    		// invalidated.
    		int songId = args != null ? args.getInt("notifyArg1") : 0;
    		if (songId > 0)
    			playlistAdapter.invalidateSong(songId);
    		playlistAdapter.notifyDataSetChanged();
    	}
    }
    
    /**
     * Refresh the list and the tabs after removing songs
     */
    private void updateTabsAfterRemoval(int what) {
        // Argument 3 only redraws rows, while the others reload the list with its scroll position
        // kept.
        if (what == 3)
            playlistAdapter.notifyDataSetChanged();
        else
            playlistAdapter.refreshPreservingScroll(false);
        
        // The host activity must be a ServiceEventListener, or this cast throws ClassCastException.
        ServiceEventListener tabHostActivity = (ServiceEventListener) getSherlockActivity();
        tabHostActivity.onUpdate(what, null, R.string.tab_playlist); 
        // Only argument 1 also refreshes the albums and songs tabs through update code 7.
        if (what == 1)
            tabHostActivity.onUpdate(7, null, 
                    R.string.tab_albums, R.string.tab_songs);
    }
    
    /**
     * Returns null for a preset id that is not in the map.
     */
    final String getEqualizerName(int presetId) {
        return equalizerNames.get(presetId);
    }

	@Override
	public void onReset() {
	}
	
    @Override 
    public void onSaveInstanceState(Bundle outState) {
        // Nothing is written when the adapter is null; onCreate then falls back to its defaults of
        // true, false, false, 0 and 0.
        if (playlistAdapter != null) {
            outState.putBoolean("keyPlaylistVisible", playlistVisible);
            outState.putBoolean("keyOptBtnPanelVisible", optPanelVisible);
            outState.putBoolean("keyRatingPanelVisible", ratingPanelVisible);
            outState.putInt("keyPlaylistId", playlistAdapter.getSelectedId());
            // The top visible song id is saved only when the list view exists, matching what
            // onPause stores for a fresh start.
            if (playlistView != null) {
                int position = playlistView.getFirstVisiblePosition();
                outState.putInt("keySongId", (int) playlistAdapter.getItemId(position));
            }
        }
        super.onSaveInstanceState(outState);
    }

}
