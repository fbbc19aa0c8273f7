package com.norritia.remote;

import java.io.IOException;
import java.io.InputStream;

public abstract class RemoteInputStream extends InputStream {
	protected volatile long position;
	protected long size;
	protected long lastModified;
	protected volatile InputStream stream;
	protected String errorMessage = "";

	public abstract void seek(long position) throws IOException;

	public boolean isOpen() {
		return (stream != null);
	}

	@Override
	public int available() throws IOException {
		return (int) (size - position);
	}

	/**
	 * Position advances only for a data byte, not at end of stream.
	 */
	@Override
	public int read() throws IOException {
		if(stream == null)
			throw new IOException("Stream is closed");

		int ret = stream.read();
		if(ret >= 0) {
			position++;
		}

		return ret;
	}

	@Override
	public int read(byte[] buffer, int offset, int count) throws IOException {
		int ret = 0;
		long start = position;

		if(offset < 0 || count < 0 || offset+count > buffer.length) {
			throw new IndexOutOfBoundsException("SmpFile: out of bound exception!");
		}

		if(stream == null)
			throw new IOException("Stream is closed");

		// Retry on I/O errors or out-of-memory errors
		int retry = 0;
		IOException error = null;
		do {
			boolean failed = true;
			try {
				ret = readFully(buffer, offset, count);
				failed = false;
			}
			catch(IOException e) {
				error = e;
			}
			catch(OutOfMemoryError e) {
				error = new IOException(e);
			}
			// Three attempts in total. seek(start) is needed because readFully has already
			// advanced position past the failed bytes. After three failures the last error is
			// thrown.
			if(failed && (++retry < 3)) {
				seek(start);
			}
			else if(failed) {
				throw error;
			}
			else {
				break;
			}
		} while(true);

		return ret;
	}

	/**
	 * Stops at end of stream or once position reaches size. Returns -1 when the stream is at its
	 * end before any byte was read.
	 */
	private int readFully(byte[] buffer, int offset, int count) throws IOException {
		int ret = 0;

		do {
			int read = stream.read(buffer, offset+ret, count-ret);
			if(read < 0 && ret == 0)
				return -1;
			if(read <= 0)
				break;
			position += read;
			ret += read;
		} while(ret < count && position < size);

		return ret;
	}

	@Override
	public long skip(long byteCount) throws IOException {
		if(stream == null)
			throw new IOException("Stream is closed");

		long skipped = stream.skip(byteCount);
		if(skipped > 0) {
			position += skipped;
		}
		return skipped;
	}

	@Override
	public void close() {
		try {
			if(stream != null) {
				stream.close();
			}
		}
		catch (IOException e) {
			errorMessage = e.getMessage();
		}
		// Cleared even if close failed, so isOpen reports false and the failure text stays in
		// errorMessage.
		stream = null;
	}

	public long getSize() {
		return size;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public long getPosition() {
		return position;
	}
}
