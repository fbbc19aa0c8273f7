/*
 * Represents a file or folder on an SMB share as a jcifs SmbFile built from the source's server
 * URL, the relative path and the source's NTLM credentials. Every property query goes to the
 * SmbFile. Listing wraps the returned SmbFiles as child entries that share the same source. SMB
 * errors are swallowed or logged and become false, empty or library-default results instead of
 * exceptions.
 */
package com.norritia.remote.provider;

import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;

import android.util.Log;

import com.norritia.remote.RemoteEntry;
import com.norritia.remote.RemoteInputStream;

import java.net.MalformedURLException;
import java.security.InvalidParameterException;

/**
 *
 * A smb entry (i.e. a file or folder) from the specified Samba share.
 */
public class SmbEntry implements RemoteEntry {
    private final SmbSource source;
    private final SmbFile smbFile;

    /** Constructs a new SMB file entry object.
     *
     * @param path the full path of the file/folder
     * @param source the SMB source for this entry
     */
    public SmbEntry(String path, SmbSource source) {
        this.source = source;
        // A null or empty path means the server root.
        if (path == null || path.length() == 0)
            path = "/";
        try {
            smbFile = new SmbFile(source.getUrl() + path, source.getAuth());
        } catch (MalformedURLException ex) {
            // A malformed URL is rethrown unchecked; SmbSource.getEntry catches it and records the
            // message.
            throw new InvalidParameterException("Invalid SMB path name!");
        }
    }

    /** Private helper constructor. */
    private SmbEntry(SmbFile smbFile, SmbSource source) {
        this.source = source;
        this.smbFile = smbFile;
    }

    @Override
    public RemoteEntry[] listEntries() {
        SmbFile[] smbEntries = null;
        try {
            // A listing failure is logged, and the null result leads to an empty array.
            smbEntries = smbFile.listFiles();
        } catch (SmbException ex) {
            Log.w("SMP", ex.getMessage(), ex);
        }
        int count = smbEntries != null ? smbEntries.length : 0;
        RemoteEntry[] entries = new RemoteEntry[count];
        for (int i = 0; i < entries.length; i++)
            entries[i] = new SmbEntry(smbEntries[i], source);
        return entries;
    }

    @Override
    public String getName() {
        return smbFile.getName();
    }

    @Override
    public String getPath() {
        return smbFile.getPath().substring(source.getUrl().length());
    }

    @Override
    public boolean isDirectory() {
        boolean isDir = false;
        try {
            // An SmbException counts as not a directory.
            isDir = smbFile.isDirectory();
        } catch (SmbException ex) {
        }
        return isDir;
    }

    @Override
    public boolean isNavigable() {
        boolean isNavigable = false;
        try {
            // An SmbException counts as not existing, so the entry is not navigable.
            isNavigable = smbFile.exists();
        } catch (SmbException ex) {
        }
        return isNavigable;
    }

    @Override
    public long getSize() {
        return smbFile.getContentLength();
    }

    @Override
    public long getLastModified() {
        return smbFile.getLastModified();
    }

    @Override
    public RemoteInputStream openStream() {
        return openStreamAt(0);
    }

    @Override
    public RemoteInputStream openStreamAt(long offset) {
        return new SmbStream(smbFile, offset);
    }

}
