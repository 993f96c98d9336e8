/*
 * Stand-in for the maker's reporting module (ch.schiller.reporting), which is not available here.
 */
package ch.schiller.reporting;

import ch.schiller.reporting.data.ReportData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ReportContext implements IReportContext {

    private final List<ReportPage> pages = new ArrayList<>();
    private boolean coverPageRequired;
    private boolean finalized;

    @Override
    public void addPage(ReportPage page) {
        if (finalized) {
            throw new IllegalStateException("Report already finalized");
        }
        pages.add(page);
    }

    @Override
    public void setCoverPageRequired(boolean coverPageRequired) {
        this.coverPageRequired = coverPageRequired;
    }

    @Override
    public boolean isCoverPageRequired() {
        return coverPageRequired;
    }

    @Override
    public void finalizeReport(ReportData reportData) {
        finalized = true;
    }

    @Override
    public List<ReportPage> getPages() {
        return Collections.unmodifiableList(pages);
    }
}
