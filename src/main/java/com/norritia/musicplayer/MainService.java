package com.norritia.musicplayer;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.norritia.remote.RemoteEntry;
import com.norritia.remote.RemoteInputStream;
import com.norritia.remote.RemoteProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * The service behind the player: it receives the Intents that MainApp builds and hands each to its
 * worker. cmdTask 0 goes to the PlaybackController, 1 to the MusicScanHandler, 2 to the
 * FileDownloadHandler, and 3 starts one of the tasks. Every start id holds a wake lock until its
 * command is done; the service stops itself when no command is left and nothing plays.
 */
public class MainService extends Service {
	static final String EXTRA_TASK = "com.norritia.musicplayer.cmdTask";
	static final String EXTRA_NAME = "com.norritia.musicplayer.cmdName";
	static final String EXTRA_ARG1 = "com.norritia.musicplayer.cmdArg1Int";
	static final String EXTRA_ARG2 = "com.norritia.musicplayer.cmdArg2Int";
	static final String EXTRA_ARG3 = "com.norritia.musicplayer.cmdArg3IntArray";
	/**
	 * Action of the player command PendingIntents (buttons, widgets, headset); their command 5
	 * toggles play and pause instead of only pausing.
	 */
	static final String ACTION_PLAYER_COMMAND = "com.norritia.musicplayer.PLAYER_COMMAND";
	/**
	 * Local broadcast to the activity, with the extras below.
	 */
	public static final String ACTION_NOTIFY = "onServiceNotification";
	/** int: the event id handed to ServiceListener.onEvent. */
	public static final String EXTRA_NOTIFY_WHAT = "what";
	/** Bundle, may be missing: the event's arguments. */
	public static final String EXTRA_NOTIFY_ARGS = "args";
	/** int[]: the R.string.tab_* ids of the tabs that receive the event. */
	public static final String EXTRA_NOTIFY_PAGES = "pages";
	/**
	 * Message code of the Intent messages, except scans: FileDownloadHandler and MusicScanHandler
	 * keep their notification while more of these are queued. Scan messages use the folder id,
	 * so MusicScanHandler.cancelFolder can remove a queued scan.
	 */
	static final int MSG_INTENT = 2147483423;
	/** Notification ids: 1 scan, 2 caching, 4 cache move, 5 cache clear, 7 cache delete. */
	static final int NOTIFY_PLAYBACK = 3;
	private static final String CHANNEL_ID = "smp_service";

	MusicInfoDatabase database;
	WifiLockHolder networkLock;
	volatile MediaPlayer mediaPlayer;
	Handler handler;

	private PlaybackController player;
	private MusicScanHandler scanner;
	private FileDownloadHandler downloader;
	private NotificationManager notificationManager;
	private PowerManager.WakeLock wakeLock;
	/** Start ids whose command is not done yet, and the newest start id. */
	private final HashSet<Integer> activeStarts = new HashSet<Integer>();
	private int lastStartId;
	/** Start id -> folder id of the scans handed to the scanner. */
	private final HashMap<Integer, Integer> scanStarts = new HashMap<Integer, Integer>();

	@Override
	public void onCreate() {
		super.onCreate();
		database = MusicInfoDatabase.getInstance();
		handler = new Handler(Looper.getMainLooper());
		networkLock = new WifiLockHolder(this);
		wakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "smp:service");
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
		}
		player = new PlaybackController(this);
		scanner = new MusicScanHandler(this);
		downloader = new FileDownloadHandler(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		synchronized (this) {
			lastStartId = startId;
			activeStarts.add(startId);
		}
		wakeLock.acquire();
		int task = intent != null ? intent.getIntExtra(EXTRA_TASK, -1) : -1;
		switch (task) {
		case 0:
			if (ACTION_PLAYER_COMMAND.equals(intent.getAction()) && intent.getIntExtra(EXTRA_NAME, 0) == 5) {
				setToggleCommand(intent);
			}
			player.sendMessage(player.obtainMessage(MSG_INTENT, startId, 0, intent));
			break;
		case 1: {
			int pathId = intent.getIntExtra(EXTRA_ARG1, 0);
			synchronized (this) {
				scanStarts.put(startId, pathId);
			}
			scanner.sendMessage(scanner.obtainMessage(pathId, startId, 0, intent));
			break;
		}
		case 2: {
			int[] songIds = intent.getIntArrayExtra(EXTRA_ARG3);
			if (songIds == null) {
				songIds = new int[] { intent.getIntExtra(EXTRA_ARG1, 0) };
			}
			for (int songId : songIds) {
				if (!MainApp.pendingDownloadIds.contains(songId)) {
					MainApp.pendingDownloadIds.add(songId);
				}
			}
			notifyDataChanged(3);
			downloader.sendMessage(downloader.obtainMessage(MSG_INTENT, startId, 0, intent));
			break;
		}
		case 3:
			startTask(intent.getIntExtra(EXTRA_NAME, 0), intent, startId);
			break;
		default:
			finishCommand(this, startId);
			break;
		}
		return START_NOT_STICKY;
	}

	/**
	 * Command 5 from a button: pause while playing, resume when paused, else play the last
	 * playlist from the last song.
	 */
	private void setToggleCommand(Intent intent) {
		if (MainApp.isPlaybackActive) {
			intent.putExtra(EXTRA_NAME, MainApp.isPaused ? 6 : 5);
		} else if (MainApp.lastPlaylistId > 0) {
			int[] songIds = database.getPlaylistSongIds(MainApp.lastPlaylistId);
			int index = 0;
			for (int i = 0; i < songIds.length; i++) {
				if (songIds[i] == MainApp.lastSongId) {
					index = i;
					break;
				}
			}
			intent.putExtra(EXTRA_NAME, 1);
			intent.putExtra(EXTRA_ARG1, index);
			intent.putExtra(EXTRA_ARG2, MainApp.lastPlaylistId);
		}
	}

	private void startTask(int task, Intent intent, final int startId) {
		switch (task) {
		case 4:
			new PriorityThread(this, new CacheMoveTask(this, intent, startId), Thread.MIN_PRIORITY).start();
			break;
		case 5:
			new PriorityThread(this, new CacheClearTask(this, intent, startId), Thread.MIN_PRIORITY).start();
			break;
		case 6:
			new PriorityThread(this, new Runnable() {
				@Override
				public void run() {
					trimCache(getMaxCacheSize());
					notifyDataChanged(3);
					finishCommand(MainService.this, startId);
				}
			}, Thread.MIN_PRIORITY).start();
			break;
		case 7:
			new PriorityThread(this, new MusicFileDeleteTask(this, intent, startId), Thread.MIN_PRIORITY).start();
			break;
		case 8:
			// A device or folder was removed: stop its song if it plays, else drop its songs from
			// the playing queue.
			if (MainApp.isPlaybackActive) {
				if (database.getTrackDetails(MainApp.currentSongId) == null) {
					player.sendEmptyMessage(8);
				} else {
					player.sendMessage(player.obtainMessage(12, MainApp.currentPlaylistId, 0));
				}
			}
			finishCommand(this, startId);
			break;
		case 9:
		case 10:
			final boolean checkAvailability = task == 10;
			new PriorityThread(this, new Runnable() {
				@Override
				public void run() {
					if (checkAvailability) {
						if (database.refreshAvailability()) {
							notifyDataChanged(1);
						}
					} else {
						scheduleSync();
					}
					scanUnsyncedPaths();
					finishCommand(MainService.this, startId);
				}
			}, Thread.NORM_PRIORITY - 1).start();
			break;
		case 11:
			cancelScan(intent.getIntExtra(EXTRA_ARG1, 0));
			finishCommand(this, startId);
			break;
		case 12:
			if (!MainApp.pendingDownloadIds.isEmpty()) {
				downloader.cancel();
			}
			MainApp.pendingDownloadIds.clear();
			notifyDataChanged(3);
			finishCommand(this, startId);
			break;
		case 13:
			MainApp.pendingDownloadIds.remove(intent.getIntExtra(EXTRA_ARG1, 0));
			notifyDataChanged(3);
			finishCommand(this, startId);
			break;
		default:
			finishCommand(this, startId);
			break;
		}
	}

	/**
	 * Stops the scan of a folder: a running scan is flagged, queued scans are removed and their
	 * start ids finished.
	 */
	private void cancelScan(int pathId) {
		boolean queued = scanner.hasMessages(pathId);
		scanner.cancelFolder(pathId);
		if (queued && !scanner.hasMessages(pathId)) {
			database.setPathSync(pathId, 1);
			ArrayList<Integer> removed = new ArrayList<Integer>();
			synchronized (this) {
				for (Map.Entry<Integer, Integer> entry : scanStarts.entrySet()) {
					if (entry.getValue() == pathId) {
						removed.add(entry.getKey());
					}
				}
			}
			for (int startId : removed) {
				completeWakefulIntent(this, startId);
			}
			notifyDataChanged(1);
		}
	}

	/**
	 * Marks the folders not updated within the sync interval (pref_sync_interval, hours) as
	 * unsynced and sets the alarm that runs this again after the interval; an interval of 0 or less
	 * cancels the alarm.
	 */
	private void scheduleSync() {
		int hours = 24;
		try {
			hours = Integer.parseInt(MainApp.getPrefString(R.string.pref_sync_interval));
		} catch (NumberFormatException e) {
		}
		Intent intent = new Intent(this, MainService.class);
		intent.putExtra(EXTRA_TASK, 3);
		intent.putExtra(EXTRA_NAME, 9);
		PendingIntent pendingIntent = PendingIntent.getService(this, 9, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		if (hours > 0) {
			long interval = hours * 3600000L;
			long now = System.currentTimeMillis();
			for (MediaDevice device : database.getDevices()) {
				MediaPath[] paths = database.getPaths(device.id);
				if (paths != null) {
					for (MediaPath path : paths) {
						if (path.syncState == 1 && path.available && now - path.lastUpdated >= interval) {
							database.setPathSync(path.id, 0);
						}
					}
				}
			}
			alarmManager.set(AlarmManager.RTC, now + interval, pendingIntent);
		} else {
			alarmManager.cancel(pendingIntent);
		}
	}

	/**
	 * Sends a scan for every available unsynced folder that is not already queued, and for a folder
	 * left updating (2) by a scan that never ended.
	 */
	private void scanUnsyncedPaths() {
		if (database.hasUnsyncedPaths()) {
			for (MediaDevice device : database.getDevices()) {
				MediaPath[] paths = database.getPaths(device.id);
				if (paths != null) {
					for (MediaPath path : paths) {
						if ((path.syncState == 0 || path.syncState == 2 && path.id != scanner.currentFolderId) && path.available
								&& !scanner.hasMessages(path.id)) {
							MainApp.sendScanCommand(path.id);
						}
					}
				}
			}
		}
	}

	/**
	 * The music cache size in bytes from pref_cache_size (MB, 200 when unset).
	 */
	long getMaxCacheSize() {
		long maxCacheSize = 200;
		try {
			maxCacheSize = Long.parseLong(MainApp.getPrefString(R.string.pref_cache_size));
		} catch (NumberFormatException e) {
		}
		return maxCacheSize * 1048576;
	}

	/**
	 * Deletes cached songs, least recently played first, until the music cache holds at most
	 * maxBytes.
	 */
	void trimCache(long maxBytes) {
		File cacheDir = MainApp.getCacheDirectory(Environment.DIRECTORY_MUSIC);
		long size = 0;
		File[] files = cacheDir.listFiles();
		if (files != null) {
			for (File file : files) {
				size += file.length();
			}
		}
		int[] songIds;
		while (size > maxBytes && (songIds = database.getCacheEvictionCandidates()).length > 0) {
			for (int songId : songIds) {
				TrackDetails info = database.getTrackDetails(songId);
				if (info != null && info.filePath.lastIndexOf('.') != -1) {
					File file = new File(cacheDir, songId + info.filePath.substring(info.filePath.lastIndexOf('.')));
					size -= file.length();
					file.delete();
				}
				database.markTrackUncached(songId);
				if (size <= maxBytes) {
					break;
				}
			}
		}
	}

	@Override
	public void onDestroy() {
		if (mediaPlayer != null) {
			player.stopPlayback();
		}
		player.quit();
		scanner.quit();
		downloader.quit();
		// A command that ends after this finds no start left, so the hold is released once.
		synchronized (this) {
			activeStarts.clear();
			while (wakeLock.isHeld()) {
				wakeLock.release();
			}
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	// region Start ids and wake hold

	/**
	 * Called by a CommandHandler after an Intent command ran; the wake id is the start id.
	 */
	static void completeWakefulIntent(MainService service, int wakeId) {
		synchronized (service) {
			service.scanStarts.remove(wakeId);
		}
		finishCommand(service, wakeId);
	}

	/**
	 * Ends the command of a start id: releases its wake hold, and stops the service when no
	 * command is left and nothing plays. Start id 0 or one already finished does nothing.
	 */
	static void finishCommand(MainService service, int startId) {
		synchronized (service) {
			if (!service.activeStarts.remove(startId)) {
				return;
			}
			service.wakeLock.release();
		}
		service.stopIfIdle();
	}

	private synchronized void stopIfIdle() {
		if (activeStarts.isEmpty() && !MainApp.isPlaybackActive) {
			stopSelf(lastStartId);
		}
	}

	// endregion

	// region PendingIntents

	/**
	 * A PendingIntent that starts the service with a player command: 3 next, 4 previous, 5 play or
	 * pause (see setToggleCommand), 8 stop.
	 */
	public static PendingIntent getCommandPendingIntent(Context context, int action) {
		Intent intent = new Intent(context, MainService.class);
		intent.setAction(ACTION_PLAYER_COMMAND);
		intent.putExtra(EXTRA_TASK, 0);
		intent.putExtra(EXTRA_NAME, action);
		return PendingIntent.getService(context, action, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	// endregion

	// region Notifications

	private Notification.Builder createBuilder(String title, String text) {
		Notification.Builder builder = new Notification.Builder(this)
				.setSmallIcon(R.drawable.ic_soumi_music_player)
				.setContentTitle(title)
				.setContentText(text)
				.setOngoing(true)
				.setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class),
						PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			builder.setChannelId(CHANNEL_ID);
		}
		return builder;
	}

	/**
	 * Shows an ongoing status notification.
	 */
	void showNotification(int id, String title, String text) {
		notificationManager.notify(id, createBuilder(title, text).build());
	}

	/**
	 * Shows an ongoing notification with an indeterminate progress bar, a count and, when startTime
	 * is not 0, the time elapsed since startTime.
	 */
	void showProgress(int id, String title, String text, String countText, long startTime) {
		Notification.Builder builder = createBuilder(title, text)
				.setContentInfo(countText)
				.setProgress(0, 0, true);
		if (startTime > 0) {
			builder.setWhen(startTime).setUsesChronometer(true);
		}
		notificationManager.notify(id, builder.build());
	}

	void cancelNotification(int id) {
		notificationManager.cancel(id);
	}

	/**
	 * Shows the playback notification for song and keeps the service in the foreground. A start
	 * time above 0 means playing since then; 0 means paused or not started.
	 */
	void updateNowPlaying(TrackDetails song, long startTimeMs) {
		boolean playing = startTimeMs > 0;
		Notification.Builder builder = createBuilder(song.title, song.artist)
				.setSubText(song.album)
				.addAction(android.R.drawable.ic_media_previous, "", getCommandPendingIntent(this, 4))
				.addAction(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play, "", getCommandPendingIntent(this, 5))
				.addAction(android.R.drawable.ic_media_next, "", getCommandPendingIntent(this, 3))
				.addAction(R.drawable.ic_media_stop, "", getCommandPendingIntent(this, 8));
		if (playing) {
			builder.setWhen(startTimeMs).setUsesChronometer(true);
		}
		startForeground(NOTIFY_PLAYBACK, builder.build());
	}

	/**
	 * 0 leaves the foreground and removes the playback notification; the service then stops if it
	 * has nothing left to do.
	 */
	void updateForeground(int state) {
		if (state == 0) {
			stopForeground(true);
			notificationManager.cancel(NOTIFY_PLAYBACK);
			stopIfIdle();
		}
	}

	// endregion

	// region Clients

	/**
	 * Sends an event to the activity's tabs (local broadcast ACTION_NOTIFY): 1 library changed
	 * goes to every tab, 2 player event to the player, 3 song or cache changed to the player,
	 * playlist and songs, others to the player and playlist.
	 */
	void sendClientMessage(int what, Bundle args) {
		int[] pages;
		if (what == 1) {
			pages = new int[] { R.string.tab_devices, R.string.tab_songs, R.string.tab_genres, R.string.tab_albums,
					R.string.tab_artists, R.string.tab_playlist, R.string.tab_player };
		} else if (what == 2) {
			pages = new int[] { R.string.tab_player };
		} else if (what == 3) {
			pages = new int[] { R.string.tab_player, R.string.tab_playlist, R.string.tab_songs };
		} else {
			pages = new int[] { R.string.tab_player, R.string.tab_playlist };
		}
		Intent intent = new Intent(ACTION_NOTIFY);
		intent.putExtra(EXTRA_NOTIFY_WHAT, what);
		intent.putExtra(EXTRA_NOTIFY_ARGS, args);
		intent.putExtra(EXTRA_NOTIFY_PAGES, pages);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	void notifyDataChanged(int what) {
		sendClientMessage(what, null);
	}

	/**
	 * The playing song changed or playback stopped: the tabs redraw with the current song id.
	 */
	void broadcastState(int what) {
		Bundle args = new Bundle();
		args.putInt("notifyArg1", MainApp.currentSongId);
		sendClientMessage(what, args);
	}

	// endregion

	// region Caching

	/** The entry the playing song is read from; nothing in the program reads it back, so it is not kept. */
	static void setNowPlayingSource(TrackDetails song, RemoteEntry source) {
	}

	/**
	 * Downloads a remote song into the music cache as "<songId><ext>", making room within the
	 * cache size first. The song leaves MainApp.pendingDownloadIds when done; removing it from
	 * there stops the download.
	 */
	Runnable createDownloadTask(final int songId, final TrackDetails song, final MediaDevice device) {
		return new Runnable() {
			@Override
			public void run() {
				downloadSong(songId, song, device);
			}
		};
	}

	private void downloadSong(int songId, TrackDetails song, MediaDevice device) {
		int extIdx = song.filePath.lastIndexOf('.');
		File cacheDir = MainApp.getCacheDirectory(Environment.DIRECTORY_MUSIC);
		File file = new File(cacheDir, songId + (extIdx != -1 ? song.filePath.substring(extIdx) : ""));
		File partFile = new File(cacheDir, file.getName() + ".part");
		RemoteProvider provider = null;
		RemoteInputStream in = null;
		OutputStream out = null;
		networkLock.acquire();
		try {
			provider = RemoteProvider.createProvider(device.type, device.server, device.port,
					device.userName, device.password, device.domain);
			RemoteEntry entry = provider != null && provider.isAvailable() ? provider.getEntry(song.filePath) : null;
			in = entry != null ? entry.openStream() : null;
			if (in != null) {
				trimCache(getMaxCacheSize() - in.getSize());
				out = new FileOutputStream(partFile);
				byte[] buffer = new byte[65536];
				long total = 0;
				int count;
				while (MainApp.pendingDownloadIds.contains(songId) && (count = in.read(buffer, 0, buffer.length)) > 0) {
					out.write(buffer, 0, count);
					total += count;
				}
				out.close();
				out = null;
				if (total == in.getSize() && MainApp.pendingDownloadIds.contains(songId) && partFile.renameTo(file)) {
					database.setTimeCached(songId, System.currentTimeMillis());
				}
			} else {
				Log.w("SMP", "Error caching " + song.filePath + ": " + (provider != null ? provider.getErrorMessage() : ""));
			}
		} catch (IOException e) {
			Log.w("SMP", "Error caching " + song.filePath + ": " + e.getMessage(), e);
		} finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
			}
			partFile.delete();
			if (in != null) {
				in.close();
			}
			if (provider != null) {
				provider.disconnect();
			}
			networkLock.release();
			MainApp.pendingDownloadIds.remove(songId);
		}
		Bundle args = new Bundle();
		args.putInt("notifyArg1", songId);
		sendClientMessage(3, args);
	}

	// endregion
}
