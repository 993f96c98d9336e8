/*
 * Stand-in for the maker's commons module (ch.schiller.commons.io), which is not available here.
 */
package ch.schiller.commons.io;

public final class ByteUtils {

    private ByteUtils() {
    }

    public static int toIntBigEndian(byte[] data) {
        return toIntBigEndian(data, 0);
    }

    /**
     * Reads four bytes from the offset, most significant first.
     */
    public static int toIntBigEndian(byte[] data, int offset) {
        return ((data[offset] & 0xFF) << 24)
                | ((data[offset + 1] & 0xFF) << 16)
                | ((data[offset + 2] & 0xFF) << 8)
                | (data[offset + 3] & 0xFF);
    }

    public static byte[] toBytesBigEndian(int value) {
        return toBytesBigEndian(value, new byte[4], 0);
    }

    /**
     * Writes the four bytes of the value into the array at the offset, most significant first.
     */
    public static byte[] toBytesBigEndian(int value, byte[] target, int offset) {
        target[offset] = (byte) (value >>> 24);
        target[offset + 1] = (byte) (value >>> 16);
        target[offset + 2] = (byte) (value >>> 8);
        target[offset + 3] = (byte) value;
        return target;
    }
}
