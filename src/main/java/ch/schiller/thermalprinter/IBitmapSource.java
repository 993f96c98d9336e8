/*
 * Indexed source of printer bitmaps, with a page count, a per-page fetch that can be interrupted,
 * and discard.
 */
package ch.schiller.thermalprinter;

import ch.schiller.thermalprinter.bitmap.PrinterBitmap;

public interface IBitmapSource {
    
    int getCount();
    
    PrinterBitmap getBitmap(int pageIndex) throws InterruptedException;
    
    void discard();
    
}
