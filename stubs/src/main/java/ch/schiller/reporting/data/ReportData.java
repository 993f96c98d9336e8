/*
 * Stand-in for the maker's reporting module (ch.schiller.reporting.data), which is not available
 * here.
 */
package ch.schiller.reporting.data;

import ch.schiller.license.model.EOption;
import ch.schiller.reporting.IReportDataModel;
import ch.schiller.reporting.ReportConfig;

import java.util.Set;

/**
 * What the pages of a report draw: the recording, the configuration and the licensed options.
 */
public final class ReportData {

    private final IReportDataModel dataModel;
    private final ReportConfig reportConfig;
    private final Set<EOption> options;

    public ReportData(IReportDataModel dataModel, ReportConfig reportConfig, Set<EOption> options) {
        this.dataModel = dataModel;
        this.reportConfig = reportConfig;
        this.options = Set.copyOf(options);
    }

    public IReportDataModel getDataModel() {
        return dataModel;
    }

    public ReportConfig getReportConfig() {
        return reportConfig;
    }

    public Set<EOption> getOptions() {
        return options;
    }
}
