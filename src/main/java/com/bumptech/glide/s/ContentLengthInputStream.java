package com.bumptech.glide.s;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Wraps a stream whose total length is known in advance, so a stream that ends early raises an
 * IOException instead of giving a silently short result.
 */
public final class ContentLengthInputStream extends FilterInputStream {
    private final long contentLength;

    private int readSoFar;

    private ContentLengthInputStream(InputStream in, long length) {
        super(in);
        contentLength = length;
    }

    // Counts the bytes read and fails if the stream ends before the expected length
    private int checkReadSoFarOrThrow(int read) throws IOException {
        if (read >= 0) {
            readSoFar = readSoFar + read;
        } else {
            // Only ending with fewer than contentLength bytes counted is an error; reading more
            // than contentLength bytes is never reported.
            long remainder = contentLength - readSoFar;
            if (remainder > 0) {
                throw new IOException("Failed to read all expected data"
                        + ", expected: "
                        + contentLength
                        + ", but read: "
                        + readSoFar);
            }
        }

        return read;
    }


    public static InputStream obtain(InputStream other, long length) {

        return new ContentLengthInputStream(other, length);
    }

    @Override
    public synchronized int available() throws IOException {
        // Reports the larger of the expected bytes left and the wrapped stream's own figure, e.g.
        // contentLength=100, readSoFar=40, in.available()=10 gives 60.
        return (int) Math.max(contentLength - readSoFar, in.available());
    }

    @Override
    public synchronized int read() throws IOException {
        int result = super.read();
        // The single-byte read returns the byte value, so it is turned into a count of 1, or -1 at
        // end of stream.
        checkReadSoFarOrThrow(result >= 0 ? 1 : -1);
        return result;
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        return read(buffer, 0, buffer.length);
    }

    @Override
    public synchronized int read(byte[] buffer, int byteOffset, int byteCount)
            throws IOException {
        int result = super.read(buffer, byteOffset, byteCount);
        checkReadSoFarOrThrow(result);
        return result;
    }
}
