/*
 * Appends big-endian values to a growable byte array through a ByteBuffer that wraps it. Every
 * write first calls ensureCapacity, which swaps in a larger array when needed. toByteArray then
 * copies out only the bytes written so far.
 */
package app.util;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class ByteWriter {
    private byte[] buffer;
    private ByteBuffer byteBuffer;

    public ByteWriter() {
        this(0);
    }

    public ByteWriter(int capacity) {
        // Any capacity of 4 or less, including the default 0, becomes 32.
        if (capacity <= 4) {
            capacity = 32;
        }
        this.buffer = new byte[capacity];
        this.byteBuffer = ByteBuffer.wrap(this.buffer);
    }

    private void ensureCapacity(int needed) {
        if (this.byteBuffer.remaining() < needed) {
            byte[] oldBuffer = this.buffer;
            // Example: length 32, position 30 and needed 4 leave only 2 bytes remaining, so the
            // new array has (32 + 4) * 2 = 72 bytes and the first 30 are copied.
            byte[] newBuffer = new byte[((oldBuffer.length + needed) * 2)];
            System.arraycopy(oldBuffer, 0, newBuffer, 0, this.byteBuffer.position());
            this.buffer = newBuffer;
            ByteBuffer wrap = ByteBuffer.wrap(this.buffer);
            ((Buffer) wrap).position(this.byteBuffer.position());
            this.byteBuffer = wrap;
        }
    }

    public ByteWriter writeByte(byte b) {
        ensureCapacity(1);
        this.byteBuffer.put(b);
        return this;
    }

    public ByteWriter writeBytes(byte[] bytes) {
        ensureCapacity(bytes.length);
        this.byteBuffer.put(bytes);
        return this;
    }

    public ByteWriter writeShort(short value) {
        ensureCapacity(2);
        this.byteBuffer.putShort(value);
        return this;
    }

    // Writes the low 24 bits, big-endian.
    public ByteWriter writeMedium(int value) {
        ensureCapacity(3);
        this.byteBuffer.put((byte) (value >> 16));
        this.byteBuffer.putShort((short) value);
        return this;
    }

    public ByteWriter writeInt(int value) {
        ensureCapacity(4);
        this.byteBuffer.putInt(value);
        return this;
    }

    public ByteWriter writeShortPrefixed(byte[] bytes) {
        ensureCapacity(bytes.length + 2);
        // The prefix is two bytes holding the low 16 bits of the length.
        this.byteBuffer.putShort((short) bytes.length);
        this.byteBuffer.put(bytes);
        return this;
    }

    public ByteWriter writeBytePrefixed(byte[] bytes) {
        ensureCapacity(bytes.length + 1);
        // The one-byte prefix keeps only the low 8 bits of the length.
        this.byteBuffer.put((byte) bytes.length);
        this.byteBuffer.put(bytes);
        return this;
    }

    public byte[] toByteArray() {
        // position equals the count of bytes written, since nothing here moves it backwards.
        byte[] bytes = new byte[this.byteBuffer.position()];
        System.arraycopy(this.buffer, 0, bytes, 0, bytes.length);
        return bytes;
    }
}
