package com.norritia.remote.provider;

import com.norritia.remote.RemoteInputStream;

import java.io.IOException;

/**
 * An input stream to read a Google Drive file's contents.
 */
public class DriveStream extends RemoteInputStream {
    private final DriveSource drive;
    private final String downloadUrl;

    /** Constructs a new Google Drive input stream.
     *
     * @param entry an entry object for the file
     * @param offset the stream's start position
     */
    public DriveStream(DriveEntry entry, long offset, DriveSource driveSource)
    {
        this.drive = driveSource;
        downloadUrl = entry.getDownloadUrl();
        position = offset;
        size = entry.getSize();
        lastModified = entry.getLastModified();
        stream = drive.openStream(downloadUrl, offset);
    }

    @Override
    public void seek(long offset) {
        if (offset != position || drive.isAvailable() == false) {
            // close stream and re-open a new one at the desired position
            close();
            stream = drive.openStream(downloadUrl, offset);
            position = offset;
        }
    }

    @Override
    public void close() {
        if (stream != null) {
            try { stream.close(); } catch (IOException ex) {}
            stream = null;
        }
    }
}
