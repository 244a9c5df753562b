package com.batch.android.stream;

import java.io.IOException;
import java.io.InputStream;

/**
 * A stream that keeps track of the amount of bytes read, and is able to give some of them back
 */
public abstract class CountingInputStream extends InputStream {

    private static final int BYTE_MASK = 0xFF;
    private final byte[] singleByte = new byte[1];
    private long bytesRead = 0;

    @Override
    public int read() throws IOException
    {
        // The mask maps the signed byte to 0..255, so a byte read as -1 (0xFF) comes back as 255
        // and is not mistaken for end of stream.
        return read(singleByte, 0, singleByte.length) != -1 ? BYTE_MASK & singleByte[0] : -1;
    }

    abstract public Item nextItem() throws IOException;

    /**
     * Allows descendants to filter out items
     */
    public boolean accept(Item item){
        return true;
    }

    /**
     * Advance in bytes count
     */
    public void advance(final int byteRead) {
        advance((long) byteRead);
    }

    /**
     * Advance in bytes count, ignoring -1 (end of stream)
     */
    protected void advance(final long byteRead) {
        // Skipping -1 lets a read() result be passed straight in without the end of stream
        // lowering the count.
        if (byteRead != -1) {
            bytesRead += byteRead;
        }
    }

    /**
     * Moves the bytes count back
     */
    protected void rewind(final long byteWindowToRewind) {
        // There is no lower bound, so rewinding past what was advanced makes the count negative.
        bytesRead -= byteWindowToRewind;
    }

    public long getBytesRead() {
        return bytesRead;
    }

    @Deprecated
    public int getBytesReadInt() {
        // The cast keeps only the low 32 bits, so counts above Integer.MAX_VALUE wrap around.
        return (int) bytesRead;
    }
}
