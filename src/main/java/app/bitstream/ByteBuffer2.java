package app.bitstream;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Growable byte store addressed by stream position. Bytes before discardBefore's position are
 * dropped; length() still counts them.
 */
public class ByteBuffer2 {
    private byte[] data = new byte[64];
    private long base;
    private long length;

    private int index(long pos) {
        if (pos < base) {
            throw new IndexOutOfBoundsException("position already discarded");
        }
        return (int) (pos - base);
    }

    private void ensure(long end) {
        int needed = (int) (end - base);
        if (needed > data.length) {
            data = Arrays.copyOf(data, Math.max(needed, data.length * 2));
        }
    }

    public void putByte(int value, long pos) {
        int i = index(pos);
        ensure(pos + 1);
        data[i] = (byte) value;
        length = Math.max(length, pos + 1);
    }

    public void putBytes(byte[] bytes, int offset, int count, long pos) {
        int i = index(pos);
        ensure(pos + count);
        System.arraycopy(bytes, offset, data, i, count);
        length = Math.max(length, pos + count);
    }

    /** Returns the byte at pos (0..255), or -1 at or past the end. */
    public int getByte(long pos) {
        if (pos >= length) {
            return -1;
        }
        return data[index(pos)] & 0xFF;
    }

    /** Copies up to count bytes from pos; returns how many, or -1 at or past the end. */
    public int getBytes(byte[] bytes, int offset, int count, long pos) {
        if (pos >= length) {
            return -1;
        }
        int n = (int) Math.min(count, length - pos);
        System.arraycopy(data, index(pos), bytes, offset, n);
        return n;
    }

    /** Writes count bytes starting at pos to out. */
    public void copyTo(OutputStream out, int count, long pos) throws IOException {
        if (pos + count > length) {
            throw new IndexOutOfBoundsException("past the end");
        }
        out.write(data, index(pos), count);
    }

    public void discardBefore(long pos) {
        int n = index(Math.min(pos, length));
        data = Arrays.copyOfRange(data, n, Math.max(data.length, n + 64));
        base += n;
    }

    public long length() {
        return length;
    }

    public void clear() {
        data = new byte[64];
        base = 0;
        length = 0;
    }
}
