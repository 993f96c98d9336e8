/*
 * Turns report drawing calls given in millimetres into Java2D drawing on a BufferedImage. The
 * constructor sets up a Graphics2D that turns page content 90 degrees clockwise onto the image,
 * stretches the page x axis by the ratio of the speed-dependent x resolution to the y resolution,
 * and shifts by the given offsets. Coordinates pass through xCoord and yCoord, which convert
 * millimetres to pixels and flip y against the comb width. Path calls gather into one shared
 * Path2D until stroke, fill or fillAndStroke draw and reset it, while text calls move a cursor
 * held in GfxState. storeState and restoreState keep a stack of GfxState copies, each with its own
 * Graphics2D, and must be called in matching pairs.
 */
package ch.schiller.thermalprinter.bitmap;

import ch.schiller.commons.Strings;
import ch.schiller.reporting.IGraphicsContext;
import ch.schiller.reporting.helper.EReportAlign;
import ch.schiller.reporting.helper.WrapOutOfBoundsException;
import ch.schiller.thermalprinter.EPaperSpeed;
import ch.schiller.thermalprinter.PrintGeometry;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.font.TextAttribute;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.text.AttributedString;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PrinterGraphicsContext implements IGraphicsContext {

    private static final Logger LOG = LoggerFactory.getLogger(PrinterGraphicsContext.class);

    private static final String TEXT_MAXLENGTH_SUFFIX = "...";

    public static final Font DEFAULT_FONT = new Font("Lucida Sans", Font.PLAIN, 10);

    public static final Font FALLBACK_FONT;

    static {
        // Any failure while opening or parsing the font is logged and leaves FALLBACK_FONT null.
        Font fallbackFont = null;
        try (InputStream fontStream = PrinterGraphicsContext.class.getClassLoader()
                            .getResourceAsStream(
                                    "ch/schiller/reporting/resource/font/" +
                                            "SchillerSansSC-Regular.ttf")) {
            fallbackFont = Font.createFont(Font.TRUETYPE_FONT, fontStream);
        } catch (Exception ex) {
            LOG.error("Error while loading fallback font 2", ex);
        }
        FALLBACK_FONT = fallbackFont;
    }

    private static final String NEW_LINE_PATTERN = "\\r\\n|\\r|\\n";
    private static final String WORD_DELIMITER = " ";
    private static final int INITIAL_PATH_SIZE = 5000;

    private final PrintGeometry geometry;
    private final int speedInDeciMillimeter;
    /**
     * Holds pixel coordinates, not millimetres. It is not part of GfxState, so a path being built
     * survives storeState and restoreState.
     */
    private final Path2D path = new Path2D.Float(Path2D.WIND_EVEN_ODD, INITIAL_PATH_SIZE);

    private final Font plainFont;
    private final Font boldFont;

    /**
     * The state all drawing calls work on, which storeState replaces with a copy.
     */
    private GfxState state = new GfxState();
    private Deque<GfxState> storedGraphics = new ArrayDeque<>();

    public PrinterGraphicsContext(BufferedImage image, PrintGeometry geometry,
            EPaperSpeed speed, float xOffset, float yOffset) {
        this(image, geometry, speed.getSpeedIn10thMmPerSecond(), xOffset, yOffset);
    }

    public PrinterGraphicsContext(BufferedImage image, PrintGeometry geometry,
            int speedInDeciMillimeter, float xOffset, float yOffset) {
        this.geometry = geometry;
        this.speedInDeciMillimeter = speedInDeciMillimeter;
        this.state.graphics = image.createGraphics();
        this.state.graphics.setRenderingHint(
                RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_OFF);
        // Translating by the image width before the 90 degree turn keeps the turned page inside
        // the image instead of at negative x.
        this.state.graphics.translate(image.getWidth(), 0); // shift because of clockwise
        this.state.graphics.rotate(Math.toRadians(90));     // rotating ..
        float dpiX = geometry.millimeterToPixelX(25.4F, speedInDeciMillimeter);
        float dpiY = geometry.millimeterToPixelY(25.4F);
        // The scale is applied after the turn, so it stretches the page x axis, whose pixel
        // density depends on paper speed. The same ratio comes from getXScale.
        this.state.graphics.scale(dpiX / dpiY, 1);  // scale
        // Offsets are in millimetres and shift the page origin so that the given point lands at
        // the image origin.
        this.state.graphics.translate(-mmInPixel(xOffset), -mmInPixel(yOffset));

        // Both fonts keep the size of the graphics' starting font until setFont derives a new
        // size.
        plainFont = DEFAULT_FONT.deriveFont(this.state.graphics.getFont().getSize2D());
        boldFont = DEFAULT_FONT.deriveFont(Font.BOLD).deriveFont(this.state.graphics.getFont().getSize2D());
        this.state.graphics.setFont(plainFont);
    }

    @Override
    public void close() {
        this.state.graphics.dispose();
    }

    @Override
    public void setStrokingColor(Color color) {
        this.state.graphics.setColor(Color.WHITE);
    }

    @Override
    public void setNonstrokingColor(Color color) {
        this.state.graphics.setBackground(Color.WHITE);
    }

    @Override
    public void setLineWidth(float width) {
        // The stored width is twice the given value: a width of 1.5 becomes a 3 pixel stroke.
        this.state.lineWidth = width * 2;
        updateStroke();
    }

    @Override
    public void setLineJoinStyle(int lineJoinStyle) {
        // Code 1 selects round joins and 2 selects bevel joins. Any other value falls back to
        // miter joins.
        switch (lineJoinStyle) {
        case 1:
            this.state.join = BasicStroke.JOIN_ROUND;
            break;
        case 2:
            this.state.join = BasicStroke.JOIN_BEVEL;
            break;
        default:
            this.state.join = BasicStroke.JOIN_MITER;
            break;
        }
        updateStroke();
    }

    @Override
    public void setLineCapStyle(int lineCapStyle) {
        switch (lineCapStyle) {
        case 1:
            this.state.cap = BasicStroke.CAP_ROUND;
            break;
        case 2:
            this.state.cap = BasicStroke.CAP_SQUARE;
            break;
        default:
            this.state.cap = BasicStroke.CAP_BUTT;
            break;
        }
        updateStroke();
    }

    @Override
    public void setLineDashPattern(float[] pattern, float phase) {
        if (pattern == null || pattern.length == 0) {
            this.state.dashPattern = null;
        } else {
            // The array is copied so that later changes by the caller do not alter the stroke.
            this.state.dashPattern = Arrays.copyOf(pattern, pattern.length);
        }
        this.state.dashPhase = phase;
        updateStroke();
    }

    /**
     * Rebuilds the stroke from all the current state's settings, so each line setter can change
     * one field and call this. A missing or empty dash pattern gives a solid stroke; a dashed
     * stroke uses a miter limit of 1.
     */
    private void updateStroke() {
        if (this.state.dashPattern == null || this.state.dashPattern.length == 0) {
            this.state.graphics
                    .setStroke(new BasicStroke(this.state.lineWidth, this.state.cap,
                            this.state.join));
        } else {
            this.state.graphics
                    .setStroke(new BasicStroke(this.state.lineWidth,
                            this.state.cap, this.state.join, 1.0F,
                            this.state.dashPattern, this.state.dashPhase));
        }

    }

    @Override
    public void moveTo(float x, float y) {
        path.moveTo(xCoord(x), yCoord(y));
    }

    @Override
    public void lineTo(float x, float y) {
        path.lineTo(xCoord(x), yCoord(y));
    }

    /**
     * The rectangle grows in pixel y, which is down the page after the y flip. For y = 10 and
     * height = 5, it covers page y from 5 to 10 mm. The outline is closed by a final lineTo back
     * to the start, not by closePath.
     */
    @Override
    public void addRect(float x, float y, float width, float height) {
        float pixelX = xCoord(x);
        float pixelY = yCoord(y);
        float pixelW = mmInPixel(width);
        float pixelH = mmInPixel(height);

        path.moveTo(pixelX, pixelY);
        path.lineTo(pixelX + pixelW, pixelY);
        path.lineTo(pixelX + pixelW, pixelY + pixelH);
        path.lineTo(pixelX, pixelY + pixelH);
        path.lineTo(pixelX, pixelY);
    }

    @Override
    public void stroke() {
        // Draws with whatever stroke and transform the current state holds, then empties the path
        // for the next shape.
        this.state.graphics.draw(path);
        path.reset();
    }

    @Override
    public void fill() {
        // The previous colour is restored after filling so that later strokes and text keep it.
        Color currentColor = this.state.graphics.getColor();
        this.state.graphics.setColor(Color.WHITE);
        this.state.graphics.fill(path);
        path.reset();
        this.state.graphics.setColor(currentColor);
    }

    public void fillAndStroke() {
        this.state.graphics.fill(path);
        this.state.graphics.draw(path);
        path.reset();
    }

    @Override
    public void beginText() {
    }

    @Override
    public void setTextMatrix(float tx, float ty) {
        // Stores the text start in pixels and resets the running offset, so the next showText
        // begins at this point.
        this.state.textCoordinate.setLocation(xCoord(tx), yCoord(ty));
        this.state.textOffset = 0f;
    }

    @Override
    public void setTextMatrix(float tx, float ty, double theta) {
        this.state.textCoordinate.setLocation(xCoord(tx), yCoord(ty));
        this.state.textOffset = 0f;

    }

    @Override
    public void setLeading(float leading) {
        this.state.leading = leading;
    }

    @Override
    public void setFont(EFontType fontType, int size) {
        switch (fontType) {
        case BOLD:
            // textUnitsToPixels multiplies by 2.5, so size 8 becomes a 20 pixel font.
            this.state.graphics.setFont(boldFont.deriveFont(textUnitsToPixels(size)));
            break;
        default:
            this.state.graphics.setFont(plainFont.deriveFont(textUnitsToPixels(size)));
            break;
        }
    }

    @Override
    public void newLineAtOffset(float tx, float ty) {
        // ty is subtracted because pixel y runs against page y, while tx is added directly.
        this.state.textCoordinate.setLocation(
                this.state.textCoordinate.getX() + mmInPixel(tx),
                this.state.textCoordinate.getY() - mmInPixel(ty));
        this.state.textOffset = 0f;
    }

    @Override
    public void showText(String text) {
        if (text != null) {
            drawString(text, (float) this.state.textCoordinate.getX() + this.state.textOffset,
                    (float) this.state.textCoordinate.getY());
            // Advancing the offset by the drawn width lets consecutive showText calls continue on
            // the same line.
            this.state.textOffset += this.state.graphics.getFontMetrics().stringWidth(text);
        }
    }

    @Override
    public void showText(String text, EReportAlign align) {
        if (text != null) {
            float offset;
            // RIGHT ends the text at the cursor, CENTER centres it on the cursor, and any other
            // alignment starts at the cursor.
            switch (align) {
            case RIGHT:
                offset = -this.state.graphics.getFontMetrics().stringWidth(text);
                break;
            case CENTER:
                offset = -(this.state.graphics.getFontMetrics().stringWidth(text) / 2f);
                break;
            default:
                offset = 0f;
                break;
            }

            drawString(text,
                    (float) (this.state.textCoordinate.getX() + offset + this.state.textOffset),
                    (float) this.state.textCoordinate.getY());
            // The offset grows by the full width for RIGHT, by half the width for CENTER, and not
            // at all for left-aligned text.
            this.state.textOffset += -offset;

        }
    }

    @Override
    public void showText(String text, float maxWidth) {
        if (Strings.isNotBlank(text)) {
            showText(shrinkToFit(text, maxWidth, TEXT_MAXLENGTH_SUFFIX));
        }
    }

    @Override
    public void showText(String text, EReportAlign align, float maxWidth, String paddedSuffix) {
        if (Strings.isNotBlank(text)) {
            showText(shrinkToFit(text, maxWidth, paddedSuffix), align);
        }

    }

    /**
     * Removes one character at a time and measures again until text plus suffix fits, or only the
     * suffix is left. maxWidth is in millimetres, compared in pixels.
     */
    private String shrinkToFit(String text, float maxWidth, String paddedSuffix) {
        if (text == null) {
            return null;
        }
        // Text that already fits is returned unchanged, without the suffix.
        if (getTextWidth(text) <= mmInPixel(maxWidth)) {
            return text;
        } else {
            String shrunkText = text;
            while (!shrunkText.isEmpty() && getTextWidth(shrunkText + paddedSuffix) > mmInPixel(maxWidth)) {
                shrunkText = text.substring(0, shrunkText.length() - 1);
            }
            return shrunkText + paddedSuffix;
        }
    }

    @Override
    public List<String> prepareTextBlock(String text, int maxLines, int maxWidth)
            throws WrapOutOfBoundsException {
        // Blank input gives an empty list, so it never counts against maxLines.
        if (Strings.isBlank(text)) {
            return Collections.emptyList();
        }
        List<String> wrappedLines = new ArrayList<>();
        // Splits on CRLF, CR or LF, so each of these line endings counts as one break. maxWidth is
        // in millimetres, and the measured width in pixels.
        for (String line : text.split(NEW_LINE_PATTERN)) {
            if (getTextWidth(line) <= mmInPixel(maxWidth)) {
                wrappedLines.add(line);
            } else {
                wrappedLines.addAll(wrapLongLine(line, maxWidth));
            }
        }
        // The limit is checked after wrapping, so one long input line can exceed maxLines on its
        // own.
        if (wrappedLines.size() > maxLines) {
            throw new WrapOutOfBoundsException("Textblock is larger than max lines: " + maxLines);
        }
        return wrappedLines;
    }

    /**
     * Greedily packs space-separated words into lines, and each packed line keeps a trailing
     * space. The width test includes the trailing space left by the previous word, and a word
     * wider than maxWidth still goes on a line of its own at full length.
     */
    private List<String> wrapLongLine(String line, int maxWidth) {
        List<String> wrappedLines = new ArrayList<>();
        String wrappedLine = "";
        for (String part : line.split(WORD_DELIMITER)) {
            if (getTextWidth(wrappedLine + part) <= mmInPixel(maxWidth)) {
                wrappedLine += part + WORD_DELIMITER;
            } else {
                wrappedLines.add(wrappedLine);
                wrappedLine = part + WORD_DELIMITER;
            }
        }
        if (Strings.isNotBlank(wrappedLine)) {
            wrappedLines.add(wrappedLine);
        }
        return wrappedLines;
    }

    private float getTextWidth(String text) {
        return this.state.graphics.getFontMetrics().stringWidth(text);
    }

    private void drawString(String text, float x, float y) {
        // canDisplayUpTo returns -1 only when the current font can show every character. Otherwise
        // the text is split into runs so that the fallback font covers the rest.
        if (this.state.graphics.getFont().canDisplayUpTo(text) == -1) {
            this.state.graphics.drawString(text, x, y);
        } else {
            AttributedString astr = createAttributedString(text, this.state.graphics.getFont());
            this.state.graphics.drawString(astr.getIterator(), x, y);
        }
    }

    /**
     * Gives the whole text the current font, then lays the fallback font over each run of
     * characters the current font cannot display. For "aXYb", where X and Y cannot be displayed, a
     * run opens at index 1 and the attribute is applied to indices 1 to 3.
     */
    private AttributedString createAttributedString(String text, Font font) {
        AttributedString result = new AttributedString(text);
        int textLength = text.length();
        result.addAttribute(TextAttribute.FONT, font, 0, textLength);
        boolean fallback = false;
        int fallbackBegin = 0;
        // The fallback font gets the size and style of the current font, so mixed runs match.
        Font fallbackFont = FALLBACK_FONT.deriveFont(font.getSize2D())
                .deriveFont(font.getStyle());
        for (int i = 0; i < text.length(); i++) {
            boolean curFallback = !font.canDisplay(text.charAt(i));
            if (curFallback != fallback) {
                fallback = curFallback;
                if (fallback) {
                    fallbackBegin = i;
                } else {
                    // End of a run of undisplayable characters: apply the fallback font to it
                    result.addAttribute(TextAttribute.FONT, fallbackFont, fallbackBegin, i);
                }
            }
        }
        if (fallback) { // a fallback run reaches the end of the text
            result.addAttribute(TextAttribute.FONT, fallbackFont, fallbackBegin, text.length());
        }
        return result;
    }

    @Override
    public void newLine() {
        double y = this.state.textCoordinate.getY() + textUnitsToPixels(this.state.leading);
        this.state.textCoordinate.setLocation(
                this.state.textCoordinate.getX(),
                y);
        this.state.textOffset = 0f;

    }

    @Override
    public void endText() {
        this.state.textCoordinate.setLocation(0d, 0d);
        this.state.textOffset = 0f;
    }

    @Override
    public void drawImageScaleHeight(BufferedImage image, float x, float y, float height,
            EReportAlign align) {
        // The width keeps the aspect ratio: a 200 by 100 image drawn 10 mm high is 20 mm wide.
        float ratio = (float) image.getWidth() / image.getHeight();
        float imageWidth = ratio * height;
        drawScaledImage(image, xCoord(x), yCoord(y), mmInPixel(imageWidth), mmInPixel(height),
                align);
    }

    @Override
    public void drawImageScaleWidth(BufferedImage image, float x, float y, float width,
            EReportAlign align) {
        float ratio = (float) image.getHeight() / image.getWidth();
        float imageHeight = ratio * width;
        drawScaledImage(image, xCoord(x), yCoord(y), mmInPixel(width), mmInPixel(imageHeight),
                align);
    }

    /**
     * x and y are in pixels, and y is the lower edge. The image is pre-turned and pre-scaled, then
     * drawn with an identity transform into the device box that the current transform maps its
     * corners to.
     */
    private void drawScaledImage(BufferedImage image, float x, float y, float width, float height,
            EReportAlign align) {
        float offset;
        switch (align) {
        case RIGHT:
            offset = -width;
            break;
        case CENTER:
            offset = -(width / 2f);
            break;
        default:
            offset = 0f;
            break;
        }
        AffineTransform backup = this.state.graphics.getTransform();
        BufferedImage preparedImage = prepareImage(image, (int) width, (int) height);
        try {
            this.state.graphics.setTransform(new AffineTransform());
            // The corners go through the transform in force, with the offset and any later
            // translate or rotate, as text and lines do.
            // y is the lower edge, so the upper-left corner lies one image height above it.
            Point2D upperLeft = backup.transform(new Point2D.Float(x + offset, y - height),
                    new Point2D.Float());
            Point2D lowerRight = backup.transform(new Point2D.Float(x + offset + width, y),
                    new Point2D.Float());
            // Taking the minimum and maximum of each axis builds a proper box, because the turn
            // can swap which corner is upper-left in device space.
            int x1 = (int) Math.min(upperLeft.getX(), lowerRight.getX());
            int y1 = (int) Math.min(upperLeft.getY(), lowerRight.getY());
            int x2 = (int) Math.max(upperLeft.getX(), lowerRight.getX());
            int y2 = (int) Math.max(upperLeft.getY(), lowerRight.getY());
            int pw = Math.abs(x1 - x2);
            int ph = Math.abs(y1 - y2);
            this.state.graphics.drawImage(preparedImage, x1, y1, pw, ph, null);
        } finally {
            this.state.graphics.setTransform(backup);
        }
    }

    /**
     * Builds an image already turned and stretched as the page transform would do, so that it can
     * be drawn axis-aligned. The transform applies the scale first and then the 90 degree turn.
     * With an x scale of 1, a 100 by 50 target maps (100, 50) to (50, 100), giving pw = 50 and ph
     * = 100.
     */
    private BufferedImage prepareImage(BufferedImage image, int targetWidth, int targetHeight) {
        // Step 1: Transform the upper left and the lower right corner to printer coordinates
        AffineTransform transform = AffineTransform.getRotateInstance(Math.toRadians(90));
        transform.scale(getXScale(), -1);
        Point2D upperLeft = transform.transform(new Point2D.Float(0, 0), new Point2D.Float());
        Point2D lowerRight = transform.transform(new Point2D.Float(
                targetWidth, targetHeight), new Point2D.Float());
        // Step 2: Determine the width and height of the prepared image
        int pw = (int) Math.abs(lowerRight.getX() - upperLeft.getX());
        int ph = (int) Math.abs(lowerRight.getY() - upperLeft.getY());
        // Step 3: Draw the image into the prepared image
        BufferedImage scaledImage = new BufferedImage(pw, ph, image.getType());
        Graphics2D g = scaledImage.createGraphics();
        try {
            // Uses the same translate, turn and scale as the page graphics, so the image content
            // keeps the same orientation as the rest of the page.
            g.translate(scaledImage.getWidth(), 0); // shift because of clockwise
            g.rotate(Math.toRadians(90));     // rotating ..
            g.scale(getXScale(), 1);  // scale
            g.drawImage(image, 0, 0, targetWidth, targetHeight, null);
        } finally {
            g.dispose();
        }
        return scaledImage;
    }

    @Override
    public void clip(float x, float y, float width, float height) {
    }

    @Override
    public void rotate(double degrees, float tx, float ty) {
        // The pivot goes through the same millimetre-to-pixel mapping as drawing, including the y
        // flip. It only affects the current state's graphics, so restoreState undoes it.
        this.state.graphics.rotate(Math.toRadians(degrees), xCoord(tx), yCoord(ty));
    }

    @Override
    public void translate(float tx, float ty) {
        // Both arguments are mapped like drawing coordinates, so ty is flipped against the comb
        // width rather than used as a plain distance.
        this.state.graphics.translate(xCoord(tx), yCoord(ty));
    }

    /**
     * The vertical resolution is used for both axes, and the extra x stretch comes from the
     * constructor's scale. With a resolution of 8, 10 mm is 80 pixels.
     */
    public float mmInPixel(float mm) {
        return mm * geometry.getVerticalResolution();
    }

    private float getXScale() {
        float dpiX = geometry.millimeterToPixelX(25.4F, speedInDeciMillimeter);
        float dpiY = geometry.millimeterToPixelY(25.4F);
        return dpiX / dpiY;
    }

    private float yCoord(float mm) {
        // Flips y so that page y grows upward: with a comb width of 832 and a resolution of 8, y =
        // 0 gives 832 and y = 10 gives 752.
        return geometry.getCombWidth() - mmInPixel(mm);
    }

    private float xCoord(float mm) {
        return mmInPixel(mm);
    }

    private float textUnitsToPixels(float textSize) {
        return textSize * 2.5F;
    }

    /**
     * The saved state stays unchanged on the stack while drawing continues on a copy with its own
     * Graphics2D, so changes to transform, stroke, font or text cursor can be thrown away.
     */
    public void storeState() throws IOException {
        GfxState previousState = this.state;
        this.storedGraphics.push(previousState);
        this.state = new GfxState(previousState);

    }

    /**
     * Disposes the working copy and returns to the most recently stored state. push and poll both
     * work at the head of the deque, so the stack is last in, first out.
     */
    public void restoreState() throws IOException {
        GfxState previousState = this.state;
        GfxState nextState = this.storedGraphics.poll();
        previousState.dispose();
        this.state = nextState;
    }

    /**
     * Everything that storeState saves and restoreState brings back, except the shared path.
     */
    private static final class GfxState {
        Point2D textCoordinate = new Point2D.Float();
        float lineWidth = 1f;
        int cap = BasicStroke.CAP_BUTT;
        int join = BasicStroke.JOIN_MITER;
        float[] dashPattern = null;
        float dashPhase = 0f;
        float textOffset = 0f;
        float leading = 0f;
        Graphics2D graphics;

        GfxState() {
        }

        GfxState(GfxState toCopy) {
            this.textCoordinate.setLocation(
                    toCopy.textCoordinate.getX(),
                    toCopy.textCoordinate.getY());
            this.lineWidth = toCopy.lineWidth;
            this.cap = toCopy.cap;
            this.join = toCopy.join;
            // The dash array is copied so that the two states never share it.
            this.dashPattern = toCopy.dashPattern != null
                    ? Arrays.copyOf(toCopy.dashPattern, toCopy.dashPattern.length) : null;
            this.dashPhase = toCopy.dashPhase;
            this.textOffset = toCopy.textOffset;
            this.leading = toCopy.leading;
            // create() gives a new Graphics2D starting with the same transform, font, colour and
            // stroke. The copy can change without affecting the saved one.
            this.graphics = (Graphics2D) toCopy.graphics.create();
        }

        void dispose() {
            this.graphics.dispose();
        }
    }

}
