/*
 * Deletes a list of files, given as paths relative to the music cache directory, while progress
 * notification 7 shows how many there are. The constructor reads the display name and paths from
 * the intent and posts the notification. run() deletes each path and ignores failures, then
 * cancels the notification and finishes the command for startId.
 */
package com.norritia.musicplayer;

import android.content.Intent;
import android.os.Environment;

import java.io.File;

class MusicFileDeleteTask implements Runnable {
    private final int startId;
    final MainService service;
    private final String[] paths;

    public MusicFileDeleteTask(final MainService pService, final Intent intent, final int theStartId) {
        service = pService;
        startId = theStartId;
        String shortPath = intent.getStringExtra("com.norritia.musicplayer.cmdArg1Int");
        paths = intent.getStringArrayExtra("com.norritia.musicplayer.cmdArg2Int");
        String detailMsg = pService.getString(R.string.msg_cache_delete_detail, shortPath);
        pService.showProgress(7, pService.getString(R.string.msg_cache_delete_title), detailMsg,
            Integer.toString(paths.length), 0);
    }

    @Override
    public void run() {
        File musicDir = MainApp.getCacheDirectory(Environment.DIRECTORY_MUSIC);
        for (String path : paths) {
            new File(musicDir, path).delete();
        }
        service.cancelNotification(7);
        MainService.finishCommand(service, startId);
    }
}
