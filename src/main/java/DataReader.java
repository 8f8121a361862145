/**
 * Reads numbers and strings from the bytes of one resource. position is the absolute offset of
 * the next byte and may be set freely; numbers are big-endian, as java.io.DataInputStream reads
 * them.
 */
public final class DataReader {

    /** Absolute offset of the next byte to read. */
    public int position;
    /**
     * Reads do not check bounds: reading past the end throws ArrayIndexOutOfBoundsException.
     */
    private final byte[] data;

    public DataReader(byte[] data) {
        this.data = data;
    }

    /**
     * Reads the next byte as a number from 0 to 255.
     */
    public int read() {
        // & 0xff makes byte 0xFF read as 255, not -1.
        return data[position++] & 0xff;
    }

    public byte readByte() {
        return data[position++];
    }

    public short readShort() {
        // The cast keeps the sign: bytes FF FE read as -2.
        return (short) (read() << 8 | read());
    }

    public int readInt() {
        // Bytes 00 00 01 02 read as 258.
        return read() << 24 | read() << 16 | read() << 8 | read();
    }

    /**
     * Reads an unsigned 16-bit length, then that many bytes, one character each (ISO-8859-1).
     */
    public String readString() {
        // The length ranges from 0 to 65535.
        int length = read() << 8 | read();
        char[] chars = new char[length];
        for (int i = 0; i < length; i++) {
            chars[i] = (char) read();
        }
        return new String(chars);
    }

    /**
     * Moves position forward by count bytes.
     */
    public void skip(int count) {
        // Can move past the end; the next read then throws.
        position += count;
    }
}
