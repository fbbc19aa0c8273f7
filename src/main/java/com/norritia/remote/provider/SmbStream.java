package com.norritia.remote.provider;

import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;

import com.norritia.remote.RemoteInputStream;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.UnknownHostException;

/**
 *  An input stream to read a Samba file's contents.
 *
 */
public class SmbStream extends RemoteInputStream {
        private final SmbFile file;

        /** Constructs a new SMB input stream.
         *
         * @param file the file
         * @param offset the stream's start position
         */
        public SmbStream(SmbFile file, long offset)
        {
            this.file = file;
            try {
                stream = new SmbFileInputStream(file);
                if (offset > 0)
                    seek(offset);
                size = file.length();
                lastModified = file.lastModified();
            } catch (SmbException ex) {
                errorMessage = ex.getMessage();
            } catch (MalformedURLException ex) {
                errorMessage = ex.getMessage();
            } catch (UnknownHostException ex) {
                errorMessage = ex.getMessage();
            }
        }

        /** jcifs 1.3.17 has no seek: skip forward, or reopen the file and skip to go back. */
        @Override
        public void seek(long offset) {
            try {
                if (offset < position) {
                    stream.close();
                    stream = new SmbFileInputStream(file);
                    position = 0;
                }
                stream.skip(offset - position);
            } catch (IOException ex) {
                errorMessage = ex.getMessage();
            }
            position = offset;
        }

}
