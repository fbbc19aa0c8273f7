/*
 * Wraps one cached Google Drive metadata record as a RemoteEntry and pairs it with the full path
 * it was reached by and the DriveSource that produced it. Name, folder flag, size, timestamp and
 * download URL are read straight from that record. Directory listing and streaming go back to the
 * DriveSource, so every child entry and every stream share that source and its caches.
 */
package com.norritia.remote.provider;

import com.norritia.remote.RemoteEntry;
import com.norritia.remote.RemoteInputStream;

import java.util.List;

/**
 * An entry (i.e. a file or folder) from a Google Drive account.
 */
public class DriveEntry implements RemoteEntry {
    private final String path;
    private final DriveSource drive;
    private final DriveMeta meta;

    /** Construct a new Google Drive entry object
     *
     * @param path the full path of the entry
     * @param meta file metadata
     */
    public DriveEntry(String path, DriveMeta meta, DriveSource drive)
    {
        this.drive = drive;
        this.path = path;
        this.meta = meta;
    }

    @Override
    public String getName() {
        return meta.name;
    }

    @Override
    public String getPath() {
        return path;
    }

    @Override
    public boolean isDirectory() {
        return meta.isFolder;
    }

    @Override
    public boolean isNavigable() {
        // Reports true for files as well as folders.
        return true;
    }

    @Override
    public long getSize() {
        return meta.size;
    }

    @Override
    public long getLastModified() {
        return meta.lastModified;
    }

    @Override
    public RemoteEntry[] listEntries() {
        RemoteEntry[] entries;
        // A null from the source, when the path cannot be resolved or a request fails, is passed
        // on as a null array rather than an empty one.
        List<DriveMeta> subEntries = drive.listChildren(path);
        if (subEntries == null)
            entries = null;
        else {
            entries = new RemoteEntry[subEntries.size()];
            // Child paths are this path plus the child name with one slash between. Folder names
            // already end in '/', so the folder 'Music/' under '/' becomes '/Music/'.
            String home = path;
            if (!home.endsWith("/"))
                home += "/";
            for (int i = 0; i < entries.length; i++) {
                DriveMeta meta = subEntries.get(i);
                String path = home + meta.name;
                entries[i] = new DriveEntry(path, meta, drive);
            }
        }
        return entries;
    }

    @Override
    public RemoteInputStream openStream() {
        return openStreamAt(0);
    }

    @Override
    public RemoteInputStream openStreamAt(long offset) {
        return new DriveStream(this, offset, drive);
    }

    public String getDownloadUrl() {
        return meta.downloadUrl;
    }

}
