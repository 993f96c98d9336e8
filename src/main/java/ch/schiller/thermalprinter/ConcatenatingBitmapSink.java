/*
 * Collects a stream of printer bitmaps into one image, turning each bitmap a quarter turn so its
 * rows become columns, and placing the bitmaps side by side from left to right. currentColumn
 * tracks where the next bitmap starts and wraps to zero past the image width. clear resets that
 * column and blanks the whole image.
 */
package ch.schiller.thermalprinter;

import ch.schiller.thermalprinter.bitmap.BitmapUtils;
import ch.schiller.thermalprinter.bitmap.PrinterBitmap;
import ch.schiller.thermalprinter.streaming.IBitmapSink;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

public final class ConcatenatingBitmapSink implements IBitmapSink {

    private final BufferedImage buffer;
    private int currentColumn;

    public ConcatenatingBitmapSink(int width, int height) {
        this.buffer = BitmapUtils.createBitmap(width, height);
        BitmapUtils.clearBitmap(this.buffer);
    }

    /**
     * Uses the supplied image as it is, without clearing it, and starts at column 0.
     */
    public ConcatenatingBitmapSink(BufferedImage buffer) {
        this.buffer = buffer;
    }

    @Override
    public void processBitmap(PrinterBitmap bitmap) {
        Graphics2D graphics = buffer.createGraphics();
        try {
            // Rotating by -90° and then translating by -height maps a source point (x, y) to (y,
            // height - x). The bitmap's height therefore runs across the columns starting at
            // currentColumn, and its width runs up from the bottom edge.
            graphics.rotate(Math.toRadians(-90));
            graphics.translate(-buffer.getHeight(), 0);
            graphics.drawImage(bitmap.toBufferedImage(), 0, currentColumn, null);
            // Advances by the bitmap height, modulo the width. With width 1000, column 900 and
            // height 200, the part past column 999 is clipped, and the next bitmap starts at
            // column 100.
            currentColumn = (currentColumn + bitmap.getHeight()) % buffer.getWidth();
        } finally {
            graphics.dispose();
        }
    }

    public BufferedImage getBitmap() {
        return buffer;
    }

    public int getWidth() {
        return buffer.getWidth();
    }

    public int getHeight() {
        return buffer.getHeight();
    }

    public int getCurrentColumn() {
        return currentColumn;
    }

    public void clear() {
        currentColumn = 0;
        Graphics2D graphics = buffer.createGraphics();
        try {
            graphics.setColor(Color.BLACK);
            graphics.fillRect(0, 0, buffer.getWidth(), buffer.getHeight());
        } finally {
            graphics.dispose();
        }
    }

}
