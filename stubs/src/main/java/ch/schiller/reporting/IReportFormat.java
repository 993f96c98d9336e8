/*
 * Stand-in for the maker's reporting module (ch.schiller.reporting), which is not available here.
 */
package ch.schiller.reporting;

import ch.schiller.reporting.data.ReportData;

import java.util.Locale;

/**
 * A kind of report: it attaches its pages to a report context.
 */
public interface IReportFormat {

    void attach(IReportContext context, ReportData reportData);

    boolean needsCoverPage(IGraphicsContext gfx, ReportData reportData);

    String getDisplayName(Locale locale);

    String getKey();
}
