/*
 * Draws a square calibration step whose height is the current mm/mV scale and whose width follows
 * mm/s, inside a sprite of fixed millimetre size. The setters mark the sprite dirty only when the
 * value changes.
 */
package ch.schiller.thermalprinter.bitmap;

import ch.schiller.thermalprinter.PrintGeometry;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;

/**
 * Renders a 1mV calibration pulse depending on the speed and ecg dpi.
 */
public class CalibrationPulseSprite extends SpriteBase
{

   private double mmPerMilliVolt;
   private double mmPerSecond;

   public CalibrationPulseSprite(PrintGeometry geometry, double widthInMm, double heightInMm)
   {
      super(geometry, widthInMm, heightInMm);
   }

   public double getMmPerMilliVolt()
   {
      return mmPerMilliVolt;
   }

   public void setMmPerMilliVolt(double mmPerMilliVolt)
   {
      if (this.mmPerMilliVolt != mmPerMilliVolt)
      {
         this.mmPerMilliVolt = mmPerMilliVolt;
         markDirty();
      }
   }

   public double getMmPerSecond()
   {
      return mmPerSecond;
   }

   public void setMmPerSecond(double mmPerSecond)
   {
      if (this.mmPerSecond != mmPerSecond)
      {
         this.mmPerSecond = mmPerSecond;
         markDirty();
      }
   }

   @Override
   protected void drawSpriteContent(Graphics2D gfx, int scaledWidth, int height, int speed)
   {
      // The step height is mmPerMilliVolt millimetres, so it shows exactly 1 mV at the current
      // scale.
      final int pulseHeight = getGeometry().millimeterToPixelY((float) mmPerMilliVolt);
      // The step width is a tenth of the mm/s value, which is the distance covered in 100 ms (2.5
      // mm at 25 mm/s). Like the overall width, it is divided by the x scale, so the drawing uses
      // unscaled coordinates.
      final int pulseWidth = (int) (getGeometry().millimeterToPixelX((float) mmPerSecond / 10.0f, speed) / getXScale(speed));
      final int width = (int) (scaledWidth / getXScale(speed));

      // The shape spans 2 × pulseWidth around the centre. With width 100 and pulseWidth 20 it runs
      // flat from 30 to 40, is raised from 40 to 60, and runs flat again from 60 to 70.
      final int lowerY = height / 2 + pulseHeight / 2;
      final int upperY = height / 2 - pulseHeight / 2;
      final int startX = width / 2 - pulseWidth;
      final int pulseStartX = startX + (pulseWidth / 2);
      final int pulseEndX = pulseStartX + pulseWidth;
      final int endX = width / 2 + pulseWidth;

      gfx.setColor(Color.WHITE);
      gfx.setStroke(new BasicStroke(2.0f));
      gfx.drawLine(startX, lowerY, pulseStartX, lowerY);
      gfx.drawLine(pulseStartX, lowerY, pulseStartX, upperY);
      gfx.drawLine(pulseStartX, upperY, pulseEndX, upperY);
      gfx.drawLine(pulseEndX, upperY, pulseEndX, lowerY);
      gfx.drawLine(pulseEndX, lowerY, endX, lowerY);
   }
}
