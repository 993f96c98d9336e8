/*
 * Builds the fixed background of a printed page. It keeps the scale, the page index and two status
 * flags, turns them into text, and passes that text to abstract setters that subclasses fill in.
 * Setting mm/mV or mm/s forwards the value to the calibration pulse and rebuilds the resolution
 * text, while the simulation and lead-off flags rebuild the info text only when they change. Lead
 * names and the pulse sit in a separate layout, which relayout arranges for the current page and
 * render draws before this layout's own sprites. Page index 1 or lower counts as a first page and
 * gets the pulse; later pages drop it and move the lead names left.
 */
package ch.schiller.thermalprinter.bitmap;

import ch.schiller.commons.I18N;
import ch.schiller.commons.Strings;
import ch.schiller.ecg.data.ISignal;
import ch.schiller.thermalprinter.PrintGeometry;

import java.awt.Font;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Holds most information objects of the printed paper.
 *
 */
abstract class AbstractBackgroundLayout extends SpriteLayout
{

   /**
    * Font heights in millimetres, turned into pixel sizes by getFontWithStyle.
    */
   static final float FONT_SIZE = 3.0f;
   static final float FONT_SIZE_SMALL = 2.5f;
   /**
    * Keeps at most one decimal, so 10.0 prints as "10" and 12.5 as "12.5".
    */
   static final NumberFormat NUMBER_FORMAT = new DecimalFormat("0.#");
   static final DateTimeFormatter DEFAULT_DATE_FORMATTER = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm");

   private boolean simulationData;
   private boolean leadOff;
   private double mmPerMV;
   private double mmPerSecond;
   private int pageIdx;
   /**
    * Holds the lead-name sprites and, on first pages, the calibration pulse, apart from the
    * subclass sprites, so relayout can add or drop the pulse without touching them.
    */
   private final UnmanagedSpriteLayout leadInfoLayout;
   /**
    * Tracks exactly the lead-name sprites now in leadInfoLayout, so setSignals can remove them
    * before it adds new ones.
    */
   private final List<TextSprite> leadTexts = new ArrayList<>();
   private final CalibrationPulseSprite pulseSprite;
   private DateTimeFormatter dateTimeFormatter = DEFAULT_DATE_FORMATTER;

   AbstractBackgroundLayout(final PrintGeometry printGeometry, final int paperSpeed)
   {
      super(printGeometry, paperSpeed);
      leadInfoLayout = new UnmanagedSpriteLayout(printGeometry, paperSpeed);

      // The pulse frame is 12 mm wide and 40 mm high and sits at x 0. Its top is 20 mm (half its
      // height) above mid page, so its middle lines up with the middle of the page.
      pulseSprite = new CalibrationPulseSprite(printGeometry, 12, 40);
      pulseSprite.setLocation(0, getPrintGeometry().millimeterToPixelY((getPrintGeometry().getPageHeight() / 2.0f) - 20.0f));
   }

   public void updateTime()
   {
      // Uses the formatter current at the time of the call, so the shown text follows any
      // formatter set later.
      setDateTime(LocalDateTime.now().format(dateTimeFormatter));
   }

   public void updateResolutionSprite()
   {
      // For example, mmPerMV 10 and mmPerSecond 25 give "10 mm/mV, 25 mm/s".
      setResolutionText(String.format("%s mm/mV, %s mm/s",
                                      NUMBER_FORMAT.format(mmPerMV),
                                      NUMBER_FORMAT.format(mmPerSecond)));
   }

   private void updateInfoSprite()
   {
      // One entry per flag; with both set the texts are joined by a comma, simulation first.
      final List<String> infoStrings = new ArrayList<>(2);
      if (simulationData)
      {
         infoStrings.add(I18N.translate(AbstractBackgroundLayout.class, "OnlineBackgroundLayout.SimulationData"));
      }
      if (leadOff)
      {
         infoStrings.add(I18N.translate(AbstractBackgroundLayout.class, "OnlineBackgroundLayout.LeadOff"));
      }

      setInfoText(Strings.join(infoStrings, ","));
   }

   public abstract void setDateTime(String dateTime);

   public abstract void setPatientInfoText(String text);

   public abstract void setResolutionText(String text);

   public abstract void setHeartRate(int heartRate);

   public abstract void setFilterInfo(String filterInfo);

   public abstract void setDeviceInfoText(String text);

   public abstract void setInfoText(String text);

   public abstract void setPatientId(String patientId);

   public abstract void setPatientName(String patientName);

   public abstract void setTechnicianInfo(String technicianInfo);

   public abstract void setCompanyAddress(String companyAddress);

   Font getFontWithStyle(final float fontSize, int style)
   {
      // The millimetre size becomes a pixel height through the vertical resolution, and deriveFont
      // takes that pixel height as the point size.
      final float pointSize = getPrintGeometry().millimeterToPixelY(fontSize);
      return PrinterGraphicsContext.DEFAULT_FONT.deriveFont(style, pointSize);
   }

   public void setPageIdx(final int pageIdx)
   {
      this.pageIdx = pageIdx;
   }

   public void setDateTimeFormatter(final DateTimeFormatter dateTimeFormatter)
   {
      // A null formatter throws at once, naming the parameter; otherwise the date text is redrawn
      // straight away with the new pattern.
      this.dateTimeFormatter = Objects.requireNonNull(dateTimeFormatter, "dateTimeFormatter");
      updateTime();
   }

   public DateTimeFormatter getDateTimeFormatter()
   {
      return dateTimeFormatter;
   }

   public int getPageIdx()
   {
      return pageIdx;
   }

   public void setMmPerMV(final double mmPerMV)
   {
      this.mmPerMV = mmPerMV;
      // The pulse marks itself dirty only when the value differs, but the resolution text below is
      // rebuilt on every call.
      pulseSprite.setMmPerMilliVolt(mmPerMV);
      updateResolutionSprite();
   }

   public double getMmPerMV()
   {
      return mmPerMV;
   }

   public void setMmPerSecond(final double mmPerSecond)
   {
      this.mmPerSecond = mmPerSecond;
      pulseSprite.setMmPerSecond(mmPerSecond);
      updateResolutionSprite();
   }

   public double getMmPerSecond()
   {
      return mmPerSecond;
   }

   public void markSimulationData(final boolean simulationData)
   {
      // An unchanged flag returns early, so the info text is not rebuilt.
      if (this.simulationData == simulationData)
      {
         return;
      }
      this.simulationData = simulationData;
      updateInfoSprite();
   }

   public boolean isSimulationData()
   {
      return simulationData;
   }

   public void markLeadOffData(final boolean leadOff)
   {
      if (this.leadOff == leadOff)
      {
         return;
      }

      this.leadOff = leadOff;
      updateInfoSprite();
   }

   public boolean isLeadOffData()
   {
      return leadOff;
   }

   public void setSignals(final List<ISignal> signals)
   {
      final Font leadFont = getFontWithStyle(FONT_SIZE, Font.PLAIN);
      // Removes the previous names from both the layout and the tracking list, so repeated calls
      // replace the text instead of stacking it.
      leadInfoLayout.removeAll(leadTexts);
      leadTexts.clear();

      for (int signalIdx = 0; signalIdx < signals.size(); ++signalIdx)
      {
         // Spreads the leads evenly over the height: with 3 signals and a 400 px layout the step
         // is 400 / 4 = 100, giving baselines 100, 200 and 300; integer division drops any
         // remainder. Each text is then placed 5 mm above its baseline.
         final int baseLine = (leadInfoLayout.getHeight() / (signals.size() + 1)) * (signalIdx + 1);
         final TextSprite textSprite = new TextSprite(getPrintGeometry(),
                                                      10,
                                                      TextSprite.EAlignment.Left,
                                                      leadFont);
         // The 15 mm x matches relayout's first-page position; relayout sets the x of these
         // sprites again and keeps their y.
         textSprite.setLocation(getPrintGeometry().millimeterToPixelX(15.0f, getPaperSpeed()),
                                baseLine - getPrintGeometry().millimeterToPixelY(5.0f));
         textSprite.setText(signals.get(signalIdx).getDisplayName());
         leadInfoLayout.add(textSprite);
         leadTexts.add(textSprite);
      }
   }

   /**
    * On pages after the first the ECG may start at any x. On a first page it may start only right
    * of the pulse's end, so a pulse at x 0 that is 100 px wide lets the ECG begin at layoutX 101.
    */
   public boolean shouldRenderEcg(final int layoutX)
   {
      // only in case that we are not on the first page we start directly at layout X = 0
      return pageIdx > 1 || layoutX > (pulseSprite.getX() + pulseSprite.getWidth(getPaperSpeed()));
   }

   @Override
   public final void relayout()
   {
      // Resizes the lead layout to this layout's width before any sprite is placed in it.
      leadInfoLayout.changeLayout(getWidth(false), getPaperSpeed());

      if (pageIdx <= 1)
      {
         // Removing the pulse before adding it keeps exactly one copy, however often relayout
         // runs.
         leadInfoLayout.removeAll(Collections.singletonList(pulseSprite));
         leadInfoLayout.add(pulseSprite);

         final int x = getPrintGeometry().millimeterToPixelX(15.0f, getPaperSpeed());
         leadTexts.forEach((sprite) -> sprite.setLocation(x, sprite.getY()));
      }
      else
      {
         // Pages after the first have no pulse, so the lead names move in to 5 mm.
         leadInfoLayout.removeAll(Collections.singletonList(pulseSprite));

         final int x = getPrintGeometry().millimeterToPixelX(5.0f, getPaperSpeed());
         leadTexts.forEach((sprite) -> sprite.setLocation(x, sprite.getY()));
      }

      // Subclasses place their own sprites last, after the lead layout is set.
      relayoutSprites();
   }

   protected abstract void relayoutSprites();

   @Override
   public void render(final BitmapBuffer buffer, final int imageY, final int layoutX, final int numberOfCols)
   {
      // render lead-infos first if there are any
      leadInfoLayout.render(buffer, imageY, layoutX, numberOfCols);
      super.render(buffer, imageY, layoutX, numberOfCols);
   }

}
