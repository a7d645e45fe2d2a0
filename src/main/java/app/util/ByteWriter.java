package app.util;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class ByteWriter {
    private byte[] buffer;
    private ByteBuffer byteBuffer;

    public ByteWriter() {
        this(0);
    }

    public ByteWriter(int i) {
        if (i <= 4) {
            i = 32;
        }
        this.buffer = new byte[i];
        this.byteBuffer = ByteBuffer.wrap(this.buffer);
    }

    private void ensureCapacity(int i) {
        if (this.byteBuffer.remaining() < i) {
            byte[] bArr = this.buffer;
            byte[] bArr2 = new byte[((bArr.length + i) * 2)];
            System.arraycopy(bArr, 0, bArr2, 0, this.byteBuffer.position());
            this.buffer = bArr2;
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

    public ByteWriter writeBytes(byte[] bArr) {
        ensureCapacity(bArr.length);
        this.byteBuffer.put(bArr);
        return this;
    }

    public ByteWriter writeShort(short s) {
        ensureCapacity(2);
        this.byteBuffer.putShort(s);
        return this;
    }

    // Writes the low 24 bits, big-endian.
    public ByteWriter writeMedium(int i) {
        ensureCapacity(3);
        this.byteBuffer.put((byte) (i >> 16));
        this.byteBuffer.putShort((short) i);
        return this;
    }

    public ByteWriter writeInt(int i) {
        ensureCapacity(4);
        this.byteBuffer.putInt(i);
        return this;
    }

    public ByteWriter writeShortPrefixed(byte[] bArr) {
        ensureCapacity(bArr.length + 2);
        this.byteBuffer.putShort((short) bArr.length);
        this.byteBuffer.put(bArr);
        return this;
    }

    public ByteWriter writeBytePrefixed(byte[] bArr) {
        ensureCapacity(bArr.length + 1);
        this.byteBuffer.put((byte) bArr.length);
        this.byteBuffer.put(bArr);
        return this;
    }

    public byte[] toByteArray() {
        byte[] bArr = new byte[this.byteBuffer.position()];
        System.arraycopy(this.buffer, 0, bArr, 0, bArr.length);
        return bArr;
    }
}
