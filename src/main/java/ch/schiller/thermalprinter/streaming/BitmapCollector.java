/*
 * Keeps a private copy of each bitmap it receives, so the caller may reuse its buffer.
 */
package ch.schiller.thermalprinter.streaming;

import ch.schiller.thermalprinter.bitmap.PrinterBitmap;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper class collecting copies of the printer bitmaps it receives.
 */
public class BitmapCollector implements IBitmapSink {
    private final List<PrinterBitmap> bitmaps = new ArrayList<>();

    @Override
    public void processBitmap(PrinterBitmap bitmap) {
        bitmaps.add(new PrinterBitmap(bitmap));
    }

    public PrinterBitmap[] getBitmaps() {
        // Bitmaps come back in the order they arrived.
        return bitmaps.toArray(new PrinterBitmap[bitmaps.size()]);
    }
}
