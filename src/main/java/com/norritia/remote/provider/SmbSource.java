package com.norritia.remote.provider;

import jcifs.Config;
import jcifs.smb.NtlmPasswordAuthentication;

import com.norritia.remote.RemoteEntry;
import com.norritia.remote.RemoteProvider;

import java.security.InvalidParameterException;

/**
 * A remote source providing access to files via the Samba SMB protocol.
 */
public class SmbSource extends RemoteProvider {
    private final NtlmPasswordAuthentication auth;

    static {
        Config.setProperty("jcifs.smb.client.disablePlainTextPasswords", "false");
    }

    /** Connects to a new Samba server.
     *
     * @param hostname the server host (name or IP)
     * @param port the server port (or 0 for default port)
     * @param username user login name (or null for anonymous access)
     * @param password user password (or null)
     * @param domain the login domain (or null)
     */

    public SmbSource(String hostname, int port, String username, String password, String domain) {
        super(1, buildUrl(hostname, port));
        if (domain != null && domain.length() == 0)
            domain = null;
        if (username != null && username.length() == 0)
            username = null;
        if (password != null && password.length() == 0)
            password = null;
        auth = new NtlmPasswordAuthentication(domain, username, password);
    }

    public NtlmPasswordAuthentication getAuth() {
        return auth;
    }

    @Override
    public RemoteEntry getEntry(String path) {
        SmbEntry entry = null;
        try {
            entry = new SmbEntry(path, this);
        } catch (InvalidParameterException ex) {
            errorMessage = ex.getMessage();
        }
        return entry;
    }

    /** Helper method to build a server URL. */
    private static String buildUrl(String hostname, int port) {
        String url = "smb://" + hostname;
        if (port > 0 && port != 445)
            url += ":" + port;
        return url;
    }

}
