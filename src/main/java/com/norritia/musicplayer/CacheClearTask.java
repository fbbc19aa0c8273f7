/*
 * Deletes every file in one cache directory and marks each deleted file whose name starts with a
 * numeric song id as uncached in the database. The intent constructor shows notification 5 at
 * once, and run() deletes, reports data change 3, cancels that notification and finishes the
 * service command for startId. The path constructor leaves startId at 0 and shows nothing, so
 * deleteCachedFiles() can also be called on its own.
 */
package com.norritia.musicplayer;

import android.content.Intent;

import java.io.File;

class CacheClearTask implements Runnable {
    private final int startId;
    final MainService service;
    private final String cacheDir;

    public CacheClearTask(final MainService pService, final String pAbsolutePath) {
        service = pService;
        cacheDir = pAbsolutePath;
        startId = 0;
    }

    public CacheClearTask(final MainService pService, final Intent intent, final int theStartId) {
        service = pService;
        startId = theStartId;
        cacheDir = intent.getStringExtra("com.norritia.musicplayer.cmdArg1Int");
        String shortPath;
        // Takes the first path segment below the storage root for the message: if storageRoot were
        // "/sdcard" and cacheDir "/sdcard/Music/c", the search from index 8 finds 13 and shortPath
        // is "/Music". With no further slash, shortPath is empty.
        int idx = cacheDir.indexOf('/', MainApp.storageRoot.length() + 1);
        if (idx != -1)
            shortPath = cacheDir.substring(MainApp.storageRoot.length(), idx);
        else
            shortPath = "";
        String detailMsg = pService.getString(R.string.msg_cache_delete_detail, shortPath);
        pService.showNotification(5, pService.getString(R.string.msg_cache_delete_title), detailMsg);
    }

    @Override
    public void run() {
        deleteCachedFiles();
        service.notifyDataChanged(3);
        service.cancelNotification(5);
        MainService.finishCommand(service, startId);
    }

    public void deleteCachedFiles() {
        File[] filesToDelete = new File(cacheDir).listFiles();
        if (filesToDelete != null) {
            for (File file : filesToDelete) {
                //cached files are named <song id>.<extension>
                String fName = file.getName();
                // A file named "12.mp3" yields id 12, while "cover.jpg" fails to parse and keeps
                // id 0, so it is deleted but no track is marked.
                int idx = fName.indexOf('.');
                int fileId = 0;
                if (idx != -1) {
                    try {
                        fileId = Integer.parseInt(fName.substring(0, idx));
                    }
                    catch (NumberFormatException e) {
                    }
                }
                if (file.delete() && fileId != 0)
                    service.database.markTrackUncached(fileId);
            }
        }
    }
}
