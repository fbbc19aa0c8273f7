/*
 * Scans one stored folder of a media device through a RemoteProvider and brings the track database
 * in line with it. handleCommand looks up the folder and device, holds the network lock for remote
 * devices and calls scanFolder. scanFolder walks the tree breadth-first, skips unchanged files,
 * reuses matching database records or calls readTags, and saves each track. readTags and
 * findAlbumImage copy album art into the picture cache, named after the album and remembered in
 * albumImageCache. cancelFolder may run on another thread and sets the volatile cancelled flag,
 * which the scan loop checks before each entry.
 */
package com.norritia.musicplayer;

import android.os.Environment;
import android.util.Log;
import android.util.Pair;
import android.util.SparseIntArray;

import com.norritia.remote.RemoteEntry;
import com.norritia.remote.RemoteInputStream;
import com.norritia.remote.RemoteProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Pattern;

class MusicScanHandler extends CommandHandler {
    /**
     * Cache directory where album images are written as <album name with unsafe characters
     * replaced>.<extension>.
     */
    private final File pictureDir;
    /**
     * Maps album name to image extension for images found or written during this handler's
     * lifetime, so later tracks of the same album skip extraction.
     */
    private final Map<String, String> albumImageCache;
    /**
     * Folder being scanned, or 0 between commands. It is volatile so cancelFolder on another
     * thread sees it.
     */
    volatile int currentFolderId;
    private volatile boolean cancelled;
    /**
     * Time of the last progress update; reportProgress uses it to update at most once a second.
     */
    private long lastUpdateTime;
    /**
     * Set once at construction and passed as the start time of every scan progress notification.
     */
    private long scanStartTime;
    private String statusText;

    public MusicScanHandler(MainService pService) {
        super(pService, "FindMusic");

        pictureDir = MainApp.getCacheDirectory(Environment.DIRECTORY_PICTURES);
        albumImageCache = new HashMap<>();
        cancelled = false;
        scanStartTime = System.currentTimeMillis();
    }

    /**
     * Cancelling the running folder only sets the flag. For any other folder, its queued messages
     * are removed instead. The return value is the flag, so it is false for a queued folder unless
     * the running scan was already cancelled.
     */
    public boolean cancelFolder(int folderId) {
        if (folderId == currentFolderId)
            cancelled = true;
        else
            removeMessages(folderId);
        return cancelled;
    }

    @Override
    public void handleCommand(int msgType, int folderId, int arg2, int[] trackIds, String subPath) {
        // Published before the scan so cancelFolder can match it.
        currentFolderId = folderId;

        boolean success;
        MediaDevice device;
        // A missing folder or device makes the command do nothing beyond resetting the state at
        // the end.
        MediaPath folder = service.database.getPath(folderId);
        if (folder != null)
            device = service.database.getDevice(folder.deviceId);
        else
            device = null;

        if (device != null) {
            statusText = service.getString(R.string.msg_scanning_music_file) + " " + device.name + "...";
            service.showProgress(1, statusText, folder.path, "0", scanStartTime);

            // Remote devices (type above 0) hold the network lock for the whole scan. It is
            // released after the try block, which catches any exception from scanFolder.
            if (device.type > 0)
                service.networkLock.acquire();

            try {
                success = scanFolder(device, folder, subPath);

                // removePath(temp) needs a successful scan that was not cancelled. lastUpdated is
                // updated on success even after a cancel.
                if (success && !cancelled)
                    service.database.removePath(device, folder, true);
                if (success)
                    MainApp.lastSyncTime = folder.lastUpdated = System.currentTimeMillis();
            }
            catch (Exception e) {
                Log.w("SMP", "Error listing folder: " + device.name + folder.path);
            }

            //disconnect from local or ftp server if required
            if (device.type > 0 && service.networkLock.isHeld())
                service.networkLock.release();

            //update folder last modified time
            service.database.loadPathStats(folder);
            // loadPathStats reloads the stored folder record, so the time must be set after it and
            // before saving.
            folder.lastUpdated = System.currentTimeMillis();
            service.database.savePathStats(folder);

            // Sync state 1 after the scan; scanFolder sets 2 while it runs.
            service.database.setPathSync(folderId, 1);
            service.notifyDataChanged(1);
            // Another queued intent keeps notification 1 up for the next scan.
            if (!hasMessages(MainService.MSG_INTENT))
                service.cancelNotification(1);
        }

        currentFolderId = 0;
        // Cleared so that a cancel aimed at this folder does not stop the next command.
        cancelled = false;
    }

    /**
     * Returns true when the stored folder path still lists entries after the walk. Returns false
     * when the provider is unavailable or the start entry is missing. Provider exceptions reach
     * handleCommand only after the finally block has disconnected.
     */
    private boolean scanFolder(MediaDevice device, MediaPath folder, String subPath) throws Exception {
        // One TrackInfo and one TrackFile are reused for every file, so the per-file fields are
        // reset before each tag read.
        TrackInfo trackInfo = new TrackInfo();
        TrackFile fileEntry = new TrackFile();
        ArrayList<RemoteEntry> dirQueue = new ArrayList<>();

        fileEntry.deviceId = device.id;
        trackInfo.file.deviceId = fileEntry.deviceId;
        lastUpdateTime = System.currentTimeMillis();
        // Every track saved in this scan gets the same added time.
        trackInfo.timeAdded = lastUpdateTime;
        String allMusicFileType = MainApp.getPrefString(R.string.pref_music_file_type);
        boolean rescanTag = MainApp.getPrefBoolean(R.string.pref_rescan_tag);
        int songCount = 0;
        boolean normalizeArtist = MainApp.getPrefBoolean(R.string.pref_normalize_artist);

        int newSongCount = 0;
        int currSongCount = 0;
        int allSongCount = 0;
        // Without a valid user id, remote devices load the existing song counts for the trial
        // limit checked below. For example, with counts of 300 and 600 for two devices, scanning
        // the first gives currSongCount 300 and allSongCount 900.
        if (!MainApp.hasValidUserId && device.type > 0) {
            SparseIntArray songCounts = service.database.getDeviceTrackCounts();      //device id -> song count
            if (songCounts != null) {
                currSongCount = songCounts.get(device.id, 0);
                for (int i = 0; i < songCounts.size(); i++) {
                    allSongCount += songCounts.valueAt(i);
                }
            }
        }

        String baseUri = device.server;
        // Local devices (type 0) use server plus name as the base URI.
        if (device.type == 0)
            baseUri += device.name;
        RemoteProvider provider = RemoteProvider.createProvider(device.type, baseUri,
            device.port, device.userName, device.password, device.domain);
        if (provider == null || !provider.isAvailable())
            return false;

        String folderPath;
        // A sub path narrows the scan to part of the folder, and the refresh marks use this
        // narrower path.
        if (subPath != null)
            folderPath = folder.path + subPath;
        else
            folderPath = folder.path;
        RemoteEntry dir = provider.getEntry(folderPath);
        if (dir == null) {
            Log.w("SMP", "Error listing folder: " + provider.getErrorMessage());
            return false;
        }
        dirQueue.add(dir);
        // Marks the tracks under the scanned path before the walk; each unchanged file clears its
        // own mark.
        service.database.setRefreshByPath(device.id, folderPath, true);
        service.database.setPathSync(folder.id, 2);
        boolean hasFiles = false;
        try {
            NEXT_DIR:
            while (dirQueue.size() > 0 && !cancelled) {
                // remove(0) with the appends below gives breadth-first order.
                dir = dirQueue.remove(0);
                RemoteEntry[] files = dir.listEntries();
                // An empty or unreadable directory is logged and skipped, and the rest of the
                // queue still runs.
                if (files == null || files.length == 0) {
                    Log.w("SMP", "Error listing folder: " + provider.getErrorMessage());
                    continue;
                }

                String dirName = dir.getName();
                // The trailing slash is removed so the name can serve as a fallback album title;
                // for example, "Live/" becomes "Live".
                if (dirName.endsWith("/"))
                    dirName = dirName.substring(0, dirName.length()-1);

                for (RemoteEntry file : files) {
                    if (cancelled)
                        break NEXT_DIR;

                    String name = file.getName();
                    if (name.startsWith("."))
                        //ignore hidden files/directories
                        continue;
                    // Matches entry names ending in "$/", such as "Backup$/".
                    if (name.endsWith("$/"))
                        //skip directories whose name ends with $
                        continue;

                    if (file.isDirectory()) {
                        dirQueue.add(file);
                        continue;
                    }

                    String fileType;
                    int n = name.lastIndexOf('.');
                    if (n != -1) {
                        // Lower-cased extension with its dot, so "Song.MP3" gives ".mp3". It is
                        // then looked up as a substring of the music file type preference.
                        fileType = name.substring(n).toLowerCase();
                    }
                    else
                        continue;    //ignore files without extension

                    //ignore unrelated files
                    if (!allMusicFileType.contains(fileType))
                        continue;

                    long lastModified = file.getLastModified();
                    long size = file.getSize();
                    // Empty files are ignored and not counted.
                    if (size < 1)
                        continue;

                    // Counts every accepted audio file, changed or not. A count of 0 undoes the
                    // refresh marks at the end.
                    ++songCount;
                    reportProgress(folder, device.name + dir.getPath(), songCount);

                    fileEntry.filePath = file.getPath();
                    CachedTrack cachedSong = service.database.getTrackSummary(fileEntry.deviceId, fileEntry.filePath);
                    int songId = 0;
                    if (cachedSong != null) {
                        songId = cachedSong.id;
                    }

                    // Fast path for a known track that has a duration when tags are not rescanned.
                    // Only the album image is checked, and if the file is unchanged its refresh
                    // mark is cleared.
                    if (!rescanTag && songId > 0 && cachedSong.playTime > 0) {
                        if (cachedSong.album.length() > 0) {
                            //check for album image
                            boolean imageSaved = false;
                            if (cachedSong.imgExt.length() > 0) {
                                // The same character class is used in readTags and findAlbumImage
                                // so that saved names and lookups agree; for example, "AC/DC:
                                // Live" becomes "AC_DC_ Live".
                                String safeFileName = cachedSong.album.replaceAll("[|\\?*<\":>+\\[\\]/']", "_");
                                File imageFile = new File(pictureDir, safeFileName + "." + cachedSong.imgExt);
                                imageSaved = imageFile.exists() && imageFile.length() > 0;
                            }
                            if (!imageSaved) {
                                // If the image is missing or empty on disk, it is searched for
                                // again among the files of this directory, and any extension found
                                // is stored.
                                String imageType = findAlbumImage(cachedSong.album, files);
                                if (imageType != null)
                                    service.database.setImageExt(songId, imageType);
                            }
                        }
                        // Unchanged means equal size and modification times less than 2001 ms
                        // apart; for example, 10000 and 11500 match, but 10000 and 12500 do not.
                        if (cachedSong.fileSize == size && Math.abs(cachedSong.lastModified - lastModified) < 2001) {
                            service.database.clearRefresh(songId);
                            continue;   //nothing changed
                        }
                    }

                    if (!MainApp.hasValidUserId && device.type > 0 && songId == 0) {
                        // Applies only to songs not yet in the database, e.g. 390 on this device
                        // plus 10 new stops the scan. Setting cancelled skips removePath and
                        // unmarks the path.
                        if ((currSongCount + newSongCount) >= 400 || (allSongCount + newSongCount) >= 1000) {
                            cancelled = true;
                            new ToastRunnable(service, R.string.error_trial_song_limit).show();
                            break NEXT_DIR;
                        }
                    }

                    //find candidate in current device
                    TrackInfo info = null;
                    if (!rescanTag) {
                        // Looks up an existing database record for this path and size instead of
                        // reading tags; rescanTag forces a fresh read.
                        info = service.database.findTrackByPathAndSize(fileEntry.deviceId, fileEntry.filePath, size);
                    }
                    // A record with a different id takes this file's location, size and time and
                    // is saved under songId. The scan then moves on to the next file without
                    // reading tags.
                    if (info != null && info.id != songId) {
                        info.file.deviceId = fileEntry.deviceId;
                        info.file.filePath = fileEntry.filePath;
                        info.file.fileSize = size;
                        info.file.lastModified = lastModified;
                        info.timeAdded = trackInfo.timeAdded;
                        int result = service.database.saveTrackInfo(info, songId);
                        // A positive result for a song new to the database counts toward the trial
                        // limit, as after a full tag read.
                        if (!MainApp.hasValidUserId && device.type > 0 && songId == 0 && result > 0) {
                            ++newSongCount;
                        }
                        continue;   //read next file
                    }
                    // Clears the tag fields that the previous file may have set in the shared
                    // TrackInfo.
                    trackInfo.title = "";
                    trackInfo.artist = "";
                    trackInfo.genre = "";
                    trackInfo.album = "";
                    trackInfo.albumArtist = "";
                    trackInfo.composer = "";
                    trackInfo.trackNum = 0;
                    trackInfo.playTime = 0;
                    trackInfo.year = "";
                    trackInfo.imgExt = null;
                    trackInfo.file.filePath = fileEntry.filePath;
                    trackInfo.file.fileSize = size;
                    trackInfo.file.lastModified = lastModified;

                    // MIDI files are not read for tags: artist and genre are fixed, the album
                    // comes from the folder name, and the title comes from the file name below.
                    if (fileType.contentEquals(".mid")) {
                        trackInfo.title = "";
                        trackInfo.artist = "MIDI";
                        trackInfo.album = "MIDI - " + dirName;
                        trackInfo.genre = "MIDI";
                    }
                    else {
                        // Out parameter: readTags sets it when no reader opens or the file is not
                        // valid, and such a file is not saved.
                        boolean[] skip = {false};

                        try {
                            readTags(fileType, file, trackInfo, skip, files);
                        }
                        catch (Exception e) {
                            Log.w("SMP", "Error reading tag: " + e.getMessage() + " for file " + file.getPath());
                        }

                        if (skip[0])
                            continue;

                        if (trackInfo.artist.length() == 0)
                            trackInfo.artist = service.getString(R.string.msg_unknown_file_type, fileType.substring(1).toUpperCase());

                        // Fallback album from extension and folder; for example, ".flac" in folder
                        // "Live" gives "FLAC - Live".
                        if (trackInfo.album.length() == 0) {
                            //check folder name
                            trackInfo.album = fileType.substring(1).toUpperCase() + " - " + dirName;
                        }

                        if (trackInfo.genre.length() == 0) {
                            trackInfo.genre = service.getString(R.string.msg_unknown_file_type, fileType.substring(1).toUpperCase());
                        }

                        if (normalizeArtist)
                            trackInfo.artist = normalizeArtist(trackInfo.artist);
                    }
                    if (trackInfo.title.length() == 0) {
                        // The title falls back to the file name without its extension.
                        trackInfo.title = name.substring(0, name.lastIndexOf('.'));    //Observer - Chase - Invaders.mp3
                    }

                    int result = service.database.saveTrackInfo(trackInfo, songId);
                    if (!MainApp.hasValidUserId && device.type > 0 && songId == 0 && result > 0) {
                        ++newSongCount;
                    }
                }
            }

            //the scan succeeds only if the folder itself still lists entries
            RemoteEntry root = provider.getEntry(folder.path);
            // Checks folder.path, not the sub path, so a partial scan succeeds only while the
            // whole folder is reachable.
            if (root != null) {
                RemoteEntry[] rootFiles = root.listEntries();
                if (rootFiles != null && rootFiles.length > 0)
                    hasFiles = true;
            }
        }
        finally {
            //disconnect from the server
            provider.disconnect();

            // Clears the marks set before the walk when the scan was cancelled, found no audio
            // file or lost the folder.
            if (cancelled || songCount == 0 || !hasFiles)
                service.database.setRefreshByPath(device.id, folderPath, false);
        }

        return hasFiles;
    }

    /**
     * Fills trackInfo from the file's tags and saves the album image. Returns true only when tags
     * were read.
     */
    private boolean readTags(String fileType, RemoteEntry file, TrackInfo trackInfo, boolean[] skip, RemoteEntry[] folderFiles) {
        boolean dataChanged = false;

        TagReader tagReader = null;
        boolean tagRead = false;
        try {
            tagReader = TagReader.open(fileType, file);
            if (tagReader != null) {
                tagRead = tagReader.hasTags();
            }
        }
        catch (Exception e) {
            Log.w("SMP", "Error reading tag: " + e.getMessage() + " for file " + file.getPath());
        }
        catch (OutOfMemoryError e) {
            Log.w("SMP", "Error reading tag: " + e.getMessage() + " for file " + file.getPath());
        }

        if (tagReader == null) {
            skip[0] = true;
            return dataChanged;
        }

        if (!tagRead) {
            // A file without tags is kept when the reader still reports it valid, so it gets
            // fallback names.
            skip[0] = !tagReader.isValid();
            tagReader.release();
            return dataChanged;
        }

        dataChanged = true;

        trackInfo.title = tagReader.title();
        trackInfo.artist = tagReader.artist();
        trackInfo.album = tagReader.album();
        trackInfo.genre = tagReader.genre();
        trackInfo.albumArtist = tagReader.albumArtist();
        trackInfo.composer = tagReader.composer();
        trackInfo.trackNum = tagReader.trackNumber();
        trackInfo.playTime = tagReader.duration();
        trackInfo.bitRate = tagReader.bitRate();
        int year = tagReader.year();
        // A year of 0 or less leaves the year field as it was cleared.
        if (year > 0)
            trackInfo.year = Integer.toString(year);

        if (trackInfo.album.length() > 0) {
            //check if album image already exists
            trackInfo.imgExt = albumImageCache.get(trackInfo.album);
        }

        Pair<String, byte[]> imageData = null;
        if (trackInfo.imgExt == null && trackInfo.album.length() > 0) {
            try {
                imageData = tagReader.albumImage();
            }
            catch (OutOfMemoryError e) {
                Log.w("SMP", "Error getting album image data from tsg: " + e.getMessage(), e);
            }

            if (imageData != null) {
                String safeFileName = trackInfo.album.replaceAll("[|\\?*<\":>+\\[\\]/']", "_");
                // The image type is the text after the last slash of the first element, so
                // "image/png" gives "png".
                int n = imageData.first.lastIndexOf('/');
                String imageType;
                if (n != -1)
                    imageType = imageData.first.substring(n+1);
                else
                    imageType = imageData.first;
                File imageFile = new File(pictureDir, safeFileName + "." + imageType);
                // An existing image file for this album and type is reused without writing.
                if (imageFile.exists()) {
                    trackInfo.imgExt = imageType;
                    albumImageCache.put(trackInfo.album, imageType);
                }
                else {
                    RandomAccessFile os = null;
                    try {
                        os = new RandomAccessFile(imageFile, "rw");
                        os.write(imageData.second);
                        trackInfo.imgExt = imageType;
                        albumImageCache.put(trackInfo.album, imageType);
                    }
                    catch (FileNotFoundException e) {
                        Log.w("MP:", "Error writing image data: " + e.getMessage(), e);
                    }
                    catch (IOException e) {
                        Log.w("MP:", "Error writing image data: " + e.getMessage(), e);
                    }
                    if (os != null) {
                        try {
                            os.close();
                        }
                        catch (IOException e) {
                            Log.w("MP:", "Error writing image data: " + e.getMessage(), e);
                        }
                    }
                }
            }
            else {
                // Without an embedded image, the image files in the track's folder are searched.
                trackInfo.imgExt = findAlbumImage(trackInfo.album, folderFiles);
                if (trackInfo.imgExt != null)
                    albumImageCache.put(trackInfo.album, trackInfo.imgExt);
            }
        }

        tagReader.release();

        return dataChanged;
    }

    /**
     * Find and save the first matching album image in the current folder
     *
     * @param albumName Name of the album
     * @param folderFiles List of files in folder
     * @return Image extension if matching image was
     * found and saved; null otherwise.
     */
    private String findAlbumImage(String albumName, RemoteEntry[] folderFiles) {
        String imageType = null;
        String safeFileName = albumName.replaceAll("[|\\?*<\":>+\\[\\]/']", "_");

        for (RemoteEntry folderFile: folderFiles) {
            if (folderFile.isDirectory())
                continue;
            String name = folderFile.getName();
            int n = name.lastIndexOf('.');
            if (n == -1 || n == name.length() - 1)  //no extension
                continue;

            String extn = name.substring(n+1).toLowerCase();
            // Membership is a substring test, so "jpg" and "jpeg" both pass.
            if (!"jpg/png/bmp/jpe/jpeg/gif".contains(extn))
                continue;

            File imageFile = new File(pictureDir, safeFileName + "." + extn);
            // A non-empty image already saved for this album with this extension is returned
            // without copying.
            if (imageFile.exists()) {
                if (imageFile.length() > 0)
                    return extn;
            }

            String coverImageName = name.substring(0, n).toLowerCase();

            // Matches when the file name contains the album name, with each space standing for a
            // space, underscore or hyphen; for example, album "Dark Side" matches
            // "dark_side_front". Otherwise, generic names such as "cover" or "folder" are accepted
            // by a substring test on the list.
            if (coverImageName.matches("(.*)" + Pattern.quote(safeFileName.toLowerCase()).replace(" ", "\\E[ _-]\\Q") + "(.*)")
                    || "cover/folder/front/albumart/album/.folder/!cover".contains(coverImageName)) {
                // Copies the stream in 32 KB blocks until read returns 0 or less.
                byte[] buffer = new byte[32768];
                RemoteInputStream is = null;
                OutputStream os = null;
                try {
                    try {
                        is = folderFile.openStream();
                        os = new FileOutputStream(imageFile);
                        int bytesRead;
                        while ((bytesRead = is.read(buffer)) > 0)
                            os.write(buffer, 0, bytesRead);
                        imageType = extn;
                    }
                    finally {
                        if (is != null)
                            is.close();
                        if (os != null)
                            os.close();
                    }
                    return extn;
                }
                catch (Exception e) {
                    Log.w("SMP", "Error copying album image " + name);
                    // A partly written copy would later pass as the album image.
                    imageFile.delete();
                    // After a failed copy, the loop goes on to the next candidate file.
                    imageType = null;
                }
            }
        }   //for (RemoteEntry folderFile: folderFiles)

        return imageType;
    }

    /**
     * Throttles progress to once a second. The folder time is saved each second while
     * MainApp.isDeviceListResumed is set, or when more than 5 s have passed since
     * MainApp.lastSyncTime; only the second case moves lastSyncTime. For example, if lastSyncTime
     * was 6 s ago, the stats are saved and lastSyncTime becomes now. The next update a second
     * later then saves only if the flag is set.
     */
    private void reportProgress(MediaPath folder, String path, int songCount) {
        long currentTime = System.currentTimeMillis();
        if (currentTime - lastUpdateTime < 1000) {
            return;
        }
        long idleTime = currentTime - MainApp.lastSyncTime;

        //store the folder time every second while a task is running,
        //otherwise only after more than 5 seconds
        if (MainApp.isDeviceListResumed || idleTime > 5000) {
            service.database.loadPathStats(folder);
            folder.lastUpdated = currentTime;
            service.database.savePathStats(folder);
        }
        service.showProgress(1, statusText, path, Integer.toString(songCount), scanStartTime);
        lastUpdateTime = currentTime;
        if (idleTime > 5000)
            MainApp.lastSyncTime = currentTime;
    }

    /**
     * Only names with at least one separator are changed: "Beta; alpha & Gamma" becomes "alpha &
     * Beta & Gamma". Names equal ignoring case collapse to the first one seen, so "Abc/ABC" gives
     * "Abc". A single name is returned untrimmed.
     */
    private String normalizeArtist(String artist) {
        //split on , ; / and & and join the sorted names with " & "
        String[] artists = artist.split("[,;/&]");
        if (artists.length >= 2) {
            //sort in case insensitive order
            TreeSet<String> items = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
            for (int i = 0; i < artists.length; i++) {
                items.add(artists[i].trim());
            }
            artist = "";
            for (Iterator<String> it = items.iterator(); it.hasNext(); ) {
                String string = it.next();
                artist += string;
                if (it.hasNext())
                    artist += " & ";
            }
        }
        return artist;
    }
}
