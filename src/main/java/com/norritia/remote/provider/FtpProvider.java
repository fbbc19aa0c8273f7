/*
 * Runs an FTP or FTPS session through Apache Commons Net for FtpEntry and FtpInputStream. The
 * client object is created by connect and discarded by disconnect, and the public operations call
 * ensureConnected first, so a call after a drop reconnects and logs in again. Server features are
 * probed once per provider and kept across reconnects. Only one file transfer is open at a time:
 * openStream drops the session before starting another, which FtpInputStream's close and seek also
 * rely on.
 */
package com.norritia.remote.provider;

import android.util.Log;

import com.norritia.remote.RemoteEntry;
import com.norritia.remote.RemoteProvider;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class FtpProvider extends RemoteProvider {

    private final int ftpMode;
    private final String username;
    private final String password;
    private final int port;

    private org.apache.commons.net.ftp.FTPClient ftpClient;
    private InputStream dataStream;

    private boolean featuresProbed;
    private boolean supportsRest;
    private boolean supportsSize;
    private boolean supportsMdtm;
    private boolean supportsMlst;

    public FtpProvider(int mode, String url, int port, String username, String password) {
        super(mode, url);

        this.ftpMode = mode;
        // Example: with port 0, mode 4 (implicit FTPS) uses FTPSClient's default FTPS port, and
        // modes 2 and 3 use the standard FTP port.
        this.port = (port > 0) ? port : (ftpMode == 4) ? org.apache.commons.net.ftp.FTPSClient.DEFAULT_FTPS_PORT : org.apache.commons.net.ftp.FTP.DEFAULT_PORT;
        this.username = (username != null && username.length() > 0) ? username : "anonymous";
        this.password = (password != null && password.length() > 0) ? password : "anonymous";
        // Connecting here means a failed login shows only through getErrorMessage; later calls
        // retry through ensureConnected.
        connect();
    }

	public boolean connect() {
        boolean success = false;

        // Initialize the FTP client; modes 3 and 4 use FTPS
        if (ftpClient == null) {
            if (ftpMode == 3) {
                // Mode 3 starts TLS on the plain port (explicit) and mode 4 starts it on
                // connecting (implicit).
                ftpClient = new org.apache.commons.net.ftp.FTPSClient(false);
            } else if (ftpMode == 4) {
                ftpClient = new org.apache.commons.net.ftp.FTPSClient(true);
            } else {
                ftpClient = new org.apache.commons.net.ftp.FTPClient();
            }

            // Configure the client
            ftpClient.setConnectTimeout(15000);
            ftpClient.setDefaultTimeout(15000);
            // The keep-alive is in seconds: during long transfers a NOOP is sent over the control
            // channel every 60 seconds.
            ftpClient.setControlKeepAliveTimeout(60L);
            // Switches the control encoding to UTF-8 when the server announces UTF8, which the
            // OPTS command below checks for.
            ftpClient.setAutodetectUTF8(true);
            ftpClient.setBufferSize(1048576);

            if (ftpMode == 3 || ftpMode == 4) {
                ftpClient.setRemoteVerificationEnabled(false);
            }
        }

        try {
            ftpClient.connect(getUrl(), port);
            if(org.apache.commons.net.ftp.FTPReply.isPositiveCompletion(ftpClient.getReplyCode())) {
                success = ftpClient.login(username, password);
            }
            if(success) {
                // Probe for file system features supported by the server
                if(!featuresProbed) {
                    this.supportsSize = ftpClient.hasFeature("SIZE");
                    this.supportsMdtm = ftpClient.hasFeature("MDTM");
                    this.supportsRest = ftpClient.hasFeature("REST");
                    this.supportsMlst = ftpClient.hasFeature("MLST");
                    featuresProbed = true;
                }

                // Use UTF-8 if supported
                if(ftpClient.getControlEncoding().contentEquals("UTF-8")) {
                    ftpClient.sendCommand("OPTS", "UTF8 ON");
                    ftpClient.getReplyCode();
                }

                // Enable FTPS for secure data exchange
                if (getProtocol() == 3 || getProtocol() == 4) {
                    org.apache.commons.net.ftp.FTPSClient secureClient = (org.apache.commons.net.ftp.FTPSClient) ftpClient;
                    // PBSZ 0 and PROT P put the data channel under TLS as well as the control
                    // channel.
                    secureClient.execPBSZ(0L);
                    secureClient.execPROT("P");
                    secureClient.setRemoteVerificationEnabled(false);
                }

                // File type and passive mode belong to one session, so they are set again after
                // every login.
                ftpClient.setFileType(org.apache.commons.net.ftp.FTP.BINARY_FILE_TYPE);
                ftpClient.enterLocalPassiveMode();
            } else {
                setErrorMessage("Unable to log into " + getUrl());
                // disconnect clears the client, so the next connect builds a fresh one.
                disconnect();
                success = false;
            }
        }
        catch (SocketException e) {
            // On a thrown error the client is kept for the next attempt and false is returned.
            setErrorMessage("Error connecting to " + getUrl() + ": " + e.getMessage());
        }
        catch (IOException e) {
            setErrorMessage("Error connecting to " + getUrl() + ": " + e.getMessage());
        }
        return success;
    }

    /**
     * Returns "" when not connected or on error, otherwise the server's directory with a trailing
     * '/'.
     */
    public String getWorkingDirectory() {
        String path = null;
        try {
            if(ensureConnected()) {
                path = ftpClient.printWorkingDirectory();
            }
        }
        catch (IOException e) {
        }
        if(path == null) {
            path = "";
        }
        else if(!path.endsWith("/")) {
            path += "/";
        }
        return path;
    }

    public boolean isAvailable() {
        // Only reports whether the control socket is open; nothing is sent to the server.
        return (ftpClient != null) && ftpClient.isAvailable();
    }

    /**
     * Reconnects and logs in again when the client is gone or its socket is closed; returns false
     * when that fails.
     */
    public boolean ensureConnected() {
        boolean connected = isAvailable();
        if(!connected) {
            connected = connect();
        }
        return connected;
    }

    public boolean isMlstSupported() {
        return supportsMlst;
    }

    public RemoteEntry getEntry(String path) {
        return new FtpEntry(path, this);
    }

    /**
     * Up to three attempts: a connection that cannot be restored ends the loop with null, a failed
     * directory change or a thrown error disconnects and tries again, and once a listing arrives
     * the loop ends, with a non-positive final reply discarding it.
     */
    public org.apache.commons.net.ftp.FTPFile[] listFiles(String path) throws IOException {
        org.apache.commons.net.ftp.FTPFile[] files = null;

        // Catch listing errors and retry a few times
        for (int retry = 0; retry < 3; retry++) {

            // Ensure network connection is available. If not re-connect
            // and re-login before retrying the read; give up if that fails.
            if(!ensureConnected()) {
                break;
            }
            try {
                if(ftpClient.changeWorkingDirectory(path)) {
                    // The 5 second data timeout bounds each read on the listing's data connection.
                    ftpClient.setDataTimeout(5000);

                    if(supportsMlst) {
                        files = ftpClient.mlistDir();
                    }
                    else {
                        files = ftpClient.listFiles();
                    }
                }
            }
            catch (org.apache.commons.net.ftp.FTPConnectionClosedException e) {
                Log.w("SMP", "Error listing file for path: " + path + " - " + e.getMessage());
            }
            catch (IOException e) {
                Log.w("SMP", "Error listing file for path: " + path + " - " + e.getMessage());
            }
            catch (RuntimeException e) {
                Log.w("SMP", "Error listing file for path: " + path + " - " + e.getMessage());
            }

            if(files == null) {
                disconnect();
            }
            else {
                if(!org.apache.commons.net.ftp.FTPReply.isPositiveCompletion(ftpClient.getReplyCode())) {
                    files = null;
                }
                break;
            }
        }

        return files;
    }

    /**
     * Fills metadata in one of three ways: from an MLST reply, by treating a path ending in '/' as
     * a directory, or from MDTM and SIZE run in the parent directory. Without a connection, or
     * when a query fails, the fields stay false and 0.
     */
    public FtpFileInfo getFileInfo(String path) {
        FtpFileInfo info = new FtpFileInfo();

        if(ensureConnected()) {
            org.apache.commons.net.ftp.FTPFile file = null;

            // Try to get the file's meta data using the MLST command
            try {
                if(supportsMlst) {
                    file = ftpClient.mlistFile(path);
                }
            }
            catch (IOException e) {
            }
            catch (ArrayIndexOutOfBoundsException e) {
            }
            catch (RuntimeException e) {
            }

            if(file != null) {
                info.isDirectory = file.isDirectory() || file.isUnknown();
                info.isLink = file.isSymbolicLink();
                Calendar calendar = file.getTimestamp();
                info.lastModified = (calendar != null) ? calendar.getTimeInMillis() : 0;
                info.size = file.getSize();
            }
            else if(path.endsWith("/")) {
                // This must be a directory
                info.isDirectory = true;
            }
            else {
                // Change to the parent directory and query the file's
                // date and size there.
                String dirpath = getParentPath(path);
                if(!getWorkingDirectory().contentEquals(dirpath)) {
                    try {
                        ftpClient.changeWorkingDirectory(dirpath);
                    }
                    catch (IOException e) {
                        setErrorMessage("Unable to change path: " + path + " - " + e.getMessage());
                        return info;
                    }
                }
                String filename = getFileName(path);

                info.lastModified = queryNumericCommand("MDTM", filename);
                info.size = queryNumericCommand("SIZE", filename);
                // A positive MDTM time sets isLink, which FtpEntry.isNavigable treats as
                // navigable.
                info.isLink = (info.lastModified > 0);
            }
        }

        return info;
    }

    /**
     * The client is cleared even when logout throws, so ensureConnected builds a new one on the
     * next call; the data stream reference is dropped without being closed.
     */
    public void disconnect() {
        try {
            if(ftpClient != null) ftpClient.logout();
            if(ftpClient != null) ftpClient.disconnect();
        }
        catch (IOException e) {
            Log.w("SMP", "Error closing FTP connection!");
        }
        ftpClient = null;
        dataStream = null;
    }

    /**
     * Returns the RETR data stream starting at resumeOffset, or null when no connection can be
     * made or the transfer does not start; the stream is also kept in dataStream so the next call
     * can end it.
     */
    public InputStream openStream(String path, long resumeOffset) {
        InputStream ret = null;

        // Close a previous data stream that is still open and drop
        // the connection.
        if(dataStream != null) {
            // The earlier transfer was never completed on the control connection, so the session
            // is dropped and rebuilt rather than reused.
            try {
                dataStream.close();
                disconnect();
            }
            catch (IOException e) {
                Log.i("SMP", "FTP data stream clready closed!");
            }
            dataStream = null;
        }

        // This must be a file, open a data stream to do the read
        if(ensureConnected()) {
            try {
                ftpClient.setDataTimeout(5000);

                ftpClient.setFileType(org.apache.commons.net.ftp.FTP.BINARY_FILE_TYPE);
                // The offset is sent as REST ahead of RETR; with 0 the file is read from its
                // start.
                ftpClient.setRestartOffset(resumeOffset);
                dataStream = ftpClient.retrieveFileStream(path);
            }
            catch (IOException e) {
                errorMessage = e.getMessage();
            }

            // Return the data input stream
            ret = dataStream;
        }

        return ret;
    }

    // Issues a FTP command and parses the numeric response
    private long queryNumericCommand(String command, String filename) {
        long ret = 0;
        try {
            if (ftpClient.sendCommand(command, filename) == org.apache.commons.net.ftp.FTPReply.FILE_STATUS) {
                String[] result = ftpClient.getReplyString().split("\\s+", 2);
                if (command.equalsIgnoreCase("MDTM")) {
                    // The MDTM returned the date as a string in the
                    // following format yyyyMMddHHmmss. Convert this string
                    // into a long value
                    SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
                    format.setTimeZone(TimeZone.getTimeZone("UTC"));
                    try {
                        Date date = format.parse(result[1].trim());
                        ret = date.getTime();
                    }
                    catch (ParseException ignored) {
                    }
                }
                else {
                    try {
                        ret = Long.parseLong(result[1].trim());
                    }
                    catch (NumberFormatException ignored) {
                    }
                }
            }
        }
        catch (org.apache.commons.net.ftp.FTPConnectionClosedException e) { }
        catch (IOException e) { }
        return ret;
    }
}
