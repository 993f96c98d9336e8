package ch.schiller.thermalprinter.streaming;

import ch.schiller.thermalprinter.bitmap.PrinterBitmap;

/**
 * Interface for all printer bitmap consumers.
 */
@FunctionalInterface
public interface IBitmapSink {
    /**
     * Processes the given printer bitmap.
     *
     * @param bitmap the bitmap to process
     */
    void processBitmap(PrinterBitmap bitmap);
}
