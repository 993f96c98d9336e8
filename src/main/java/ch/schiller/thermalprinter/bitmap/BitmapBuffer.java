package ch.schiller.thermalprinter.bitmap;

import ch.schiller.thermalprinter.streaming.IBitmapSink;

import java.awt.image.Raster;
import java.util.Arrays;

/**
 * Manages one or multiple bitmaps.<br>
 * The bitmaps buffer <code>print</code> commands and {@link PrinterBitmap#clear() clear} the bitmap automatically.
 *
 */
public final class BitmapBuffer
{

   /**
    * Passed as a bit count, not a count: 1 << 2 gives four buffers.
    */
   private static final int DEFAULT_BUFFER_COUNT = 2;

   /**
    * Masking wraps indices around the ring; it works because the buffer count is always a power of
    * two, e.g. 2 bits give 4 buffers and mask 3.
    */
   private final int bufferMask;
   private final PrinterBitmap[] buffers;
   private final int bufferWidth;
   private final int bufferHeight;
   private final IBitmapSink bitmapSink;
   private int currentColIdx;

   // changes on writing
   int startBufferIdx;

   /**
    * Creates a new bitmap with four image buffers.
    *
    * @param bufferWidth The width of a single buffer.
    * @param columnCount The number of columns in each buffer.
    */
   public BitmapBuffer(final int bufferWidth, final int columnCount, final IBitmapSink bitmapSink)
   {
      this(bufferWidth, columnCount, DEFAULT_BUFFER_COUNT, bitmapSink);
   }

   /**
    * Creates a new bitmap with multiple images.
    *
    * @param bufferWidth The width of a single buffer.
    * @param columnCount The number of columns in each buffer.
    * @param bufferIdxBitCount The number of bits used for image indexing.<br>
    *           Defines the number of images to create ({@code 2^bufferIdxBitCount}).
    */
   public BitmapBuffer(final int bufferWidth,
                       final int columnCount,
                       final int bufferIdxBitCount,
                       final IBitmapSink bitmapSink)
   {
      this.bufferWidth = bufferWidth;
      // A buffer's height is its column count along the paper feed.
      this.bufferHeight = columnCount;
      this.bitmapSink = bitmapSink;
      buffers = new PrinterBitmap[1 << bufferIdxBitCount];
      bufferMask = (1 << bufferIdxBitCount) - 1;

      for (int idx = 0; idx < buffers.length; ++idx)
      {
         buffers[idx] = new PrinterBitmap(bufferWidth, columnCount);
      }
   }

   /**
    * @return How many multiple bitmaps are allocated.
    */
   public int getImageCount()
   {
      return buffers.length;
   }

   /**
    * @return The width of a single printer image.
    */
   public int getBufferWidth()
   {
      return bufferWidth;
   }

   /**
    * @return How many columns does a single image have.
    */
   public int getColumnCountPerImage()
   {
      return bufferHeight;
   }

   /**
    * @return How many columns can be buffered at most.
    */
   public int getColumnCount()
   {
      return bufferHeight * buffers.length;
   }

   /**
    * Maps a column counted from the oldest buffer to a ring slot; with 100 columns per buffer,
    * start 3 and mask 3, column 150 maps to slot 0.
    */
   private int getBufferIdx(final int columnIdx)
   {
      return ((startBufferIdx
               + (columnIdx / bufferHeight))
              & bufferMask);
   }

   /**
    * Commits image data and prints it if necessary.
    *
    * @param columnCount How many columns of image data are committed.
    */
   public void commitColumns(final int columnCount)
   {
      // Every buffer filled completely is sent to the sink; currentColIdx 80 plus 250 columns at
      // 100 per buffer sends 3 buffers and keeps 30.
      final int commitBuffers = (currentColIdx + columnCount) / bufferHeight;
      if (commitBuffers > 0)
      {
         for (int idx = 0; idx < commitBuffers; ++idx)
         {
            final PrinterBitmap bufferToProcess = getBuffer(idx);
            bitmapSink.processBitmap(bufferToProcess);
            // Cleared after sending because the slot is reused for later columns.
            bufferToProcess.clear();
         }

         startBufferIdx = (startBufferIdx + commitBuffers) & bufferMask;
      }

      currentColIdx = (currentColIdx + columnCount - (commitBuffers * bufferHeight));
   }

   /**
    * Flushes a single buffer to the sink if necessary.<br>
    * A copy of the filled columns is sent, and the image buffer is cleared for later use.
    */
   public void flush()
   {
      if (currentColIdx == 0)
      {
         // nothing to do
         return;
      }

      // Sends a copy holding only the first currentColIdx columns; the byte count truncates unless
      // width times columns is a multiple of 8, e.g. 832 * 30 / 8 = 3120.
      final PrinterBitmap bufferToProcess = getBuffer(0);
      final PrinterBitmap flushee = new PrinterBitmap(bufferToProcess.getWidth(),
                                                      currentColIdx,
                                                      Arrays.copyOf(bufferToProcess.getData(),
                                                                    ((bufferToProcess.getWidth()
                                                                      * currentColIdx) / Byte.SIZE)));
      bitmapSink.processBitmap(flushee);
      // Cleared as in commitColumns, because the slot is reused once the writes wrap around.
      bufferToProcess.clear();
      // The partly filled buffer is skipped, so the next writes start at the next slot.
      startBufferIdx = (startBufferIdx + 1) & bufferMask;
      currentColIdx = 0;
   }

   public void copyBlackPixels(final Raster source,
                               final int sx,
                               final int sy,
                               final int tx,
                               final int ty,
                               final int w,
                               final int h)
   {
      // ty is relative to the current column; columns beyond the ring wrap through the mask.
      for (int sourceY = sy, targetY = currentColIdx + ty; sourceY < sy + h; ++sourceY, ++targetY)
      {
         final PrinterBitmap target = getBitmap(targetY);
         final int columnInTarget = targetY % bufferHeight;
         for (int sourceX = sx, targetX = tx; sourceX < sx + w; ++sourceX, ++targetX)
         {
            final int sample = source.getSample(sourceX, sourceY, 0);
            // Zero samples never clear a pixel, so overlapping draws combine.
            if (sample != 0)
            {
               target.set(targetX, columnInTarget);
            }
         }
      }
   }

   public void paintLine(final int y,
                         final int width,
                         final int startX,
                         final int endX,
                         final boolean extendHorizontalThickness)
   {
      // A horizontal thickness of width gives width pixels in total; otherwise the line is one
      // pixel thick.
      paintLine(y,
                width,
                extendHorizontalThickness
                ? width
                : 1,
                startX,
                endX);
   }

   public void paintLine(final int y,
                         final int widthY,
                         final int widthX,
                         final int startX,
                         final int endX)
   {
      // the x-axis of the buffer is mirrored
      int x1 = (bufferWidth - 1) - startX;
      // With width 832, startX 0 becomes 831.
      int x2 = (bufferWidth - 1) - endX;

      if (x1 > x2)
      {
         final int tmp = x1;
         x1 = x2;
         x2 = tmp;
      }

      // The loop excludes x2, so shifting x1 by widthX still paints widthX pixels when startX
      // equals endX.
      x1 -= widthX;

      // left and right should be in range
      if ((x1 < 0 && x2 < 0)
          || (x1 >= bufferWidth && x2 >= bufferWidth))
      {
         return;
      }

      // make sure that the x-axis is aligned properly
      x1 = Math.max(0, Math.min(x1, bufferWidth - 1));
      x2 = Math.max(0, Math.min(x2, bufferWidth - 1));

      // Capped at the ring's total columns so rows never run past the last buffer.
      final int maxY = Math.min(currentColIdx + y + widthY, getColumnCount());

      for (int ycoord = currentColIdx + y; ycoord < maxY; ++ycoord)
      {
         final PrinterBitmap target = getBitmap(ycoord);
         final int columnInTarget = ycoord % bufferHeight;
         for (int x = x1; x < x2; ++x)
         {
            target.set(x, columnInTarget);
         }
      }
   }

   public void paintDottedLine(
                               final int y,
                               final int width,
                               final int startX,
                               final int endX)
   {
      boolean print = true;
      // Dash and gap both have length width; width 2 from 0 to 10 paints 0-2, 4-6 and 8-10, and
      // the last dash may reach up to width past endX.
      for (int i = startX; i <= endX; i += width)
      {
         if (print)
         {
            paintLine(y,
                      width,
                      i,
                      i + width,
                      false);
         }

         print = !print;
      }
   }

   private PrinterBitmap getBitmap(final int columnIdx)
   {
      return buffers[getBufferIdx(columnIdx)];
   }

   PrinterBitmap getBuffer(final int bufferIdx)
   {
      return buffers[(startBufferIdx + bufferIdx) & bufferMask];
   }

   PrinterBitmap getBufferRawIndex(final int rawBufferIdx)
   {
      return buffers[rawBufferIdx];
   }

}
