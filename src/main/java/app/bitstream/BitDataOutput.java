package app.bitstream;

import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteOrder;

/**
 * Writes primitive Java data types and bit strings to a bit-stream. Multi-byte
 * values are encoded using the byte order currently set on the stream.
 * 
 */
public abstract class BitDataOutput extends ByteOrderedStream implements DataOutput {

    // a scratch-pad that is re-used to cut down on GC
    private final byte[] scratch = new byte[8];

    @Override
    public void write(byte[] buffer) throws IOException {
        write(buffer, 0, buffer.length);
    }

    /**
     * Completes a partly written byte so the next whole-byte write starts on a byte boundary. The
     * pending bits sit in the high bits of the byte at the current position, and the rest are
     * cleared; e.g. 3 pending bits in 0xB7 give 0xA0.
     */
    protected final void flushBits() throws IOException {
        checkOpen();
        int pendingBits = bitCount;
        if (pendingBits == 0) {
            return;
        }
        // re-read the partly written byte and keep only its written bits
        int byteValue = readByte();
        // Past the end of the written data there is nothing to keep, so a zero byte is written.
        if (byteValue == -1) {
            byteValue = 0;
            bitCount = 0;
        } else {
            seek(getPosition() - 1);
            byteValue &= (0xFF << (8 - pendingBits));
        }
        // write() calls flushBits again. That call returns at once only because bitCount is 0 by
        // now, set either here or by readByte, as in BufferedBitOutput.
        write(byteValue);
    }

    /**
     * Writes the low {@code bitCount} bits of {@code bits}, most significant
     * bit first, continuing any partly written byte.
     * 
     * @param bits
     *            the bit string to write out.
     * @param bitCount
     *            the number of bits to write.
     */
    public void writeBits(long bits, int bitCount) throws IOException {
        // Leaves position on the last, partly filled byte and records its used bits in
        // this.bitCount. Whole-byte writes afterwards go through flushBits.
        checkOpen();
        int pendingBits = this.bitCount;
        if (pendingBits > 0) {
            // In BufferedBitOutput, reading the pending byte also resets this.bitCount, so the
            // write() calls below do not flush it again.
            int byteValue = readByte();
            if (byteValue == -1) {
                byteValue = 0;
            } else {
                seek(getPosition() - 1);
            }
            int bitsLeft = 8 - pendingBits;
            // There are enough bits to finish the pending byte: its low bitsLeft bits take the top
            // bitsLeft bits of the new value. With 3 pending and 5 to write, bitsLeft is 5 and
            // mask is 0x1F, so the byte is completed with nothing left over.
            if (bitCount >= bitsLeft) {
                int mask = (int) (0xFFFFFFFF >>> (32 - bitsLeft));
                bitCount -= bitsLeft;
                write((byteValue & ~mask)
                        | (int) ((bits >> bitCount) & mask));
            } else {
                // Still short of a full byte: e.g. 3 pending bits plus 1 new bit give newBitCount
                // 4 and shift 4. The bit lands at 0x10, and position steps back onto the same
                // byte.
                int newBitCount = pendingBits + bitCount;
                int mask = 0xFFFFFFFF >>> (32 - bitCount);
                int shift = 8 - newBitCount;
                write((int) ((byteValue & ~(mask << shift)) | ((mask & bits) << shift)));
                seek(getPosition() - 1);
                this.bitCount = newBitCount;
                return;
            }
        }
        // Whole bytes go out most significant first.
        while (bitCount > 7) {
            write((int) (bits >> (bitCount - 8)) & 0xFF);
            bitCount -= 8;
        }
        if (bitCount > 0) {
            // The tail is left-aligned: the 3 bits 101 become 0xA0, with bitCount 3.
            write((int) (bits << (8 - bitCount)) & 0xFF);
            seek(getPosition() - 1);
            this.bitCount = bitCount;
        }
    }

    @Override
    public void writeBoolean(boolean val) throws IOException {
        write(val ? 1 : 0);
    }

    @Override
    public void writeByte(int val) throws IOException {
        write(val);
    }

    @Override
    public void writeBytes(String str) throws IOException {
        // As DataOutput says: one byte per char, its low eight bits.
        for (int i = 0; i < str.length(); i++) {
            write((byte) str.charAt(i));
        }
    }

    /**
     * Writes a sequence of Java chars from the array {@code chars} starting at
     * position {@code offset} and writing {@code length} chars. Each char is
     * written as a two-byte short.
     * 
     * @param chars
     *            the source char array.
     * @param offset
     *            position to begin writing from.
     * @param length
     *            the number of chars to be written.
     * 
     * @exception IOException
     *                if an error occurs while writing to this stream.
     * @see #writeChar(int)
     */
    public void writeCharArray(char[] chars, int offset, int length)
            throws IOException {
        if (offset < 0 || length < 0 || offset + length > chars.length) {
            throw new IndexOutOfBoundsException();
        }
        for (int i = 0; i < length; i++) {
            writeShort(chars[offset + i]);
        }
    }

    @Override
    public void writeChar(int val) throws IOException {
        writeShort(val);
    }

    @Override
    public void writeChars(String str) throws IOException {
        char chars[] = str.toCharArray();
        writeCharArray(chars, 0, chars.length);
    }

    @Override
    public void writeDouble(double val) throws IOException {
        writeLong(Double.doubleToLongBits(val));
    }

    @Override
    public void writeFloat(float val) throws IOException {
        writeInt(Float.floatToIntBits(val));
    }

    /**
     * For example, 0x11223344 is written as 11 22 33 44 big-endian and as 44 33 22 11
     * little-endian.
     */
    @Override
    public void writeInt(int val) throws IOException {
        if (byteOrder == ByteOrder.BIG_ENDIAN) {
            scratch[0] = (byte) (0xFF & (val >> 24));
            scratch[1] = (byte) (0xFF & (val >> 16));
            scratch[2] = (byte) (0xFF & (val >> 8));
            scratch[3] = (byte) (0xFF & val);
        } else {
            scratch[3] = (byte) (0xFF & (val >> 24));
            scratch[2] = (byte) (0xFF & (val >> 16));
            scratch[1] = (byte) (0xFF & (val >> 8));
            scratch[0] = (byte) (0xFF & val);
        }
        write(scratch, 0, 4);

    }

    @Override
    public void writeLong(long val) throws IOException {
        if (byteOrder == ByteOrder.BIG_ENDIAN) {
            scratch[0] = (byte) (0xFF & (val >> 56));
            scratch[1] = (byte) (0xFF & (val >> 48));
            scratch[2] = (byte) (0xFF & (val >> 40));
            scratch[3] = (byte) (0xFF & (val >> 32));
            scratch[4] = (byte) (0xFF & (val >> 24));
            scratch[5] = (byte) (0xFF & (val >> 16));
            scratch[6] = (byte) (0xFF & (val >> 8));
            scratch[7] = (byte) (0xFF & val);
        } else {
            scratch[7] = (byte) (0xFF & (val >> 56));
            scratch[6] = (byte) (0xFF & (val >> 48));
            scratch[5] = (byte) (0xFF & (val >> 40));
            scratch[4] = (byte) (0xFF & (val >> 32));
            scratch[3] = (byte) (0xFF & (val >> 24));
            scratch[2] = (byte) (0xFF & (val >> 16));
            scratch[1] = (byte) (0xFF & (val >> 8));
            scratch[0] = (byte) (0xFF & val);
        }
        write(scratch, 0, 8);
    }

    @Override
    public void writeShort(int val) throws IOException {
        if (byteOrder == ByteOrder.BIG_ENDIAN) {
            scratch[0] = (byte) (0xFF & (val >> 8));
            scratch[1] = (byte) (0xFF & val);
        } else {
            scratch[1] = (byte) (0xFF & (val >> 8));
            scratch[0] = (byte) (0xFF & val);
        }
        write(scratch, 0, 2);
    }

    /**
     * DataOutputStream produces modified UTF-8 with a two-byte big-endian length prefix. Those
     * bytes are written unchanged.
     */
    @Override
    public void writeUTF(String val) throws IOException {
        ByteOrder oldOrder = getByteOrder();
        setByteOrder(ByteOrder.BIG_ENDIAN);

        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);
        out.writeUTF(val);
        write(buffer.toByteArray(), 0, buffer.size());

        setByteOrder(oldOrder);
    }

    @Override
    public abstract void write(int oneByte) throws IOException;

    @Override
    public abstract void write(byte[] buffer, int offset, int length)
            throws IOException;
}
