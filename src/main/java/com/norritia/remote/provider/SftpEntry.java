/*
 * Represents a file or folder on an SFTP server by its absolute path and the stat attributes
 * fetched through SftpSource. The public constructor turns an empty path into the working
 * directory, stats it and appends '/' to folders. Listing asks the source for a wildcard listing
 * and builds children from the attributes it returns, with no further stat calls. Null attributes,
 * from a failed stat, make the entry report not navigable, not a directory, and zero size and
 * time.
 */
package com.norritia.remote.provider;

import com.jcraft.jsch.ChannelSftp.LsEntry;
import com.jcraft.jsch.SftpATTRS;

import com.norritia.remote.RemoteEntry;
import com.norritia.remote.RemoteInputStream;
import com.norritia.remote.RemoteProvider;

import java.util.ArrayList;
import java.util.Vector;

/**
 * A SSH file entry (i.e. a file or folder) from the specified SFTP server.
 */
public class SftpEntry implements RemoteEntry {
    private final String path;
    private final SftpATTRS attributes;
    private final SftpSource source;

    /** Constructs a new SSH file entry object.
     *
     * @param path the full path of the file/folder
     * @param source the source for this entry
     */
    public SftpEntry(String path, SftpSource source) {
        this.source = source;
        // An empty path falls back to the working directory only while the connection is up;
        // otherwise, or if that lookup fails, the root '/' is used.
        if ((path == null || path.length() == 0) && this.source.isAvailable())			
            path = this.source.getWorkingDirectory();
        if (path == null)
            path = "/";
        // One stat call; the attributes are kept for the entry's lifetime and are not refreshed.
        attributes = this.source.getAttributes(path);
        if (attributes != null && attributes.isDir() && !path.endsWith("/"))   // folder names must end with '/'
            path += "/";
        
        this.path = path;
    }

    /** Private helper constructor. */
    private SftpEntry(String path, SftpATTRS attributes, SftpSource source){
        this.path = path;
        this.attributes = attributes;
        this.source = source;
    }

    @Override
    public RemoteEntry[] listEntries() {
        // append '*' to enumerate all elements in a folder
        String query = path;
        if (query.endsWith("/") == false)
            query += "/";
        query += "*";
        
	
        Vector<LsEntry> sftpEntries = source.listEntries(query);
        // A null listing, from a lost connection or a server error, gives an empty array, not
        // null.
        int count = sftpEntries != null ? sftpEntries.size() : 0;
        ArrayList<RemoteEntry> entries = new ArrayList<RemoteEntry>(count);

        String home = path;
        if (home.endsWith("/") == false)
            home += "/";
        if (sftpEntries != null) {
            for (LsEntry sftpEntry : sftpEntries) {
                String elementName = sftpEntry.getFilename();
                if (!elementName.contentEquals(".") && !elementName.contentEquals("..")) {  // refer only to actual elements
                    // Folder children get a trailing '/' here, so their paths follow the same rule
                    // as the public constructor.
                    if (sftpEntry.getAttrs().isDir())
                        elementName += "/";
                    entries.add(new SftpEntry(home + elementName, sftpEntry.getAttrs(), source));
                }
            }
        }
        return entries.toArray(new RemoteEntry[entries.size()]);
    }

    @Override
    public String getName() {
        return RemoteProvider.getFileName(path);
    }

    @Override
    public String getPath() {
        return path;
    }

    @Override
    public boolean isDirectory() {
        return attributes != null && attributes.isDir();
    }

    @Override
    public boolean isNavigable() {
        return attributes != null;
    }

    @Override
    public long getSize() {
        return attributes != null ? attributes.getSize() : 0;
    }

    @Override
    public long getLastModified() {
        // SFTP modification times are in seconds, and multiplying by 1000 gives milliseconds. The
        // 1000L makes the product a long, so a value such as 1000000000 becomes 1000000000000
        // without int overflow.
        return attributes != null ? attributes.getMTime() * 1000L : 0;
    }

    @Override
    public RemoteInputStream openStream() {
        return openStreamAt(0);
    }

    @Override
    public RemoteInputStream openStreamAt(long offset) {
        return new SftpStream(this, offset, source);
    }

}
