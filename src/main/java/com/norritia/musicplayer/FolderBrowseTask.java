/*
 * Loads a remote folder listing in the background and hands it to a FileBrowserFragment.
 * browseFolder runs off the UI thread, builds the FileEntry rows and the fragment's subtitle, and
 * cancels the task on any failure, so AsyncTask calls onCancelled instead of onPostExecute. A
 * message scheduled in the constructor shows a progress dialog only if the load is still running
 * after 300 ms. finished is set before the lock in both delivery paths, which keeps a late message
 * from opening a dialog.
 */
package com.norritia.musicplayer;

import android.os.AsyncTask;
import android.os.Handler;
import android.text.format.DateUtils;

import com.norritia.remote.RemoteEntry;
import com.norritia.remote.RemoteProvider;

import java.util.ArrayList;

/**
 *  An async task for asynchronously loading the contents of a remote folder.
 */
class FolderBrowseTask extends AsyncTask
{
    final FileBrowserFragment fragment;
    private volatile ProgressDialog progressDialog = null;
    private String errorMessage = ""; // A description of the error
    private volatile boolean finished = false;
    private final Handler timeoutHandler = new ProgressDelayHandler(this);
    private String currentPath;
    private String targetName;

    public FolderBrowseTask(FileBrowserFragment parent)
    {
        fragment = parent;
        // The handler binds to the constructing thread's looper, so the task must be created on
        // the UI thread.
        timeoutHandler.sendEmptyMessageDelayed(100, 300);
    }

    public ArrayList<FileEntry> browseFolder(String... params)
    {
        ArrayList<FileEntry> entryList = new ArrayList<FileEntry>();
        errorMessage = "";
        currentPath = params[0];
        // params[0] is the folder path and params[1] the row to select afterwards.
        targetName = params.length > 1 ? params[1] : "";
        // Built from the fragment's device settings and disconnected in finally whenever it is not
        // null.
        RemoteProvider provider = RemoteProvider.createProvider(
                fragment.device.type, fragment.device.server, fragment.device.port, fragment.device.userName,
                fragment.device.password, fragment.device.domain);
        boolean loaded = false;
        try {
            // An unavailable provider leaves its error message and an empty list; finally then
            // cancels the task.
            if (provider == null || !provider.isAvailable()) {
                if (provider != null)
                    errorMessage = provider.getErrorMessage();
                return entryList;
            }
            RemoteEntry folder = provider.getEntry(currentPath);
            if (folder == null) {
                errorMessage = provider.getErrorMessage();
                return entryList;
            }
            RemoteEntry[] fileList = folder.listEntries();
            int itemCount = 0;
            // As in the local listing, the up row appears only below topPath and is not counted.
            if (!currentPath.equalsIgnoreCase(fragment.topPath)) {
                FileEntry entry = new FileEntry();
                entry.name = FileBrowserFragment.parentDirName;
                entry.isFolder = true;
                entryList.add(entry);
                itemCount = -1;
            }
            for (RemoteEntry file : fileList) {
                String fileName = file.getName();
                // Skips hidden names and names ending in "$/".
                if (fileName.startsWith(".") || fileName.endsWith("$/")) {
                    continue;
                }
                boolean isFolder = file.isDirectory();
                if (isFolder || !fragment.hideNonMusic || fragment.isMusicFile(fileName)) {
                    FileEntry entry = new FileEntry();
                    entry.name = fileName;
                    entry.isFolder = isFolder;
                    entry.modified = file.getLastModified();
                    if (!isFolder)
                        entry.size = file.getSize();
                    entryList.add(entry);
                }
            }
            itemCount += entryList.size();
            fragment.subtitle = itemCount + " item";
            if (itemCount > 1)
                fragment.subtitle += "s";
            // Formatted here on the background thread, before setFolderContents reads subtitle on
            // the UI thread.
            fragment.subtitle += " | " + DateUtils.formatDateTime(
                    fragment.getSherlockActivity(), folder.getLastModified(),
                    DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
            loaded = true;
        } catch (Exception ex) {
            // Any exception becomes the message later shown by showLoadError.
            errorMessage = "Error browsing folder: " + ex.getMessage();
        } finally {
            if (provider != null)
                provider.disconnect();
            // A failed load is reported through onCancelled()
            if (!loaded)
                cancel(false);
        }
        return entryList;
    }

    @Override
    public Object doInBackground(Object [] input)
    {
        String [] params = (String [])input;
        return browseFolder(params);
    }

    @Override
    protected void onPostExecute(Object result)
    {
        deliverResult((ArrayList<FileEntry>)result);
    }

    @Override
    protected void onCancelled(Object result)
    {
        deliverCancelled((ArrayList<FileEntry>)result);
    }

    protected void deliverResult(ArrayList<FileEntry> entryList)
    {
        // Set before taking the lock, so a delayed showProgressDialog call sees it.
        finished = true;
        synchronized(this) {
            // Drops the pending delay message; on cancel the message stays, but showProgressDialog
            // checks finished.
            timeoutHandler.removeMessages(100);
            if (progressDialog != null)
                progressDialog.dismissIfResumed();
        }
        fragment.setFolderContents(entryList, currentPath, targetName);
    }

    protected void deliverCancelled(ArrayList<FileEntry> entryList)
    {
        finished = true;
        synchronized(this) {
            if (progressDialog != null)
                progressDialog.dismissIfResumed();
        }
        fragment.showLoadError(errorMessage);
    }

    void showProgressDialog()
    {
        synchronized(this) {
            // Skipped once delivery has happened, so no dialog is left open after the load.
            if (!finished && !isCancelled()) {
                ProgressDialog dialog = new ProgressDialog();
                dialog.show(fragment.getFragmentManager(), "DlgProgress");
                progressDialog = dialog;
            }
        }
    }
}
