/*
 * Stand-in for the maker's reporting module (ch.schiller.reporting), which is not available here.
 */
package ch.schiller.reporting;

import ch.schiller.reporting.data.ReportData;

import java.io.IOException;
import java.util.List;

/**
 * A page of a report, spanning pageCount sheets of paper, with the elements drawn on it.
 */
public final class ReportPage {

    private final EOrientation orientation;
    private final List<IReportElement> elements;
    private final int pageCount;

    public ReportPage(EOrientation orientation, List<IReportElement> elements) {
        this(orientation, elements, 1);
    }

    public ReportPage(EOrientation orientation, List<IReportElement> elements, int pageCount) {
        this.orientation = orientation;
        this.elements = List.copyOf(elements);
        this.pageCount = pageCount;
    }

    public EOrientation getOrientation() {
        return orientation;
    }

    public boolean isMultiPage() {
        return pageCount > 1;
    }

    public int getPageCount() {
        return pageCount;
    }

    /**
     * Has each element draw itself, in the order given.
     */
    public void draw(IGraphicsContext gfx, ReportData reportData) throws IOException {
        for (IReportElement element : elements) {
            element.draw(gfx, reportData);
        }
    }
}
