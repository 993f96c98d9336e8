/*
 * Stand-in for the maker's reporting module (ch.schiller.reporting), which is not available here.
 */
package ch.schiller.reporting;

import ch.schiller.reporting.data.ReportData;

import java.io.IOException;

/**
 * Something drawn on a report page.
 */
@FunctionalInterface
public interface IReportElement {

    void draw(IGraphicsContext gfx, ReportData reportData) throws IOException;
}
