/*
 * Represents a file or folder on an ownCloud server through the RemoteFile metadata the
 * HttpProvider returned for it. The public constructor fetches that metadata at once with a
 * readFile call. Listing uses readFolder and wraps each returned RemoteFile without further
 * requests. Streams go to OwnCloudStream with the same client. Failed server calls are reported
 * through the client's error message, not by exceptions.
 */
package com.norritia.remote.provider;

import com.owncloud.android.lib.resources.files.RemoteFile;

import com.norritia.remote.RemoteEntry;
import com.norritia.remote.RemoteInputStream;
import com.norritia.remote.RemoteProvider;

import java.util.ArrayList;

/**
 * A file (i.e. a file or folder) from an OwnCloud
 * web client.
 */
public class OwnCloudEntry implements RemoteEntry {
    private final HttpProvider client;
    private final RemoteFile remote;

    /** Constructs a new file entry object.
     *
     * @param path the full path of the file/folder
     * @param client the associated cloud client
     */
    public OwnCloudEntry(String path, HttpProvider client) {
        this.client = client;
        // A null or empty path means the server root.
        if (path == null || path.length() == 0)
            path = "/";

        // fetch the entry's metadata from the server
        remote = fetchRemoteFile(path, client);
    }

    /** Private helper constructor. */
    private OwnCloudEntry(RemoteFile file, HttpProvider client) {
        this.client = client;
        this.remote = file;
    }

    @Override
    public RemoteEntry[] listEntries() {
        String path = remote.getRemotePath();
        // A failed folder read sets the client's error message and returns a null array, not an
        // empty one.
        com.owncloud.android.lib.common.operations.RemoteOperationResult result = client.readFolder(path);
        RemoteEntry[] entries;
        if (result.isSuccess() == false) {
            client.setErrorMessage(result.getLogMessage());
            entries = null;
        } else {
            ArrayList<Object> content = result.getData();
            // When the first element's path equals the listed path, it is the folder itself and is
            // skipped. For '/Music/' with results ['/Music/', '/Music/a.mp3'], the offset is 1 and
            // one entry is built.
            int offset = ((RemoteFile) content.get(0)).getRemotePath().contentEquals(path) ? 1 : 0;
            entries = new RemoteEntry[content.size() - offset];
            int out = 0;
            for (int in = offset; in < content.size(); in++) {
                RemoteFile file = (RemoteFile) content.get(in);
                entries[out++] = new OwnCloudEntry(file, client);
            }
        }
        return entries;
    }

     /** Helper to get a server entry's meta data. */
    private static RemoteFile fetchRemoteFile(String path, HttpProvider client)
    {
        RemoteFile file;
        com.owncloud.android.lib.common.operations.RemoteOperationResult result = client.readFile(path);
        // On failure, or when the result is empty, a RemoteFile built from the path alone is kept,
        // so the entry can still be constructed.
        if (result.isSuccess() == false) {
            client.setErrorMessage(result.getLogMessage());
            file = new RemoteFile(path);
        } else {
            ArrayList<Object> content = result.getData();
            file = content.size() > 0 ? (RemoteFile) content.get(0) : new RemoteFile(path);
        }
        return file;
    }

    @Override
    public String getName() {
        return RemoteProvider.getFileName(remote.getRemotePath());
    }

    @Override
    public String getPath() {
        return remote.getRemotePath();
    }

    @Override
    public boolean isDirectory() {
        String mimeType =  remote.getMimeType();
        // Folders are marked by the MIME type string 'DIR'; a null type counts as a file.
        return mimeType != null && mimeType.contentEquals("DIR");
    }

    @Override
    public boolean isNavigable() {
        return remote.getModifiedTimestamp() != 0;    // known modification dates indicate a navigable entry
    }

    @Override
    public long getSize() {
        return remote.getLength();
    }

    @Override
    public long getLastModified() {
        return remote.getModifiedTimestamp();
    }

    @Override
    public RemoteInputStream openStream() {
        return openStreamAt(0);
    }

    @Override
    public RemoteInputStream openStreamAt(long offset) {
         return new OwnCloudStream(this, offset, client);
     }

}
