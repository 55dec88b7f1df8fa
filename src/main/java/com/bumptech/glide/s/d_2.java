package com.bumptech.glide.s;

import java.io.IOException;
import java.io.InputStream;
import java.util.Queue;

/**
 * Wraps a stream so that read and skip never throw: the IOException is kept for p(), reads report
 * end of stream (-1) and skip reports 0.
 */
public class d_2 extends InputStream {
    /**
     * Shared pool of instances; every access is synchronized on the queue itself.
     */
    private static final Queue<d_2> c = com.bumptech.glide.util.Util.createQueue(0);
    private InputStream a;
    private IOException b;

    // Takes a pooled instance if one is available
    public static d_2 r(InputStream toWrap) {
        d_2 result;
        synchronized (c) {
            result = c.poll();
        }
        if (result == null) {
            result = new d_2();
        }
        // Pooled instances come back with a and b null, so the wrapped stream must be set before
        // the instance is returned.
        result.D(toWrap);
        return result;
    }

    d_2() {
        // Do nothing.
    }

    void D(InputStream inputStream) {
        this.a = inputStream;
    }

    @Override
    public int available() throws IOException {
        return a.available();
    }

    @Override
    public void close() throws IOException {
        a.close();
    }

    @Override
    public void mark(int readLimit) {
        a.mark(readLimit);
    }

    @Override
    public boolean markSupported() {
        return a.markSupported();
    }

    /**
     * Returns the last exception caught by read or skip, or null if none occurred since the
     * instance was taken.
     */
    public IOException p() {
        return b;
    }

    @Override
    public synchronized void reset() throws IOException {
        a.reset();
    }

    @Override
    public int read(byte[] buffer) {
        try {
            return a.read(buffer);
        } catch (IOException e) {
            b = e;
            return -1;
        }
    }

    @Override
    public long skip(long byteCount) {
        try {
            return a.skip(byteCount);
        } catch (IOException e) {
            b = e;
            return 0;
        }
    }

    // Clears the state and returns this instance to the pool
    public void x() {
        // Once returned to the pool, this instance must not be used again, because its stream
        // reference is null.
        b = null;
        a = null;
        synchronized (c) {
            c.offer(this);
        }
    }

    @Override
    public int read(byte[] buffer, int byteOffset, int byteCount) {
        try {
            return a.read(buffer, byteOffset, byteCount);
        } catch (IOException e) {
            b = e;
            return -1;
        }
    }

    @Override
    public int read() {
        try {
            return a.read();
        } catch (IOException e) {
            b = e;
            return -1;
        }
    }
}
