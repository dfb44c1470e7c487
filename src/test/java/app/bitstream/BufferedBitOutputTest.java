/*
 * Tests BufferedBitOutput against DataOutputStream and against byte arrays built by hand. The
 * first test makes each big-endian write on both streams, switches to little-endian and appends
 * the expected bytes itself, and also checks that nothing reaches the underlying stream before
 * finish. The second checks bit packing, padding before byte writes and writing over a byte after
 * seeking back. The third checks that flushTo passes committed bytes on early while later writes
 * still work.
 */
package app.bitstream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteOrder;

import org.junit.Test;

public class BufferedBitOutputTest {

    /**
     * Narrows each int to a byte, so values above 0x7F such as 0xBF can be written as plain
     * literals.
     */
    private static byte[] bytes(int... values) {
        byte[] result = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = (byte) values[i];
        }
        return result;
    }

    @Test
    public void writesBytesInBothOrders() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        BufferedBitOutput bits = new BufferedBitOutput(out);
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(expected);
        bits.writeShort(0x1234);
        data.writeShort(0x1234);
        bits.writeInt(0x11223344);
        data.writeInt(0x11223344);
        bits.writeLong(0x0102030405060708L);
        data.writeLong(0x0102030405060708L);
        bits.writeDouble(1.5);
        data.writeDouble(1.5);
        bits.writeFloat(-2f);
        data.writeFloat(-2f);
        bits.writeBoolean(true);
        data.writeBoolean(true);
        // Both keep only the low 8 bits: 0x1FF is written as 0xFF.
        bits.writeByte(0x1FF);
        data.writeByte(0x1FF);
        bits.writeChars("h\u00e9");
        data.writeChars("h\u00e9");
        // Like DataOutputStream, writeBytes keeps only the low byte of each char.
        bits.writeBytes("A\u00e9");
        data.writeBytes("A\u00e9");
        bits.writeUTF("\u00e9!");
        data.writeUTF("\u00e9!");

        bits.setByteOrder(ByteOrder.LITTLE_ENDIAN);
        bits.writeShort(0x1234);
        bits.writeInt(0x11223344);
        bits.writeLong(0x0102030405060708L);
        bits.writeChar('h');
        bits.writeUTF("\u00e9!");
        assertEquals(ByteOrder.LITTLE_ENDIAN, bits.getByteOrder());
        // Little-endian reverses each value: 0x1234 becomes 34 12, and 'h' becomes 'h' 0. The
        // expected UTF bytes come from DataOutputStream, so writeUTF's output does not change with
        // the byte order.
        expected.write(bytes(0x34, 0x12, 0x44, 0x33, 0x22, 0x11, 8, 7, 6, 5, 4, 3, 2, 1, 'h', 0));
        data.writeUTF("\u00e9!");

        // Nothing reaches the stream until finish.
        assertEquals(0, out.size());
        bits.finish();
        assertArrayEquals(expected.toByteArray(), out.toByteArray());
    }

    @Test
    public void writesBitsMostSignificantFirstAndPadsBeforeBytes() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        BufferedBitOutput bits = new BufferedBitOutput(out);
        // 101, 1 and 1111 fill the first byte as 1011 1111 = 0xBF; the nine bits of 0x1FF give
        // 0xFF and leave one 1 bit pending.
        bits.writeBits(0b101, 3);
        bits.writeBits(1, 1);
        bits.writeBits(0xF, 4);
        bits.writeBits(0x1FF, 9);
        // The pending bit is padded to 0x80 before 0x12 goes out byte-aligned.
        bits.writeByte(0x12);
        // 3 pending bits over an existing 0xB7 keep only those bits: 0xA0
        bits.writeByte(0xB7);
        // The position is after 0xB7, so minus one goes back to that byte.
        bits.seek(bits.getPosition() - 1);
        bits.writeBits(0b101, 3);
        // After 101 and its padding to 0xA0, 0x01 follows; the last two bits 11 are padded to 0xC0
        // by finish.
        bits.writeByte(0x01);
        bits.writeBits(0b11, 2);
        bits.finish();
        assertArrayEquals(bytes(0xBF, 0xFF, 0x80, 0x12, 0xA0, 0x01, 0xC0), out.toByteArray());
    }

    @Test
    public void flushToPassesCommittedBytesOn() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        BufferedBitOutput bits = new BufferedBitOutput(out);
        bits.writeInt(0x11223344);
        // Passes bytes 0 and 1 (0x11 0x22) on now; the rest stays buffered.
        bits.flushTo(2);
        assertArrayEquals(bytes(0x11, 0x22), out.toByteArray());
        // Seeks onto byte 3 (0x44); the short overwrites it and writes one more byte, while byte 2
        // keeps 0x33.
        bits.seek(3);
        bits.writeShort(0x5566);
        bits.finish();
        assertArrayEquals(bytes(0x11, 0x22, 0x33, 0x55, 0x66), out.toByteArray());
    }
}
