/*
 * Caps reads and skips after mark(readLimit) so that no more than readLimit bytes are consumed
 * before reset(), which keeps the wrapped stream's mark from being passed. mark stores the limit
 * in availableBytes. Each read or skip first asks getBytesToRead how much is allowed, then
 * subtracts what was consumed through updateAvailableBytesAfterRead. Once the count reaches 0,
 * reads report end of stream and skip reports 0. reset removes the cap until the next mark.
 */
package com.bumptech.glide.s;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class MarkEnforcingInputStream extends FilterInputStream {
    /**
     * Bytes still allowed since the last mark; Integer.MIN_VALUE means no mark is active and
     * nothing is capped.
     */
    private int availableBytes = Integer.MIN_VALUE;

    public MarkEnforcingInputStream(InputStream in) {
        super(in);
    }

    /**
     * Returns -1 if the mark limit is 0, which indicates we should stop reading.
     */
    private long getBytesToRead(long requestedBytes) {
        // Example: after mark(10) and 7 bytes read, the copy is 3, so a request for 8 is cut to 3
        // and a request for 2 passes unchanged.
        int markLimitCopy = availableBytes;
        if (markLimitCopy == 0) {
            return -1;
        } else if (markLimitCopy != Integer.MIN_VALUE && requestedBytes > markLimitCopy) {
            return markLimitCopy;
        } else {
            return requestedBytes;
        }
    }

    private void updateAvailableBytesAfterRead(long bytesRead) {
        // Only a capped state counts down, and an end-of-stream result of -1 is not subtracted.
        if (availableBytes != Integer.MIN_VALUE && bytesRead != -1) {
            availableBytes = (int) (availableBytes - bytesRead);
        }
    }

    @Override
    public int available() throws IOException {
        // With a mark active, reports no more than the bytes still allowed, e.g. availableBytes=3
        // and super.available()=50 gives 3.
        return availableBytes == Integer.MIN_VALUE
                ? super.available() : Math.min(availableBytes, super.available());
    }

    @Override
    public synchronized void mark(int readLimit) {
        super.mark(readLimit);
        // A new mark replaces any earlier count rather than adding to it.
        availableBytes = readLimit;
    }

    @Override
    public int read() throws IOException {
        if (getBytesToRead(1) == -1) {
            return -1;
        }

        int b = super.read();
        updateAvailableBytesAfterRead(1);
        return b;
    }

    @Override
    public synchronized void reset() throws IOException {
        super.reset();
        // After reset the stream is uncapped until mark is called again.
        availableBytes = Integer.MIN_VALUE;
    }

    @Override
    public long skip(long byteCount) throws IOException {
        long bytesAllowed = getBytesToRead(byteCount);
        if (bytesAllowed == -1) {
            return 0;
        }
        long read = super.skip(bytesAllowed);
        updateAvailableBytesAfterRead(read);
        return read;
    }

    @Override
    public int read(byte[] array, int offset, int length) throws IOException {
        length = (int) getBytesToRead(length);
        // A -1 from getBytesToRead is returned as end of stream without reading the wrapped
        // stream.
        if (length == -1) {
            return -1;
        }
        int read = super.read(array, offset, length);
        updateAvailableBytesAfterRead(read);
        return read;
    }
}
