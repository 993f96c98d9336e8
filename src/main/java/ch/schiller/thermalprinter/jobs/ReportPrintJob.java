/*
 * Builds a report from recording data and prints it on the thermal printer as one or more copies.
 * print() first lets the report format attach its pages to a new report context and decides
 * whether a cover page is needed, then finalizes the pages. It then turns them into one bitmap
 * source, rendered either fully in memory or in the background while printing. That same source is
 * passed to the printer once per copy and is discarded at the end. The copy count and the
 * rendering mode are locked while the job runs.
 */
package ch.schiller.thermalprinter.jobs;

import ch.schiller.commons.I18N;
import ch.schiller.license.model.EOption;
import ch.schiller.reporting.EOrientation;
import ch.schiller.reporting.IGraphicsContext;
import ch.schiller.reporting.IReportContext;
import ch.schiller.reporting.IReportDataModel;
import ch.schiller.reporting.IReportFormat;
import ch.schiller.reporting.ReportConfig;
import ch.schiller.reporting.ReportContext;
import ch.schiller.reporting.ReportPage;
import ch.schiller.reporting.data.ReportData;
import ch.schiller.thermalprinter.EPaperSpeed;
import ch.schiller.thermalprinter.IBitmapSource;
import ch.schiller.thermalprinter.PrintGeometry;
import ch.schiller.thermalprinter.PrintJob;
import ch.schiller.thermalprinter.StaticBitmapSource;
import ch.schiller.thermalprinter.ThermalPrinterAPI;
import ch.schiller.thermalprinter.ThermalPrinterException;
import ch.schiller.thermalprinter.bitmap.PrinterBitmap;
import ch.schiller.thermalprinter.bitmap.PrinterGraphicsContext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.Supplier;

/**
 * A print job for printing a report to the thermal printer
 */
public final class ReportPrintJob extends PrintJob {
    /**
     * Used unless setPaperSpeed is called, and not carried over by createRepeatingPrintJob.
     */
    private static final EPaperSpeed DEFAULT_REPORT_PAPERSPEED = EPaperSpeed._25MM;

    private final IReportFormat reportFormat;
    private final IReportDataModel recordingData;
    private final ReportConfig reportConfig;

    /**
     * Called once per print(), so every run starts from an empty report context.
     */
    private final Supplier<IReportContext> contextSupplier;

    /**
     * Read when the renderers and graphics contexts are built and again for the print speed of
     * each copy.
     */
    private EPaperSpeed paperSpeed = DEFAULT_REPORT_PAPERSPEED;

    private int numberOfCopies;

    /**
     * Reset at the start of print() and raised by the full page count after each finished copy,
     * e.g. 3 pages and 2 copies give 6, or 3 if an interrupt stops it after the first copy.
     */
    private int printedPageCount;

    /**
     * False by default, so pages are rendered in the background while printing.
     */
    private boolean renderSynchronous;

    public ReportPrintJob(IReportFormat reportFormat, IReportDataModel recordingData, ReportConfig reportConfig) {
        // Uses a plain ReportContext for every print run.
        this(reportFormat, recordingData, reportConfig, ReportContext::new);
    }

    public ReportPrintJob(IReportFormat reportFormat, IReportDataModel recordingData, ReportConfig reportConfig,
                          Supplier<IReportContext> contextSupplier) {
        super(true);

        this.reportFormat = Objects.requireNonNull(reportFormat);
        this.recordingData = Objects.requireNonNull(recordingData);
        this.reportConfig = Objects.requireNonNull(reportConfig);
        this.contextSupplier = Objects.requireNonNull(contextSupplier);

        // print() counts its own copies, so a repeating job prints as many again.
        this.numberOfCopies = 1;

        // The title names the report in the locale of the report configuration.
        updateTitle(I18N.translate(ReportPrintJob.class, "ReportPrintJob.Title", reportFormat.getDisplayName(reportConfig.getLocale())));
    }

    public int getNumberOfCopies() {
        return numberOfCopies;
    }

    public void setNumberOfCopies(int numberOfCopies) {
        if (isRunning()) {
            throw new IllegalStateException("Cannot set number of copies while job is running");
        }

        // No range check: with zero or a negative value the copy loop never runs, but the pages
        // are still finalized and the bitmap source is still built.
        this.numberOfCopies = numberOfCopies;
    }

    public EPaperSpeed getPaperSpeed() {
        return paperSpeed;
    }

    public void setPaperSpeed(EPaperSpeed paperSpeed) {
        this.paperSpeed = paperSpeed;
    }

    /**
     * @return <b>true</b> if rendering the report bitmaps shall be done synchronously
     */
    public boolean isRenderSynchronous() {
        return renderSynchronous;
    }

    @Override
    protected boolean isCancellable() {
        return true;
    }

    /**
     * Sets if rendering of the report bitmaps shall happen synchronously with all bitmaps rendered to the memory
     * before sending them to the printer.
     *
     * @param renderSynchronous <b>true</b> if rendering the report bitmaps shall be done synchronously
     */
    public void setRenderSynchronous(boolean renderSynchronous) {
        if (isRunning()) {
            throw new IllegalStateException("Cannot set syncrhonous render flag while job is running");
        }

        this.renderSynchronous = renderSynchronous;
    }

    @Override
    public void print(ThermalPrinterAPI thermalPrinter) {
        printedPageCount = 0;

        // Every license option is granted to the report data.
        final var reportData = new ReportData(recordingData, reportConfig, EnumSet.allOf(EOption.class));
        final var context = contextSupplier.get();

        try {
            // This graphics context is only for measuring and is closed before the pages are
            // finalized.
            try (IGraphicsContext gfxContext = createTestGraphicsContext(thermalPrinter.getPrintGeometry())) {
                reportFormat.attach(context, reportData);

                // The cover page decision is measured against the real printer geometry and paper
                // speed.
                context.setCoverPageRequired(reportFormat.needsCoverPage(gfxContext, reportData));
            }

            // Finalize pages and update data
            context.finalizeReport(reportData);

            // Built only after finalizeReport, so the page list is complete.
            var reportBitmapSource = createBitmapSource(thermalPrinter.getPrintGeometry(), reportData, context.getPages());
            try {
                // An interrupt stops before the next copy.
                int copiesLeft = numberOfCopies;
                while (copiesLeft > 0 && !Thread.currentThread().isInterrupted()) {
                    // Speed is given in tenths of a millimetre per second.
                    thermalPrinter.printBitmaps(paperSpeed.getSpeedIn10thMmPerSecond(), true, reportBitmapSource);
                    printedPageCount += context.getPages().size();

                    copiesLeft--;
                }
            } finally {
                // Runs whether the copies finish, are interrupted or throw.
                reportBitmapSource.discard();
            }

        } catch (IOException ex) {
            // Drawing I/O failures, including those from closing the graphics context, become the
            // unchecked printer exception.
            throw new ThermalPrinterException("Error while drawing report", ex);
        }
    }

    private IGraphicsContext createTestGraphicsContext(PrintGeometry geometry) {
        // An empty landscape page with index 0 gives a bitmap of the right size to draw on.
        final var testImg = new ReportPageRenderer(geometry, paperSpeed).createEmptyBitmap(
                new ReportPage(EOrientation.LANDSCAPE, Collections.emptyList()), 0);

        return new PrinterGraphicsContext(testImg, geometry, paperSpeed, 0.0f, 0.0f);
    }

    private IBitmapSource createBitmapSource(PrintGeometry geometry,
                                             ReportData reportData,
                                             List<ReportPage> reportPages) {
        final var renderer = new ReportPageRenderer(geometry, paperSpeed);

        // Synchronous mode renders every page before anything is sent, which costs memory for the
        // whole report.
        if (renderSynchronous) {
            List<PrinterBitmap> bitmaps = new ArrayList<>(reportPages.size());

            for (int pageIdx = 0; pageIdx < reportPages.size(); pageIdx++) {
                bitmaps.add(new PrinterBitmap(renderer.renderPage(reportPages.get(pageIdx), pageIdx, reportData)));
            }

            return new StaticBitmapSource(bitmaps);
        } else {
            var reportBitmapSource = new AsyncReportBitmapSource(renderer, reportData, reportPages);
            // Rendering starts here, before the first copy is printed, so it overlaps with
            // printing.
            reportBitmapSource.startAsyncProcessing();

            return reportBitmapSource;
        }
    }

    @Override
    public ReportPrintJob createRepeatingPrintJob() {
        // Only the copy count is copied; paper speed and render mode fall back to their defaults.
        ReportPrintJob job = new ReportPrintJob(reportFormat, recordingData, reportConfig, contextSupplier);
        job.setNumberOfCopies(numberOfCopies);

        return job;
    }

    @Override
    protected String getPrintJobName() {
        // Uses English and the format key, whatever locale the report itself uses.
        return String.format("Report: %s (%s)", reportFormat.getDisplayName(Locale.ENGLISH), reportFormat.getKey());
    }

    public IReportFormat getReportFormat() {
        return reportFormat;
    }

    public int getPrintedPageCount() {
        return printedPageCount;
    }

    public IReportDataModel getRecordingData() {
        return recordingData;
    }

}
