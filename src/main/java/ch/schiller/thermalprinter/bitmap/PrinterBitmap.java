package ch.schiller.thermalprinter.bitmap;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.util.Arrays;

/**
 * Represents a Bitmap as {@link BufferedImage} of type {@link BufferedImage#TYPE_BYTE_BINARY}.
 */
public final class PrinterBitmap {

    private final int width;
    private final int height;
    private final byte[] bitmap;

    /**
     * Width must be a multiple of 8 so that every row starts on a byte boundary. The size is
     * width*height/8 bytes, for example 384 x 100 gives 4800 bytes.
     */
    public PrinterBitmap(int width, int height) {
        validateImageWidth(width);
        this.width = width;
        this.height = height;
        this.bitmap = new byte[width * height / 8];
    }

    /**
     * Wraps a byte array into a printer bitmap.
     *
     * @param bitmap an array which contains the bitmap data. The size of the arry must match <code>height * width / 8</code>. Important: The array
     *     is not copied.
     */
    public PrinterBitmap(int width, int height, byte[] bitmap) {
        validateImageWidth(width);
        // Only the byte count is checked, so any height giving the same product is accepted.
        if (width * height / 8 != bitmap.length) {
            throw new IllegalArgumentException("Bitmap size must be " + width * height / 8);
        }
        this.width = width;
        this.height = height;
        this.bitmap = bitmap;
    }

    /**
     * Deep copy constructor.
     */
    public PrinterBitmap(PrinterBitmap source) {
        this(source.width, source.height, Arrays.copyOf(source.bitmap, source.bitmap.length));
    }

    /**
     * Returns a new 'PrinterBitmap' with a copy of the actual image buffer.
     *
     * @param image the source image.
     */
    public PrinterBitmap(BufferedImage image) {
        this(image, true);
    }

    /**
     * With copy false, the bitmap and the image share one byte array, so pixel changes show in
     * both.
     */
    private PrinterBitmap(BufferedImage image, boolean copy) {
        if (image.getType() != BufferedImage.TYPE_BYTE_BINARY) {
            throw new IllegalArgumentException("Image must be 1-Bit b/w image");
        }
        validateImageWidth(image.getWidth());
        this.width = image.getWidth();
        this.height = image.getHeight();
        // Because the width is a multiple of 8, each image row packs into exactly width/8 bytes
        // with no padding, matching this class's layout.
        byte[] imageData = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
        this.bitmap = copy ? Arrays.copyOf(imageData, imageData.length) : imageData;
    }

    public static PrinterBitmap wrap(BufferedImage image) {
        return new PrinterBitmap(image, false);
    }

    private void validateImageWidth(int width) {
        if (width % 8 != 0) {
            throw new IllegalArgumentException("Width of bitmap must be multiple of 8");
        }
    }

    public int getWidth() {
        return this.width;
    }

    public int getHeight() {
        return this.height;
    }

    public void clear() {
        Arrays.fill(bitmap, (byte) 0);
    }

    /**
     * Pixels are packed most significant bit first and row by row. For example, at width 16, pixel
     * (10, 0) is byte 1 with mask 0x20. Only the array bounds limit x and y.
     */
    public boolean isSet(int x, int y) {
        int idx = y * width + x;
        int byteIdx = idx >> 3;
        int bit = idx & 0x7;
        int mask = 0x80 >> bit;
        return (bitmap[byteIdx] & mask) != 0;
    }

    public void set(int x, int y) {
        int idx = y * width + x;
        int byteIdx = idx >> 3;
        int bit = idx & 0x7;
        int mask = 0x80 >> bit;
        bitmap[byteIdx] |= mask;
    }

    public void clear(int x, int y) {
        int idx = y * width + x;
        int byteIdx = idx >> 3;
        int bit = idx & 0x7;
        int mask = 0x80 >> bit;
        bitmap[byteIdx] &= ~mask;
    }

    /**
     * Returns the backing array itself, so writes to it change this bitmap.
     */
    public byte[] getData() {
        return bitmap;
    }

    /**
     * Converts the Bitmap to a BufferedImage with type {@link BufferedImage#TYPE_BYTE_BINARY} by creating a new buffer and coping the image data.
     */
    public BufferedImage toBufferedImage() {
        // A plain array copy is enough because the new image packs its rows the same way.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_BINARY);
        byte[] imageData = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
        System.arraycopy(bitmap, 0, imageData, 0, bitmap.length);
        return image;
    }
}
