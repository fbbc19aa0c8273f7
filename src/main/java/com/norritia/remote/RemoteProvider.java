/*
 * Base type for the sources that hand out RemoteEntry objects, with a factory that turns a numeric
 * protocol code into a concrete provider and static helpers for paths and URLs. Callers build a
 * display URL with buildUrl, get a provider from createProvider and ask it for entries with
 * getEntry. Error text stored through setErrorMessage is read back through getErrorMessage, which
 * never returns null.
 */
package com.norritia.remote;

import com.norritia.remote.provider.DriveSource;
import com.norritia.remote.provider.DropboxProvider;
import com.norritia.remote.provider.FtpProvider;
import com.norritia.remote.provider.HttpProvider;
import com.norritia.remote.provider.LocalSource;
import com.norritia.remote.provider.SftpSource;
import com.norritia.remote.provider.SmbSource;

public abstract class RemoteProvider {
	/**
	 * Indexed by protocol codes 1 to 7 in buildUrl; entry 0 is not read there, because code 0
	 * builds its URL from host and path.
	 */
	public static final String SCHEME_PREFIXES[] = {
		"",
		"\\\\",
		"ftp://",
		"ftps://",
		"ftps://",
		"sftp://",
		"http://",
		"https://",
	};

	protected String url;
	protected int protocol;
	protected String errorMessage = "";

	protected RemoteProvider(int protocol, String url) {
		this.protocol = protocol;
		this.url = url;
	}

	public static RemoteProvider create(String url) {
		return RemoteProvider.createProvider(
				0, url, 0, null, null, null);
	}

	/**
	 * Returns null for any code outside 0 to 9. Dropbox takes the password argument as its stored
	 * access token and Drive takes the username as the account; the other arguments are unused for
	 * those two.
	 */
	public static RemoteProvider createProvider(int protocol, String url, int port, String username, String password, String domain) {
		RemoteProvider provider = null;
		// Protocols 0-7 index SCHEME_PREFIXES; 8 is Dropbox, 9 is Google Drive
		switch(protocol) {
		case 0:
			provider = new LocalSource(url);
			break;

		case 1:
			provider = new SmbSource(url, port, username, password, domain);
			break;

		case 2:
		case 3:
		case 4:
			provider = new FtpProvider(protocol, url, port, username, password);
			break;

		case 5:
			provider = new SftpSource(url, port, username, password);
			break;

		case 6:
		case 7:
			provider = new HttpProvider(url, (protocol == 7), port, username, password);
			break;

		case 8:
			provider = new DropboxProvider(password);
			break;
		case 9:
			provider = DriveSource.forAccount(username);
			break;
		}

		return provider;
	}

	public abstract RemoteEntry getEntry(String path);

	public String getUrl() {
		return url;
	}

	public int getProtocol() {
		return protocol;
	}

	public boolean isAvailable() {
		return true;
	}

	public void disconnect() {
	}

	public String getErrorMessage() {
		return (errorMessage != null) ? errorMessage : "";
	}

	public void setErrorMessage(String s) {
		errorMessage = s;
	}

	/**
	 * Example: "/a/b/" trims to length 4, the last '/' before that is at index 2, and the result
	 * is "b/", because the substring runs to the untrimmed end. A path with no '/' before its last
	 * character gives "".
	 */
	public static String getFileName(String path) {
		String filename = "";
		int length = path.length();

		// Trim trailing '/'
		while(length > 0 && path.charAt(length-1) == '/')
			length--;

		int index = path.lastIndexOf('/', length-1);
		if((index != -1) && (index < length-1)) {
			filename = path.substring(index + 1, path.length());
		}

		return filename;
	}

	/**
	 * Example: "/a/b/" gives "/a" and "/a" gives "", since the cut is at the last '/' before the
	 * trimmed end.
	 */
	public static String getParentPath(String path) {
		String ret = "";
		int length = path.length();

		// Trim trailing '/'
		while(length > 0 && path.charAt(length-1) == '/')
			length--;

		int index = path.lastIndexOf('/', length-1);
		if((index != -1) && (index < length-1)) {
			ret = path.substring(0, index);
		}

		return ret;
	}

	/** Builds an URL based on a scheme, a host, a port and a path */
	public static String buildUrl(int protocol, String host, int port, String path) {
		String url;
		// The path is only used for protocol 0, where it is appended to host; codes 1 to 7 give
		// the scheme prefix plus host, 8 and 9 give fixed service URLs, and any other code gives
		// host alone.
		if(protocol <= 7) {
			// Insert server port
			String auth;
			// Example: host "srv/share" with port 2121 becomes "srv:2121/share"; a host without
			// '/' or starting with '/' gets ":2121" at its end.
			if(port > 0 && protocol > 0) {
				// The port goes before the first '/' of the host
				int index = host.indexOf('/');
				if(index > 0) {
					auth = host.substring(0, index) + ":" + port + host.substring(index);
				}
				else {
					auth = host + ":" + port;
				}
			}
			else {
				auth = host;
			}

			if(protocol == 0) {
				url = host + path;
			}
			else {
				url = SCHEME_PREFIXES[protocol] + auth;
			}
		}
		else if(protocol == 8) {
			url = "https://www.dropbox.com";
		}
		else if(protocol == 9) {
			url = "https://drive.google.com/";
		} else {
			url = host;
		}

		return url;
	}
}
