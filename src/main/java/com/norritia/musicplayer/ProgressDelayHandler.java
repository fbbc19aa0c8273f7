/*
 * Receives the delayed message from FolderBrowseTask and shows its progress dialog, but only while
 * the fragment is added and resumed.
 */
package com.norritia.musicplayer;

import android.os.Handler;
import android.os.Message;

/// Handler for delaying the showing of the progress dialog
class ProgressDelayHandler extends Handler
{
    final FolderBrowseTask owner;

    ProgressDelayHandler(FolderBrowseTask enclosing)
    {
        owner = enclosing;
    }

    @Override
    public void handleMessage(Message msg)
    {
        if (owner.fragment.isAdded() && owner.fragment.isResumed()) {
            owner.showProgressDialog();
        }
    }
}
