/*
 * Stand-in for the maker's reporting module (ch.schiller.reporting), which is not available here.
 */
package ch.schiller.reporting;

import java.util.Locale;

/**
 * Language and paper of a report.
 */
public final class ReportConfig {

    private final Locale locale;
    private final PaperFormat paperFormat;

    public ReportConfig(Locale locale, PaperFormat paperFormat) {
        this.locale = locale;
        this.paperFormat = paperFormat;
    }

    public Locale getLocale() {
        return locale;
    }

    public PaperFormat getPaperFormat() {
        return paperFormat;
    }

    /**
     * Page margins in millimetres.
     */
    public record PaperFormat(float getMarginX, float getMarginY) {
    }
}
