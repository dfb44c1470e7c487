package app.bitstream;

import java.io.IOException;
import java.nio.ByteOrder;

/**
 * Base of a seekable byte stream with a byte order for multi-byte values. position is the next
 * byte to read or write, bitCount the bits already used in the byte at position, and bytes before
 * the base offset are committed and can no longer be reached.
 */
public abstract class ByteOrderedStream {
    protected ByteOrder byteOrder = ByteOrder.BIG_ENDIAN;
    protected int bitCount;
    protected long position;
    private long baseOffset;
    private boolean finished;

    protected final void checkOpen() throws IOException {
        if (finished) {
            throw new IOException("Stream is finished");
        }
    }

    /** Returns the byte at position and moves past it, or -1 at the end. */
    public abstract int readByte() throws IOException;

    /** Reads up to length bytes from position; returns how many, or -1 at the end. */
    public abstract int readBytes(byte[] bytes, int offset, int length) throws IOException;

    public void seek(long pos) throws IOException {
        checkOpen();
        if (pos < baseOffset) {
            throw new IndexOutOfBoundsException("pos < base offset");
        }
        bitCount = 0;
        position = pos;
    }

    public long getPosition() {
        return position;
    }

    public ByteOrder getByteOrder() {
        return byteOrder;
    }

    public void setByteOrder(ByteOrder byteOrder) {
        this.byteOrder = byteOrder;
    }

    /** Commits every byte before pos; pos must lie between the base offset and position. */
    public void flushTo(long pos) throws IOException {
        checkOpen();
        if (pos < baseOffset || pos > position) {
            throw new IndexOutOfBoundsException("pos outside base offset..position");
        }
        baseOffset = pos;
    }

    public long getBaseOffset() {
        return baseOffset;
    }

    /** Ends the stream; any later use throws IOException. */
    public void finish() throws IOException {
        checkOpen();
        finished = true;
    }
}
