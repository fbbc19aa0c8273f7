/*
 * Exposes a local file or folder as a RemoteEntry, addressed by a path relative to its
 * LocalSource's root directory. Every property is read live from java.io.File on each call.
 * Listing wraps the directory's children as new entries that share the same source.
 */
package com.norritia.remote.provider;

import com.norritia.remote.RemoteEntry;
import com.norritia.remote.RemoteInputStream;

import java.io.File;

/**
 * A local file from the local file system.
 */
public class FileEntry implements RemoteEntry {
    private final LocalSource root;
    private final File file;

    /** Constructs a new file entry object.
     *
     * @param path the full path of the file/folder
     * @param source the local source for this entry
     */
    public FileEntry(String path, LocalSource source) {
        this.root = source;
        // The root and path are joined by plain concatenation, so root '/sdcard' and path '/Music'
        // give '/sdcard/Music'.
        file = new File(root.getUrl() + path);
    }

    /** Private helper constructor. */
    private FileEntry(File file, LocalSource source) {
        this.root = source;
        this.file = file;
    }

    @Override
    public RemoteEntry[] listEntries() {
        File[] fileEntries = file.listFiles();
        // listFiles returns null for a non-directory or on an I/O error, and either case yields an
        // empty array here.
        int count = fileEntries != null ? fileEntries.length : 0;
        RemoteEntry[] entries = new RemoteEntry[count];
        for (int i = 0; i < entries.length; i++) {
            entries[i] = new FileEntry(fileEntries[i], root);
        }
        return entries;
    }

    @Override
    public String getName() {
        String name = file.getName();
        if (file.isDirectory())
            name += "/";
        return name;
    }

    @Override
    public String getPath() {
        // Strips the root prefix and adds a separator for directories, so '/sdcard/Music' under
        // root '/sdcard' gives '/Music/'.
        String path = file.getPath().substring(root.getUrl().length());
        if (file.isDirectory() && path.endsWith(File.separator) == false)
            path += File.separator;
        return path;
    }

    @Override
    public boolean isDirectory() {
        return file.isDirectory();
    }

    @Override
    public boolean isNavigable() {
        // Only existing files and folders are navigable.
        return file.exists();
    }

    @Override
    public long getSize() {
        return file.length();
    }

    @Override
    public long getLastModified() {
        return file.lastModified();
    }

    @Override
    public RemoteInputStream openStream() {
        return openStreamAt(0);
    }

    @Override
    public RemoteInputStream openStreamAt(long offset) {
        return new FileStream(file, offset);
    }

}
