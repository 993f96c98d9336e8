/*
 * Renders one line of text into a sprite whose height comes from the font's line height. Each
 * setter marks the sprite dirty, so every cached paper-speed image is redrawn on its next update.
 * Drawing places the text by alignment, allowing for the sprite's horizontal scale. It switches to
 * a fallback font for runs of characters the main font cannot show.
 */
package ch.schiller.thermalprinter.bitmap;

import ch.schiller.commons.Strings;
import ch.schiller.thermalprinter.PrintGeometry;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.font.TextAttribute;
import java.awt.image.BufferedImage;
import java.text.AttributedString;

/**
 * Text Element
 *
 */
public class TextSprite extends SpriteBase {

    /**
     * Supplies a Graphics for font metrics before any sprite image exists.
     */
    private static final BufferedImage EMPTY_IMG = BitmapUtils.createBitmap(1, 1);

    public enum EAlignment {
        Left, Center, Right
    }

    private EAlignment alignment;
    private Font font;
    private Font fallbackFont;
    private String text;

    public TextSprite(PrintGeometry geometry, double widthInMm, EAlignment alignment, Font font) {
        // The helper is static because it runs as a constructor argument, before the instance
        // exists.
        super(geometry, widthInMm, getFontHeightInMM(geometry, font));

        this.alignment = alignment;
        this.font = font;
        // deriveFont with a float sets the size and with an int sets the style, so the fallback
        // font matches both.
        fallbackFont = PrinterGraphicsContext.FALLBACK_FONT.deriveFont(font.getSize2D()).deriveFont(font.getStyle());
    }

    public void setAlignment(EAlignment alignment) {
        this.alignment = alignment;
        markDirty();
    }

    public EAlignment getAlignment() {
        return alignment;
    }

    public void setFont(Font font) {
        this.font = font;
        fallbackFont = PrinterGraphicsContext.FALLBACK_FONT.deriveFont(font.getSize2D()).deriveFont(font.getStyle());
        markDirty();
    }

    public Font getFont() {
        return font;
    }

    public void setText(String text) {
        this.text = text;
        markDirty();
    }

    public String getText() {
        return text;
    }

    @Override
    public void drawSpriteContent(Graphics2D graphics, int width, int height, int speed) {
        // With no text nothing is drawn, and the image stays as SpriteBase cleared it.
        if (text == null || Strings.isEmpty(text)) {
            return;
        }

        graphics.setFont(font);
        FontMetrics fontMetrics = graphics.getFontMetrics();
        int stringWidth = fontMetrics.stringWidth(text);
        // Kept in unscaled drawing units because the graphics scales x itself.
        int leadCoordinate = getLeadCoordinateByAlignment(width, stringWidth, getXScale(speed));
        // Lifting the baseline by the descent keeps descenders inside the sprite.
        int baseLine = height - fontMetrics.getDescent();

        graphics.setColor(Color.WHITE);
        if (font.canDisplayUpTo(text) == -1) {
            graphics.drawString(text, leadCoordinate, baseLine);
        }
        else {
            // here some character are not supported.
            AttributedString astr = createAttributedString();
            graphics.drawString(astr.getIterator(), leadCoordinate, baseLine);
        }
    }

    /**
     * The whole text gets the main font, then each unbroken run of characters the font cannot show
     * gets fallbackFont. Example: in a four-character text whose third character is unsupported, a
     * run opens at 2 and closes at 3. A run reaching the end of the text is closed after the loop.
     */
    private AttributedString createAttributedString() {
        AttributedString result = new AttributedString(text);
        int textLength = text.length();
        result.addAttribute(TextAttribute.FONT, font, 0, textLength);
        boolean fallback = false;
        int fallbackBegin = 0;
        for (int i = 0; i < text.length(); i++) {
            boolean curFallback = !font.canDisplay(text.charAt(i));
            if (curFallback != fallback) {
                fallback = curFallback;
                if (fallback) {
                    fallbackBegin = i;
                }
                else {
                    result.addAttribute(TextAttribute.FONT, fallbackFont, fallbackBegin, i);
                }
            }
        }
        if (fallback) {
            result.addAttribute(TextAttribute.FONT, fallbackFont, fallbackBegin, text.length());
        }
        return result;
    }

    private int getLeadCoordinateByAlignment(int width, int stringWidth, double xScale) {
        switch (alignment) {
        case Center:
            // Example: width 200 px, stringWidth 50 and xScale 2 give (200 - 100) / 2 = 50 px,
            // which is 25 drawing units; Right gives 50.
            return (int) (((width - stringWidth * xScale) / 2) / xScale);
        case Right:
            return (int) ((width - stringWidth * xScale) / xScale);
        case Left:
        default:
            return 0;
        }
    }

    private static double getFontHeightInMM(PrintGeometry geometry, Font font) {
        // dank dem Bild hier koennen wir heraus finden, wie gross eine Schrift in Pixel fuer den Drucker ist, was wir
        // in Millimeter umrechnen, die wir dann beim anlegen des Elements dabei haben und daher zum Layouten benutzen
        Graphics graphics = EMPTY_IMG.getGraphics();
        try {
            // Converts pixels to millimetres by page height over comb width, e.g. 20 px × 48 mm /
            // 384 px = 2.5 mm.
            return (double) graphics.getFontMetrics(font).getHeight() * geometry.getPageHeight() / geometry.getCombWidth();
        }
        finally {
            graphics.dispose();
        }
    }

}
