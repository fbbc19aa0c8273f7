/*
 * Runs a music service's playback from numbered handler commands, which handleCommand sends to
 * queue building, play, pause, seek, stop, effects and a periodic tick. Each song is resolved to a
 * local file, a cached copy or a StreamProxy URL, then given to service.mediaPlayer, whose
 * prepared callback asks for audio focus and starts it. While a song plays, command 15
 * (syncPlayback) reposts itself every 500 ms to report position to clients. Near the end of a song
 * it preloads the next one on a second player and later swaps that player in. State is shared
 * through MainApp static fields and this object's monitor, and stopPlayback tears all of it down:
 * locks, effects, both players and the proxy.
 */
package com.norritia.musicplayer;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.PresetReverb;
import android.media.audiofx.Virtualizer;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.util.Log;
import android.util.Pair;

import com.norritia.remote.provider.LocalSource;
import com.norritia.util.StreamProxy;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

/**
 * Runs playback commands on its own handler. The playing MediaPlayer is kept in
 * service.mediaPlayer, and a spare one prepares the next song for gapless playback.
 */
class PlaybackController extends CommandHandler
        implements AudioManager.OnAudioFocusChangeListener, MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener {
    /**
     * The queue holds song ids. It is replaced as a whole under this lock, and
     * MainApp.queueIndex is the index into it.
     */
    private int[] queue;
    /**
     * Id of the playlist the queue was built from; command 12 reloads only when its arg1 matches
     * this, and command 13 re-reads songs from it.
     */
    private volatile int playlistId;
    /**
     * Length of the current song in seconds, first taken from the stored play time and replaced by
     * updateDuration while it is 0; used to turn buffer percentages into seconds and to time the
     * preload.
     */
    private volatile int durationSeconds;
    /**
     * Slot for the song being prepared on spareMediaPlayer; set only after prepareAsync has been
     * called without error, and cleared at handoff or stop.
     */
    PlaybackSlot pendingState;
    /**
     * Created and started by the first streamed song, then shared by current and preloaded songs;
     * only stopPlayback stops and drops it.
     */
    private volatile StreamProxy streamProxy;
    /**
     * Equalizer, bass boost and virtualizer are built lazily in applyEqualizer on the current
     * player's audio session, the reverb on session 0 as an auxiliary effect; stopPlayback
     * releases all four.
     */
    private Equalizer equalizer;
    private BassBoost bassBoost;
    private Virtualizer virtualizer;
    private PresetReverb presetReverb;
    /**
     * Second player used to prepare the next song; after a handoff it holds the old main player,
     * reset and ready for reuse.
     */
    private MediaPlayer spareMediaPlayer;
    private AudioManager audioManager;
    /**
     * True once event 1 has gone out for the current song while MainApp.isPlayerResumed; gates
     * event 6 and makes syncPlayback resend event 1 when reporting starts again.
     */
    private volatile boolean reportingProgress;
    /**
     * Set in onPrepared when focus is denied, cleared by resume and stopPlayback.
     */
    volatile boolean pausedByFocus;
    volatile boolean ducked;
    /**
     * True from the moment syncPlayback starts a preload until a handoff, a completion, a new data
     * source or a stop, so preloadNext runs at most once per song.
     */
    volatile boolean nextPrepared;
    /**
     * Lets one onCompletion pass without advancing the queue; this class only clears it.
     */
    volatile boolean suppressCompletion;
    private volatile boolean shuffle;
    /**
     * Read by nextIndex: 1 replays the same index, 2 wraps to the start after the last song, any
     * other value ends there.
     */
    private volatile int repeatMode;
    /**
     * Set by command 9 so the current song finishes; nextIndex then returns -1 and the next
     * completion stops playback.
     */
    private volatile boolean stopAfterSong;
    /**
     * 0 means focus has not been asked for yet. onPrepared requests focus only in that state, and
     * within this class only stopPlayback puts the value back to 0.
     */
    private volatile int audioFocusResult;
    /**
     * Records whether this class holds service.networkLock, so each acquire here is matched by one
     * release.
     */
    private volatile boolean networkLockHeld;
    private ComponentName mediaButtonReceiver;
    private final Random random;
    /**
     * Slot for the song on service.mediaPlayer; syncPlayback replaces it with pendingState at
     * handoff.
     */
    private PlaybackSlot currentState;

    public PlaybackController(MainService service) {
        super(service, "PlaySong");
        this.audioFocusResult = AudioManager.AUDIOFOCUS_NONE;
        this.random = new Random();
        this.audioManager = ((AudioManager) service.getSystemService(Context.AUDIO_SERVICE));
        this.mediaButtonReceiver = new ComponentName(service.getPackageName(), HeadsetStateReceiver.class.getName());
        // Shuffle and repeat start from preferences; commands 13 and 14 re-read them later.
        this.shuffle = MainApp.getPrefBoolean("keyShuffle");
        this.repeatMode = MainApp.getPrefInt("keyRepeat");
        currentState = new PlaybackSlot(this);
    }

    /**
     * command is the message code and arg1/arg2 its integer arguments; each case runs on this
     * handler's thread.
     */
    @Override
    public void handleCommand(int command, int arg1, int arg2, int[] data, String text) {
        int[] songIds;
        switch (command) {
            // Plays playlist arg2 from queue index arg1. With shuffle on, the whole list is
            // shuffled and the song at arg1 is put back at arg1.
            case 1:
                songIds = service.database.getPlaylistSongIds(arg2);
                if (shuffle) {
                    shuffleQueue(songIds, arg1, 0);
                }
                synchronized (this) {
                    playlistId = arg2;
                    queue = songIds;
                }
                MainApp.isPaused = false;
                // playIndex wraps arg1 into range, so an index past either end still plays
                // something.
                playIndex(arg1);
                break;
            // Plays song id arg1 from the "Now playing" list. When the id is absent, index 0 is
            // used. MainApp.queueIndex is updated only if the song really started.
            case 2: {
                int nowPlayingId = service.database.getPlaylistId("Now playing");
                songIds = service.database.getPlaylistSongIds(nowPlayingId);
                int index = 0;
                while (true) {
                    if (index >= songIds.length) {
                        index = 0;
                        break;
                    }
                    if (arg1 == songIds[index]) {
                        break;
                    }
                    index++;
                }
                if (shuffle) {
                    // Only slots after the old MainApp.queueIndex are shuffled, and the chosen
                    // song is returned to index.
                    shuffleQueue(songIds, index, MainApp.queueIndex + 1);
                }
                synchronized (this) {
                    playlistId = nowPlayingId;
                    queue = songIds;
                }
                MainApp.isPaused = false;
                if (playSongById(arg1)) {
                    MainApp.queueIndex = index;
                    MainApp.updateAllWidgets();
                }
                break;
            }
            // Next and previous act only while a song is active; resolveIndex wraps past either
            // end, e.g. previous from index 0 goes to the last song.
            case 3:
                if (MainApp.isPlaybackActive) {
                    playIndex(MainApp.queueIndex + 1);
                }
                break;
            case 4:
                if (MainApp.isPlaybackActive) {
                    playIndex(MainApp.queueIndex - 1);
                }
                break;
            case 5:
                pause();
                break;
            case 6:
                resume();
                break;
            case 7:
                seekTo(arg1);
                break;
            case 8:
                // Plain stop, ignored when no player exists.
                if (service.mediaPlayer == null) {
                    break;
                }
                stopPlayback();
                break;
            case 9:
                // stop right away, or only once the current song has finished
                if (!MainApp.completeLastSong) {
                    stopPlayback();
                } else {
                    stopAfterSong = true;
                }
                break;
            // Sleep timer: command 9 is posted arg1 seconds from now, e.g. 600 posts it after
            // 600000 ms. Any earlier timer and any pending stop-after-song are cleared first, and
            // a negative arg1 only cancels.
            case 10:
                stopAfterSong = false;
                if (hasMessages(9)) {
                    removeMessages(9);
                }
                if (arg1 >= 0) {
                    sendEmptyMessageDelayed(9, arg1 * 1000);
                }
                break;
            // Applies an equalizer preset id directly; -1 turns the effects off.
            case 11:
                applyEqualizer(arg1);
                break;
            // Playlist contents changed: the queue is reloaded only for the playing playlist, and
            // with shuffle on the song at MainApp.queueIndex stays put while later slots are
            // shuffled.
            case 12:
                if ((playlistId == arg1) && (MainApp.isPlaybackActive)) {
                    songIds = service.database.getPlaylistSongIds(playlistId);
                    if (shuffle) {
                        shuffleQueue(songIds, MainApp.queueIndex, MainApp.queueIndex + 1);
                    }
                    synchronized (this) {
                        queue = songIds;
                    }
                }
                break;
            // Shuffle preference changed. Turning it on shuffles the slots after the current
            // index; turning it off goes back to stored order.
            case 13:
                shuffle = MainApp.getPrefBoolean("keyShuffle");
                songIds = service.database.getPlaylistSongIds(playlistId);
                if (shuffle) {
                    shuffleQueue(songIds, MainApp.queueIndex, MainApp.queueIndex + 1);
                    synchronized (this) {
                        queue = songIds;
                    }
                } else {
                    // Shuffle off: the song at the current index is looked up in stored order and
                    // MainApp.queueIndex is pointed at it, or at 0 when the index is out of range
                    // or the id is not found.
                    int songId;
                    if (MainApp.queueIndex < queue.length) {
                        songId = queue[MainApp.queueIndex];
                    } else {
                        songId = 0;
                    }

                    int i = 0;
                    if (songId > 0) {
                        for (int j = 0; j < songIds.length; ++j) {
                            if (songIds[j] == songId) {
                                i = j;
                                break;
                            }
                        }
                    }
                    // Index and array change together under the lock, so the synchronized parts of
                    // nextIndex and resolveIndex see both at once.
                    synchronized (this) {
                        MainApp.queueIndex = i;
                        queue = songIds;
                    }
                }
                break;
            case 14:
                repeatMode = MainApp.getPrefInt("keyRepeat");
                break;
            // Periodic tick; syncPlayback reposts it while playing.
            case 15:
                syncPlayback();
                break;
            default:
                break;
        }
    }

    /**
     * MainApp.queueIndex moves to the wrapped index only when the song really started, so a failed
     * start keeps the old position.
     */
    private void playIndex(int queueIndex) {
        int[] resolved = resolveIndex(queueIndex);
        int songId = resolved[1];
        if ((songId > 0) && (playSongById(songId))) {
            MainApp.queueIndex = resolved[0];
            MainApp.updateAllWidgets();
        }
    }

    /**
     * Returns true only when a data source was set and async preparation began. It runs under this
     * object's lock, like syncPlayback and preloadNext, so a handoff cannot interleave with a new
     * start.
     */
    private synchronized boolean playSongById(int songId) {
        String serverHost = null;
        boolean started = false;
        TrackDetails song = service.database.getTrackDetails(songId);
        if (song == null) {
            new ToastRunnable(service, R.string.error_msg_file_not_found).show();
        } else {
            MediaDevice device = service.database.getDevice(song.deviceId);
            if (device == null) {
                new ToastRunnable(service, R.string.error_msg_file_not_found).show();
            } else {
                String localUrl;
                boolean prepare;
                boolean isCached;
                // Type 0 devices are read as plain files at server + name + filePath, and that
                // path must exist.
                if (device.type == 0) {
                    localUrl = device.server + device.name + song.filePath;
                    if (!new File(localUrl).exists()) {
                        new ToastRunnable(service, R.string.error_msg_file_not_found).show();
                        return started;
                    }
                    isCached = false;
                    prepare = false;
                } else {
                    File file;
                    // Other devices first look for a cached copy named by song id plus the file's
                    // extension, e.g. song 42 with path a/b.mp3 gives 42.mp3 in the music cache
                    // directory. It counts only if it exists and the stored size is positive; a
                    // path without a dot never uses the cache.
                    int i = song.filePath.lastIndexOf('.');
                    if (i != -1) {
                        file = new File(MainApp.getCacheDirectory(Environment.DIRECTORY_MUSIC),
                                songId + song.filePath.substring(i));
                        isCached = file.exists() && song.fileSize > 0L;
                    } else {
                        file = null;
                        isCached = false;
                    }
                    if ((file != null) && (isCached)) {
                        localUrl = file.getPath();
                        prepare = false;
                    } else {
                        // The proxy is started on first need. If it cannot start, nothing plays
                        // and the field goes back to null, so the next streamed song tries again.
                        if (streamProxy == null) {
                            streamProxy = new StreamProxy();
                            try {
                                streamProxy.start();
                            } catch (IOException ex) {
                                streamProxy = null;
                                new ToastRunnable(service, R.string.error_msg_server_not_started).show();
                                return started;
                            }
                        }
                        // With nothing playing yet, now-playing info for the new song is shown
                        // with 0 while the stream opens.
                        boolean isIdle = !MainApp.isPlaybackActive;
                        if (isIdle) {
                            service.updateNowPlaying(song, 0L);
                        }

                        if (MainApp.isPlayerResumed) {
                            Pair<String, Integer> server = streamProxy.getServer();
                            int serverType;
                            if (server != null) {
                                serverHost = server.first;
                                serverType = server.second;
                            } else {
                                serverType = 0;
                            }
                            // Warns about a connection when the proxy's current server host or
                            // port does not match this device's server and type.
                            if ((serverHost == null) || (serverType != device.type)
                                    || (!serverHost.contentEquals(device.server))) {
                                new ToastRunnable(service, service.getString(
                                        R.string.msg_connecting_to_server, device.name)).show();
                            }
                        }
                        // On open failure the message is shown. A player that exists but is not
                        // playing is stopped; one still playing the previous song keeps going, and
                        // only a fully idle controller updates its foreground state.
                        if (!streamProxy.open(device, song.filePath, songId)) {
                            new ToastRunnable(service, service
                                    .getString(R.string.error_msg_playing_music_file, device + song.filePath)).show();
                            if ((service.mediaPlayer != null) && (!service.mediaPlayer.isPlaying())) {
                                stopPlayback();
                                return started;
                            }
                            if (isIdle) {
                                service.updateForeground(0);
                            }
                            return started;
                        }
                        localUrl = streamProxy.getLocalUrl();
                        // prepare marks the streamed case from here on: it picks the proxy's
                        // source, takes the network lock and releases the proxy's stream if
                        // preparation fails.
                        prepare = true;
                    }
                }
                if (localUrl.length() == 0) {
                    MainApp.isPlaybackActive = false;
                } else {
                    // The now-playing source matches how the song is read: the proxy's source when
                    // streaming, an entry for the cached file's full path, or the file path under
                    // the device's root.
                    MainService.setNowPlayingSource(song, prepare ? streamProxy.getSource() : isCached
                            ? LocalSource.forPath("").getEntry(localUrl)
                            : LocalSource.forPath(device.server + device.name).getEntry(song.filePath));
                    MainApp.isPlaybackActive = setDataSourceAndPrepare(localUrl, prepare);
                }

                // Any failure to start preparing ends playback entirely, not just this song.
                if (!MainApp.isPlaybackActive) {
                    if (prepare && streamProxy != null) {
                        streamProxy.release();
                    }
                    stopPlayback();
                } else {
                    // bufferPercent starts at 0 so the first real percentage from
                    // onBufferingUpdate is not dropped as a repeat.
                    currentState.songId = songId;
                    currentState.track = song;
                    currentState.cached = (isCached);
                    currentState.streamed = (prepare);
                    currentState.bufferPercent = 0;
                    durationSeconds = song.playTime;
                    applyPlaybackState();
                    started = true;
                }
            }
        }
        return started;
    }

    /**
     * Publishes the current slot to MainApp and clients after a start or a handoff. Buffered
     * seconds are the full length for a cached copy, otherwise percent × length / 100, e.g. 40 %
     * of 250 s gives 100 s.
     */
    private void applyPlaybackState() {
        MainApp.currentSongId = currentState.songId;
        MainApp.currentPlaylistId = playlistId;
        // With no queue the length is reported as 1.
        MainApp.queueLength = queue != null ? queue.length : 1;
        MainApp.positionSeconds = 0;
        MainApp.bufferedSeconds = currentState.cached
                ? durationSeconds
                : currentState.bufferPercent * durationSeconds / 100;

        int i = getEqualizerIndex(playlistId, currentState.songId);
        // Effects are re-applied only when the index changes. stopPlayback sets currentEqualizerId to
        // -1 so the first song after a stop always applies them.
        if (i != MainApp.currentEqualizerId) {
            applyEqualizer(i);
            MainApp.currentEqualizerId = i;
        }

        // The current time is passed as the song's start time, since position was just reset to 0.
        service.updateNowPlaying(currentState.track, System.currentTimeMillis());

        if (MainApp.isPlayerResumed) {
            reportingProgress = true;
            sendPlayerEvent(1, currentState.songId);
        }

        service.database.markTrackPlayed(currentState.songId);
        service.broadcastState(3);
    }

    // Prepares the next song on the spare player so it can follow without a gap.
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private synchronized void preloadNext() {
        // Follows playSongById's choice of source but shows no messages. A missing file, a proxy
        // that cannot start or a stream that cannot open just returns, and nextPrepared stays set,
        // so no further preload is tried for this song.
        boolean streaming = true;
        boolean cached = false;
        // nextIndex honours stop-after-song and repeat mode. With repeat 1 the same index comes
        // back, and the current song is preloaded again; resolveIndex then wraps the index and
        // reads the id.
        int queueIndex = nextIndex();
        int songId;
        if (queueIndex != -1) {
            int[] resolved = resolveIndex(queueIndex);
            queueIndex = resolved[0];
            songId = resolved[1];
        } else {
            songId = 0;
        }

        if (songId != 0) {
            TrackDetails track = service.database.getTrackDetails(songId);
            if (track != null) {
                MediaDevice device = service.database.getDevice(track.deviceId);
                if (device != null) {
                    String url;
                    if (device.type == 0) {
                        url = device.server + device.name + track.filePath;
                        if (!new File(url).exists()) {
                            return;
                        }
                        streaming = false;
                    } else {
                        File file;
                        int index = track.filePath.lastIndexOf('.');
                        if (index != -1) {
                            file = new File(
                                    MainApp.getCacheDirectory(Environment.DIRECTORY_MUSIC),
                                    songId + track.filePath.substring(index));
                            cached = (file.exists()) && (track.fileSize > 0L);
                        } else {
                            file = null;
                            cached = false;
                        }
                        if ((file != null) && (cached)) {
                            url = file.getPath();
                            streaming = false;
                        } else {
                            if (streamProxy == null) {
                                streamProxy = new StreamProxy();
                                try {
                                    streamProxy.start();
                                } catch (IOException ex) {
                                    streamProxy = null;
                                    return;
                                }
                            }
                            if (!streamProxy.open(device, track.filePath, songId)) {
                                return;
                            }
                            url = streamProxy.getLocalUrl();
                        }
                    }
                    try {
                        // createPlayer resets the spare, so anything left from an earlier preload
                        // is dropped.
                        spareMediaPlayer = createPlayer(spareMediaPlayer);
                        // The spare shares the main player's audio session and reverb send, so the
                        // effects made on them carry on after the handoff swaps the two.
                        spareMediaPlayer.setAudioSessionId(service.mediaPlayer.getAudioSessionId());
                        spareMediaPlayer.setDataSource(url);
                        if (presetReverb != null) {
                            spareMediaPlayer.attachAuxEffect(presetReverb.getId());
                            spareMediaPlayer.setAuxEffectSendLevel(1.0F);
                        }

                        // The network lock is taken only for a streamed song and only once.
                        // networkLockHeld tracks that lock.
                        if ((streaming) && (!networkLockHeld)) {
                            service.networkLock.acquire();
                            networkLockHeld = true;
                        }
                        PlaybackSlot state = new PlaybackSlot(this);
                        // The slot keeps the queue index; syncPlayback copies it
                        // to MainApp.queueIndex at handoff.
                        state.queueIndex = queueIndex;
                        state.songId = songId;
                        state.track = track;
                        state.streamed = streaming;
                        state.cached = cached;
                        state.bufferPercent = 0;
                        // Until handoff the spare's preparation and buffering go to separate
                        // listener objects instead of this class's own callbacks; syncPlayback
                        // points them back at this object.
                        spareMediaPlayer.setOnBufferingUpdateListener(new PlaybackBufferingListener(this));
                        spareMediaPlayer.setOnPreparedListener(new PlaybackPreparedListener(this));
                        spareMediaPlayer.prepareAsync();
                        // pendingState is set last, so a setup exception leaves no slot for
                        // syncPlayback to hand off.
                        pendingState = state;
                    } catch (IllegalArgumentException ex) {
                        Log.w("SMP", ex.getMessage(), ex);
                    } catch (IllegalStateException ex) {
                        Log.w("SMP", ex.getMessage(), ex);
                    } catch (SecurityException ex) {
                        Log.w("SMP", ex.getMessage(), ex);
                    } catch (IOException ex) {
                        Log.w("SMP", ex.getMessage(), ex);
                    }
                }
            }
        }
    }

    final void pause() {
        // Acts only while playing, so a second pause does nothing. Position is kept in whole
        // seconds, e.g. 95400 ms becomes 95.
        if ((service.mediaPlayer != null) && (service.mediaPlayer.isPlaying())) {
            MainApp.positionSeconds = service.mediaPlayer.getCurrentPosition() / 1000;
            service.mediaPlayer.pause();
            MainApp.isPaused = true;
            if (MainApp.isPlayerResumed) {
                notifyPlayerState(3);
            }
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) && (currentState.track != null)) {
                // 0 is passed instead of a start time while paused.
                service.updateNowPlaying(currentState.track, 0L);
            }
            MainApp.updateAllWidgets();
        }
    }

    final void resume() {
        // Does nothing after a stop or a failed start.
        if ((service.mediaPlayer == null) || (!MainApp.isPlaybackActive)) {
            return;
        }
        service.mediaPlayer.start();
        MainApp.isPaused = false;
        pausedByFocus = false;
        if (MainApp.isPlayerResumed) {
            notifyPlayerState(4);
        }
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) && (currentState.track != null)) {
            // The start time is backdated by the position, e.g. 30000 ms into the song at time T
            // gives T - 30000.
            service.updateNowPlaying(currentState.track,
                    System.currentTimeMillis() - service.mediaPlayer.getCurrentPosition());
        }
        MainApp.updateAllWidgets();
        // Restarts the tick, which stops reposting itself while nothing plays.
        sendEmptyMessage(15);
    }

    private void seekTo(int position) {
        // position is in seconds. A player whose getDuration is 0 or below ignores the seek.
        if ((service.mediaPlayer == null) || (service.mediaPlayer.getDuration() <= 0)) {
            return;
        }
        service.mediaPlayer.seekTo(position * 1000);
        // Position is read back from the player after the seek instead of assumed.
        MainApp.positionSeconds = (service.mediaPlayer.getCurrentPosition() / 1000);
        if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) || (MainApp.isPaused)) {
            return;
        }
        if (currentState.track != null) {
            // Same backdating as in resume, so the shown progress matches the new position.
            service.updateNowPlaying(currentState.track, System.currentTimeMillis() - MainApp.positionSeconds * 1000);
        }
    }

    final void stopPlayback() {
        synchronized (this) {
            // Pending sleep-timer stops (9) and ticks (15) are dropped first so neither fires
            // after teardown.
            if (hasMessages(9)) {
                removeMessages(9);
            }
            if (hasMessages(15)) {
                removeMessages(15);
            }

            if ((networkLockHeld) && (service.networkLock.isHeld())) {
                networkLockHeld = false;
                service.networkLock.release();
            }
            // The last playlist and song are saved to preferences only when a playlist was playing
            // (id above 0), before the globals are cleared below.
            if (MainApp.currentPlaylistId > 0) {
                MainApp.lastPlaylistId = MainApp.currentPlaylistId;
                MainApp.lastSongId = MainApp.currentSongId;
                MainApp.setPrefInt("keyLastPlaylistId", MainApp.lastPlaylistId);
                MainApp.setPrefInt("keyLastSongId", MainApp.lastSongId);
            }

            stopAfterSong = false;
            MainApp.sleepTimerHour = -1;
            MainApp.sleepTimerMinute = -1;
            MainApp.isPlaybackActive = false;
            MainApp.isPaused = false;
            // Makes the next prepared player ask for audio focus again.
            audioFocusResult = 0;
            pausedByFocus = false;
            currentState.track = null;
            MainApp.currentSongId = 0;
            MainApp.positionSeconds = 0;
            MainApp.bufferedSeconds = 0;
            MainApp.currentPlaylistId = 0;
            MainApp.currentEqualizerId = -1;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                synchronized (this) {
                    if (equalizer != null) {
                        equalizer.release();
                        equalizer = null;
                    }
                    if (bassBoost != null) {
                        bassBoost.release();
                        bassBoost = null;
                    }
                    if (virtualizer != null) {
                        virtualizer.release();
                        virtualizer = null;
                    }
                    if (presetReverb != null) {
                        service.mediaPlayer.attachAuxEffect(0);
                        presetReverb.release();
                        presetReverb = null;
                    }
                }
            }
            // Media buttons and audio focus are given up only when a main player existed.
            if (service.mediaPlayer != null) {
                audioManager.unregisterMediaButtonEventReceiver(mediaButtonReceiver);
                audioManager.abandonAudioFocus(this);
                service.mediaPlayer.stop();
                service.mediaPlayer.reset();
                service.mediaPlayer.release();
                service.mediaPlayer = null;
            }

            // Preload state goes with the spare player, so no stale slot can be handed off later.
            pendingState = null;
            nextPrepared = false;
            suppressCompletion = false;
            if (spareMediaPlayer != null) {
                spareMediaPlayer.reset();
                spareMediaPlayer.release();
                spareMediaPlayer = null;
            }

            if (streamProxy != null) {
                streamProxy.stop();
                streamProxy = null;
            }
            // Clients get event 5 and the foreground state is cleared last, after every resource
            // is gone.
            notifyPlayerState(5);
            service.broadcastState(3);
            MainApp.updateAllWidgets();
            service.updateForeground(0);
        }
    }

    /**
     * Reuses or creates service.mediaPlayer and starts async preparation; onPrepared starts
     * playback. Any setup exception shows a message and returns false.
     */
    private boolean setDataSourceAndPrepare(String url, boolean streaming) {
        boolean success;
        try {
            service.mediaPlayer = createPlayer(service.mediaPlayer);
            service.mediaPlayer.setDataSource(url);
            // Same rule as for the preload: only streamed songs hold service.networkLock.
            if ((streaming) && (!networkLockHeld)) {
                service.networkLock.acquire();
                networkLockHeld = true;
            }

            // Any spare linked to the previous song is unlinked and reset, so the new song is not
            // followed by a stale preload.
            service.mediaPlayer.prepareAsync();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                service.mediaPlayer.setNextMediaPlayer(null);
                nextPrepared = false;
                if (spareMediaPlayer != null) {
                    spareMediaPlayer.reset();
                }
            }
            success = true;
        } catch (IllegalArgumentException ex) {
            Log.w("SMP", ex.getMessage(), ex);
            success = false;
        } catch (IllegalStateException ex) {
            Log.w("SMP", ex.getMessage(), ex);
            success = false;
        } catch (SecurityException ex) {
            Log.w("SMP", ex.getMessage(), ex);
            success = false;
        } catch (IOException ex) {
            Log.w("SMP", ex.getMessage(), ex);
            success = false;
        }

        if (!success) {
            new ToastRunnable(service, service.getString(
                    R.string.error_msg_playing_music_file, "")).show();
        }
        return success;
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        // Every finished song is counted and announced to clients before deciding what follows.
        Bundle notifyArgs = new Bundle();
        notifyArgs.putInt("notifyArg1", MainApp.currentSongId);
        service.database.incrementPlayCount(MainApp.currentSongId);
        service.sendClientMessage(3, notifyArgs);
        // A suppressed completion is used up once and leaves the queue alone.
        if (suppressCompletion) {
            suppressCompletion = false;
        } else {
            if (nextPrepared) {
                nextPrepared = false;
            }

            // The lock is released here even for streams; the next playIndex takes it again if
            // needed.
            if ((networkLockHeld) && (service.networkLock.isHeld())) {
                networkLockHeld = false;
                service.networkLock.release();
            }

            // nextIndex gives -1 for stop-after-song, a missing queue or the end without repeat,
            // e.g. with 5 songs, index 4 and repeat 0, playback stops.
            int i = nextIndex();
            if (i != -1) {
                playIndex(i);
            } else {
                stopPlayback();
            }
        }
    }

    // Switches to the preloaded player once it has started, then reports progress every 500 ms.
    private synchronized void syncPlayback() {
        // Handoff happens only once the spare is really playing. The old main player is reset and
        // kept as the new spare, so no player is created or released here.
        if ((MainApp.isPlaybackActive) && (pendingState != null) && (spareMediaPlayer != null)
                && (spareMediaPlayer.isPlaying())) {
            currentState = pendingState;
            pendingState = null;
            nextPrepared = false;
            suppressCompletion = false;

            // Back on this object's callbacks, the new main player's buffering updates now change
            // currentState.
            spareMediaPlayer.setOnPreparedListener(this);
            spareMediaPlayer.setOnBufferingUpdateListener(this);

            service.mediaPlayer.reset();

            MediaPlayer player = service.mediaPlayer;
            service.mediaPlayer = spareMediaPlayer;
            spareMediaPlayer = player;

            // Length and queue index come from the handed-off slot, not from the previous song.
            durationSeconds = currentState.track.playTime;
            MainApp.queueIndex = currentState.queueIndex;
            applyPlaybackState();
            MainApp.updateAllWidgets();
            // A new current song for which isStreamed() is false releases the network lock.
            if ((!currentState.isStreamed()) && (networkLockHeld) && (service.networkLock.isHeld())) {
                networkLockHeld = false;
                service.networkLock.release();
            }
        }

        // Only this tick part posts command 15 with a delay, so a pause, completion or stop ends
        // the loop until onPrepared or resume posts it again.
        if ((MainApp.isPlaybackActive) && (service.mediaPlayer != null) && (service.mediaPlayer.isPlaying())) {
            MainApp.positionSeconds = (service.mediaPlayer.getCurrentPosition() / 1000);
            if (durationSeconds == 0) {
                updateDuration();
            }
            // Event 1 is sent again whenever reporting restarts, then event 2 with the position on
            // each tick.
            if (!MainApp.isPlayerResumed) {
                reportingProgress = false;
            } else {
                if (!reportingProgress) {
                    sendPlayerEvent(1, MainApp.currentSongId);
                }
                reportingProgress = true;
                sendPlayerEvent(2, MainApp.positionSeconds);
            }

            sendEmptyMessageDelayed(15, 500L);
            // Preload starts under 15 s from the end, e.g. length 200 s at position 186 s leaves
            // 14 s, if the gapless preference is on, no preload ran yet and the current slot
            // reports itself buffered.
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) && (MainApp.getPrefBoolean(R.string.pref_galpess_playback))
                    && (!nextPrepared) && (durationSeconds - MainApp.positionSeconds < 15)
                    && (currentState.isBuffered())) {
                nextPrepared = true;
                preloadNext();
            }
        }
    }

    @Override
    public void onBufferingUpdate(MediaPlayer player, int percent) {
        // Repeated percentages are dropped. Buffered seconds use integer math, e.g. 300 s at 25 %
        // gives 75 s; event 6 goes out only while progress is being reported.
        if (percent == currentState.bufferPercent) {
            return;
        } else {
            currentState.bufferPercent = percent;
            MainApp.bufferedSeconds = (durationSeconds * percent / 100);
            if (reportingProgress) {
                sendPlayerEvent(6, MainApp.bufferedSeconds);
            }
        }
    }

    @Override
    public void onAudioFocusChange(final int focusChange) {
        // Each change is handled on a new thread, not on the thread that called back.
        new Thread(new AudioFocusRunnable(this, focusChange)).start();
    }

    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        String error;

        // The message combines what (server died or unknown) with extra (a known error kind or its
        // raw code).
        if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
            error = "Media server died";
        } else {
            error = "Unknown";
        }
        if (extra == MediaPlayer.MEDIA_ERROR_IO) {
            error += ", network I/O error";
        } else if (extra == MediaPlayer.MEDIA_ERROR_MALFORMED) {
            error += ", corrupt or non-standard bitstream";
        } else if (extra == MediaPlayer.MEDIA_ERROR_UNSUPPORTED) {
            error += ", unsupported bitstream";
        } else if (extra == MediaPlayer.MEDIA_ERROR_TIMED_OUT) {
            error += ", operation timed out";
        } else {
            error += " (code: " + extra + ")";
        }

        new ToastRunnable(service, service.getString(
                R.string.error_msg_playing_music, error)).show();
        try {
            player.reset();
        } catch (IllegalStateException ex) {
            Log.w("SMP", "Error resetting MediaPlayer: " + ex.getMessage(), ex);
        }
        // Returning false makes MediaPlayer call onCompletion next, which moves to the next song
        // or stops.
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // MainApp.isPaused acts as the paused flag: pause sets it, resume clears it, and a
        // prepared player is not started while it is set.
        if (!MainApp.isPaused) {
            // Focus is requested at most once per playback. A granted result is kept until
            // stopPlayback, and 0, which is also what a refused request returns, makes the next
            // prepare ask again.
            if (audioFocusResult == 0) {
                audioFocusResult = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                        AudioManager.AUDIOFOCUS_GAIN);
            }
            if (audioFocusResult == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                mediaPlayer.start();
                audioManager.registerMediaButtonEventReceiver(mediaButtonReceiver);
            } else {
                MainApp.isPaused = true;
                pausedByFocus = true;
                new ToastRunnable(service, service.getString(
                        R.string.error_msg_audio_focus_denied)).show();
            }
        }
        // The tick is posted even when the player was not started; syncPlayback then finds nothing
        // playing and does not post again.
        sendEmptyMessage(15);
    }

    /**
     * Returns a reset player ready for setDataSource. A new one gets a partial wake lock and this
     * object's four listeners once; a reused one keeps its listeners and is first stopped if
     * playing.
     */
    private MediaPlayer createPlayer(MediaPlayer mediaPlayer) {
        if(null == mediaPlayer) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setWakeMode(service.getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setOnBufferingUpdateListener(this);
        } else {
            if(mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
        }

        mediaPlayer.reset();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        return mediaPlayer;
    }

    // Queue index to play after the current one, or -1 when playback should end.
    private int nextIndex() {
        int i = -1;
        // Inside the lock, repeat 1 returns the current index. At or past the last slot, repeat 2
        // wraps to 0 and first reshuffles the whole queue when shuffle is on.
        if (!stopAfterSong && queue != null) {
            synchronized (this) {
                if (repeatMode == 1) {
                    i = MainApp.queueIndex;
                } else if (MainApp.queueIndex >= queue.length - 1) {
                    if (repeatMode == 2) {
                        if (shuffle) {
                            shuffleQueue(queue, -1, 0);
                            i = 0;
                        } else {
                            i = 0;
                        }
                    }
                } else {
                    i = MainApp.queueIndex + 1;
                }
            }
        }
        return i;
    }

    // Returns the wrapped queue index and the song id stored there.
    private synchronized int[] resolveIndex(int queueIndex) {
        // Out-of-range input is wrapped: at or past the end it becomes 0, reshuffling the whole
        // queue when shuffle is on, and below 0 it becomes the last slot. With 5 songs, 5 gives 0
        // and -1 gives 4. A null or empty queue returns the input index with song id 0, which
        // playIndex treats as nothing to play.
        int index = 0;
        int[] result = { queueIndex, 0 };

        if ((this.queue != null) && (this.queue.length != 0)) {
            if (queueIndex >= this.queue.length) {
                if (this.shuffle) {
                    shuffleQueue(this.queue, -1, 0);
                }
            } else {
                index = queueIndex;
            }
            if (index < 0) {
                index = this.queue.length - 1;
            }
            result[0] = index;
            result[1] = this.queue[index];
        }
        return result;
    }

    private void updateDuration() {
        // Only a positive player duration is taken. For example, 215600 ms gives 215 s, which is
        // saved to the database, sent to clients as message 3, copied into the track and used to
        // backdate the now-playing start time.
        int seconds = service.mediaPlayer.getDuration() / 1000;
        if (seconds > 0) {
            this.durationSeconds = seconds;
            service.database.setPlayTime(MainApp.currentSongId, seconds);
            Bundle notifyArgs = new Bundle();
            notifyArgs.putInt("notifyArg1", MainApp.currentSongId);
            service.sendClientMessage(3, notifyArgs);
            if (currentState.track != null) {
                currentState.track.playTime = seconds;
                service.updateNowPlaying(currentState.track, System.currentTimeMillis()
                        - service.mediaPlayer.getCurrentPosition());
            }
        }
    }

    private int getEqualizerIndex(int listId, int songId) {
        // A stored -1 means no choice for this song in this list, so the keyCurEquaIndex
        // preference is used.
        int equalizerId = this.service.database.getSongEqualizerId(listId, songId);
        return equalizerId == -1 ? MainApp.getPrefInt("keyCurEquaIndex") : equalizerId;
    }

    private synchronized void applyEqualizer(int equalizerId) {
        // Needs a player for its audio session id, so calls before the first song do nothing.
        if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) || (this.service.mediaPlayer == null)) {
            return;
        }
        // -1 only disables existing effects; none are created or released.
        if (equalizerId == -1) {
            try {
                if (this.equalizer != null) {
                    this.equalizer.setEnabled(false);
                }
                if (this.bassBoost != null) {
                    this.bassBoost.setEnabled(false);
                }
                if (this.virtualizer != null) {
                    this.virtualizer.setEnabled(false);
                }
                if (this.presetReverb != null) {
                    this.presetReverb.setEnabled(false);
                }
            } catch (IllegalStateException ex) {
                Log.i("Equalizer", ex.getMessage());
            }
        } else {
            EqualizerPreset eqPreset = this.service.database.getEqualizerPreset(equalizerId);
            if (eqPreset == null) {
                return;
            }

            try {
                int sessionId = this.service.mediaPlayer.getAudioSessionId();
                if (this.equalizer == null) {
                    // Each effect created here is given priority 1.
                    this.equalizer = new Equalizer(1, sessionId);
                }
                // A built-in preset uses the equalizer alone and turns the other effects off.
                if (eqPreset.builtIn) {
                    this.equalizer.usePreset((short) eqPreset.presetId);
                    this.equalizer.setEnabled(true);
                    if (this.bassBoost != null) {
                        this.bassBoost.setEnabled(false);
                    }
                    if (this.virtualizer != null) {
                        this.virtualizer.setEnabled(false);
                    }
                    if (this.presetReverb != null) {
                        this.presetReverb.setEnabled(false);
                    }
                    return;
                }
                // Custom presets set exactly five bands, stored in dB and set in millibels. Any effect
                // error is caught below and only logged.
                for (short i = 0; i < 5; ++i) {
                    // For example, a stored 3 becomes 300 millibels.
                    this.equalizer.setBandLevel(i, (short) (eqPreset.bandLevels[i] * 100));
                }
                this.equalizer.setEnabled(true);
                // Bass boost and virtualizer are created only for a positive strength; an existing
                // one is kept and just disabled when a later preset sets 0.
                if ((eqPreset.bassBoost > 0) && (this.bassBoost == null)) {
                    this.bassBoost = new BassBoost(1, sessionId);
                }
                if (this.bassBoost != null) {
                    this.bassBoost.setStrength(eqPreset.bassBoost);
                    this.bassBoost.setEnabled(eqPreset.bassBoost > 0);
                }

                if ((eqPreset.virtualizer > 0) && (this.virtualizer == null)) {
                    this.virtualizer = new Virtualizer(1, sessionId);
                }
                if (this.virtualizer != null) {
                    this.virtualizer.setStrength(eqPreset.virtualizer);
                    this.virtualizer.setEnabled(eqPreset.virtualizer > 0);
                }
                if ((eqPreset.reverb > 0) && (this.presetReverb == null)) {
                    // Reverb is created on session 0 and fed from the player's aux send at full
                    // level, the same link preloadNext makes on the spare.
                    this.presetReverb = new PresetReverb(1, 0);
                    this.service.mediaPlayer.attachAuxEffect(this.presetReverb.getId());
                    this.service.mediaPlayer.setAuxEffectSendLevel(1.0F);
                }
                if (this.presetReverb != null) {
                    this.presetReverb.setPreset(eqPreset.reverb);
                    this.presetReverb.setEnabled(eqPreset.reverb > 0);
                }
            } catch (RuntimeException ex) {
                Log.i("Equalizer", ex.getMessage());
            }
        }
    }

    /**
     * State events carry argument 0; the codes used here are 3 on pause, 4 on resume and 5 on
     * stop.
     */
    private void notifyPlayerState(int state) {
        sendPlayerEvent(state, 0);
    }

    /**
     * Wraps an event code and one integer into client message 2; events 1, 2 and 6 carry the song
     * id, the position and the buffered seconds.
     */
    private void sendPlayerEvent(int event, int arg) {
        Bundle eventArgs = new Bundle();
        eventArgs.putInt("keyPlayerEvent", event);
        eventArgs.putInt("keyPlayerEventArg1", arg);
        service.sendClientMessage(2, eventArgs);
    }

    // Random pair swaps from slotOffset on; the song at songIndex is put back in its place.
    private void shuffleQueue(int[] queue, int songIndex, int slotOffset) {
        // Slots slotOffset to length - 1 get lastIndex random swaps, e.g. 10 songs with slotOffset
        // 4 give lastIndex 5, slots 4 to 9 and 5 swaps. Fewer than two slots leaves the array as
        // it is.
        final int lastIndex = queue.length - slotOffset - 1;
        if (lastIndex >= 1) {
            List<Pair<Integer, Integer>> swapped = new ArrayList<>();
            int keptSongId = songIndex != -1 && songIndex < queue.length ? queue[songIndex] : 0;

            for (int step = 0; step < lastIndex; ++step) {
                int tries = 0;
                int sourceSlot;
                int swapTarget;
                // Up to four draws try to get two different slots; if every draw matches, the step
                // makes no swap.
                while (true) {
                    sourceSlot = random.nextInt(lastIndex + 1) + slotOffset;
                    swapTarget = random.nextInt(lastIndex + 1) + slotOffset;
                    if (sourceSlot != swapTarget || tries >= 3) {
                        break;
                    }
                    ++tries;
                }

                // A pair already swapped in either order is not swapped again, so a step can end
                // with no change.
                if (sourceSlot != swapTarget) {
                    boolean done = false;
                    Iterator<Pair<Integer, Integer>> iterator = swapped.iterator();
                    while (iterator.hasNext()) {
                        Pair<Integer, Integer> pair = iterator.next();
                        if ((pair.first.intValue() == sourceSlot && pair.second.intValue() == swapTarget)
                                || (pair.first.intValue() == swapTarget && pair.second.intValue() == sourceSlot)) {
                            done = true;
                            break;
                        }
                    }
                    if (!done) {
                        int tempSlot = queue[sourceSlot];
                        queue[sourceSlot] = queue[swapTarget];
                        queue[swapTarget] = tempSlot;
                        swapped.add(Pair.create(sourceSlot, swapTarget));
                    }
                }
            }
            // The first slot holding the kept id is swapped back to songIndex; a songIndex of -1
            // keeps nothing in place.
            if ((songIndex != -1) && (songIndex < queue.length)) {
                int found = 0;
                while (found < queue.length && keptSongId != queue[found]) {
                    ++found;
                }
                if (found != songIndex) {
                    int tempSlot = queue[songIndex];
                    queue[songIndex] = queue[found];
                    queue[found] = tempSlot;
                }
            }
        }
    }
}
