/*
 * Byte buffer with a cursor. position is where the next read or write happens, limit is one past
 * the highest byte written, and capacity is the length of the backing array. allocate makes a
 * growable buffer that enlarges itself when written; wrapBytes copies the given bytes into a
 * fixed-size buffer that can be read or overwritten in place. Ints and shorts go through the
 * CommonUtils byte-order helpers unless bigEndian is set, and reads past limit return 0 instead of
 * throwing.
 */
package app.print.support;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class StreamBuffer {
    public boolean growable;
    public Integer position;
    public Integer limit;
    public Integer capacity;
    public boolean bigEndian;
    public byte[] buffer;

    public static StreamBuffer wrapBytes(byte[] bytes) {
        StreamBuffer buffer = new StreamBuffer();
        buffer.initFromBytes(bytes);
        return buffer;
    }

    public final void initFromBytes(byte[] bytes) {
        this.reset();
        this.growable = false;
        this.capacity = bytes.length;
        this.limit = bytes.length;
        // ByteArrayOutputStream.toByteArray returns a new array, so later writes never touch the
        // caller's bytes.
        ByteArrayOutputStream os=new ByteArrayOutputStream(this.limit);
        os.write(bytes,0,bytes.length);
        this.buffer=os.toByteArray();
        try {
            os.close();
        } catch (IOException exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Clears the cursor, the sizes and the byte order but leaves buffer as it is; both init
     * methods set buffer afterwards.
     */
    public final void reset() {
        this.growable = false;
        this.capacity = 0;
        this.position = 0;
        this.limit = 0;
        this.bigEndian = false;
    }

    public static StreamBuffer allocate(Integer capacity) {
        StreamBuffer buffer = new StreamBuffer();
        buffer.initWithCapacity(capacity);
        return buffer;
    }

    public final void initWithCapacity(Integer capacity) {
        this.reset();
        this.growable = true;
        this.capacity = capacity;
        this.buffer = new byte[capacity];
    }

    public byte[] toArray() {
        // Copies bytes 0 up to limit, not up to position, so bytes beyond a backward seek are
        // still included.
        return this.copyRange(0, this.limit);
    }

    public boolean isAtEnd() {
        return this.position >= this.limit;
    }

    /**
     * Returns null when offset + size passes limit; otherwise returns a new array.
     */
    public byte[] copyRange(int offset, int size) {
        if (offset + size > this.limit) {
            return null;
        } else {
            byte[] range = new byte[size];
            System.arraycopy(this.buffer, offset, range, 0, size);
            return range;
        }
    }

    public void updateLimit() {
        if (this.position > this.limit) {
            this.limit = this.position;
        }
    }

    public boolean grow(int increment) {
        // New size is (capacity + increment) / 4 * 8, roughly double, and at least capacity +
        // increment. For example, capacity 18 with increment 128 gives 146 / 4 * 8 = 288. Only
        // the first limit bytes are kept.
        int n = Math.max(((this.capacity + increment) / 4) * 8, this.capacity + increment);
        byte[] ndata = new byte[n];
        // position is left unchanged, and grow always reports success.
        System.arraycopy(this.buffer, 0, ndata, 0, this.limit);

        this.capacity = n;
        this.buffer = ndata;
        return true;
    }

    public enum SeekOrigin {
        IC_STREAM_BUFFER_SEEK_BEGIN,
        IC_STREAM_BUFFER_SEEK_CUR,
        IC_STREAM_BUFFER_SEEK_END,
    }

    /**
     * The result is not bounds-checked. A position past limit makes reads return 0, and a later
     * write there raises limit to it through updateLimit. SEEK_END with offset -4 puts the cursor
     * on the last four bytes written.
     */
    public int seek(SeekOrigin type, int offset) {

        switch (type) {
            case IC_STREAM_BUFFER_SEEK_BEGIN:
                this.position = 0;
                this.position += offset;
                break;
            case IC_STREAM_BUFFER_SEEK_CUR:
                this.position += offset; // seek to [position + offset]
                break;
            case IC_STREAM_BUFFER_SEEK_END:
                this.position = this.limit; // seek to [length + offset]
                this.position += offset;
                break;
            default:
                break;
        }
        return this.position;
    }

    public void setBigEndian(boolean bigEndian) {
        this.bigEndian = bigEndian;
    }

    public void skip(int count) {
        this.position += count; // seek to [position + offset]
    }

    /**
     * Returns the byte as a value from 0 to 255, so a 0 can be real data or the end of the buffer;
     * isAtEnd tells the two apart.
     */
    public int readByte() {
        if (this.isAtEnd()) {
            return 0;
        }

        byte v = this.buffer[this.position];
        this.position += 1;
        return (v & 0xFF);
    }

    public int readInt() {
        // With fewer than four bytes left, it returns 0 and leaves position unchanged.
        if (this.position + 4 > this.limit) {
            return 0;
        }
        // The bytes are combined with the first byte highest. When bigEndian is false, the result
        // then goes through CommonUtils.reverseBytes.
        int vl = this.buffer[this.position];// 读第1个字节
        int v = (vl & 0xFF);
        vl = this.buffer[this.position + 1];// 读第2个字节
        v = ((v << 8) | (vl & 0xFF));
        vl = this.buffer[this.position + 2];// 读第3个字节
        v = ((v << 8) | (vl & 0xFF));
        vl = this.buffer[this.position + 3];// 读第4个字节
        v = ((v << 8) | (vl & 0xFF));
        v = (this.bigEndian) ? v : CommonUtils.reverseBytes(v);
        this.position += 4;
        return v;
    }

    public int readShort() {
        if (this.position + 2 > this.limit) {
            return 0;
        }

        int vl = this.buffer[this.position];
        int v = (vl & 0xFF);
        vl = this.buffer[this.position + 1];
        v = ((v << 8) | (vl & 0xFF));
        v = (this.bigEndian) ? v : CommonUtils.swapBytes16(v);
        this.position += 2;
        // The mask keeps the result between 0 and 65535, whatever the swap returns.
        return (v & 0xFFFF);
    }

    public int readBytes(byte[] buffer, Integer count) {
        // Copies min(count, limit - position) bytes to the start of the given array, which must be
        // at least that long. Returns 0 when nothing is left.
        int read = this.limit - this.position;
        if (read > count) {
            read = count;
        }
        if (read <= 0) {
            return 0;
        }

        int i = this.position;
        while (i < this.position + read) {
            buffer[i - this.position] = this.buffer[i];
            i++;
        }

        this.position += read;
        return read;
    }

    // write byte
    public int writeByte(byte _byte) {
        // Growth starts once position + 1 reaches capacity, so writing the last slot already grows
        // the array. In toBmpBytes, the 18th header byte of an 18-byte buffer calls grow(128). A
        // wrapped buffer is not growable, so such a write returns 0 and stores nothing.
        if ((this.position + 1) >= this.capacity) {
            if (!growable || !this.grow(128)) {
                return 0;
            }
        }

        this.buffer[this.position] = _byte;
        this.position += 1;
        this.updateLimit();
        return 1;
    }

    public int writeBytes(byte[] bytes) {
        int length = bytes.length;

        // An empty array also enters this branch; on a growable buffer it grows by 0 and returns
        // 0.
        if (length <= 0 || ((this.position + length) >= this.capacity)) {
            if (!this.growable) {
                return 0;
            }
            if (!this.grow(length)) {
                return 0;
            }
        }

        for (int i = 0; i < length; i++) {
            this.buffer[this.position + i] = bytes[i];
        }

        this.position += length;
        this.updateLimit();
        return length;
    }

    public int writeInt(int value) {
        if ((this.position + 4) >= this.capacity) {
            if (!this.growable || !this.grow(128)) {
                return 0;
            }
        }

        int v = value;
        if (!this.bigEndian) {
            v = CommonUtils.reverseBytes(v);
        }

        this.buffer[this.position] = (byte) ((v & 0xFF000000) >> 24);
        this.buffer[this.position + 1] = (byte) ((v & 0xFF0000) >> 16);
        this.buffer[this.position + 2] = (byte) ((v & 0xFF00) >> 8);
        this.buffer[this.position + 3] = (byte) (v & 0xFF);


        this.position += 4;
        this.updateLimit();
        return 4;
    }

    public int writeShort(short value) {
        if ((this.position + 2) >= this.capacity) {
            if (!this.growable || !this.grow(128)) {
                return 0;
            }
        }

        int v = (value & 0xFFFF);
        if (!this.bigEndian) {
            v = CommonUtils.swapBytes16(value);
        }

        this.buffer[this.position] = (byte) ((v & 0xFF00) >> 8);
        this.buffer[this.position + 1] = (byte) (v & 0xFF);

        this.position += 2;
        this.updateLimit();
        return 2;
    }

    public void clear() {
        // Keeps the array and its capacity, so the buffer can be refilled without reallocating.
        this.limit = 0;
        this.position = 0;
    }

    public int getPosition() {
        return this.position;
    }

    public int getLimit() {
        return this.limit;
    }
}
