/*
 * Stand-in for the maker's reporting module (ch.schiller.reporting), which is not available here.
 */
package ch.schiller.reporting;

import ch.schiller.reporting.data.ReportData;

import java.util.List;

/**
 * Collects the pages that report formats attach.
 */
public interface IReportContext {

    void addPage(ReportPage page);

    void setCoverPageRequired(boolean coverPageRequired);

    boolean isCoverPageRequired();

    /**
     * Ends the report: no page can be added afterwards.
     */
    void finalizeReport(ReportData reportData);

    List<ReportPage> getPages();
}
