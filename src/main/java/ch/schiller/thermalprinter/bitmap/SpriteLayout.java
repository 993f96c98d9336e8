package ch.schiller.thermalprinter.bitmap;

import ch.schiller.thermalprinter.PrintGeometry;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.util.ArrayList;
import java.util.List;

/**
 * Ein Layout besteht aus mehreren Sprites (Elementen, Objekten oder Labels) welches selbst beliebig positioniert
 * werden, beim rendern aber immer ueber das SpriteLayout auf die Ausgabe gebracht werden.
 *
 */
public abstract class SpriteLayout {

    private final Dimension dimension;
    private final PrintGeometry printGeometry;
    private int paperSpeed;

    private final List<SpriteBase> registeredSprites;

    public SpriteLayout(PrintGeometry printGeometry, int paperSpeed) {
        // muss hoch genung sein fuer alle (auch nachtraeglich hinzugefuegten Elemente)
        // und fuer das finale rendering, sonst werden nur beschnitten dargestellt
        int widthInPixel = printGeometry.millimeterToPixelX(printGeometry.getPageWidth(), paperSpeed);
        // The height is the print head comb width in pixels, not a value derived from millimetres.
        // It never changes afterwards.
        int heightInPixel = printGeometry.getCombWidth();
        dimension = new Dimension(widthInPixel, heightInPixel);

        this.paperSpeed = paperSpeed;
        this.printGeometry = printGeometry;
        registeredSprites = new ArrayList<>();
    }

    public int getWidth(boolean firstPage) {
        if (firstPage) {
            int paperGap = printGeometry.millimeterToPixelX(printGeometry.getPageWidth() - printGeometry.getFirstPageWidth(),
                                                            paperSpeed);
            // For example, a 100 mm page with a 90 mm first page subtracts 10 mm, converted at the
            // current speed.
            return dimension.width - paperGap;
        }
        else {
            return dimension.width;
        }
    }

    public int getHeight() {
        return dimension.height;
    }

    public int getPaperSpeed() {
        return paperSpeed;
    }

    public final PrintGeometry getPrintGeometry() {
        return printGeometry;
    }

    /**
     * Teilt dem Layout mit welche Masse es hat. Es wird nur ein Relayout ausgeloest, wenn tatsaechlich (teilweise)
     * geaenderte Masse enthalten sind.
     * 
     * @param width
     * @param paperSpeed
     */
    public void changeLayout(int width, int paperSpeed) {
        // Only the width and the speed can change here; the height stays at the comb width.
        if (dimension.width != width || this.paperSpeed != paperSpeed) {
            dimension.width = width;
            this.paperSpeed = paperSpeed;
            relayout();
        }
    }

    protected void addSprite(SpriteBase sprite) {
        registeredSprites.add(sprite);
    }

    protected void removeSprite(SpriteBase sprite) {
        registeredSprites.remove(sprite);
    }

    protected void clearSprites() {
        registeredSprites.clear();
    }

    /**
     * Rendert alle Sprites, die im angegebenen Spaltenbereich liegen, in den uebergebenen Puffer.
     * 
     * @param buffer
     * @param imageY
     * @param layoutX
     * @param numberOfCols
     */
    public void render(BitmapBuffer buffer, int imageY, int layoutX, int numberOfCols) {

        for (int spriteIdx = 0; spriteIdx < registeredSprites.size(); spriteIdx++) {
            SpriteBase sprite = registeredSprites.get(spriteIdx);

            // A sprite covers columns getX() up to, but not including, getMaxX(). Only sprites
            // touching the current column window are copied.
            if (rangesOverlap(layoutX, layoutX + numberOfCols, sprite.getX(), sprite.getMaxX(paperSpeed))) {
                // der Inhalt wird nur aktualisiert, wenn der Anfang des Sprites im gerenderten Bereich liegt,
                // damit ein Sprite nicht mitten im Zeichnen neu aufgebaut wird
                if (layoutX <= sprite.getX() && sprite.getX() < layoutX + numberOfCols) {
                    sprite.updateSpriteContent(paperSpeed);
                }

                BufferedImage spriteImage = sprite.getSpriteImage(paperSpeed);
                WritableRaster sourceRaster = spriteImage.getRaster();

                int spriteXStart = 0;
                // A sprite that started before the window is entered at the column where the
                // window begins.
                int spriteYStart = Math.max(0, layoutX - sprite.getX());
                // The layout y is flipped into buffer x. For example, height 640, y 10 and sprite
                // height 30 give 600.
                int targetXStart = getHeight() - (sprite.getY() + sprite.getHeight());
                // A sprite that starts inside the window is shifted down by its distance from the
                // window start.
                int targetYStart = imageY + Math.max(0, sprite.getX() - layoutX);
                int width = sprite.getHeight();
                // Copies at most the remaining sprite columns and never more than the window is
                // wide.
                int height = Math.min(sprite.getWidth(paperSpeed) - spriteYStart, numberOfCols);

                buffer.copyBlackPixels(sourceRaster, spriteXStart, spriteYStart, targetXStart, targetYStart, width, height);
            }
        }
    }

    private boolean rangesOverlap(int range1Start, int range1End, int range2Start, int range2End) {
        // True if the first range starts inside the second, ends inside it, or contains it
        // entirely.
        if (range1Start >= range2Start && range1Start < range2End) {
            return true;
        }

        if (range1End > range2Start && range1End <= range2End) {
            return true;
        }

        if (range2Start >= range1Start && range2End <= range1End) {
            return true;
        }

        return false;
    }

    public abstract void relayout();
}
