/*
 * Downloads a batch of tracks from remote devices into the cache one at a time, under progress
 * notification 2. handleCommand runs cacheTracks on the handler thread, then drops every id of the
 * batch from MainApp.pendingDownloadIds. cancel() can be called from another thread and stops the
 * loop once the current track is done.
 */
package com.norritia.musicplayer;

class FileDownloadHandler extends CommandHandler {
    private final String cachingMessage;
    /**
     * Volatile because cancel() runs on another thread; the loop reads it only after each pending
     * track.
     */
    private volatile boolean cancelled;

    public FileDownloadHandler(MainService pService) {
        super(pService, "FileDownload");
        cachingMessage = pService.getString(R.string.msg_caching_music_file);
        cancelled = false;
    }

    @Override
    public void handleCommand(int commandId, int trackId, int arg2, int[] trackIds, String text) {
        // A single-track command arrives with trackIds null and its id in trackId.
        if (trackIds == null)
            trackIds = new int[] {trackId};
        cacheTracks(trackIds);
        // Songs skipped or left after the budget ran out are no longer pending.
        for (int id : trackIds)
            MainApp.pendingDownloadIds.remove(id);
        // The notification stays up while another intent message is queued, so the next batch
        // keeps it.
        if (!hasMessages(MainService.MSG_INTENT)) {
            service.cancelNotification(2);
        }
    }

    private void cacheTracks(int[] trackIds) {
        int count = 0;
        long startTime = System.currentTimeMillis();

        long maxCacheSize = 200;    //200 MB
        String sMaxSize = MainApp.getPrefString(R.string.pref_cache_size);
        try {
            maxCacheSize = Long.parseLong(sMaxSize);
        }
        catch (NumberFormatException ignored) {
        }
        // Converts megabytes to bytes, so a preference of "500" gives 524288000. A missing or
        // non-numeric value keeps 200 MB.
        maxCacheSize *= 1048576;

        for (int id : trackIds) {
            TrackDetails songInfo = service.database.getTrackDetails(id);
            // Ids already removed from the pending set are skipped, and only devices with a type
            // above 0 are downloaded.
            if (songInfo != null && MainApp.pendingDownloadIds.contains(id)) {
                MediaDevice device = service.database.getDevice(songInfo.deviceId);
                if (device != null && device.type > 0) {
                    // The budget shrinks by each downloaded file's size. The first file larger
                    // than what is left ends the whole batch with a toast.
                    if (maxCacheSize < songInfo.fileSize) {
                        new ToastRunnable(service, R.string.msg_max_cache_size_reached).show();
                        return;
                    }
                    // count numbers only the tracks actually downloaded, for the progress text.
                    service.showProgress(2, cachingMessage, songInfo.title,
                        Integer.toString(++count), startTime);

                    //download file synchronously
                    service.createDownloadTask(id, songInfo, device).run();

                    maxCacheSize -= songInfo.fileSize;
                }
                if (cancelled)
                    break;
            }
        }
        cancelled = false;
    }

    /**
     * Cancel currently executing download tasks.
     */
    final void cancel() {
        cancelled = true;
    }
}
