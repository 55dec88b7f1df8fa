/*
 * Checks the three stream wrappers and DropSequence on small in-memory inputs: an early or late
 * end, an exhausted mark limit, a caught exception with pool reuse, and a drop count that
 * overflows Int.
 */
package com.bumptech.glide.s;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import f.a0.DropSequence;
import kotlin.sequences.SequencesKt;

import org.junit.Test;

public class StreamWrappersTest {

    /**
     * Reads in four-byte chunks until -1 and returns the byte total, letting any IOException from
     * a wrapper reach the caller.
     */
    private static int drain(InputStream in) throws IOException {
        int total = 0;
        for (int n; (n = in.read(new byte[4])) != -1; ) {
            total += n;
        }
        return total;
    }

    @Test
    public void lengthCheckFailsOnlyWhenTheStreamEndsShort() throws IOException {
        assertThrows(IOException.class, () -> drain(ContentLengthInputStream.obtain(new ByteArrayInputStream(new byte[5]), 8)));
        // Two expected, one present: the first read returns the byte, the second reaches the end
        // with 1 of 2 counted and throws.
        InputStream single = ContentLengthInputStream.obtain(new ByteArrayInputStream(new byte[1]), 2);
        assertEquals(0, single.read());
        assertThrows(IOException.class, single::read);
        // Nine bytes against an expected eight: extra data is not an error, so all 9 come back.
        assertEquals(9, drain(ContentLengthInputStream.obtain(new ByteArrayInputStream(new byte[9]), 8)));
    }

    @Test
    public void markLimitCapsReadsUntilReset() throws IOException {
        MarkEnforcingInputStream in = new MarkEnforcingInputStream(new ByteArrayInputStream(new byte[]{1, 2, 3, 4, 5, 6}));
        in.mark(3);
        byte[] buffer = new byte[6];
        // The six-byte request is cut to the three left under the mark, leaving a limit of 0 that
        // ends the next read and skip.
        assertEquals(3, in.read(buffer, 0, 6));
        assertEquals(-1, in.read());
        assertEquals(0, in.skip(2));
        in.reset();
        // reset rewinds the array stream to the mark and lifts the cap, so all six bytes come
        // back.
        assertEquals(6, in.read(buffer, 0, 6));
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5, 6}, buffer);
    }

    @Test
    public void exceptionCatchingStreamReportsTheErrorAndReturnsCleanToItsPool() {
        IOException failure = new IOException("broken");
        InputStream broken = new InputStream() {
            @Override
            public int read() throws IOException {
                throw failure;
            }
        };
        ExceptionCatchingInputStream in = ExceptionCatchingInputStream.obtain(broken);
        assertEquals(-1, in.read());
        assertSame(failure, in.getException());
        in.release();
        ExceptionCatchingInputStream again = ExceptionCatchingInputStream.obtain(new ByteArrayInputStream(new byte[]{7}));
        assertSame(in, again);
        assertNull(again.getException());
        assertEquals(7, again.read());
    }

    @Test
    public void dropSequenceDropsChainsRejectsNegativeAndSurvivesOverflow() {
        DropSequence<Integer> dropped = new DropSequence<>(SequencesKt.sequenceOf(1, 2, 3, 4, 5), 1);
        assertEquals(java.util.Arrays.asList(2, 3, 4, 5), SequencesKt.toList(dropped));
        // Dropping 1 then 2 gives one DropSequence dropping 3 from the source.
        assertEquals(java.util.Arrays.asList(4, 5), SequencesKt.toList(dropped.drop(2)));
        assertThrows(IllegalArgumentException.class, () -> new DropSequence<>(SequencesKt.sequenceOf(1), -1));
        // 1 + Integer.MAX_VALUE wraps negative, so drop nests instead and the result is empty.
        assertEquals(0, SequencesKt.toList(dropped.drop(Integer.MAX_VALUE)).size());
    }
}
