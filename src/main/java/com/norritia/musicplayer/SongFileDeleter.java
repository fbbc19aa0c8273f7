/*
 * Deletes the cached audio files of the given song ids and marks each deleted track as uncached in
 * the library. It can run inline or on a thread.
 */
package com.norritia.musicplayer;

import android.os.Environment;

import java.io.File;

public class SongFileDeleter implements Runnable {
  final int[] songIds;

  public SongFileDeleter(int songId) {
    songIds = new int[]{ songId };
  }

  public SongFileDeleter(int[] songIds) {
    this.songIds = songIds;
  }

  @Override
  public void run() {
    // Nothing is deleted unless external storage is mounted.
    if (Environment.getExternalStorageState().contentEquals(Environment.MEDIA_MOUNTED)) {
      File cacheDir = MainApp.getCacheDirectory(Environment.DIRECTORY_MUSIC);
      MusicInfoDatabase library = MusicInfoDatabase.getInstance();
      for (int songId : songIds) {
        TrackDetails info = library.getTrackDetails(songId);
        if (info != null) {
          // Cached files are named by song id plus the extension of the track's file path; for
          // example, song 42 with path "/m/a.mp3" maps to "42.mp3".
          int extIdx = info.filePath.lastIndexOf('.');
          String ext = info.filePath.substring(extIdx);
          File file = new File(cacheDir, songId + ext);
          if (file.exists()) {
            if (file.delete()) {
              // A track is marked uncached only when its file existed and was actually deleted.
              library.markTrackUncached(songId);
            }
          }
        }
      }
    }
  }
}
