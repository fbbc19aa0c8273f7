/*
 * Reads an FTP file from a byte offset through the provider's single data stream; seek and close
 * tear down the whole FTP session, and the provider reconnects on the next open.
 */
package com.norritia.remote.provider;

import com.norritia.remote.RemoteInputStream;

import java.io.IOException;

public class FtpInputStream extends RemoteInputStream {
	private final FtpProvider provider;
	private final String path;

	public FtpInputStream(FtpEntry entry, long position, FtpProvider provider) {
		this.provider = provider;
		this.path = entry.getPath();
		// Null when the provider could not open the file; the base class then reports the stream
		// closed.
		stream = provider.openStream(path, position);
		this.position = position;
		this.size = entry.getSize();
		this.lastModified = entry.getLastModified();
	}

	@Override
	public void seek(long position) throws IOException {
		// A dropped connection forces a reopen even at the same offset.
		if(position != this.position || !provider.isAvailable()) {
			if(position >= size) {
				throw new IOException("SMP: error seeking beyond end-of-file!");
			}

			// Close previous connection
			close();

			stream = provider.openStream(path, position);

			// The provider returns null if the stream could not be opened
			if(stream == null) {
				throw new IOException("SMP: error stream is closed");
			}

			this.position = position;
		}
	}

	@Override
	public void close() {
		super.close();
		provider.disconnect();
	}
}
