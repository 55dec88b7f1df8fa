package com.bumptech.glide.s;

import java.io.IOException;
import java.io.InputStream;
import java.util.Queue;

/**
 * Wraps a stream so that read and skip never throw: the IOException is kept for getException(),
 * reads report end of stream (-1) and skip reports 0.
 */
public class ExceptionCatchingInputStream extends InputStream {
    /**
     * Shared pool of instances; every access is synchronized on the queue itself.
     */
    private static final Queue<ExceptionCatchingInputStream> QUEUE = com.bumptech.glide.util.Util.createQueue(0);
    private InputStream wrapped;
    private IOException exception;

    // Takes a pooled instance if one is available
    public static ExceptionCatchingInputStream obtain(InputStream toWrap) {
        ExceptionCatchingInputStream result;
        synchronized (QUEUE) {
            result = QUEUE.poll();
        }
        if (result == null) {
            result = new ExceptionCatchingInputStream();
        }
        // Pooled instances come back with both fields null, so the wrapped stream must be set before
        // the instance is returned.
        result.setInputStream(toWrap);
        return result;
    }

    ExceptionCatchingInputStream() {
        // Do nothing.
    }

    void setInputStream(InputStream inputStream) {
        this.wrapped = inputStream;
    }

    @Override
    public int available() throws IOException {
        return wrapped.available();
    }

    @Override
    public void close() throws IOException {
        wrapped.close();
    }

    @Override
    public void mark(int readLimit) {
        wrapped.mark(readLimit);
    }

    @Override
    public boolean markSupported() {
        return wrapped.markSupported();
    }

    /**
     * Returns the last exception caught by read or skip, or null if none occurred since the
     * instance was taken.
     */
    public IOException getException() {
        return exception;
    }

    @Override
    public synchronized void reset() throws IOException {
        wrapped.reset();
    }

    @Override
    public int read(byte[] buffer) {
        try {
            return wrapped.read(buffer);
        } catch (IOException e) {
            exception = e;
            return -1;
        }
    }

    @Override
    public long skip(long byteCount) {
        try {
            return wrapped.skip(byteCount);
        } catch (IOException e) {
            exception = e;
            return 0;
        }
    }

    // Clears the state and returns this instance to the pool
    public void release() {
        // Once returned to the pool, this instance must not be used again, because its stream
        // reference is null.
        exception = null;
        wrapped = null;
        synchronized (QUEUE) {
            QUEUE.offer(this);
        }
    }

    @Override
    public int read(byte[] buffer, int byteOffset, int byteCount) {
        try {
            return wrapped.read(buffer, byteOffset, byteCount);
        } catch (IOException e) {
            exception = e;
            return -1;
        }
    }

    @Override
    public int read() {
        try {
            return wrapped.read();
        } catch (IOException e) {
            exception = e;
            return -1;
        }
    }
}
