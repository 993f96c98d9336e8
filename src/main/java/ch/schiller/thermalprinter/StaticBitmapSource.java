/*
 * Serves a fixed list of bitmaps by index. The list is copied at construction, so later changes to
 * the caller's list do not show here. After discard the list is emptied and every read of count or
 * bitmap throws IllegalStateException.
 */
package ch.schiller.thermalprinter;

import ch.schiller.thermalprinter.bitmap.PrinterBitmap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Bitmap source with static bitmaps.
 */
public final class StaticBitmapSource implements IBitmapSource {
    private final List<PrinterBitmap> bitmaps;
    private boolean discarded;


    public StaticBitmapSource(PrinterBitmap... bitmaps) {
        this(Arrays.asList(bitmaps));
    }

    public StaticBitmapSource(List<PrinterBitmap> bitmaps) {
        this.bitmaps = new ArrayList<>(bitmaps);
    }

    @Override
    public int getCount() {
        checkDiscarded();
        return bitmaps.size();
    }

    @Override
    public PrinterBitmap getBitmap(int index) {
        checkDiscarded();
        // An index outside 0..getCount()-1 throws the list's IndexOutOfBoundsException.
        return bitmaps.get(index);
    }

    private void checkDiscarded() {
        if (discarded) {
            throw new IllegalStateException("Bitmap source already discarded");
        }
    }

    @Override
    public void discard() {
        // Calling discard again just clears an already empty list.
        bitmaps.clear();
        discarded = true;
    }
}
