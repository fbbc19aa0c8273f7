package com.norritia.remote.provider;

import android.net.Uri;

import com.norritia.remote.RemoteEntry;
import com.norritia.remote.RemoteProvider;
import com.norritia.util.Triple;
import com.owncloud.android.lib.common.OwnCloudClient;
import com.owncloud.android.lib.common.network.WebdavUtils;
import com.owncloud.android.lib.common.operations.RemoteOperationResult;
import com.owncloud.android.lib.resources.files.ReadRemoteFileOperation;
import com.owncloud.android.lib.resources.files.ReadRemoteFolderOperation;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.methods.GetMethod;

/**
 * A remote source providing access to files on a WebDAV server (such as ownCloud), over HTTP
 * (protocol 6) or HTTPS (protocol 7).
 */
public class HttpProvider extends RemoteProvider {
    private final OwnCloudClient client;

    /** Connects to a WebDAV server.
     *
     * @param url the server host, optionally followed by the path of the WebDAV root
     * @param ssl true for HTTPS
     * @param port the server port (or 0 for default port)
     * @param username user login name (or null for anonymous access)
     * @param password user password (or null)
     */
    public HttpProvider(String url, boolean ssl, int port, String username, String password) {
        super(ssl ? 7 : 6, url);
        MultiThreadedHttpConnectionManager connections = new MultiThreadedHttpConnectionManager();
        connections.getParams().setConnectionTimeout(15000);
        client = new OwnCloudClient(Uri.parse(buildUrl(protocol, url, port, "")), connections);
        client.getParams().setSoTimeout(15000);
        if (username != null && username.length() > 0)
            client.setBasicCredentials(username, password);
    }

    @Override
    public RemoteEntry getEntry(String path) {
        return new OwnCloudEntry(path, this);
    }

    /** Reads a folder: the folder's RemoteFile first, then one for each entry in it. */
    public RemoteOperationResult readFolder(String path) {
        return new ReadRemoteFolderOperation(path).execute(client);
    }

    /** Reads the RemoteFile of a file or folder. */
    public RemoteOperationResult readFile(String path) {
        return new ReadRemoteFileOperation(path).execute(client);
    }

    /** Opens a file of this server at position, see open(String, long, HttpClient). */
    Triple<GetMethod, InputStream, String> openFile(String path, long position) {
        return open(client.getWebdavUri() + WebdavUtils.encodePath(path), position, client);
    }

    /** Opens a ranged GET from position.
     *
     * @return the request (which the caller releases once done), the body stream and an error
     * text; on failure the request and stream are null.
     */
    public static Triple<GetMethod, InputStream, String> open(String url, long position, HttpClient httpClient) {
        GetMethod request = new GetMethod(url);
        InputStream stream = null;
        String error = null;
        try {
            if (position > 0)
                request.setRequestHeader("Range", "bytes=" + position + "-");
            int status = httpClient.executeMethod(request);
            if (status == 206 || status == 200) {
                stream = request.getResponseBodyAsStream();
                // a server without ranges sends the whole file
                if (status == 200 && position > 0)
                    stream.skip(position);
            }
            else
                error = "HTTP error " + status + " " + request.getStatusText() + ": " + url;
        } catch (IOException ex) {
            error = ex.getMessage();
        }
        if (stream == null) {
            request.releaseConnection();
            request = null;
        }
        return Triple.of(request, stream, error);
    }

}
