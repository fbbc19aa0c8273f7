/*
 * Reads a Dropbox file over HTTP through a media link from the provider, starting at a byte
 * offset. seek drops the request and opens a new one at the new offset, which is how the base
 * class retries a failed read.
 */
package com.norritia.remote.provider;

import android.util.Pair;

import com.norritia.remote.RemoteInputStream;

import java.io.IOException;
import java.io.InputStream;

public class DropboxInputStream extends RemoteInputStream {
	final DropboxProvider provider;
	private final String link;
	private org.apache.commons.httpclient.methods.GetMethod response;

	public DropboxInputStream(DropboxEntry entry, long position, DropboxProvider provider) {
		this.provider = provider;
		// A failed link lookup leaves link null. openFile then returns nulls and the stream starts
		// closed.
		this.link = provider.getShareLink(entry.getPath());
		this.position = position;
		this.size = entry.getSize();
		this.lastModified = entry.getLastModified();

		Pair<org.apache.commons.httpclient.methods.GetMethod, InputStream> connection = provider.openFile(link, position);
		response = connection.first;
		stream = connection.second;
	}

	@Override
	public void seek(long position) throws IOException {
		// A null response means the stream was closed or never opened, so even the same offset
		// reopens.
		if(position != this.position || response == null) {
			close();

			Pair<org.apache.commons.httpclient.methods.GetMethod, InputStream> connection = provider.openFile(link, position);
			if(connection.second == null) {
				throw new IOException(provider.getErrorMessage());
			}

			response = connection.first;
			stream = connection.second;
			// position changes only after the new request has succeeded.
			this.position = position;
		}
	}

	@Override
	public void close() {
		if(response != null) {
			// The request is aborted and released before the stream is closed, returning its
			// connection to the provider's pool.
			response.abort();
			response.releaseConnection();
			response = null;
		}
		if(stream != null) {
			try {
				stream.close();
			}
			catch (IOException e) {
			}
			stream = null;
		}
	}
}
