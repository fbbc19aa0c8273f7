package com.norritia.remote.provider;

import com.norritia.remote.RemoteInputStream;
import com.norritia.util.Triple;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.httpclient.methods.GetMethod;

/**
 * An input stream to read a WebDAV file's contents.
 */
public class OwnCloudStream extends RemoteInputStream {
    private final HttpProvider client;
    private final String path;
    private GetMethod request;

    /** Constructs a new WebDAV input stream.
     *
     * @param entry an entry object for the file
     * @param offset the stream's start position
     */
    public OwnCloudStream(OwnCloudEntry entry, long offset, HttpProvider client)
    {
        this.client = client;
        path = entry.getPath();
        size = entry.getSize();
        lastModified = entry.getLastModified();
        try {
            seek(offset);
        } catch (IOException ex) {
            errorMessage = ex.getMessage();
        }
    }

    /** Reopens the file at offset. */
    @Override
    public void seek(long offset) throws IOException {
        close();
        Triple<GetMethod, InputStream, String> connection = client.openFile(path, offset);
        if (connection.second == null)
            throw new IOException(connection.third);
        request = connection.first;
        stream = connection.second;
        position = offset;
    }

    /** Releases the request; the rest of the body is not read. */
    @Override
    public void close() {
        if (request != null) {
            request.abort();
            request.releaseConnection();
            request = null;
        }
        stream = null;
    }

}
