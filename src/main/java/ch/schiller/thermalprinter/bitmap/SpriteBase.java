/*
 * Holds content that is sized in millimetres, placed in pixels and cached as one image per paper
 * speed. getSpriteImage allocates and draws the image for a speed on first request, and later
 * calls return it unchanged. Only updateSpriteContent redraws an image, and only after markDirty
 * has cleared the up-to-date marks. Images are stored turned by 90 degrees, with rotated and
 * scaled graphics, so that subclasses draw upright.
 */
package ch.schiller.thermalprinter.bitmap;

import ch.schiller.ecg.utils.IntMap;
import ch.schiller.ecg.utils.IntegerList;
import ch.schiller.thermalprinter.EPaperSpeed;
import ch.schiller.thermalprinter.PrintGeometry;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import javafx.geometry.Dimension2D;

/**
 * Ein Bild, dessen Inhalt vom Sprite selbst gezeichnet wird und das pro Papiergeschwindigkeit gepuffert wird. Es kann
 * beliebig positioniert werden, sobald es in einem Layout eingebettet ist, welches die Bilder zu einer Seite
 * zusammensetzt.
 *
 */
public abstract class SpriteBase {

    private final PrintGeometry geometry;

    /**
     * Pixel position in the layout: x runs along the paper feed and is compared with the rendered
     * column ranges, and y runs across the print head.
     */
    private final Point location;

    protected final Dimension2D dimensionInMm;

    // ein Puffer pro Papiergeschwindigkeit
    private final IntMap<BufferedImage> spriteMap;
    /**
     * A speed is added only after a completed draw into its image.
     */
    private final IntegerList spriteUpToDate;

    public SpriteBase(PrintGeometry geometry, double widthInMm, double heightInMm) {
        this.spriteMap = new IntMap<>(EPaperSpeed.values().length);
        this.spriteUpToDate = new IntegerList(EPaperSpeed.values().length);

        this.geometry = geometry;
        location = new Point();
        dimensionInMm = new Dimension2D(widthInMm, heightInMm);
    }

    public PrintGeometry getGeometry() {
        return geometry;
    }

    public void setLocation(int x, int y) {
        location.x = x;
        location.y = y;
    }

    public int getX() {
        return location.x;
    }

    public int getY() {
        return location.y;
    }

    public int getMaxX(int speed) {
        return location.x + getWidth(speed);
    }

    /**
     * Only the width depends on the speed, because the pixel density along the feed changes with
     * speed.
     */
    public final int getWidth(int speed) {
        return getGeometry().millimeterToPixelX((float) dimensionInMm.getWidth(), speed);
    }

    public final double getWidthInMm() {
        return dimensionInMm.getWidth();
    }

    public final int getHeight() {
        return getGeometry().millimeterToPixelY((float) dimensionInMm.getHeight());
    }

    public final double getHeightInMm() {
        return dimensionInMm.getHeight();
    }

    public BufferedImage getSpriteImage(int speed) {
        BufferedImage spriteImage = spriteMap.get(speed);
        if (spriteImage == null) {
            spriteImage = createBuffer(speed);
            spriteMap.put(speed, spriteImage);
            // A speed without an image is never marked up to date, so this call always draws the
            // fresh image.
            updateSpriteContent(speed);
        }
        return spriteImage;
    }

    /**
     * Zeichnet den Inhalt des Puffers fuer die angegebene Geschwindigkeit neu, falls dieser existiert und nicht mehr
     * aktuell ist.
     * 
     * @param paperSpeed
     */
    public void updateSpriteContent(int paperSpeed) {
        if (spriteUpToDate.contains(paperSpeed)) {
            return;
        }

        BufferedImage spriteImage = spriteMap.get(paperSpeed);
        if (spriteImage != null) {
            // The image is reused, so old content is cleared before drawing.
            BitmapUtils.clearBitmap(spriteImage);
            Graphics2D graphicsCtx = createSpriteGraphics(spriteImage, getXScale(paperSpeed));
            try {
                drawSpriteContent(graphicsCtx, spriteImage.getHeight(), spriteImage.getWidth(), paperSpeed);
            }
            finally {
                // Released even if a subclass throws; the speed then stays unmarked, and the next
                // update tries again.
                graphicsCtx.dispose();
            }
            spriteUpToDate.add(paperSpeed);
        }
    }

    private Graphics2D createSpriteGraphics(BufferedImage sprite, double xScale) {
        Graphics2D graphics = sprite.createGraphics();

        graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);

        // wir muessen um 90 Grad drehen, so dass man oben die Bildbreite hat und
        // dann nach rechts arbeiten kann
        graphics.translate(sprite.getWidth(), 0);
        // After the translate and the rotation, a drawing point (x, y) lands at image pixel
        // (imageWidth - y, x).
        graphics.rotate(Math.toRadians(90));
        graphics.scale(xScale, 1);

        return graphics;
    }

    protected double getXScale(int paperSpeed) {
        // Pixels per millimetre along the feed divided by pixels per millimetre across it; the
        // double cast keeps the fraction, e.g. 12 / 8 gives 1.5 rather than 1.
        return ((double) getGeometry().millimeterToPixelX(1f, paperSpeed)) / getGeometry().millimeterToPixelY(1f);
    }

    protected abstract void drawSpriteContent(Graphics2D graphics, int width, int height, int speed);

    protected void markDirty() {
        // Clears the marks for every speed at once.
        spriteUpToDate.clear();
    }

    private BufferedImage createBuffer(int speed) {
        int widthInPixel = getGeometry().millimeterToPixelX((float) dimensionInMm.getWidth(), speed);
        int heightInPixel = getGeometry().millimeterToPixelY((float) dimensionInMm.getHeight());
        return BitmapUtils.createBitmap(heightInPixel, widthInPixel);
    }

}
