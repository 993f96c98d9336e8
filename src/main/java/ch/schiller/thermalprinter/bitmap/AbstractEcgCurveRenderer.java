/*
 * Holds what one ECG trace needs for drawing: its signal, baseline, vertical dpi, scale in mm per
 * mV and stroke size. Subclasses do the drawing through render. Only the scale and the stroke size
 * can change after construction; signal, baseline and dpi stay fixed.
 */
package ch.schiller.thermalprinter.bitmap;

import ch.schiller.ecg.data.ISignal;
import ch.schiller.ecg.data.sample.ISampleList;

/**
 * The abstract base of an ECG curve renderer.
 *
 */
public abstract class AbstractEcgCurveRenderer
{

   /**
    * Default stroke size of 2 in each direction, kept until setLineWidth or setLineHeight changes
    * it.
    */
   public static final int DEFAULT_ECG_LINE_WIDTH = 2;
   public static final int DEFAULT_ECG_LINE_HEIGHT = 2;

   private final ISignal signal;
   private final int baseLine;
   private final int dpiY;
   /**
    * Unlike the signal, baseline and dpi, the scale can be changed later through its setter.
    */
   private double mmPerMilliVolt;
   private int lineWidth = DEFAULT_ECG_LINE_WIDTH;
   private int lineHeight = DEFAULT_ECG_LINE_HEIGHT;

   public AbstractEcgCurveRenderer(final ISignal signal, final int baseLine, final double mmPerMilliVolt, final int dpiY)
   {
      this.signal = signal;
      this.baseLine = baseLine;
      this.dpiY = dpiY;
      this.mmPerMilliVolt = mmPerMilliVolt;
   }

   public double getMmPerMilliVolt()
   {
      return mmPerMilliVolt;
   }

   public void setMmPerMilliVolt(final double mmPerMilliVolt)
   {
      this.mmPerMilliVolt = mmPerMilliVolt;
   }

   public int getLineWidth()
   {
      return lineWidth;
   }

   public void setLineWidth(final int lineWidth)
   {
      this.lineWidth = lineWidth;
   }

   public int getLineHeight()
   {
      return lineHeight;
   }

   public void setLineHeight(final int lineHeight)
   {
      this.lineHeight = lineHeight;
   }

   public ISignal getSignal()
   {
      return signal;
   }

   public int getDpiY()
   {
      return dpiY;
   }

   public int getBaseLine()
   {
      return baseLine;
   }

   public abstract void render(final BitmapBuffer buffer, final int layoutY, final ISampleList renderData);

}
