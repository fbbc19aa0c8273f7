/*
 * Polls the library for one path's scan state, refreshing the file browser's adapter on each
 * message and rescheduling itself every 500 ms until the state is 1.
 */
package com.norritia.musicplayer;

import android.os.Handler;
import android.os.Message;

class ScanPollHandler extends Handler
{
    final FileBrowserFragment fragment;
    final int scanId;

    ScanPollHandler(FileBrowserFragment scannedFragment, int pathId)
    {
        fragment = scannedFragment;
        scanId = pathId;
    }

    @Override
    public void handleMessage(Message msg)
    {
        MediaPath path = fragment.library.getPath(scanId);
        fragment.adapter.refresh();

        // Keep polling while the path's scan status is not 1
        if (path.syncState != 1)
            sendEmptyMessageDelayed(1, 500);
    }
}
