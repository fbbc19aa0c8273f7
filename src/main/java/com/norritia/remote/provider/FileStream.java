/*
 * Reads a local file through a RandomAccessFile, so seek, getPosition and skip map onto its file
 * pointer. The constructor opens the file read-only and moves to the start offset, recording any
 * failure in errorMessage. Size and modification time come from the File itself. close releases
 * the handle and nulls it, after which isOpen reports false.
 */
package com.norritia.remote.provider;

import com.norritia.remote.RemoteInputStream;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * An input stream to read a local file's contents.
 */
public class FileStream extends RemoteInputStream {
    private RandomAccessFile file;

    /** Constructs a new file input stream.
     *
     * @param file the file
     * @param offset the stream's start position
     */
	public FileStream(File file, long offset) {
		try {
            this.file = new RandomAccessFile(file, "r");
			if (offset > 0)
				this.file.seek(offset);
        } catch (FileNotFoundException ex) {
            errorMessage = ex.getMessage();
        } catch (IllegalArgumentException ex) {
            errorMessage = ex.getMessage();
        } catch (IOException ex) {
            errorMessage = ex.getMessage();
            close();
       } 
		// Runs even when opening failed; for a missing file, File.length and lastModified return
		// 0.
		size = file.length();
		lastModified = file.lastModified();
	}

    @Override
    public boolean isOpen() {
        return file != null;
    }

    @Override
	public int available() throws IOException {
		// Bytes left from the current pointer to the recorded size, cast to int.
		return (int)(size - file.getFilePointer());
	}

	@Override
    public int read() throws IOException {
		return file.read();
	}

    @Override
    public int read(byte[] b, int off, int len) {
        try {
            return file.read(b, off, len);
        } catch (IOException ex) {
            // Rethrows the IOException unchanged, because this override declares no checked
            // exception.
            throw FileStream.<RuntimeException>sneakyThrow(ex);
        }
    }

	@Override
    public void seek(long pos) throws IOException {
		file.seek(pos);
	}

	@Override
    public long getPosition() {
        try {
            return file.getFilePointer();
        } catch (IOException ex) {
            throw FileStream.<RuntimeException>sneakyThrow(ex);
        }
	}

	@Override
    public long skip(long len) throws IOException {
		// skipBytes stops at end of file and returns the number of bytes actually skipped.
		return file.skipBytes((int)len);
	}

	@Override
    public void close() {
        try {
           if (file != null)
                file.close();
        } catch (IOException ex) {
            errorMessage = ex.getMessage();
       }
        // The handle is dropped even if closing fails, so a second close does nothing.
        file = null;
    }

    /** Rethrows a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable ex) throws T {
        // The cast to T is unchecked and erased, so the original exception is thrown as is; the
        // return type only lets callers write 'throw'.
        throw (T) ex;
    }

}
