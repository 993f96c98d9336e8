/*
 * Creates and clears 1-bit-per-pixel BufferedImages; a bitmap from createBitmap starts with every
 * byte set to zero.
 */
package ch.schiller.thermalprinter.bitmap;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.util.Arrays;

public final class BitmapUtils
{

   private BitmapUtils()
   {
   }

   public static BufferedImage createBitmap(final int width, final int height)
   {
      final BufferedImage bitmap = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_BINARY);
      clearBitmap(bitmap);
      return bitmap;
   }

   public static void clearBitmap(final BufferedImage bitmap)
   {
      // use internal storage to clear image
      final byte[] imageData = ((DataBufferByte) bitmap.getRaster().getDataBuffer()).getData();
      Arrays.fill(imageData, (byte) 0);
   }

}
