/*
 * Keeps every written byte in an in-memory buffer addressed by the stream position, so bits and
 * bytes can be re-read and overwritten before they are sent on. flushTo pushes only the bytes the
 * base offset moved past to the wrapped stream and then drops them from the buffer. finish does
 * this for everything up to the buffer's length.
 */
package app.bitstream;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Bit output stream that buffers written bytes and flushes them to an {@link OutputStream}.
 * 
 */
public class BufferedBitOutput extends BitDataOutput {

    ByteBuffer2 buffer = new ByteBuffer2();
    OutputStream out;

    public BufferedBitOutput(OutputStream out)
    {
        if (out == null)
        {
            throw new IllegalArgumentException("stream == null!");
        }

        this.out = out;
    }
    @Override
    public void write(int oneByte) throws IOException {
        // flushBits first rewrites any partial byte, masked to its written bits, through a nested
        // call to this method. readByte has already cleared bitCount, so the nesting stops after
        // one level and oneByte lands at the next position.
        flushBits();
        buffer.putByte(oneByte, position);
        position++;
    }

    @Override
    public void write(byte[] buffer, int offset, int count) throws IOException {
        flushBits();
        this.buffer.putBytes(buffer, offset, count, position);
        position+=count;
    }

   @Override
    public void finish() throws IOException {
        long endPosition = size();
        seek(endPosition);
        flushTo(endPosition);

        super.finish();
       buffer.clear();
    }

    @Override
    public void flushTo(long targetPos) throws IOException {

        long startPos = getBaseOffset();
        super.flushTo(targetPos);
        long endPos = getBaseOffset();
        // The bytes sent are exactly those the base offset advanced over in super.flushTo, copied
        // from startPos onward.
        int writeLen = (int)(endPos - startPos);

        buffer.copyTo(out, writeLen, startPos);
        buffer.discardBefore(endPos);
        out.flush();
    }

    @Override
    public int readByte() {
        // Clearing bitCount here is what flushBits and writeBits depend on after re-reading a
        // partial byte. A negative result leaves position unchanged.
        bitCount = 0;
        int intRead = buffer.getByte(position);
        if (intRead>=0) position++;
        return intRead;
    }

    @Override
    public int readBytes(byte[] bytes, int offset, int length) {
        bitCount = 0;
        int numRead = buffer.getBytes(bytes, offset, length, position);
        if (numRead>0) position+=numRead;
        return numRead;
    }

    /**
     * Returns the total number of bytes held in the buffer.
     * @return  the number of bytes.
     */
    public long size(){
        return buffer.length();
    }
}
