package com.bumptech.glide.s;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Wraps a stream whose total length is known in advance, so a stream that ends early raises an
 * IOException instead of giving a silently short result.
 */
public final class c_2 extends FilterInputStream {
    private final long a;

    private int b;

    private c_2(InputStream in, long length) {
        super(in);
        a = length;
    }

    // Counts the bytes read and fails if the stream ends before the expected length
    private int p(int read) throws IOException {
        if (read >= 0) {
            b = b + read;
        } else {
            // Only ending with fewer than a bytes counted is an error; reading more than a bytes
            // is never reported.
            long remainder = a - b;
            if (remainder > 0) {
                throw new IOException("Failed to read all expected data"
                        + ", expected: "
                        + a
                        + ", but read: "
                        + b);
            }
        }

        return read;
    }


    public static InputStream r(InputStream other, long length) {

        return new c_2(other, length);
    }

    @Override
    public synchronized int available() throws IOException {
        // Reports the larger of the expected bytes left and the wrapped stream's own figure, e.g.
        // a=100, b=40, in.available()=10 gives 60.
        return (int) Math.max(a - b, in.available());
    }

    @Override
    public synchronized int read() throws IOException {
        int result = super.read();
        // The single-byte read returns the byte value, so it is turned into a count of 1, or -1 at
        // end of stream.
        p(result >= 0 ? 1 : -1);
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
        p(result);
        return result;
    }
}
