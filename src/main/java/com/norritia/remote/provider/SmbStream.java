package com.norritia.remote.provider;

import a.d.az;
import a.d.ba;
import a.d.bc;

import com.norritia.remote.RemoteInputStream;

import java.net.MalformedURLException;
import java.net.UnknownHostException;

/**
 *  An input stream to read a Samba file's contents.
 *
 */
public class SmbStream extends RemoteInputStream {

        /** Constructs a new SMB input stream.
         *
         * @param file the file
         * @param offset the stream's start position
         */
        public SmbStream(ba file, long offset)
        {
            try {
                stream = new bc(file);
                if (offset > 0)
                    seek(offset);
                size = file.x();
                lastModified = file.s();
            } catch (az ex) {
                errorMessage = ex.getMessage();
            } catch (MalformedURLException ex) {
                errorMessage = ex.getMessage();
            } catch (UnknownHostException ex) {
                errorMessage = ex.getMessage();
            }
        }

        @Override
        public void seek(long offset) {
            ((bc) stream).a(offset);
            position = offset;
        }

}
