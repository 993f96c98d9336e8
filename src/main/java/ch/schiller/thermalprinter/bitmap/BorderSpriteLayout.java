/*
 * Places sprites at nine anchor points, one for each mix of left, center or right with top, center
 * or bottom. Sprites that share an anchor are stacked downward in the order they were added. Each
 * anchor keeps its own list in an int map keyed by both alignments. Any add or margin change
 * places every sprite again. A group's x comes from its widest sprite and its height from the sum
 * of its sprite heights, so sprites in a group share one left edge.
 */
package ch.schiller.thermalprinter.bitmap;

import ch.schiller.ecg.utils.IntMap;
import ch.schiller.thermalprinter.PrintGeometry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Renders all sprites at specific alignment points.
 */
public class BorderSpriteLayout extends SpriteLayout
{

   /**
    * Nine slots, one per anchor, keyed by LayoutEntry.locationKey.
    */
   private final IntMap<List<LayoutEntry>> layoutEntryMap = new IntMap<>(9);

   private int marginLeft;
   private int marginRight;
   private int marginTop;
   private int marginBottom;

   public BorderSpriteLayout(final PrintGeometry geometry, final int paperSpeed)
   {
      super(geometry, paperSpeed);
   }

   public void addSprite(final SpriteBase sprite,
                         final EHorizontalAlignment hAlign,
                         final EVerticalAlignment vAlign)
   {
      // Registers the sprite with the base layout; the entry below only records the anchor it
      // belongs to.
      addSprite(sprite);

      // maintain alignment information for sprites
      final LayoutEntry entry = new LayoutEntry(sprite, hAlign, vAlign);
      List<LayoutEntry> entryList = layoutEntryMap.get(entry.locationKey());
      if (entryList == null)
      {
         entryList = new ArrayList<>(1);
         layoutEntryMap.put(entry.locationKey(), entryList);
      }

      entryList.add(entry);
      // Re-places every group, not only the one just changed.
      relayout();
   }

   public void setMargin(final int top, final int right, final int bottom, final int left)
   {
      marginTop = top;
      marginBottom = bottom;
      marginRight = right;
      marginLeft = left;

      relayout();
   }

   @Override
   public void relayout()
   {
      layoutTop(EHorizontalAlignment.LEFT);
      layoutCenter(EHorizontalAlignment.LEFT);
      layoutBottom(EHorizontalAlignment.LEFT);

      layoutTop(EHorizontalAlignment.CENTER);
      layoutCenter(EHorizontalAlignment.CENTER);
      layoutBottom(EHorizontalAlignment.CENTER);

      layoutTop(EHorizontalAlignment.RIGHT);
      layoutCenter(EHorizontalAlignment.RIGHT);
      layoutBottom(EHorizontalAlignment.RIGHT);
   }

   private void layoutTop(final EHorizontalAlignment hAlign)
   {
      final int x = getStartX(hAlign, EVerticalAlignment.TOP);
      int y = marginTop;

      for (final LayoutEntry entry : getEntries(hAlign, EVerticalAlignment.TOP))
      {
         entry.getSprite().setLocation(x, y);
         y += entry.getSprite().getHeight();
      }
   }

   private void layoutCenter(final EHorizontalAlignment hAlign)
   {
      final int x = getStartX(hAlign, EVerticalAlignment.CENTER);
      // Centres the group vertically and ignores both vertical margins. With height 200 and
      // sprites 30 and 20 high, the first starts at 100 - 25 = 75 and the second at 105.
      int y = (getHeight() / 2) - (getOverallHeight(hAlign, EVerticalAlignment.CENTER) / 2);

      for (final LayoutEntry entry : getEntries(hAlign, EVerticalAlignment.CENTER))
      {
         entry.getSprite().setLocation(x, y);
         y += entry.getSprite().getHeight();
      }
   }

   private void layoutBottom(final EHorizontalAlignment hAlign)
   {
      final int x = getStartX(hAlign, EVerticalAlignment.BOTTOM);
      // The last sprite ends marginBottom above the bottom edge. With height 200, sprites 30 and
      // 20 high and margin 10, they start at 140 and 170, and the last one ends at 190.
      int y = getHeight() - getOverallHeight(hAlign, EVerticalAlignment.BOTTOM) - marginBottom;

      for (final LayoutEntry entry : getEntries(hAlign, EVerticalAlignment.BOTTOM))
      {
         entry.getSprite().setLocation(x, y);
         y += entry.getSprite().getHeight();
      }
   }

   private int getStartX(final EHorizontalAlignment hAlign,
                         final EVerticalAlignment vAlign)
   {
      switch (hAlign)
      {
         case LEFT:
            return marginLeft;

         case CENTER:
            // Centred groups ignore both horizontal margins; an odd leftover pixel is rounded
            // down.
            return (getWidth(false) - getOverallWidth(hAlign, vAlign)) / 2;

         case RIGHT:
            // The widest sprite ends at the right margin: width 500, margin 10 and widest 80 give
            // x 410. Narrower sprites share that x and end short of the margin.
            return getWidth(false) - marginRight - getOverallWidth(hAlign, vAlign);

            default:
               throw new UnsupportedOperationException(String.format("Unsupported horizontal alignment: %s", hAlign));

      }
   }

   private int getOverallWidth(final EHorizontalAlignment hAlign,
                               final EVerticalAlignment vAlign)
   {
      int width = 0;

      for (final LayoutEntry entry : getEntries(hAlign, vAlign))
      {
         // Widths are measured at the current paper speed, because sprite width depends on it.
         width = Math.max(width, entry.getSprite().getWidth(getPaperSpeed()));
      }

      return width;
   }

   private int getOverallHeight(final EHorizontalAlignment hAlign,
                                final EVerticalAlignment vAlign)
   {
      int height = 0;

      for (final LayoutEntry entry : getEntries(hAlign, vAlign))
      {
         height += entry.getSprite().getHeight();
      }

      return height;
   }

   @Nonnull
   private List<LayoutEntry> getEntries(final EHorizontalAlignment hAlign,
                                        final EVerticalAlignment vAlign)
   {
      final List<LayoutEntry> entries = layoutEntryMap.get(LayoutEntry.locationKey(hAlign, vAlign));
      // An anchor with no sprites yields an empty list, so the width and height sums come out as 0
      // and the layout loops do nothing.
      return entries != null
             ? entries
             : Collections.emptyList();
   }

   private final static class LayoutEntry
   {

      private final SpriteBase sprite;
      private final EHorizontalAlignment hAlign;
      private final EVerticalAlignment vAlign;

      LayoutEntry(final SpriteBase sprite, final EHorizontalAlignment hAlign, final EVerticalAlignment vAlign)
      {
         this.sprite = sprite;
         this.hAlign = hAlign;
         this.vAlign = vAlign;
      }

      SpriteBase getSprite()
      {
         return sprite;
      }

      EHorizontalAlignment gethAlign()
      {
         return hAlign;
      }

      EVerticalAlignment getvAlign()
      {
         return vAlign;
      }

      int locationKey()
      {
         return locationKey(hAlign, vAlign);
      }

      static int locationKey(final EHorizontalAlignment hAlign, final EVerticalAlignment vAlign)
      {
         // Horizontal ordinal in the upper bits, vertical in the low byte: LEFT/TOP is 0 and
         // CENTER/BOTTOM is (1 << 8) | 2 = 258.
         return (hAlign.ordinal() << 8) | vAlign.ordinal();
      }

   }

   public enum EHorizontalAlignment
   {
      LEFT,
      CENTER,
      RIGHT
   }

   public enum EVerticalAlignment
   {
      TOP,
      CENTER,
      BOTTOM
   }

}
