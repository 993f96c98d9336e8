/*
 * Stand-in for the maker's reporting module (ch.schiller.reporting), which is not available here.
 */
package ch.schiller.reporting;

import ch.schiller.reporting.helper.EReportAlign;
import ch.schiller.reporting.helper.WrapOutOfBoundsException;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.Closeable;
import java.util.List;

/**
 * Drawing surface of a report page. Coordinates and sizes are in millimetres, y running up from
 * the lower page edge.
 */
public interface IGraphicsContext extends Closeable {

    enum EFontType {
        PLAIN, BOLD
    }

    void setStrokingColor(Color color);

    void setNonstrokingColor(Color color);

    void setLineWidth(float width);

    void setLineJoinStyle(int lineJoinStyle);

    void setLineCapStyle(int lineCapStyle);

    void setLineDashPattern(float[] pattern, float phase);

    void moveTo(float x, float y);

    void lineTo(float x, float y);

    void addRect(float x, float y, float width, float height);

    void stroke();

    void fill();

    void beginText();

    void setTextMatrix(float tx, float ty);

    void setTextMatrix(float tx, float ty, double theta);

    void setLeading(float leading);

    void setFont(EFontType fontType, int size);

    void newLineAtOffset(float tx, float ty);

    void showText(String text);

    void showText(String text, EReportAlign align);

    void showText(String text, float maxWidth);

    void showText(String text, EReportAlign align, float maxWidth, String paddedSuffix);

    /**
     * Splits the text into lines no wider than maxWidth.
     *
     * @throws WrapOutOfBoundsException if more than maxLines lines are needed
     */
    List<String> prepareTextBlock(String text, int maxLines, int maxWidth) throws WrapOutOfBoundsException;

    void newLine();

    void endText();

    void drawImageScaleHeight(BufferedImage image, float x, float y, float height, EReportAlign align);

    void drawImageScaleWidth(BufferedImage image, float x, float y, float width, EReportAlign align);

    void clip(float x, float y, float width, float height);

    void rotate(double degrees, float tx, float ty);

    void translate(float tx, float ty);
}
