package com.norritia.remote.provider;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.ChannelSftp.LsEntry;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;

import com.norritia.remote.RemoteEntry;
import com.norritia.remote.RemoteProvider;

import java.io.InputStream;
import java.util.Properties;
import java.util.Vector;

/**
 * A remote source providing access to files via the SFTP protocol -- SSH file transfer.
 */
public class SftpSource extends RemoteProvider {
    private final int port;
    private final String user;
    private final String password;
    private Session session;
    private ChannelSftp channel;

    public SftpSource(String hostname, int port, String userName, String password)
    {
        super(5, hostname);
        this.port = port > 0 ? port : 22;
        this.user = userName != null && userName.length() > 0 ? userName : "anonymous";
        this.password = password != null && password.length() > 0 ? password : "anonymous";
        connect();
    }

    /** Create a new SSH connection.
     *
     * @return true if the connection was created successfully
     */
    private boolean connect()
    {
        boolean ok = false;
        disconnect();
        try {
            session = new JSch().getSession(user, getUrl(), port);
            session.setPassword(password);
            Properties config = new Properties();
            config.put("StrictHostKeyChecking", "no");
            session.setConfig(config);
            session.connect(15000 /* timeout, in ms */);
            channel = (ChannelSftp) session.openChannel("sftp");
            channel.connect(15000 /* timeout, in ms */);
            ok = true;
        } catch (JSchException ex) {
            errorMessage = ex.getMessage();
        }
        return ok;
    }

    /** Is the channel still available?
     */
    @Override
    public boolean isAvailable() {
        return session != null && session.isConnected() && channel != null && channel.isConnected();
    }

    @Override
    public RemoteEntry getEntry(String path) {
        return new SftpEntry(path, this);
    }

    /** Returns the name of the working directory.
     */
    public String getWorkingDirectory() {
        String wd = null;
        try {
            wd = channel.pwd();
        } catch (SftpException ex) {
        }
        if (wd != null && wd.endsWith("/") == false)
            wd += "/";
        return wd;
    }

    /** Returns a file or directory's attributes.
     */
    public SftpATTRS getAttributes(String path) {
        SftpATTRS attr = null;
        try {
            if (channel != null)
                attr = channel.stat(path);
        } catch (SftpException ex) {
        }
        return attr;
    }

    /** Lists all entries matching a search pattern. */
    public Vector<LsEntry> listEntries(String pattern) {
        Vector<LsEntry> entries = null;
        if (isAvailable() ||  connect()) {
            try {
                entries = channel.ls(pattern);
            } catch (SftpException ex) {
            }
        }
        return entries;
    }

    /** Open a file and return a stream to read from it.
     */
    public InputStream openStream(String path, long offset) {
        InputStream stream = null;
        if (isAvailable() ||  connect()) {
            try {
                stream = channel.get(path, null, offset);
            } catch (SftpException ex) {
                errorMessage = ex.getMessage();
            }
        }
        return stream;
    }

    /* Closes the SSH connection
     */
    @Override
    public void disconnect() {
        if (channel != null)
            channel.disconnect();
        if (session != null)
            session.disconnect();
    }

}
