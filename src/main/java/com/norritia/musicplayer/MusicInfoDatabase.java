package com.norritia.musicplayer;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.media.MediaPlayer;
import android.media.audiofx.Equalizer;
import android.os.Build;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;
import android.util.SparseIntArray;

import com.actionbarsherlock.internal.widget.IcsToast;
import com.norritia.remote.RemoteEntry;
import com.norritia.remote.RemoteProvider;
import com.norritia.util.Triple;

import java.io.File;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

public class MusicInfoDatabase extends SQLiteOpenHelper {
	
	private static final String DATABASE_NAME = "MusicInfo.db";
	private static final int DATABASE_VERSION = 3;
	private static volatile MusicInfoDatabase instance = null;
	
	private SQLiteDatabase database = null;
	
	private MusicInfoDatabase(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		// open the database
		try {
			database = getWritableDatabase();
			if (Build.VERSION.SDK_INT >= 11)
				database.enableWriteAheadLogging();
		} catch (SQLiteException e) {
			Log.e("DbMusicInfo", "Error opening the database!", e);
		}
	}
	
	public static MusicInfoDatabase getInstance() {
		return getInstance(MainApp.getAppContext());
	}
	
	public static synchronized MusicInfoDatabase getInstance(Context context) {
		if (instance == null) {
			synchronized (MusicInfoDatabase.class) {
				if (instance == null)
					instance = new MusicInfoDatabase(context);
				// check and invalidate the instance
				if (instance.database == null)
					instance = null;
			}
		}
		return instance;
	}
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE "
				+ "Devices"
				+ "( _id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "Name TEXT NOT NULL COLLATE NOCASE, "
				+ "Type INTEGER NOT NULL, "
				+ "Server TEXT DEFAULT '' COLLATE NOCASE, "
				+ "userName TEXT DEFAULT '', "
				+ "password TEXT DEFAULT '', "
				+ "domain TEXT DEFAULT '' COLLATE NOCASE, "
				+ "isAvailable INTEGER DEFAULT 1, "
				+ "port INTEGER DEFAULT 0, "
				+ "UNIQUE(Name,Type));"
				);
		db.execSQL("CREATE TABLE "
				+ "PathList"
				+ "( _id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "devId INTEGER NOT NULL, "
				+ "pathName TEXT NOT NULL COLLATE NOCASE, "
				+ "trackCount INTEGER DEFAULT 0, "
				+ "timeMin INTEGER DEFAULT 0, "
				+ "SizeMB INTEGER DEFAULT 0, "
				+ "lastUpdated INTEGER DEFAULT 0, "
				+ "isSync INTEGER DEFAULT 0, "
				+ "isAvailable INTEGER DEFAULT 1, "
				+ "UNIQUE(devId,pathName));"
				);
		
		db.execSQL("CREATE TABLE "
				+ "Tracks"
				+ "( _id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "title TEXT NOT NULL COLLATE NOCASE, "
				+ "artist TEXT NOT NULL COLLATE NOCASE, "
				+ "album TEXT NOT NULL COLLATE NOCASE, "
				+ "genre TEXT NOT NULL COLLATE NOCASE, "
				+ "albumArtist TEXT NOT NULL COLLATE NOCASE, "
				+ "year TEXT NOT NULL, "
				+ "imgExt TEXT DEFAULT '', "
				+ "trackNum INTEGER DEFAULT 0, "
				+ "bitRate INTEGER DEFAULT 0, "
				+ "playTime INTEGER DEFAULT 0, "
				+ "devId INTEGER NOT NULL, "
				+ "filePath TEXT NOT NULL COLLATE NOCASE, "
				+ "fileSize INTEGER NOT NULL, "
				+ "lastModified INTEGER NOT NULL, "
				+ "timeAdded INTEGER NOT NULL, "
				+ "lastPlayed INTEGER DEFAULT 0, "
				+ "timeCached INTEGER DEFAULT 0, "
				+ "refresh INTEGER DEFAULT 0, "
				+ "UNIQUE(devId,filePath));"
				);
		
		db.execSQL("CREATE TABLE "
				+ "PlaylistName"
				+ "( _id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "listName TEXT NOT NULL COLLATE NOCASE UNIQUE, "
				+ "equalizerId INTEGER DEFAULT -1);"
				);
		
		db.execSQL("CREATE TABLE "
				+ "PlaylistSong"
				+ "( _id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "listId INTEGER NOT NULL, "
				+ "songId INTEGER NOT NULL, "
				+ "timeAdded INTEGER NOT NULL, "
				+ "equalizerId INTEGER DEFAULT -1, "
				+ "UNIQUE(listId,songId));"
				);
		
		db.execSQL("CREATE TABLE "
				+ "PlayStat"
				+ "( _id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "title TEXT NOT NULL COLLATE NOCASE, "
				+ "artist TEXT NOT NULL COLLATE NOCASE, "
				+ "playCount INTEGER DEFAULT 0, "
				+ "rating REAL DEFAULT 0, "
				+ "removed INTEGER DEFAULT 0, "
				+ "UNIQUE(title,artist));"
				);
		
		db.execSQL("CREATE TABLE "
				+ "Equalizer"
				+ "( _id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "name TEXT NOT NULL COLLATE NOCASE UNIQUE, "
				+ "isPreset INTEGER DEFAULT 0, "
				+ "bassBoost INTEGER DEFAULT 0, "
				+ "virtualizer INTEGER DEFAULT 0, "
				+ "reverb INTEGER DEFAULT 0, "
				+ "band0 INTEGER DEFAULT 0, "
				+ "band1 INTEGER DEFAULT 0, "
				+ "band2 INTEGER DEFAULT 0, "
				+ "band3 INTEGER DEFAULT 0, "
				+ "band4 INTEGER DEFAULT 0);"
				);
		
		insertPlaylist("Now playing", db);
		
		// create the local music cache directory, if necessary
		MainApp.getCacheDirectory(Environment.DIRECTORY_MUSIC);
		
		SharedPreferences.Editor prefEditor = MainApp.prefs.edit();
		seedEqualizerPresets(db, prefEditor);
		
		ArrayList<String> pathList = new ArrayList<String>();
		final File[] externalLocations = new File(MainApp.storageRoot).listFiles();
		File dir;
		String path;
		for (File loc : externalLocations) {
			dir = new File(loc, Environment.DIRECTORY_MUSIC);
			if (dir.isDirectory()) {
				path = dir.getPath();
				pathList.add(path.substring(MainApp.storageRoot.length()) + "/");
			}
		}
		
		// add the initial local directories to the tracks library
		for (String pathName : pathList)
			insertLocalPath(pathName, db);
		
		prefEditor.putString(MainApp.appContext.getString(R.string.pref_theme),
				MainApp.appContext.getString(R.string.theme_default));
		prefEditor.putString(MainApp.appContext.getString(R.string.pref_special_playlist),
				MainApp.appContext.getString(R.string.playlist_defaults));
		prefEditor.putString(MainApp.appContext.getString(R.string.pref_music_file_type),
				MainApp.appContext.getString(R.string.music_file_type_defaults));
		prefEditor.putString(MainApp.appContext.getString(R.string.pref_sync_interval),
				MainApp.appContext.getString(R.string.sync_interval_default));
		prefEditor.putString(MainApp.appContext.getString(R.string.pref_cache_size),
				MainApp.appContext.getString(R.string.cache_size_default));
		prefEditor.putString(MainApp.appContext.getString(R.string.pref_playlist_max_song),
				MainApp.appContext.getString(R.string.playlist_max_song_default));
		prefEditor.putBoolean(MainApp.appContext.getString(R.string.pref_dual_pane), true);
		prefEditor.putBoolean(MainApp.appContext.getString(R.string.pref_auto_play), true);
		prefEditor.putBoolean(MainApp.appContext.getString(R.string.pref_rescan_tag), false);
		prefEditor.putBoolean(MainApp.appContext.getString(R.string.pref_cache_auto), true);
		
		prefEditor.putBoolean("keyCompleteLastSong", true);
		prefEditor.putBoolean("keyShuffle", false);
		prefEditor.putInt("keyRepeat", 0);
		
		prefEditor.putInt("keyCurEquaIndex", -1);
		
		if (Build.VERSION.SDK_INT <  9)
			//noinspection deprecation
			prefEditor.commit();
		else
			prefEditor.apply();
		MainApp.isHeadsetPlugged = true;
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		switch (oldVersion) {
		case 1:
			db.execSQL("ALTER TABLE Devices ADD COLUMN port INTEGER DEFAULT 0");
			// fall through
		case 2:
			ContentValues values = new ContentValues(1);
			values.put("Server", "/mnt/");
			db.update("Devices", values, "Type=0", null);
			break;
		default:
			throw new IllegalStateException("onUpgrade() with unknown newVersion" + newVersion);
		}
	}
	
	public int addLocalPath(String fullPath) {
		return insertLocalPath(fullPath, database);
	}
	
	/**
	 * Adds a local path, creating its device entry if needed.
	 * 
	 * @param fullPath device name followed by the path on it
	 * @param db database
	 * @return	The pathId on the database, or {@code -1} on failure.
	 */
	private int insertLocalPath(String fullPath, SQLiteDatabase db) {
		// separate the device from the full path
		int slash = fullPath.indexOf('/');
		String devName = fullPath.substring(0, slash);
		String pathName = fullPath.substring(slash, fullPath.length());
		
		// get the device id if it exists, or create a new one
		String sCondition = "Name=? AND Type=0";
		Cursor cursor = db.query("Devices", new String[] { "_id" },
				sCondition, new String[] { devName }, null, null, null);
		
		int devId;
		if (cursor.moveToFirst()) {
			devId = cursor.getInt(0);
		} else {
			ContentValues values = new ContentValues(3);
			values.put("Type", 0);
			values.put("Name", devName);
			values.put("Server", MainApp.storageRoot);
			devId = (int) db.insert("Devices", null, values);
		}
		cursor.close();
		
		// update the path list for the device
		int pathId = -1;
		if (devId != -1) {
			// remove old matching paths
			deletePaths(devId, pathName, db);
			// add the new local path
			ContentValues values = new ContentValues(2);
			values.put("devId", devId);
			values.put("pathName", pathName);
			pathId = (int) db.insert("PathList", null, values);
		}
		// check if the path was added
		if (pathId != -1)
			MainApp.sendScanCommand(pathId);
		return pathId;
	}
	
	public int addRemotePath(MediaDevice dev, String subpath) {
		// find a matching device id, server and type
		String[] columns = { "_id", "userName" };
		String sCondition = "Server=? AND Type=" + dev.type;
		String[] serverArg = { String.valueOf(dev.server) };
		Cursor cursor = database.query("Devices", columns, sCondition,
				serverArg, null, null, null);
		
		int devId = -1;
		ContentValues values = new ContentValues(7);
		// go through the devices found with the same server info
		while (devId == -1 && cursor.moveToNext()) {
			// the user name determines if the device already exists
			String userName = cursor.getString(1);
			if (dev.type == 1
					|| userName.equalsIgnoreCase(dev.userName)) {
				// get the device id
				devId = cursor.getInt(0);
				// update the device name with the new one given
				values.put("Name", dev.name);
				database.update("Devices", values, "_id=" + devId, null);
			}
		}
		// check if a device matches the info supplied
		if (devId == -1) {
			values.put("Name", dev.name);
			values.put("Type", dev.type);
			values.put("Server", dev.server);
			if (dev.port > 0)
				values.put("port", dev.port);
			if (dev.userName != null && dev.userName.length() > 0)
				values.put("userName", dev.userName);
			if (dev.domain != null && dev.domain.length() > 0)
				values.put("domain", dev.domain);
			
			String password = dev.password;
			if (password != null && password.length() > 0) {
				// encode the device password
				password = Base64.encodeToString(password.getBytes(), Base64.NO_WRAP);
				values.put("password", password);
			}
			// create a new remote device entry
			devId = (int) database.insert("Devices", null, values);
		}
		cursor.close();
		
		// update the path list for the device
		int pathId = -1;
		if (devId != -1) {
			// remove old matching paths
			deletePaths(devId, subpath, database);
			// add the new path
			values = new ContentValues(2);
			values.put("devId", devId);
			values.put("pathName", subpath);
			pathId = (int) database.insert("PathList", null, values);
		}
		// check if the path was added
		if (pathId != -1)
			MainApp.sendScanCommand(pathId);
		return pathId;
	}
	
	/**
	 * Delete all entries in {@code PathList} whose {@code pathName}
	 * starts with {@code pathName} where {@code devId} keys match.
	 * @param devId
	 * @param pathName path prefix to match {@code pathName}, its characters taken literally
	 * @param db database
	 * @return	Number of deleted records.
	 */
	private int deletePaths(int devId, String pathName, SQLiteDatabase db) {
		String sCondition = "devId=" + devId;
		sCondition += " AND pathName LIKE ? ESCAPE '\\'";
		
		String[] pathArg = { likePrefix(pathName) };
		return db.delete("PathList", sCondition, pathArg);
	}
	
	/** The LIKE pattern of what starts with {@code path}, its wildcards escaped with '\'. */
	private static String likePrefix(String path) {
		return path.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%";
	}
	
	private int deleteCachedTracks(String devName, String sCondition, String[] pathArg) {
		// verify if any cached tracks match criteria
		sCondition += " AND timeCached > 0";
		
		// search for all cached tracks that matches criteria
		String[] columns = { "_id", "filePath" };
		Cursor cursor = database.query("Tracks", columns, sCondition, pathArg,
				null, null, null);
		
		int count = cursor.getCount();
		if (count > 0 && cursor.moveToFirst()) {
			ArrayList<String> trackList = new ArrayList<String>(count);
			int trackId;
			String filePath;
			int extIndex;
			
			String cachedPath;
			// go through each cached track and collect its cache file name
			do {
				filePath = cursor.getString(1);
				extIndex = filePath.lastIndexOf('.');
				if (extIndex != -1) {
					trackId = cursor.getInt(0);
					// check if the track is being played
					if (MainApp.isPlaybackActive && MainApp.currentSongId == trackId) {
						// stop playback of the song
						MainApp.sendCommand(8);
					}
					cachedPath = trackId + filePath.substring(extIndex);
					trackList.add(cachedPath);
					
				}
			} while (cursor.moveToNext());
			
			if (trackList.size() > 0) {
				final String[] cachedTracks = trackList.toArray(new String[trackList.size()]);
				MainApp.sendCommandWithArgs(7, devName, cachedTracks);
			}
		}
		cursor.close();
		
		MainApp.sendCommandWithArg(8, devName);
		return count;
	}
	
	public void removePath(MediaDevice dev, MediaPath path) {
		removePath(dev, path, false);
	}
	
	public void removePath(MediaDevice dev, MediaPath path, boolean temp) {
		// remove all tracks from the Tracks table that
		// matches the devId and pathName
		String sCondition = "devId=" + path.deviceId + " AND filePath LIKE ? ESCAPE '\\'";
		String[] pathArg = { likePrefix(path.path) };
		if (temp)
			sCondition += " AND refresh=1";
		// delete cached tracks first
		deleteCachedTracks(dev.name, sCondition, pathArg);
		// now delete the tracks
		final String playlistSelection =
				"PlaylistSong.songId IN (SELECT Tracks._id FROM Tracks WHERE " + sCondition + ")";
		database.delete("PlaylistSong", playlistSelection, pathArg);
		database.delete("Tracks", sCondition, pathArg);
		
		if (!temp) {
			// remove the path entry
			int pathCount = deletePaths(path.deviceId, path.path, database);

			if (pathCount > 0) {
				// check for any remaining path for the device
				sCondition = "devId=" + path.deviceId;
				final Cursor cursor = database.query("PathList", null, sCondition, null, null, null, null);
				// check if the device has any paths left
				if (cursor.getCount() == 0) {
					// remove the device fully 
					sCondition = "_id=" + path.deviceId;
					database.delete("Devices", sCondition, null);
				}
				cursor.close();
			}
		}
	}

	public void removeDevice(MediaDevice dev) {
		int devId = dev.id;
		String selection = "devId=" + devId;
		deleteCachedTracks(dev.name, selection, null);
		final String playlistSelection =
				"PlaylistSong.songId IN (SELECT Tracks._id FROM Tracks WHERE " + selection + ")";
		database.delete("PlaylistSong", playlistSelection, null);
		database.delete("Tracks", selection, null);
		// remove all the paths associated with the device
		String sCondition = "devId=" + devId;
		database.delete("PathList", sCondition, null);
		// remove the device
		sCondition = "_id=" + devId;
		database.delete("Devices", sCondition, null);
	}
	
	public MediaDevice getDevice(long deviceId) {
		String sCondition = "_id=" + deviceId;
		Cursor cursor = database.query("Devices", null, sCondition, null,
				null, null, null);
		MediaDevice dev = null;
		if (cursor.moveToFirst())
			dev = deviceFromCursor(cursor);
		cursor.close();
		return dev;
	}
	
	public boolean updateDevice(MediaDevice dev) {
		ContentValues values = new ContentValues(6);
		values.put("Type", dev.type);
		values.put("Name", dev.name != null ? dev.name : "");
		values.put("port", dev.port != 0 ? dev.port : 0);
		values.put("userName", dev.userName != null ? dev.userName : "");
		values.put("domain", dev.domain != null ? dev.domain : "");
		String password = dev.password != null ? dev.password : "";
		// check if the password is not empty
		if (password.length() > 0) {
			// encode the password
			password = Base64.encodeToString(password.getBytes(), Base64.NO_WRAP);
		}
		values.put("password", password);
		// update the information in the database
		String sCondition = "_id=" + dev.id;
		return database.update("Devices", values, sCondition, null) == 1;
	}
	
	public MediaDevice[] getDevices() {
		return getDevices(0, false);
	}
	
	public MediaDevice[] getDevices(int sort, boolean desc) {
		final String order = desc ? " DESC" : "";
		// set the default sort order
		String sortOrder = "Name" + order;

		switch (sort) {
		case 9:
			// sort by type
			sortOrder = "Type" + order + ","
					// sort by server
					+ "Server" + order + ","
					// sort by name
					+ "Name" + order;
			break;
		}
		// return all devices sorted
		Cursor c = database.query("Devices", null, null, null, null, null, sortOrder);
		MediaDevice[] devices = new MediaDevice[c.getCount()];
		if (c.moveToFirst()) {
			for (int i=0; i < devices.length; i++) {
				devices[i] = deviceFromCursor(c);
				c.moveToNext();
			}
		}
		c.close();
		return devices;
	}
	
	public MediaPath getPath(int pathId) {
		String sCondition = "_id=" + pathId;
		Cursor cursor = database.query("PathList", null, sCondition, null,
				null, null, null);
		MediaPath path = null;
		if (cursor.moveToFirst())
			path = pathFromCursor(cursor);
		cursor.close();
		return path;
	}
	
	public MediaPath[] getPaths(int id) {
		MediaPath[] paths = null;
		String sCondition = "devId=" + id;
		Cursor cursor = database.query("PathList", null, sCondition, null,
				null, null, null);
		if (cursor.moveToFirst()) {
			ArrayList<MediaPath> pathList = new ArrayList<MediaPath>(cursor.getCount());
			do {
				pathList.add(pathFromCursor(cursor));
				
			} while (cursor.moveToNext());
			paths = pathList.toArray(new MediaPath[pathList.size()]);
		}
		cursor.close();
		return paths;
	}
	
	private MediaDevice deviceFromCursor(Cursor c) {
		MediaDevice dev = new MediaDevice();
		dev.id = c.getInt(0);
		dev.name = c.getString(1);
		dev.type = c.getInt(2);
		dev.server = c.getString(3);
		dev.port = c.getInt(8);
		dev.userName = c.getString(4);
		dev.password = c.getString(5);
		dev.domain = c.getString(6);
		if (dev.password.length() > 0) {
			// decode the encoded password
			try {
				dev.password = new String(Base64.decode(dev.password, Base64.DEFAULT));
			} catch (IllegalArgumentException e) {
				Log.w("SMP", "error decrypting LAN password" + e.getMessage(), e);
			}
		}
		dev.available = c.getInt(7) > 0;
		return dev;
	}
	
	private MediaPath pathFromCursor(Cursor c) {
		MediaPath path = new MediaPath();
		
		path.id = c.getInt(0);
		path.deviceId = c.getInt(1);
		path.path = c.getString(2);
		path.trackCount = c.getInt(3);
		path.timeMin = c.getInt(4);
		path.sizeMb = c.getLong(5);
		path.lastUpdated = c.getLong(6);
		path.syncState = c.getInt(7);
		path.available = c.getInt(8) > 0;
		
		return path;
	}
	
	public int getTrackCount() {
		int count = 0;
		// select the tracks
		Cursor c = database.query("Tracks", new String[] { "Count(*)" }, null, null, null, null, null);
		if (c.moveToFirst())
			count = c.getInt(0);
		c.close();
		return count;
	}
	
	public boolean loadPathStats(MediaPath path) {
		String sCondition = "devId=" + path.deviceId + " AND filePath LIKE ? ESCAPE '\\'";
		sCondition += " AND refresh!=1";
		String[] columns = { "COUNT(*)", "SUM(playTime)",  "SUM(fileSize)" };
		Cursor cursor = database.query("Tracks", columns, sCondition,
				new String[] { likePrefix(path.path) }, null, null, null);
		boolean updated = cursor.moveToFirst();
		if (updated) {
			path.trackCount = cursor.getInt(0);
			path.timeMin = cursor.getInt(1) / 60;
			// round with 512KB and divide by 1MB
			path.sizeMb = (cursor.getLong(2) + 512 * 1024) / (1024 * 1024);
		}
		cursor.close();
		return updated;
	}
	
	public boolean savePathStats(MediaPath path) {
		// save the path info
		ContentValues values = new ContentValues(4);
		values.put("trackCount", path.trackCount);
		values.put("timeMin", path.timeMin);
		values.put("SizeMB", path.sizeMb);
		values.put("lastUpdated", path.lastUpdated);
		String sCondition = "_id=" + path.id;
		return database.update("PathList", values, sCondition, null) == 1;
	}
	
	public boolean setPathSync(int pathId, int state) {
		ContentValues values = new ContentValues(1);
		values.put("isSync", state);
		String sCondition = "_id=" + pathId;
		return database.update("PathList", values, sCondition, null) == 1;
	}
	
	public int findPathId(int deviceId, String subPath) {
		int pathId = 0;
		String sCondition = "devId=" + deviceId;
		sCondition += " AND ? LIKE (pathName || '%')";
		String[] columns = { "_id", "pathName" };
		// find a matching pathName
		Cursor cursor = database.query("PathList", columns, sCondition,
				new String[] { subPath }, null, null, null);
		boolean refreshed = false;
		if (cursor.moveToFirst()) {
			pathId = cursor.getInt(0);
			String existingPath = cursor.getString(1);
			// refresh the remainder of the path immediately
			refreshed = unsyncPath(pathId, subPath.substring(existingPath.length()), true);
		}
		cursor.close();
		return !refreshed ? 0 : pathId;
	}
	
	public boolean markPathUnsynced(int pathId, boolean immediate) {
		return unsyncPath(pathId, null, immediate);
	}
	
	private boolean unsyncPath(int pathId, String subPath, boolean immediate) {
		boolean unsynced = true;
		if (immediate) {
			unsynced = false;
			String sCondition = "_id=" + pathId + " AND isSync=1";
			String columns[] = { "_id" };
			Cursor cursor = database.query("PathList", columns, sCondition, null, null, null, null, "1");
			int count = cursor.getCount();
			cursor.close();
			// refresh only if the path exists
			if (count > 0) {
				// reset the sync state of the path
				setPathSync(pathId, 0);
				// refresh path immediately
				MainApp.sendScanCommand(pathId, subPath);
				unsynced = true;
			}
		} else {
			MainApp.sendCommandWithArg(11, pathId);
		}
		return unsynced;
	}
	
	boolean hasUnsyncedPaths() {
		final String[] columns = { "_id" };
		Cursor cursor = database.query("PathList", columns, "isSync!=1", null, null, null, null, "1");
		int count = cursor.getCount();
		cursor.close();
		return count > 0;
	}

	public boolean refreshAvailability() {
		int updateCount = 0;
		// table columns
		final String[] columns = {
				"p._id",
				"p.pathName",
				"p.isAvailable",
				"d.Server",
				"d.userName",
				"d.password",
				"d.domain",
				"d.Type",
				"d.port"
		};
		// the database tables
		final String tblNames = "PathList AS p JOIN Devices AS d ON p.devId=d._id";
		// query only for remote paths
		String sCondition = "d.Type>0 AND p.isSync<2";
		// perform a query on the database
		Cursor cursor = database.query(tblNames,
				columns, sCondition, null, null, null, null);
		if (cursor.moveToFirst()) {
			int id;
			String path;
			String server;
			String password;
			RemoteEntry entry;
			RemoteProvider provider;
			int isAvailable;
			int nowAvailable;
			int type;
			int port;
			String userName;
			String domain;
			do {
				// get the path id to be used for updating
				id = cursor.getInt(0);
				// get the remote base path name
				path = cursor.getString(1);
				// get the stored path availability
				isAvailable = cursor.getInt(2);
				// get the remote server name
				server = cursor.getString(3);
				// get the type of remote server
				type = cursor.getInt(7);
				// get the port used to connect to the remote server
				port = cursor.getInt(8);
				// get the login information for the server
				userName = cursor.getString(4);
				// get the password
				password = cursor.getString(5);
				// get the server domain information
				domain = cursor.getString(6);
				// check if the password was stored
				if (password.length() > 0) {
					// decode the password
					try {
						password = new String(
								Base64.decode(password, Base64.DEFAULT));
					} catch (IllegalArgumentException e) {
						Log.w("SMP", "error decrypting LAN password" + e.getMessage(), e);
					}
				}
				// connect to the remote server
				provider = RemoteProvider.createProvider(type, server, port, userName, password, domain);
				// assume the path is not available
				nowAvailable = 0;
				if (provider != null && provider.isAvailable()) {
					entry = provider.getEntry(path);
					nowAvailable = entry != null && entry.isNavigable() ? 1 : 0;
					// close the connection to the remote server
					provider.disconnect();
				}
				if (isAvailable != nowAvailable) {
					// update the availability
					ContentValues values = new ContentValues(1);
					values.put("isAvailable", nowAvailable);
					String selection = "_id=" + id;
					updateCount += database.update("PathList", values, selection, null);
				}
			} while (cursor.moveToNext());
		}
		cursor.close();
		// check the remote devices without available paths
		// table columns
		final String[] devColumns = { "_id", "Server",
				"userName", "password",
				"domain", "isAvailable",
				"Type", "port" };
		sCondition = "Type>0";
		cursor = database.query("Devices", devColumns, sCondition, null, null, null, null);
		if (cursor.moveToFirst()) {
			int id;
			String server;
			String password;
			int isAvailable;
			int nowAvailable;
			MediaPath[] paths;
			RemoteEntry entry;
			RemoteProvider provider;
			int type;
			int port;
			String userName;
			String domain;
			boolean hasSync;
			do {
				// get the device id to be used for updating
				id = cursor.getInt(0);
				// get the stored device availability
				isAvailable = cursor.getInt(5);
				hasSync = false;
				// get all the paths associated with the device
				paths = getPaths(id);
				if (paths != null) {
					for (MediaPath path : paths) {
						// check for an available path that is not fully synced
						if (path.syncState < 2
								&& path.available) {
							hasSync = true;
							break;
						}
					}
				}
				if (!hasSync) {
					// get the remote server name
					server = cursor.getString(1);
					// get the type of remote server
					type = cursor.getInt(6);
					// get the port used to connect to the remote server
					port = cursor.getInt(7);
					// get the login information for the server
					userName = cursor.getString(2);
					// get the password
					password = cursor.getString(3);
					// get the server domain information
					domain = cursor.getString(4);
					// check if the password was stored
					if (password.length() > 0) {
						// decode the password
						try {
							password = new String(Base64.decode(password,
									Base64.DEFAULT));
						} catch (IllegalArgumentException e) {
							Log.w("SMP", "error decrypting LAN password" + e.getMessage(), e);
						}
					}

					// connect to the remote server
					provider = RemoteProvider.createProvider(type, server,
							port, userName, password, domain);
					nowAvailable = 0;
					if (provider != null && provider.isAvailable()) {
						entry = provider.getEntry("");
						nowAvailable = entry != null && entry.isNavigable() ? 1 : 0;
						// close the connection to the remote server
						provider.disconnect();
					}
				} else {
					// found an available path
					nowAvailable = 1;
				}
				if (isAvailable != nowAvailable) {
					// update the availability
					ContentValues values = new ContentValues(1);
					values.put("isAvailable", nowAvailable);
					String selection = "_id=" + id;
					database.update("Devices", values, selection, null);
				}
			} while (cursor.moveToNext());
		}
		cursor.close();
		// verify the availability of the local paths
		// table columns
		final String[] localColumns = {
				"p._id",
				"p.pathName",
				"p.isAvailable",
				"d.Name",
				"d.Server"
		};
		// the database tables
		final String localTables = "PathList AS p JOIN Devices AS d ON p.devId=d._id";
		// query only for local paths
		sCondition = "d.Type=0";
		// perform a query on the database
		cursor = database.query(localTables, localColumns, sCondition, null,
				null, null, null);
		if (cursor.moveToFirst()) {
			int id;
			String localName;
			File checkFile;
			int isAvailable;
			int nowAvailable;
			do {
				// get the path id for use in updating
				id = cursor.getInt(0);
				// get the stored availability
				isAvailable = cursor.getInt(2);
				// get the absolute path for checking
				localName = cursor.getString(4) + cursor.getString(3)
						+ cursor.getString(1);
				// check if the path is available
				checkFile = new File(localName);
				nowAvailable = checkFile.exists() ? 1 : 0;
				if (isAvailable != nowAvailable) {
					// update the availability
					ContentValues values = new ContentValues(1);
					values.put("isAvailable", nowAvailable);
					String selection = "_id=" + id;
					updateCount += database.update("PathList", values, selection, null);
				}
			} while (cursor.moveToNext());
		}
		cursor.close();
		// return true if any path availability was updated
		return updateCount > 0;
	}
	
	/**
	 * Finds another track matching a file name and size
	 * @param devId		The device of the track itself.
	 * @param filePath	The file path on the device.
	 * @param fileSize	The file size matching criteria.
	 * @return			track info of the found track or {@code null} if nothing found
	 */
	public TrackInfo findTrackByPathAndSize(int devId, String filePath, long fileSize) {
		TrackInfo trackInfo = null;
		int slashIndex = filePath.lastIndexOf('/');
		if (slashIndex != -1) {
			String filePathEnd = "%" + filePath.substring(slashIndex);
			String selection = "filePath LIKE ? AND playTime>0 AND fileSize=" + fileSize
									+ " AND (devId != " + devId + " OR filePath!=?)";
			Cursor cursor = database.query("Tracks", null, selection,
					new String[] { filePathEnd, filePath },
					null, null, null);
			if (cursor.moveToFirst()) {
				// get the info of the matching track
				trackInfo = new TrackInfo();
				trackInfo.id = cursor.getInt(0);
				trackInfo.title = cursor.getString(1);
				trackInfo.artist = cursor.getString(2);
				trackInfo.album = cursor.getString(3);
				trackInfo.genre = cursor.getString(4);
				trackInfo.albumArtist = cursor.getString(5);
				trackInfo.year = cursor.getString(6);
				trackInfo.imgExt = cursor.getString(7);
				trackInfo.trackNum = cursor.getInt(8);
				trackInfo.bitRate = cursor.getInt(9);
				trackInfo.playTime = cursor.getInt(10);
			}
			cursor.close();
		}
		return trackInfo;
	}
	
	public int saveTrackInfo(TrackInfo trInfo, int trackId) {
		ContentValues values = new ContentValues(16);
		
		// save all the track information to the database
		values.put("title", trInfo.title.trim());
		values.put("artist", trInfo.artist.trim());
		values.put("album", trInfo.album.trim());
		values.put("genre", trInfo.genre.trim());
		values.put("albumArtist", trInfo.albumArtist.trim());
		values.put("year", trInfo.year.trim());
		if (trInfo.imgExt != null)
			values.put("imgExt", trInfo.imgExt);
		values.put("trackNum", trInfo.trackNum);
		values.put("bitRate", trInfo.bitRate);
		values.put("playTime", trInfo.playTime);
		values.put("devId", trInfo.file.deviceId);
		values.put("filePath", trInfo.file.filePath);
		values.put("fileSize", trInfo.file.fileSize);
		values.put("lastModified", trInfo.file.lastModified);
		if (trackId == 0)
			values.put("timeAdded", trInfo.timeAdded);
		
		// reset track refresh
		values.put("refresh", 0);
		if (trackId == 0) {
			trackId = (int) database.insert("Tracks", null, values);
		} else {
			final String selection = "_id=" + trackId;
			int updateCount = 0;
			try {
				updateCount = database.update("Tracks", values, selection, null);
			} catch (SQLiteConstraintException e) {
				Log.w("SMP", "Error updating track info: "
						+ e.getMessage() + values.toString(), e);
			}
			
			trackId = updateCount != 1 ? 0 : trackId;
		}
		
		return trackId;
	}
	
	/**
	 * This is the master query for all track information.
	 * 
	 * @param col	column name, such as album, artist, etc.
	 * @param devId The device to restrict the search to, if positive.
	 * @param searchStr	A string which is used in SQL LIKE search.
	 * @param param	sorting parameters.
	 * @param desc	Use descending order for sort.
	 * @return a cursor over the matching rows
	 */
	public Cursor queryTracks(String col, int devId,
								String searchStr, int param, boolean desc) {
		final String order = desc ? " DESC" : "";
		String orderBy = col + order;
		String groupBy = null;
		String[] columns = null;
		String selection = devId > 0 ? "devId=" + devId : null;
		String[] searchArg = null;
		// a single wildcard matches everything
		if (searchStr.length() == 1 && (searchStr.charAt(0) == '?'
				|| searchStr.charAt(0) == '*'))
			searchStr = "";
		// check if the user wants to search for something
		if (searchStr.length() > 0) {
			// escape the SQL wildcards in the search string
			searchStr = searchStr.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
			// replace the user wild card with SQL wildcard
			searchStr = searchStr.replace('?', '_').replace('*', '%');
			
			final int strLastIndex = searchStr.length() - 1;
			// a trailing '$' anchors the match at the end
			if (strLastIndex > 0 && searchStr.charAt(strLastIndex) == '$') {
				searchStr = searchStr.substring(0, strLastIndex);
			} else if (searchStr.length() > 0 && (searchStr.charAt(strLastIndex) != '%' || searchStr.endsWith("\\%"))) {
				// add it for the user
				searchStr = searchStr + "%";
			}
			
			// check what kind of search the user wants
			boolean exactSearch = MainApp.getPrefBoolean(R.string.pref_search_opt);
			// a leading '^' anchors the match at the beginning
			if (searchStr.length() > 1 && searchStr.charAt(0) == '^') {
				exactSearch = true;
				searchStr = searchStr.substring(1);
			}
			if (!exactSearch && searchStr.length() > 0 && searchStr.charAt(0) != '%') {
				// match anything before
				searchStr = "%" + searchStr;
			}
			
			if (searchStr.length() > 0) {
				if (selection != null)
					selection += " AND ";
				else
					selection = "";
				// match the data using search string
				selection += col + " LIKE ? ESCAPE '\\'";
				searchArg = new String[] { searchStr };
			}
		}
		if (col.contentEquals("artist") || col.contentEquals("genre")) {
			// select the name, the number of songs, total play time and number of albums
			columns = new String[] {
					col,
					"count(*) AS song_count",
					"sum(playTime) AS play_time",
					"count(DISTINCT album) AS album_count",
					"max(timeAdded) as time_added"
			};
			
			switch (param) {
			case 5:
				orderBy = "album_count" + order
						+ ",song_count" + order
						+ "," + col;
				break;
			case 6:
				// sort by the track count number
				orderBy = "song_count" + order + "," + col;
				break;
			case 7:
				// sort by the track time number
				orderBy = "play_time" + order + "," + col;
				break;
			case 8:
				// sort by the track time added
				orderBy = "time_added" + order + "," + col;
				break;
			}
			// group all the songs together
			groupBy = col;
		} else if (col.contentEquals("album")) {
			columns = new String[] {
					col,
					"Count(*) AS song_count",
					"SUM(playTime) AS play_time",
					"(CASE WHEN albumArtist='' THEN artist ELSE albumArtist END) AS artist_col",
					"year",
					"imgExt",
					"max(timeAdded) as time_added"
			};
			switch (param) {
			case 2:
				orderBy = "artist_col" + order + "," + col;
				break;
			case 4:
				orderBy = "CASE WHEN year='' THEN 1 ELSE 0 END,year" + order + "," + col;
				break;
			case 6:
				orderBy = "song_count" + order + "," + col;
				break;
			case 7:
				orderBy = "play_time" + order + "," + col;
				break;
			case 8:
				orderBy = "time_added" + order + "," + col;
				break;
			}
			// group all the album songs together
			groupBy = col;
		} else {
			// sort songs by specified properties
			columns = new String[] {
					"title",
					"trackNum",
					"playTime",
					"artist",
					"_id",
					"album",
					"imgExt",
					"devId"
			};
			switch (param) {
			case 2:
				orderBy = "artist" + order + ",album";
				break;
			case 3:
				orderBy = "album" + order + ",trackNum,title";
				break;
			case 7:
				orderBy = "playTime" + order + "," + col;
				break;
			case 8:
				orderBy = "timeAdded" + order + "," + col;
				break;
			}
		}
		// query on database
		return database.query("Tracks", columns, selection, searchArg, groupBy, null, orderBy);
	}
	
	/**
	 * Find the tracks based on the data specified by a column.
	 * @param col		column name, such as album, title, etc.
	 * @param selectCol	column name to match.
	 * @param selectVal		column data matching a string.
	 * @param devId		The device to restrict the search to, if positive.
	 * @return a cursor over the matching rows
	 */
	public Cursor queryTracksByField(String col, String selectCol, String selectVal, int devId) {
		String[] columns = { col };
		String selection = selectCol + "=?";
		if (devId > 0)
			selection = "devId=" + devId + " AND " + selection;
		String groupBy = null;
		String orderBy = null;
		// check if the user wants the album data
		if (col.contentEquals("album")) {
			columns = new String[] {
					"album",
					"Count(*)",
					"SUM(playTime)",
					"CASE WHEN albumArtist='' THEN artist ELSE albumArtist END",
					"year",
					"imgExt"
			};
			// sort album list by name
			orderBy = "album";
			// group all the album tracks together
			groupBy = "album";
		} else if (col.contentEquals("title")) {
			// get the track information
			columns = new String[] {
					"title",
					"trackNum",
					"playTime",
					"artist",
					"_id",
					"devId"
			};
			// sort tracks by track number, title
			orderBy = "trackNum,title";
		}
		// query on database
		return database.query("Tracks", columns, selection, new String[] {
				selectVal }, groupBy, null, orderBy);
	}
	
	/**
	 * Tracks of an album matching a column value.
	 * 
	 * @param album	the name of the album.
	 * @param col	the name of the column to select in.
	 * @param colVal attributed column value.
	 * @param devId	The device to restrict the search to, if positive.
	 * @return a cursor over the matching tracks
	 */
	public Cursor queryAlbumTracks(String album, String col, String colVal, int devId) {
		String sCondition = "album=? AND " + col + "=?";
		if (devId > 0)
			sCondition += " AND devId=" + devId;
		String[] columns = { "title", "trackNum", "playTime",
				"artist", "_id", "album",
				"imgExt", "devId" };
		String groupBy = null;
		String orderBy = "trackNum,title";
		return database.query("Tracks", columns, sCondition, new String[] {
				album, colVal }, groupBy, null, orderBy);
	}
	
	public Cursor queryAlbumSongs(String album, int devId) {
		String sCondition = "album=?";
		if (devId > 0)
			sCondition += " AND devId=" + devId;
		String[] columns = { "title", "trackNum", "playTime",
				"artist", "_id", "album",
				"imgExt", "devId" };
		String groupBy = null;
		String orderBy = "trackNum,title";
		return database.query("Tracks", columns, sCondition,
				new String[] { album }, groupBy, null, orderBy);
	}

	public SparseIntArray getDeviceTrackCounts() {
		// get the number of tracks for each device
		// column 1 is the device id, column 2 is the track count
		final String[] columns = { "d._id", "COUNT(*)" };
		// list of tables joined
		final String tables = "Tracks AS t LEFT JOIN Devices AS d ON t.devId = d._id";
		// get all remote devices
		final String selection = "d.Type > 0";
		final Cursor cursor = database.query(tables, columns, selection,
				null, "d._id", null, "d._id");
		SparseIntArray deviceTracks = null;
		if (cursor.moveToFirst()) {
			deviceTracks = new SparseIntArray(cursor.getCount());
			Integer deviceId;
			Integer trackCount;
			do {
				// get each device id and total track count pair
				deviceId = cursor.getInt(0);
				trackCount = cursor.getInt(1);
				// put device id and track count in sparse array
				deviceTracks.append(deviceId, trackCount);
				
			} while (cursor.moveToNext());
		}
		cursor.close();
		return deviceTracks;
	}
	
	/**
	 * Track ids whose column matches a value.
	 * 
	 * @param col	column name
	 * @param val	value to match
	 * @param devid	The device to restrict the search to, if positive.
	 * @return the matching track ids
	 */
	public int[] getTrackIdsByField(String col, String val, int devid) {
		String[] columns = { "_id", };
		String sCondition = col + "=?";
		String[] selectArgs = { val };
		String orderBy = null;
		if (col.contentEquals("album")) {
			orderBy = "trackNum,title";
		} else if (col.contentEquals("artist") || col.contentEquals("genre")) {
			// group all the album tracks together
			orderBy = "album,trackNum,title";
		} else {
			// group the songs together
			orderBy = col;
		}
		if (devid > 0)
			sCondition += " AND devId=" + devid;
		// query on database
		Cursor c = database.query("Tracks", columns, sCondition, selectArgs, null, null, orderBy);
		// copy track id into array
		int[] ids = new int[c.getCount()];
		if (c.moveToFirst()) {
			for (int i = 0; i < ids.length; i++, c.moveToNext())
				ids[i] = c.getInt(0);
		}
		// close the cursor
		c.close();
		return ids;
	}
	
	public boolean setTrackModified(int trackId, long timeModified) {
		return setTrackModified(trackId, timeModified, 0);
	}
	
	public boolean setTrackModified(int trackId, long timeModified, long fileSize) {
		// used for updating the file modified time and size
		String sCondition = "_id=" + trackId;
		ContentValues values = new ContentValues(2);
		values.put("lastModified", timeModified);
		if (fileSize > 0)
			values.put("fileSize", fileSize);
		return database.update("Tracks", values, sCondition, null) != 1 ? false : true;
	}
	
	public boolean markTrackUncached(int trackId) {
		// clear the cached time of the track
		return setTimeCached(trackId, 0);
	}
	
	public boolean setTimeCached(int trackId, long timeCached) {
		String whereClause = "_id=" + trackId;
		ContentValues values = new ContentValues(1);
		values.put("timeCached", timeCached);
		return database.update("Tracks", values, whereClause, null) == 1;
	}
	
	public void markTrackPlayed(int trackId) {
		final String whereClause = "_id=" + trackId;
		final long timeNow = System.currentTimeMillis();
		final ContentValues values = new ContentValues(1);
		values.put("lastPlayed", timeNow);
		database.update("Tracks", values, whereClause, null);
	}
	
	public void incrementPlayCount(int trackId) {
		String whereClause = "_id=" + trackId;
		String[] columns = {
			"title",
			"artist",
		};
		
		Cursor cursor = database.query("Tracks", columns, whereClause, null, null, null, null);
		if (cursor.moveToFirst()) {
			String title = cursor.getString(0);
			String artist = cursor.getString(1);
			
			String[] statCols = {
					"_id",
					"playCount",
			};
			
			ContentValues values = new ContentValues(3);
			
			Cursor statCursor = database.query(
					"PlayStat", statCols,
					"title=? AND artist=?",
					new String[] { title, artist }, null, null, null);
			
			if (statCursor.moveToFirst()) {
				int statId = statCursor.getInt(0);
				whereClause = "_id=" + statId;
				int playCount = statCursor.getInt(1);
				
				values.put("playCount", playCount + 1);
				database.update("PlayStat", values, whereClause, null);
			} else {
				values.put("title", title);
				values.put("artist", artist);
				values.put("playCount", 1);
				
				database.insert("PlayStat", null, values);
			}
			statCursor.close();
		}
		cursor.close();
	}
	
	public void setRating(String title, String artist, float rating) {
		ContentValues values = new ContentValues(3);
		values.put("rating", rating);
		Cursor cursor = database.query("PlayStat",
				new String[] { "_id" },
				"title=? AND artist=?",
				new String[] { title, artist }, null, null, null);
		
		if (cursor.moveToFirst()) {
			String whereClause = "_id=" + cursor.getInt(0);
			database.update("PlayStat", values, whereClause, null);
		} else {
			values.put("title", title);
			values.put("artist", artist);
			
			database.insert("PlayStat", null, values);
		}
		
		cursor.close();
	}
	
	public void setPlayTime(int trackId, int playTime) {
		String sCondition = "_id=" + trackId;
		// set the track length
		ContentValues values = new ContentValues(1);
		values.put("playTime", playTime);
		database.update("Tracks", values, sCondition, null);
	}
	
	public boolean clearRefresh(int trackId) {
		// clear the temporary refresh flag for the track
		String whereClause = "_id=" + trackId;
		ContentValues values = new ContentValues(1);
		values.put("refresh", 0);
		return database.update("Tracks", values, whereClause, null) > 0;
	}
	
	public boolean setRefreshByPath(int devId, String filePath, boolean refresh) {
		// set or clear the temporary refresh flag for the tracks under the path
		String whereClause = "devId=" + devId + " AND filePath LIKE ? ESCAPE '\\'";
		ContentValues values = new ContentValues(1);
		values.put("refresh", refresh ? 1 : 0);
		return database.update("Tracks", values, whereClause,
				new String[] { likePrefix(filePath) }) > 0;
	}
	
	public String getAlbumImageExt(String album) {
		final String selection = "album=? AND imgExt != ''";
		final Cursor cursor = database.query("Tracks",
				new String[] { "imgExt" },
				selection, new String[] { album }, null, null, null, "1");
		String imageExt = "";
		if (cursor.moveToFirst())
			imageExt = cursor.getString(0);
		cursor.close();
		return imageExt;
	}
	
	public boolean setImageExt(int trackId, String imgExt) {
		// set the image extension for the track
		final String sCondition = "_id=" + trackId;
		final ContentValues values = new ContentValues(1);
		values.put("imgExt", imgExt);
		return database.update("Tracks", values, sCondition, null) > 0;
	}
	
	public CachedTrack getTrackSummary(int deviceId, String filePath) {
		String sCondition = "devId=" + deviceId + " AND filePath=?";
		String[] columns = {
				"artist",
				"album",
				"playTime",
				"fileSize",
				"lastModified",
				"imgExt",
				"_id"
		};
		Cursor cursor = database.query("Tracks", columns,
				sCondition, new String[] { filePath }, null, null, null);
		
		CachedTrack trackInfo = null;
		if (cursor.moveToFirst()) {
			trackInfo = new CachedTrack();
			trackInfo.artist = cursor.getString(0);
			trackInfo.album = cursor.getString(1);
			// set the track length as both long value and string
			trackInfo.playTime = cursor.getInt(2);
			trackInfo.duration = trackInfo.playTime > 0 ?
					formatDuration(cursor.getInt(2)) : "";
			trackInfo.imgExt = cursor.getString(5);
			trackInfo.fileSize = cursor.getLong(3);
			trackInfo.lastModified = cursor.getLong(4);
			trackInfo.id = cursor.getInt(6);
		}
		cursor.close();
		return trackInfo;
	}
	
	public int[] getTrackIdsByPathPrefix(int devId, String subPath) {
		int[] songIds = null;
		String sCondition = "devId=" + devId + " AND filePath LIKE ? ESCAPE '\\'";
		String[] columns = {
				"_id"
		};
		Cursor cursor = database.query("Tracks", columns,
				sCondition, new String[] { likePrefix(subPath) }, null, null, null);
		if (cursor.moveToFirst()) {
			songIds = new int[cursor.getCount()];
			for (int i = 0; i < songIds.length; i++) {
				songIds[i] = cursor.getInt(0);
				cursor.moveToNext();
			}
		}
		cursor.close();
		return songIds;
	}
	
	/**
	 * Full information of a track.
	 * 
	 * @param songId
	 * @return the track details or {@code null} if not found
	 */
	public TrackDetails getTrackDetails(int songId) {
		TrackDetails info = null;
		// return the track information
		final String selection = "_id=" + songId;
		final String[] columns = {
				"title",
				"artist",
				"album",
				"genre",
				"year",
				"trackNum",
				"bitRate",
				"playTime",
				"devId",
				"filePath",
				"fileSize",
				"lastModified",
				"imgExt",
				"albumArtist",
				"lastPlayed",
				"timeCached",
				"timeAdded"
		};
		
		final Cursor cursor = database.query("Tracks", columns,
				selection, null, null, null, null);
		if (cursor.moveToFirst()) {
			info = new TrackDetails();
			
			info.title = cursor.getString(0);
			info.artist = cursor.getString(1);
			info.album = cursor.getString(2);
			info.genre = cursor.getString(3);
			info.year = cursor.getString(4);
			info.trackNum = cursor.getInt(5);
			info.bitRate = cursor.getInt(6);
			info.playTime = cursor.getInt(7);
			info.deviceId = cursor.getInt(8);
			info.filePath = cursor.getString(9);
			info.fileSize = cursor.getLong(10);
			info.lastModified = cursor.getLong(11);
			final String imgExt = cursor.getString(12);
			// image file name from the album name with unsafe characters replaced
			info.imageFile = imgExt.length() > 0
					&& info.album.length() > 0 ?
							info.album
								.replaceAll("[|\\?*<\":>+\\[\\]/']", "_")
							+ "." + imgExt
							: "";
			info.albumArtist = cursor.getString(13);
			info.lastPlayed = cursor.getLong(14);
			info.timeCached = cursor.getLong(15);
			info.timeAdded = cursor.getLong(16);
		}
		cursor.close();
		return info;
	}

	public String describeTrack(int songId, Context context) {
		String retStr = "";
		TrackDetails info = getTrackDetails(songId);
		if (info == null)
			return retStr;
		final DateFormat dateTimeFormat = DateFormat.getDateTimeInstance();
		String lastPlayAgo = "";
		if (info.lastPlayed > 0) {
			final long lastPlayed = (System.currentTimeMillis() - info.lastPlayed) / 60000;
			lastPlayAgo = formatLongDuration((int) lastPlayed) + " ago";
		}
		final String modifiedDate = dateTimeFormat.format(new Date(info.lastModified));
		final String trackSize = Long.toString(info.fileSize / 1024);
		String displaySize;
		if (trackSize.length() > 3) {
			int index = trackSize.length() - 3;
			displaySize = trackSize.substring(0, index) + ","
					+ trackSize.substring(index);
		} else {
			displaySize = trackSize;
		}
		// get the play statistics for the track
		final Pair<Integer, Float> playStats = getPlayStats(info.title, info.artist);
		final int playCount = playStats.first;
		final String rating = playStats.second > 0f ?
				String.format("%.1f", playStats.second) : "";
		// determine the track number
		final String trackNum = info.trackNum > 0 ?
									Integer.toString(info.trackNum) : "";
		// determine the track bit rate
		final String bitRate = info.bitRate > 0 ?
				Integer.toString(info.bitRate) + " kbps" : "";		
		// determine the track duration
		final String duration = info.playTime > 0 ?
								formatDuration(info.playTime) : "";
		// determine when the track was added
		String addedDate = "";
		if (info.timeAdded > 0)
			addedDate = dateTimeFormat.format(new Date(info.timeAdded));
		
		final int pathIndex = info.filePath.lastIndexOf('/');
		final String fileName = info.filePath.substring(pathIndex + 1);
		final String folderName = info.filePath.substring(0, pathIndex + 1);
		
		final MediaDevice dev = getDevice(info.deviceId);
		if (dev == null)
			return retStr;
		
		String folderLevel = null;
		if (dev.type == 0)
			folderLevel = "Device: " + dev.name;
		else if (dev.type >= 1 && dev.type <= 7)
			folderLevel = "Server: " + dev.name 
					+ " (" + RemoteProvider.SCHEME_PREFIXES[dev.type]
					+ dev.server + ")";
		else {
			folderLevel = "Server: " + dev.name;
			if (!dev.name.contentEquals(dev.server))
				folderLevel += " (" + dev.server + ")";
		}
		
		retStr = context.getString(R.string.msg_song_details,
				info.title, info.artist, info.album, info.genre, info.albumArtist, info.year,
				trackNum, duration, bitRate, addedDate, playCount, lastPlayAgo, rating,
				folderLevel, folderName, fileName, modifiedDate, displaySize);
		final ArrayList<Pair<Integer, String>> playlists =
				getPlaylistsContaining(songId);
		String playlistNames = "";
		for (int i = 0; i < playlists.size(); i++) {
			playlistNames += playlists.get(i).second;
			if (i < playlists.size() - 1)
				playlistNames += ", ";
		}
		if (playlistNames.length() == 0)
			playlistNames = context.getString(R.string.text_none);
		retStr += context.getString(R.string.tab_playlist) + ": " + playlistNames + "\n";
		// check if the song is within the cache
		final ItemState cacheStatus = getCacheStatus(songId);
		if (cacheStatus.cacheState == 2)
			retStr += context.getString(R.string.msg_song_cache_no);
		else if (cacheStatus.cacheState == 1)
			// display last cached time
			retStr += context.getString(R.string.msg_song_cache_yes,
					formatLongDuration((int) ((System.currentTimeMillis() - info.timeCached) / 60000)));
		// return the display string
		return retStr;
	}
	
	public int[] filterTrackIds(int[] songIds, String field, String fieldVal) {
		int[] newIds = null;
		// get all the ids in the array as a sql list
		final String songList = Arrays.toString(songIds)
				.replace('[', '(').replace(']', ')');
		final String[] trackCol = { "_id" };
		final String selection = "_id IN " + songList
				+ " AND " + field + "=?";
		final String[] fieldVals = { fieldVal };
		// find the matching track ids
		Cursor cursor = database.query("Tracks", trackCol, selection,
				fieldVals, null, null, null);
		if (cursor.moveToFirst()) {
			newIds = new int[cursor.getCount()];
			for (int i=0; i < newIds.length; i++, cursor.moveToNext())
				newIds[i] = cursor.getInt(0);
		} 
		// close the cursor
		cursor.close();
		// return the matching ids
		return newIds;
	}
	
	public Pair<Integer, Float> getPlayStats(String title, String artist) {
		Integer playCount = 0;
		Float rating = 0f;
		String[] columns = {
				"playCount",
				"rating"
		};
		
		final String selection = "title=? AND artist=?";
		final Cursor cursor = database.query("PlayStat", columns,
				selection, new String[] { title, artist }, null, null, null);
		if (cursor.moveToFirst()) {
			playCount = cursor.getInt(0);
			rating = cursor.getFloat(1);
		}
		cursor.close();
		
		return Pair.create(playCount, rating);
	}
	
	/**
	 * Check if the track is available and, for remote tracks, cached.
	 * 
	 * @param trackId
	 * @return {@link ItemState} object containing track status
	 */
	public ItemState getCacheStatus(int trackId) {
		String[] columns = {
				"d.Type",
				"t.timeCached",
				"p.isAvailable",
				"t.filePath",
				"d.Name",
				"d.Server"
		};
		
		final String selection = "t._id=" + trackId;
		final ItemState status = new ItemState();
		status.cacheState = 0;
		status.available = false;
		// return the track information
		final Cursor cursor = database.query("Tracks AS t JOIN Devices AS d ON t.devId=d._id"
						+ " JOIN PathList AS p ON t.devId=p.devId AND t.filePath LIKE p.pathName|| '%'",
				columns, selection, null, null, null, null, null);
		if (cursor.moveToFirst()) {
			status.available = cursor.getInt(2) > 0;
			if (cursor.getInt(0) == 0) {
				final String localPath = cursor.getString(5) + cursor.getString(4) + cursor.getString(3);
				status.available = new File(localPath).exists();
			} else {
				boolean isCached = cursor.getLong(1) > 0;
				if (isCached) {
					// check if track is within the cache
					final String srcPath = cursor.getString(3);
					final int extIndex = srcPath.lastIndexOf('.');
					final String cachePath = trackId + srcPath.substring(extIndex);
					final File cacheFile = new File(MainApp.getCacheDirectory(Environment.DIRECTORY_MUSIC), cachePath);
					isCached = cacheFile.exists();
					// clear the cached time if the file is gone
					if (!isCached)
						markTrackUncached(trackId);
				}
				status.cacheState = isCached ? 1 : 2;
			}
		}
		cursor.close();
		return status;
	}
	
	public int[] getCacheEvictionCandidates() {
		final String[] columns = { "_id" };
		// cached tracks not played since they were cached
		final String selectCached = "timeCached > 0";
		String selection = selectCached + " AND timeCached < lastPlayed";
		Cursor cursor = database.query("Tracks", columns,
				selection, null, null, null, 
				"lastPlayed,timeCached", "10");
		
		// if nothing matched, fall back to any cached tracks
		if (cursor.getCount() == 0) {
			cursor.close();
			selection = selectCached;
			cursor = database.query("Tracks", columns,
					selection, null, null, null, null, "10");
		}
		
		int[] songIds = new int[cursor.getCount()];
		if (cursor.moveToFirst()) {
			for (int i = 0; i < songIds.length; i++) {
				songIds[i] = cursor.getInt(0);
				cursor.moveToNext();
			}
		}
		cursor.close();
		return songIds;
	}
	
	///// PlaylistName functions \\\\\
	
	public ArrayList<Triple<Integer, String, Integer>> getUserPlaylists() {
		Cursor c = database.query("PlaylistName", null,
				null, null, null, null,
				// sorting parameters
				"listName");
		// get the total playlist
		ArrayList<Triple<Integer, String, Integer>> userPlaylists
				= new ArrayList<Triple<Integer,String,Integer>>(c.getCount());
		if (c.moveToFirst()) {
			do {
				userPlaylists.add(Triple.of(c.getInt(0), c.getString(1), c.getInt(2)));
				
			} while (c.moveToNext());
		}
		// close the cursor
		c.close();
		
		return userPlaylists;
	}
	
	public ArrayList<Triple<Integer, String, Integer>> getAllPlaylists() {
		ArrayList<Triple<Integer, String, Integer>> playlistList = getUserPlaylists();
		
		final String[] specialArray = MainApp.getPrefString(R.string.pref_special_playlist).split("/");
		for (String special: specialArray) {
			if (special.equalsIgnoreCase("Recently played"))
				playlistList.add(Triple.of(2147483633, "Recently played", -1));
			
			if (special.equalsIgnoreCase("Recently added"))
				playlistList.add(Triple.of(2147483634, "Recently added", -1));
			
			if (special.equalsIgnoreCase("All songs"))
				playlistList.add(Triple.of(2147483635, "All songs", -1));
			
			if (special.equalsIgnoreCase("Most played"))
				playlistList.add(Triple.of(2147483636, "Most played", -1));
			
			if (special.equalsIgnoreCase("Least played"))
				playlistList.add(Triple.of(2147483637, "Least played", -1));
			
			if (special.equalsIgnoreCase("Top-rated"))
				playlistList.add(Triple.of(2147483638, "Top-rated", -1));
		}
		
		return playlistList;
	}
	
	public PlaylistGroup getPlaylist(int listId) {
		PlaylistGroup playlist = null;
		if (listId < 2147483633) {
			String sCondition = "p._id=" + listId;
			String[] columns = {
					"p.listName",
					"p.equalizerId",
					"Count(s.songId)",
					"SUM(t.playTime)"
			};
			
			final String tableName = "PlaylistName AS p"
					+ " LEFT JOIN PlaylistSong AS s ON p._id = s.listId"
					+ " LEFT JOIN Tracks AS t on s.songId = t._id";
			
			final Cursor cursor = database.query(tableName, columns, sCondition, null, null, null, null);
			if (cursor.moveToFirst()) {
				playlist = new PlaylistGroup(listId, cursor.getString(0),
						cursor.getInt(1), cursor.getInt(2),
						formatDuration(cursor.getInt(3)));
			}
			cursor.close();
		} else {
			final String maxTrackCount = MainApp.getPrefString(R.string.pref_playlist_max_song,
					R.string.playlist_max_song_default);
			String listName = null;
			int trackCount = 0;
			int playTime = 0;
			
			final int selectedTab = MainApp.playerSortOrder;
			final boolean descending = MainApp.isSortDescending;
			final String order = descending ? " DESC" : "";
			
			String sortOrder = null;
			
			if (selectedTab == 1)
				sortOrder = "t.title" + order + ",t.trackNum";
			else if (selectedTab == 2)
				sortOrder = "t.artist" + order + ",t.title,t.trackNum";
			else if (selectedTab == 3) {
				sortOrder = "t.album" + order + ",t.trackNum";
			} else if (selectedTab == 4) {
				sortOrder = "CASE WHEN t.year='' THEN 1 ELSE 0 END,t.year" + order + ",t.album,t.trackNum";
			}
			
			String sqlStatement;
			final String cols = "Count(t._id),SUM(t.playTime)";
			final String trackTable = "Tracks AS t";
			final String playStatTables = "Tracks AS t JOIN PlayStat AS s ON t.title=s.title AND t.artist=s.artist";
			
			if (listId == 2147483633) {
				listName = "Recently played";
				
				if (selectedTab != 0) {
					sqlStatement = String.format("SELECT %s FROM (SELECT * FROM %s WHERE %s ORDER BY %s LIMIT %s) AS t ORDER BY %s",
							cols, trackTable, "lastPlayed>0", "lastPlayed DESC,title", maxTrackCount, sortOrder);
				} else if (descending) {
					sqlStatement = String.format("SELECT %s FROM (SELECT * FROM %s WHERE %s ORDER BY %s LIMIT %s) AS t ORDER BY %s",
							cols, trackTable, "lastPlayed>0", "lastPlayed DESC,title", maxTrackCount, "lastPlayed");
				} else {
					sqlStatement = String.format("SELECT %s FROM (SELECT * FROM %s WHERE %s ORDER BY %s LIMIT %s) AS t",
							cols, trackTable, "lastPlayed>0", "lastPlayed DESC,title", maxTrackCount);
				}
			} else if (listId == 2147483634) {
				listName = "Recently added";
				
				if (selectedTab == 0) {
					sqlStatement = String.format("SELECT %s FROM (SELECT * FROM %s WHERE %s ORDER BY %s LIMIT %s) AS t",
							cols, trackTable, "timeAdded>0", "timeAdded DESC,album,trackNum,title",
							maxTrackCount);
				} else {
					sqlStatement = String.format("SELECT %s FROM (SELECT * FROM %s WHERE %s ORDER BY %s LIMIT %s) AS t ORDER BY %s",
							cols, trackTable, "timeAdded>0", "timeAdded DESC,album,trackNum,title",
							maxTrackCount, sortOrder);
				}
			} else if (listId == 2147483636) {
				listName = "Most played";
				
				if (selectedTab == 0) {
					sqlStatement = String.format("SELECT %s FROM (SELECT * FROM %s WHERE %s ORDER BY %s LIMIT %s) AS t",
							cols, playStatTables, "s.playCount>0", "s.playCount DESC,t.title",
							maxTrackCount);
				} else {
					sqlStatement = String.format("SELECT %s FROM (SELECT * FROM %s WHERE %s ORDER BY %s LIMIT %s) AS t ORDER BY %s",
							cols, playStatTables, "s.playCount>0", "s.playCount DESC,t.title",
							maxTrackCount, sortOrder);
				}
			} else if (listId == 2147483637) {
				listName = "Least played";
				
				final String colsSelection = "s.playCount,t.lastPlayed,t.timeAdded,t.title";
				
				final String trackPlayStats =
						"Tracks AS t LEFT OUTER JOIN PlayStat AS s ON t.title=s.title AND t.artist=s.artist";
				
				if (selectedTab == 0) {
					sqlStatement = String.format("SELECT %s FROM (SELECT * FROM %s ORDER BY %s LIMIT %s) AS t",
							cols, trackPlayStats, colsSelection, maxTrackCount);
				} else {
					sqlStatement = String.format("SELECT %s FROM (SELECT * FROM %s ORDER BY %s LIMIT %s) AS t ORDER BY %s",
							cols, trackPlayStats, colsSelection, maxTrackCount, sortOrder);
				}
			} else if (listId == 2147483638) {
				listName = "Top-rated";
				
				if (selectedTab == 0) {
					sqlStatement = String.format("SELECT %s FROM (SELECT * FROM %s WHERE %s GROUP BY %s ORDER BY %s LIMIT %s) AS t",
							cols, playStatTables, "s.rating>0", "t.title,t.artist",
							"s.rating DESC,t.title", maxTrackCount);
				} else {
					sqlStatement = String.format("SELECT %s FROM (SELECT * FROM %s WHERE %s GROUP BY %s ORDER BY %s LIMIT %s) AS t ORDER BY %s",
							cols, playStatTables, "s.rating>0", "t.title,t.artist",
							"s.rating DESC,t.title", maxTrackCount, sortOrder);
				}
			} else {
				listName = "All songs";
				
				sqlStatement = String.format("SELECT %s FROM %s ORDER BY %s",
						cols, trackTable,
						selectedTab == 0 ? "title" + order : sortOrder);
			}
			
			final Cursor cursor = database.rawQuery(sqlStatement, null);
			if (cursor.moveToFirst()) {
				trackCount = cursor.getInt(0);
				playTime = cursor.getInt(1);
			}
			cursor.close();
			
			playlist = new PlaylistGroup( listId, listName,
					MainApp.currentEqualizerId, trackCount, formatDuration(playTime));
		}
		
		return playlist;
	}
	
	public ArrayList<PlaylistGroup> listPlaylists(int sortCol, boolean desc) {
		String[] columns = {
				"p._id",
				"p.listName",
				"p.equalizerId",
				"Count(s.songId) AS song_count",
				"SUM(t.playTime) AS play_time"
		};
		String tables = "PlaylistName AS p"
				+ " LEFT JOIN PlaylistSong AS s ON p._id = s.listId"
				+ " LEFT JOIN Tracks AS t on s.songId = t._id";
		
		String sortOrder = "p.listName";
		// check the desired sort order
		switch (sortCol) {
		case 6:
			sortOrder = "song_count";
			break;
		case 7:
			sortOrder = "play_time";
			break;
		case 8:
			sortOrder = "p._id";
			break;
		}
		// check the sort order
		sortOrder = desc ? sortOrder + " DESC" : sortOrder;
		Cursor c = database.query(tables, columns, null,
				null, "p.listName", null, sortOrder);
		// get the total playlists
		ArrayList<PlaylistGroup> playlists =
				new ArrayList<PlaylistGroup>(c.getCount());
		if (c.moveToFirst()) {
			PlaylistGroup group;
			do {
				group = new PlaylistGroup(c.getInt(0), c.getString(1),
						c.getInt(2), c.getInt(3),
						formatDuration(c.getInt(4)));
				playlists.add(group);
				
			} while (c.moveToNext());
		}
		// close the cursor
		c.close();
		
		return playlists;
	}
	
	public int[] getPlaylistSongIds(int listId) {
		return queryPlaylistSongIds(listId, MainApp.playerSortOrder,
				MainApp.isSortDescending);
	}
	
	public int[] queryPlaylistSongIds(int listId, int sortCol, boolean desc) {
		// set the column id and order for the items
		final String order = desc ? " DESC" : "";
		String orderBy = null;
		boolean orderReverse = false;
		// check the selection order
		if (sortCol == 1)
			orderBy = "t.title" + order;
		else if (sortCol == 2)
			orderBy = "t.artist" + order + ",t.title";
		else if (sortCol == 3)
			orderBy = "t.album" + order + ",t.trackNum";
		else if (sortCol == 4)
			orderBy = "CASE WHEN t.year='' THEN 1 ELSE 0 END,t.year" + order + ",t.album,t.trackNum";
		
		Cursor c;
		if (listId < 2147483633) {
			String selection = "listId=" + listId;
			String[] columns = { "songId" };
			String tableName = null;
			if (sortCol == 0) {
				tableName = "PlaylistSong";
				orderBy = "timeAdded" + order + ",_id";
			} else {
				tableName = "PlaylistSong AS s JOIN Tracks AS t ON s.songId=t._id";
			}
			// return all the playlist entries
			c = database.query(tableName, columns, selection, null, null, null, orderBy);
			
		} else {
			final String maxTrackCount = MainApp.getPrefString(R.string.pref_playlist_max_song,
					R.string.playlist_max_song_default);
			String sqlStatement;
			final String playStatTables = "Tracks AS t JOIN PlayStat AS s ON t.title=s.title AND t.artist=s.artist";
			
			if (listId == 2147483633) {
				
				if (sortCol == 0) {
					if (desc) {
						sqlStatement = String.format("SELECT %s FROM (SELECT * FROM %s WHERE %s ORDER BY %s LIMIT %s) AS t ORDER BY %s",
								"t._id", "Tracks AS t", "lastPlayed>0", "lastPlayed DESC,title", maxTrackCount,
								"lastPlayed");
					} else {
						sqlStatement = String.format("SELECT %s FROM %s WHERE %s ORDER BY %s LIMIT %s",
								"t._id", "Tracks AS t", "lastPlayed>0", "lastPlayed DESC,title", maxTrackCount);
					}
				} else {
					sqlStatement = String.format("SELECT %s FROM (SELECT * FROM %s WHERE %s ORDER BY %s LIMIT %s) AS t ORDER BY %s",
							"t._id", "Tracks AS t", "lastPlayed>0", "lastPlayed DESC,title", maxTrackCount, orderBy);
				}
				
			} else if (listId == 2147483634) {
				
				if (sortCol == 0) {
					sqlStatement = String.format("SELECT %s FROM %s WHERE %s ORDER BY %s LIMIT %s",
							"t._id", "Tracks AS t", "timeAdded>0", "timeAdded DESC,album,trackNum,title",
							maxTrackCount);
					orderReverse = desc;
				} else {
					sqlStatement = String.format("SELECT %s FROM (SELECT * FROM %s WHERE %s ORDER BY %s LIMIT %s) AS t ORDER BY %s",
							"t._id", "Tracks AS t", "timeAdded>0", "timeAdded DESC,album,trackNum,title",
							maxTrackCount, orderBy);
				}
				
			} else if (listId == 2147483636) {
				
				if (sortCol == 0) {
					sqlStatement = String.format("SELECT %s FROM %s WHERE %s ORDER BY %s LIMIT %s",
							"t._id", playStatTables, "s.playCount>0", "s.playCount DESC,t.title",
							maxTrackCount);
					orderReverse = desc;
				} else {
					sqlStatement = String.format("SELECT %s FROM (SELECT * FROM %s WHERE %s ORDER BY %s LIMIT %s) AS t ORDER BY %s",
							"t._id", playStatTables, "s.playCount>0", "s.playCount DESC,t.title",
							maxTrackCount, orderBy);
				}
				
			} else if (listId == 2147483637) {
				
				final String trackPlayStats =
						"Tracks AS t LEFT OUTER JOIN PlayStat AS s ON t.title=s.title AND t.artist=s.artist";
				
				final String colsSelection = "s.playCount,t.lastPlayed,t.timeAdded,t.title";
				
				if (sortCol == 0) {
					sqlStatement = String.format("SELECT %s FROM %s ORDER BY %s LIMIT %s",
							"t._id", trackPlayStats, colsSelection, maxTrackCount);
					orderReverse = desc;
				} else {
					sqlStatement = String.format("SELECT %s FROM (SELECT * FROM %s ORDER BY %s LIMIT %s) AS t ORDER BY %s",
							"t._id", trackPlayStats, colsSelection, maxTrackCount, orderBy);
				}
				
			} else if (listId == 2147483638) {
				
				if (sortCol == 0) {
					sqlStatement = String.format("SELECT %s FROM %s WHERE %s GROUP BY %s ORDER BY %s LIMIT %s",
							"t._id", playStatTables, "s.rating>0", "t.title,t.artist",
							"s.rating DESC,t.title", maxTrackCount);
					orderReverse = desc;
				} else {
					sqlStatement = String.format("SELECT %s FROM (SELECT * FROM %s WHERE %s GROUP BY %s ORDER BY %s LIMIT %s) AS t ORDER BY %s",
							"t._id", playStatTables, "s.rating>0", "t.title,t.artist",
							"s.rating DESC,t.title", maxTrackCount, orderBy);
				}
			} else {
				sqlStatement = String.format("SELECT %s FROM %s ORDER BY %s",
						"t._id", "Tracks AS t",
						sortCol == 0 ? "title" + order : orderBy);
			}
			c = database.rawQuery(sqlStatement, null);
		}
		
		int[] trackIds = new int[0];
		if (c.moveToFirst()) {
			trackIds = new int[c.getCount()];
			for (int i = 0; i < trackIds.length; i++) {
				// copy the track id into array
				trackIds[i] = c.getInt(0);
				// go to the next row
				c.moveToNext();
			}
		}
		// close the cursor
		c.close();
		// reverse the order traversed
		if (orderReverse) {
			// reverse the traversed elements in the array
			int end = trackIds.length - 1;
			for (int i = 0; i < end; i++, end--) {
				// swap elements
				final int temp = trackIds[i];
				trackIds[i] = trackIds[end];
				trackIds[end] = temp;
			}
		}
		return trackIds;
	}
	
	public int getPlaylistId(String listName) {
		Cursor c = database.query("PlaylistName",
				new String[] { "_id" },
				"listName=?",
				new String[] { listName }, null, null, null);
		int listId = c.moveToFirst() ? c.getInt(0) : 0;
		c.close();
		
		return listId;
	}
	
	/**
	 * 
	 * @param listId
	 * @return the playlist name at {@code listId}, or an empty string if not found.
	 */
	private String getPlaylistName(int listId) {
		String sCondition = "_id=" + listId;
		Cursor c = database.query("PlaylistName", new String[] { "listName" },
				sCondition, null, null, null, null);
		
		String listName = c.moveToFirst() ? c.getString(0) : "";
		c.close();
		
		return listName;
	}

	public boolean addSongToNowPlaying(Context context, int songId, boolean play) {
		return addSongsToNamedPlaylistAt(context,
				"Now playing",
				new int[] { songId }, 0, play);
	}

	public boolean addSongsToNowPlaying(Context context, int[] songIds, boolean play) {
		return addSongsToNamedPlaylistAt(context,
				"Now playing",
				songIds, 0, play);
	}

	public boolean addSongToNowPlaying(Context context, int songId, int listPos, boolean play) {
		return addSongsToNamedPlaylistAt(context,
				"Now playing",
				new int[] { songId }, listPos, play);
	}

	public boolean addSongsToNowPlaying(Context context, int[] songIds, int listPos, boolean play) {
		return addSongsToNamedPlaylistAt(context,
				"Now playing",
				songIds, listPos, play);
	}
	
	public boolean addSongToNamedPlaylist(Context context, String listName, int songId, boolean play) {
		return addSongsToNamedPlaylistAt(context, listName, new int[] { songId }, 0, play);
	}
	
	public boolean addSongsToNamedPlaylist(Context context, String listName, int[] songIds, boolean play) {
		return addSongsToNamedPlaylistAt(context, listName, songIds, 0, play);
	}
	
	private boolean addSongsToNamedPlaylistAt(Context context, String listName, int[] songIds, int posId, boolean play) {
		boolean inserted = false;
		if (listName.length() != 0) {
			// get the playlist id from the name
			int listId = getPlaylistId(listName);
			if (listId == 0)
				// create the playlist if one doesn't exist
				listId = createPlaylist(listName);

			inserted = addSongsToPlaylist(context, listId, songIds, posId, play);
		}
		return inserted;
	}

	public boolean addSongToPlaylistId(Context context, int listId, int songId) {
		return addSongsToPlaylist(context,
				listId, new int[] { songId }, 0, false);
	}

	public boolean addSongsToPlaylistId(Context context, int listId, int[] songIds) {
		return addSongsToPlaylist(context, listId, songIds, 0, false);
	}

	private boolean addSongsToPlaylist(Context context, int listId, int[] songIds, int posId, boolean play) {
		// insert after the song at the given position, if any
		String whereClause;
		long timeAdded = 0;
		if (posId > 0) {
			whereClause = "listId=" + listId
							+ " AND songId=" + posId;
			Cursor cursor = database.query("PlaylistSong", new String[] {
					"timeAdded" }, whereClause, null, null, null, null);	
			if (cursor.moveToFirst())
				timeAdded = cursor.getLong(0) + 1;
			cursor.close();
		}
		
		if (timeAdded == 0)
			timeAdded = System.currentTimeMillis();
		
		ArrayList<Integer> cacheIds = new ArrayList<Integer>(songIds.length);
		
		int insertCount = 0;
		ContentValues values = new ContentValues(3);
		values.put("listId", listId);
		values.put("timeAdded", timeAdded);
		
		final String listName = getPlaylistName(listId);
		final boolean forNowPlaying = listName.contentEquals("Now playing"); 
		final boolean autoPlay = MainApp.getPrefBoolean(R.string.pref_auto_play);
		final boolean addToPreCache = !MainApp.usingInternalCache
				&& MainApp.getPrefBoolean(R.string.pref_cache_auto);
		
		long id;
		for (int i=0; i < songIds.length; i++) {
			id = 0;
			// add the song to the playlist
			values.put("songId", songIds[i]);
			try {
				id = database.insert("PlaylistSong", null, values);
			} catch (SQLiteConstraintException e) {
				Log.w("SMP", "Already in the playlist", e);
			} 
			if (id > 0)
				insertCount++;
			// play the first track added to the playing queue
			if (i == 0 && forNowPlaying && (play
					|| (autoPlay && !MainApp.isPlaybackActive)))
				MainApp.sendCommand(2, songIds[i]);
			if (addToPreCache)
				cacheIds.add(songIds[i]);
		}
		
		// refresh the playback next items if needed
		if (MainApp.isPlaybackActive && insertCount > 0) 
			MainApp.sendCommand(12, listId);
		
		if (MainApp.getPrefBoolean(R.string.pref_add_playlist_msg)) {
			// display message for adding items to the playlist
			final int resId = insertCount > 0 ? R.string.msg_playlist_added
					: R.string.msg_playlist_present;
			IcsToast.makeText(
					context,
					context.getString(resId, listName), IcsToast.LENGTH_SHORT).show();
		}
		
		if (cacheIds.size() > 0) {
			final int[] array = new int[cacheIds.size()];
			int i = 0;
			for (int number : cacheIds) 
				array[i++] = number;
			MainApp.sendCacheCommand(array);
		}
		
		return insertCount > 0;
	}

	public boolean removeSongsFromPlaylist(int listId, int[] songIds) {
		if (songIds == null || songIds.length == 0)
			return false;

		String sCondition = "listId=" + listId
				+ " AND songId IN "
				+ Arrays.toString(songIds).replace('[', '(').replace(']', ')');
		return deletePlaylistSongs(listId, sCondition);
	}

	public boolean removeSongFromPlaylist(int listId, int songId) {
		String sCondition = "listId=" + listId
				+ " AND songId=" + songId;
		return deletePlaylistSongs(listId, sCondition);
	}

	public boolean isSongInPlaylist(int songId) {
		final String selection = "songId=" + songId;
		final Cursor cursor = database.query("PlaylistSong",
				new String[] { "listId" }, selection,
				null, null, null, null, "1");

		boolean playlistPresent = cursor.getCount() > 0;
		cursor.close();

		return playlistPresent;
	}

	public ArrayList<Pair<Integer, String>> getPlaylistsContaining(int songId) {
		final String selection = "songId=" + songId;

		final String[] columns = { "n._id", "n.listName" };
		final String table = "PlaylistSong AS s JOIN PlaylistName AS n ON s.listId=n._id";

		final ArrayList<Pair<Integer, String>> listOfPlaylist = new ArrayList<Pair<Integer,String>>();
		final Cursor cursor = database.query(table, columns,
				selection, null, null, null,
				"n.listName");
		if (cursor.moveToFirst()) {
			do {
				listOfPlaylist.add(Pair.create(cursor.getInt(0),
						cursor.getString(1)));

			} while (cursor.moveToNext());
		}
		cursor.close();

		return listOfPlaylist;
	}

	private boolean deletePlaylistSongs(int listId, String sCondition) {
		boolean success = database.delete("PlaylistSong",
				sCondition, null) > 0;
		if (success && MainApp.isPlaybackActive) {
			MainApp.sendCommand(12, listId);
		}
		return success;
	}

	private int insertPlaylist(String listName, SQLiteDatabase db) {
		ContentValues values = new ContentValues(1);
		values.put("listName", listName);
		return (int) db.insert("PlaylistName", null, values);
	}

	public int createPlaylist(String listName) {
		return insertPlaylist(listName, database);
	}

	public boolean renamePlaylist(int listId, String listName) {
		final String sCondition = "_id=" + listId;
		ContentValues values = new ContentValues(1);
		values.put("listName", listName);
		return database.update("PlaylistName", values, sCondition, null) > 0;
	}

	public boolean clearPlaylist(int listId) {
		String sCondition = "listId=" + listId;
		return database.delete("PlaylistSong", sCondition, null) > 0;
	}

	public boolean deletePlaylist(int listId) {
		clearPlaylist(listId);
		final String sCondition = "_id=" + listId;
		return database.delete("PlaylistName", sCondition, null) > 0;
	}
	
	public int getPlaylistEqualizerId(int listId) {
		int equalizerId = -1;
		String sCondition = "_id=" + listId;
		Cursor cursor = database.query("PlaylistName", new String[] {
				"equalizerId" }, sCondition, null, null, null, null);
		if (cursor.moveToFirst())
			equalizerId = cursor.getInt(0);
		cursor.close();
		return equalizerId;
	}

	public int getSongEqualizerId(int listId, int songId) {
		int equalizerId = -1;
		final String sCondition = "listId=" + listId
				+ " AND songId=" + songId;
		Cursor cursor = database.query("PlaylistSong", new String[] {
				"equalizerId" }, sCondition, null, null, null, null);
		if (cursor.moveToFirst())
			equalizerId = cursor.getInt(0);
		cursor.close();
		return equalizerId == -1 ?
				getPlaylistEqualizerId(listId) : equalizerId;
	}

	public boolean setPlaylistEqualizerId(int listId, int equalizerId) {
		final String sCondition = "_id=" + listId;
		ContentValues values = new ContentValues(1);
		values.put("equalizerId", equalizerId);
		return database.update("PlaylistName", values, sCondition, null) > 0;
	}

	public boolean setSongEqualizerId(int listId, int songId, int equalizerId) {
		String sCondition = "listId=" + listId
				+ " AND songId=" + songId;
		ContentValues values = new ContentValues(1);
		values.put("equalizerId", equalizerId);
		return database.update("PlaylistSong", values, sCondition, null) > 0;
	}

	///// EqualizerPreset functions \\\\\

	public void populateEqualizer() {
		seedEqualizerPresets(database, null);
	}

	private static void seedEqualizerPresets(SQLiteDatabase db, SharedPreferences.Editor editor) {
		MediaPlayer mediaPlayer = null;
		Equalizer equalizer = null;
		try {
			mediaPlayer = new MediaPlayer();
			//Standard equalizer presets
			equalizer = new Equalizer(-1,
					mediaPlayer.getAudioSessionId());
			// standard number of preset values
			short numPreset = equalizer.getNumberOfPresets();
			short numBand = equalizer.getNumberOfBands();
			// limit the number of bands for the UI
			numBand = numBand <= 5 ? numBand : 5;
			for (short i=0; i < numPreset; i++) {
				ContentValues values = new ContentValues(4);
				equalizer.usePreset(i);
				values.put("_id", i);
				values.put("name", equalizer.getPresetName(i));
				values.put("isPreset", true);
				
				for (short j=0; j < numBand; j++)
					values.put("band" + j,
							equalizer.getBandLevel(j) / 100);

				db.insert("Equalizer", null, values);
			}
			// get the center frequencies for each band
			String centerFreqs = "";
			for (short i=0; i < numBand; i++) {
				final int freq = equalizer.getCenterFreq(i) / 1000;
				if (freq >= 1000)
					centerFreqs += String.format("%.1f KHz", freq / 1000f);
				else
					centerFreqs += String.format("%d Hz", freq);
				if (i < numBand - 1) {
					centerFreqs += ",";
				}
			}
			if (editor != null) {
				editor.putInt("keyBandNum", numBand);
				// levels are in millibels from the equalizer library
				editor.putInt("keyBandLevelMin",
						equalizer.getBandLevelRange()[0] / 100);
				editor.putInt("keyBandLevelMax",
						equalizer.getBandLevelRange()[1] / 100);
				editor.putString("keyBandFreqSet", centerFreqs);
			}
		} catch (RuntimeException e) {
			Log.e("SMP", "Error: setting equalizer - "
					+ e.getMessage(), e);
		} finally {
			// release the equalizers
			if (equalizer != null)
				equalizer.release();
			if (mediaPlayer != null)
				mediaPlayer.release();
		}
	}
	
	/**
	 * Get a list of equalizer preset.
	 * @return A list of equalizer preset objects.
	 */
	public ArrayList<EqualizerPreset> getEqualizerPresets() {
		final Cursor cursor = database.query("Equalizer",
				null, null, null, null, null, null);
		final ArrayList<EqualizerPreset> presets = new ArrayList<EqualizerPreset>();
		EqualizerPreset preset;
		if (cursor.moveToFirst()) {
			do {
				// get the equalizer preset from the cursor
				preset = equalizerFromCursor(cursor);
				// add the preset to the list
				presets.add(preset);
				// move to next record
				cursor.moveToNext();
			} while (!cursor.isAfterLast());
		}
		// close the cursor
		cursor.close();
		// return the presets list
		return presets;
	}

	public EqualizerPreset getEqualizerPreset(int presetId) {
		// get the preset using the preset id
		String sCondition = "_id=" + presetId;
		final Cursor cursor = database.query("Equalizer",
				null, sCondition, null, null, null, null);
		EqualizerPreset preset = null;
		if (cursor.moveToFirst())
			preset = equalizerFromCursor(cursor);
		cursor.close();
		return preset;
	}

	private EqualizerPreset equalizerFromCursor(Cursor cursor) {
		EqualizerPreset preset = new EqualizerPreset();
		preset.presetId = cursor.getInt(0);
		preset.presetName = cursor.getString(1);
		preset.builtIn = cursor.getInt(2) > 0;
		// get the additional params
		preset.bassBoost = cursor.getShort(3);
		preset.virtualizer = cursor.getShort(4);
		preset.reverb = cursor.getShort(5);
		// read band levels
		preset.bandLevels[0] = cursor.getShort(6);
		preset.bandLevels[1] = cursor.getShort(7);
		preset.bandLevels[2] = cursor.getShort(8);
		preset.bandLevels[3] = cursor.getShort(9);
		preset.bandLevels[4] = cursor.getShort(10);
		return preset;
	}

	public boolean updateEqualizerPreset(EqualizerPreset preset) {
		ContentValues values = new ContentValues(4);
		// put band levels
		for (short i=0; i < preset.bandLevels.length; i++)
			values.put("band" + i, preset.bandLevels[i]);

		values.put("bassBoost", preset.bassBoost);
		values.put("virtualizer", preset.virtualizer);
		values.put("reverb", preset.reverb);
		// update the table, library presets are not changed
		String sCondition = "_id=" + preset.presetId + " AND isPreset=0";
		return database.update("Equalizer",
				values, sCondition, null) > 0;
	}

	public int createEqualizerPreset(String presetName) {
		ContentValues values = new ContentValues(2);
		values.put("name", presetName);
		values.put("isPreset", false);
		return (int) database.insert("Equalizer", null, values);
	}

	public boolean renameEqualizerPreset(int presetId, String presetName) {
		ContentValues values = new ContentValues(1);
		values.put("name", presetName);
		String sCondition = "_id=" + presetId + " AND isPreset=0";
		return database.update("Equalizer", values, sCondition, null) > 0;
	}

	public boolean deleteEqualizerPreset(int presetId) {
		boolean success = false;
		String sCondition = "_id=" + presetId;
		if (database.delete("Equalizer", sCondition, null) > 0) {
			success = true;
			// reset any playlist or song references to the preset
			ContentValues values = new ContentValues(1);
			values.put("equalizerId", -1);
			sCondition = "equalizerId=" + presetId;
			database.update("PlaylistName", values, sCondition, null);
			database.update("PlaylistSong", values, sCondition, null);
		}
		// check if the preset was deleted successfully
		return success;
	}

	///// Remote Path functions \\\\\

	/**
	 * 
	 * @return track counts per media type: local, smb, ftp, sftp, webdav,
	 * dropbox, gdrive, followed by the total play count as "played".
	 */
	public Pair<String, Integer>[] getMediaTypeCounts() {
		// column 1 is the device type, column 2 is the track count
		String[] columns = { "d.Type", "SUM(p.trackCount)" };
		// list of tables joined
		final String tables = "PathList AS p JOIN Devices AS d ON p.devId=d._id";
		
		Cursor cursor = database.query(tables, columns, null, null,
				"d.Type", null, null);
		
		int[] typeTracks = new int[8];
		
		if (cursor.moveToFirst()) {
			int type;
			do {
				type = cursor.getInt(0);
				
				if (type == 0)
					typeTracks[0] += cursor.getInt(1);
				
				else if (type == 1)
					typeTracks[1] += cursor.getInt(1);
				
				else if (type >= 2 && type <= 4)
					typeTracks[2] += cursor.getInt(1);
				
				else if (type == 5)
					typeTracks[3] += cursor.getInt(1);
				
				else if (type >= 6 && type <= 7)
					typeTracks[4] += cursor.getInt(1);
				
				else if (type == 8)
					typeTracks[5] += cursor.getInt(1);
				
				else if (type == 9)
					typeTracks[6] += cursor.getInt(1);
				
			} while (cursor.moveToNext());
		}
		cursor.close();
		
		final String[] col = { "SUM(playCount)" };
		
		final Cursor c = database.query("PlayStat", col, null, null, null, null, null);
		
		if (c.moveToFirst())
			typeTracks[7] += c.getInt(0);
		c.close();
		
		@SuppressWarnings("unchecked")
		final Pair<String, Integer>[] result = new Pair[8];
		final String[] tableTypes = { "local", "smb", "ftp", "sftp", "webdav", "dropbox", "gdrive", "played" };
		
		for (int i=0; i < 8; i++)
			result[i] = Pair.create(tableTypes[i], typeTracks[i]);
		
		return result;
	}
	
	///// Static utility functions \\\\\

	public static String formatDuration(int seconds) {
		if (seconds >= 3600) {
			final int hrs = seconds / 3600;
			seconds = seconds % 3600;
			final int min = seconds / 60;
			seconds = seconds % 60;
			return String.format("%d:%02d:%02d", hrs, min, seconds);
		}
		if (seconds >= 60) {
			final int min = seconds / 60;
			seconds = seconds % 60;
			return String.format("%d:%02d", min, seconds);
		}
		return String.format("0:%02d", seconds);
	}
	
	public static String formatLongDuration(int totalMin) {
		if (totalMin > 1440/*24 * 60*/) {
			final int days = totalMin / 1440;
			final int hrs = (totalMin % 1440) / 60;
			return days + (days > 1 ? " days " : " day ")
					+ hrs + (hrs > 1 ? " hours" : " hour");
			
		} else if (totalMin > 60) {
			final int hrs = totalMin / 60;
			final int min = totalMin % 60;
			return hrs + (hrs > 1 ? " hours " : " hour ")
					+ min + (min > 1 ? " mins" : " min");
		}
		
		return totalMin + " mins";
	}
	
	public static String formatShortDuration(int totalMin) {
		if (totalMin > 60) {
			final int hrs = totalMin / 60;
			final int min = totalMin % 60;
			return String.format("%d:%02dm", hrs, min);
		}
		
		return totalMin + "m";
	}
	
	public static String formatSizeMB(long sizeMB) {
		if (sizeMB > 1024) {
			return String.format("%.2f GB", sizeMB / 1024.0);
		}
		return sizeMB + " MB";
	}
	/**
	 * Converts bytes to a suitable {@code String} representation.
	 *  
	 * @param bytes	The file size in bytes 
	 * @return		File size with a unit from B, KB, MB, GB, TB, PB or EB
	 * */
	public static String formatFileSize(long bytes) {
		if (bytes <= 0)
			return "0";
		final String[] units = new String[] { "B", "KB", "MB", "GB", "TB", "PB", "EB" };
		// calculate the number of units
		final int digitGroup = (int) (Math.log10(bytes) / Math.log10(1024));
		// format the string with size, at most one decimal place
		final DecimalFormat formatSize = new DecimalFormat("#,##0.#");
		// return the formatted size with the corresponding unit
		return formatSize.format(bytes / Math.pow(1024, digitGroup)) + " " + units[digitGroup];
	}
}
