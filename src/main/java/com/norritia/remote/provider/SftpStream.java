package com.norritia.remote.provider;

import com.norritia.remote.RemoteInputStream;

import java.io.IOException;

/**
 * An input stream to read an SFTP file's contents.
 */
public class SftpStream extends RemoteInputStream {
    private final SftpSource source;
    private final String path;

    /** Constructs a new SSH input stream.
     *
     * @param entry an entry object for the file
     * @param offset the stream's start position
     */
    public SftpStream(SftpEntry entry, long offset, SftpSource source)
    {
        this.source = source;
        path = entry.getPath();
        stream = source.openStream(path, offset);
        this.position =  offset;
        this.size = entry.getSize();
        lastModified = entry.getLastModified();
    }

    @Override
    public void seek(long offset) throws IOException {
        if (offset != position || source.isAvailable() == false) {
            if (offset >= size)
                throw new IOException("SMP: error seeking beyond end-of-file!");
            close();
            stream = source.openStream(path, offset);
            if (stream == null)    /* reopening failed: drop the connection */
            {   source.disconnect();
                throw new IOException("SMP: error stream is closed");
            }
            position = offset;
         }
    }

}
