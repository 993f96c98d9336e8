/*
 * Streams waveform samples into a bitmap sink in small column blocks, drawing the wave and a page
 * background into one shared BitmapBuffer. pushData cuts each sample list into blocks no wider
 * than half the buffer's columns and no longer than what fits on the current page. For each block
 * the wave layout draws only where the background allows it, then the background draws and the
 * columns are committed. Two counters advance together: currentLayoutX in layout columns, which
 * starts a new background layout when it passes the layout width, and currentPagePosition in
 * nanometres of paper, which moves from the first page width to the regular width. Changes to
 * scale, speed or metadata call restartLayout, which sizes a new layout to the paper left on the
 * current page.
 */
package ch.schiller.thermalprinter.bitmap;

import ch.schiller.ecg.data.ISignal;
import ch.schiller.ecg.data.sample.ISampleList2D;
import ch.schiller.ecg.data.sample.meta.SignalMetaData2D;
import ch.schiller.ecg.dataprocessor.spi.IErrorHandler;
import ch.schiller.thermalprinter.EPaperSpeed;
import ch.schiller.thermalprinter.PrintGeometry;
import ch.schiller.thermalprinter.streaming.IBitmapSink;

import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Render waveform data to bitmaps streaming them into a bitmap sink.
 */
public final class EcgBitmapStreamer implements IErrorHandler {

    private static final Logger LOG = LoggerFactory.getLogger(EcgBitmapStreamer.class);

    /**
     * The number of columns to render into in one step.
     */
    public static final int COLUMNS_PER_BUFFER = 8;

    /**
     * The number of print buffers (see COLUMNS_PER_BUFFER) used by the bitmap buffer.
     */
    public static final int BUFFER_COUNT = 4;

    /**
     * Margin passed only to the small background layout; the large layout keeps its own margin.
     */
    private static final int PRINT_MARGIN = 20;

    private final PrintGeometry printGeometry;

    private final AbstractBackgroundLayout backgroundLayout;
    private final OnlineWaveDataLayout waveLayout;

    /**
     * Both layouts draw into the same pending columns of this buffer before commitColumns is
     * called for that block.
     */
    private final BitmapBuffer buffer;

    private EPaperSpeed paperSpeed;

    /**
     * True until the paper position first passes firstPageWidthInNanoMeter; selects which page
     * width limits the current page.
     */
    private boolean firstPage = true;
    /**
     * Column within the current background layout; restartLayout sets it to 0 and samplesProcessed
     * wraps it when it reaches the layout width.
     */
    private int currentLayoutX;

    /**
     * Page widths in millimetres times 1,000,000, so paper use per sample can be summed as whole
     * nanometres.
     */
    private final long pageWidthInNanoMeter;
    private final long firstPageWidthInNanoMeter;
    private long currentPagePosition;

    /**
     * Paper advanced per sample at the current speed and print frequency; getSamplesToPageEnd
     * divides by it.
     */
    private long nanoMeterPerSample;

    /**
     * pageIdx is the number the background shows and restarts in restartLayout; printedPages
     * counts pages since resetPagesPrintedCount and stays 0 until the first pushData.
     */
    private int pageIdx = 1;
    private int printedPages = 0;

    /**
     * Receives exceptions caught in pushData; while null they are only logged.
     */
    private Consumer<Throwable> errorHandler;
    /**
     * Last metadata seen; samples arriving with different metadata restart the layout.
     */
    private SignalMetaData2D expectedMetaData;

    public EcgBitmapStreamer(PrintGeometry printGeometry, IBitmapSink bitmapSink) {
        this.printGeometry = printGeometry;

        // The background layouts below are built with this default; setPaperSpeed changes it
        // later.
        paperSpeed = EPaperSpeed._25MM;

        pageWidthInNanoMeter = printGeometry.getPageWidth() * 1000000L;
        firstPageWidthInNanoMeter = printGeometry.getFirstPageWidth() * 1000000L;
        nanoMeterPerSample = paperSpeed.nanoMeterPerSample(printGeometry.getPrintFrequency());

        waveLayout = new OnlineWaveDataLayout(printGeometry, printGeometry.getCombWidth());

        // Page width is in millimetres: pages wider than 250 mm get the large layout with header
        // and footer sprites, others the small one with PRINT_MARGIN.
        if (printGeometry.getPageWidth() > 250) {
            backgroundLayout = new LargeOnlineBackgroundLayout(printGeometry, paperSpeed.getSpeedIn10thMmPerSecond());
        } else {
            backgroundLayout = new SmallOnlineBackgroundLayout(printGeometry, paperSpeed.getSpeedIn10thMmPerSecond(), PRINT_MARGIN);
        }

        // pushData uses half of this buffer's column count as its block limit.
        buffer = new BitmapBuffer(printGeometry.getCombWidth(), COLUMNS_PER_BUFFER, BUFFER_COUNT, bitmapSink);

        // Builds the first background layout, sized to the paper left on the first page.
        restartLayout();
    }

    @Override
    public void exception(Throwable throwable) {
        if(errorHandler != null) {
            errorHandler.accept(throwable);
        } else {
            LOG.error("Unhandled bitmap streamer exception", throwable);
        }
    }

    public void setOnError(Consumer<Throwable> errorHandler) {
        this.errorHandler = errorHandler;
    }

    public void setDateTimeFormatter(DateTimeFormatter dateTimeFormatter) {
        backgroundLayout.setDateTimeFormatter(dateTimeFormatter);
    }

    public void setPatientInfoText(String patientInfoText) {
        backgroundLayout.setPatientInfoText(patientInfoText);
    }

    public void setPatientId(String patientId) {
        backgroundLayout.setPatientId(patientId);
    }

    public void setPatientName(String patientName) {
        backgroundLayout.setPatientName(patientName);
    }

    public void setTechnicianInfo(String technicianInfo) {
        backgroundLayout.setTechnicianInfo(technicianInfo);
    }

    public void setCompanyAddress(String companyAddress) {
        backgroundLayout.setCompanyAddress(companyAddress);
    }

    /**
     * Both layouts take the new scale, then the layout restarts so the background is rebuilt at
     * the current paper position.
     */
    public void setMmPerMillivolt(double mmPerMillivolt) {
        waveLayout.setMmPerMillivolt(mmPerMillivolt);
        backgroundLayout.setMmPerMV(mmPerMillivolt);
        restartLayout();
    }

    public void setLineWidth(int lineWidth) {
        waveLayout.setLineWidth(lineWidth);
    }

    public void setLineHeight(int lineHeight) {
        waveLayout.setLineHeight(lineHeight);
    }

    public EPaperSpeed getPaperSpeed() {
        return paperSpeed;
    }

    /**
     * Paper per sample and the background's speed must change together; the background gets mm per
     * second, so 250 tenths becomes 25.0.
     */
    public void setPaperSpeed(EPaperSpeed paperSpeed) {
        this.paperSpeed = paperSpeed;
        this.nanoMeterPerSample = paperSpeed.nanoMeterPerSample(printGeometry.getPrintFrequency());
        backgroundLayout.setMmPerSecond(paperSpeed.getSpeedIn10thMmPerSecond() / 10.0);
        restartLayout();
    }

    /**
     * Storing the metadata here keeps updateMetaData from restarting the layout again when the
     * first samples carry equal metadata.
     */
    public void setMetaData(SignalMetaData2D metaData, List<ISignal> signalList) {
        waveLayout.setSignals(signalList);
        expectedMetaData = metaData;
        backgroundLayout.setFilterInfo(metaData.getFilterAsDisplayText(false));
        backgroundLayout.setSignals(signalList);

        restartLayout();
    }

    public void setHeartRate(int heartRate) {
        backgroundLayout.setHeartRate(heartRate);
    }

    public void setDeviceInfoText(String deviceModel, String serialNumber, String deviceVersion) {
        // Joined as "model (serial), version".
        backgroundLayout.setDeviceInfoText(String.format("%s (%s), %s", deviceModel, serialNumber, deviceVersion));
    }

    /**
     * Samples are rendered in blocks of at most half the buffer columns. A block runs past the end
     * of the current page only when less than one sample is left on it. Exceptions are passed to
     * exception() and are not thrown to the caller.
     */
    public void pushData(ISampleList2D sampleData) {
        // Checked first so a metadata change rebuilds the layout before any of these samples are
        // drawn.
        updateMetaData(sampleData.getMetaData());

        if (printedPages == 0) printedPages = 1; // Start page count at 1 after we have first samples (are on first page)!

        // If the buffer had 32 columns, no block would exceed 16 samples.
        int maxBlockSize = buffer.getColumnCount() / 2;

        // Both flags are set once per call for the whole list: simulation from the first sample,
        // lead-off from the last.
        backgroundLayout.markSimulationData(isSimulationData(sampleData));
        backgroundLayout.markLeadOffData(isLeadOff(sampleData));

        try {
            int samplesToProcess;
            // Example: 40 samples, block limit 16, 100 samples to page end give blocks of 16, 16
            // and 8; with 3 samples left on the page the next block is 3 and the page position
            // rolls over.
            for (int currentSampleIdx = 0; currentSampleIdx < sampleData.getSampleCount(); currentSampleIdx += samplesToProcess) {

                // At least one sample, so that a page end less than a sample away is passed.
                samplesToProcess = Math.max(1, Math.min(getSamplesToPageEnd(), Math.min(maxBlockSize, sampleData.getSampleCount() - currentSampleIdx)));

                // The background decides per layout column whether wave data is drawn; the
                // background is drawn and columns committed either way, so the paper keeps
                // advancing.
                if (backgroundLayout.shouldRenderEcg(currentLayoutX)) {
                    waveLayout.render(buffer, 0, sampleData, currentSampleIdx, samplesToProcess);
                }
                backgroundLayout.render(buffer, 0, currentLayoutX, samplesToProcess);

                buffer.commitColumns(samplesToProcess);

                // Advances both counters, which may switch to a new page layout before the next
                // block.
                samplesProcessed(samplesToProcess);
            }
        } catch(Exception dpEx) {
            exception(dpEx);
        }
    }

    /**
     * Compared with equals, so a new metadata object with equal content keeps the current layout.
     */
    private void updateMetaData(SignalMetaData2D actualMetaData) {
        if (!Objects.equals(expectedMetaData, actualMetaData)) {
            expectedMetaData = actualMetaData;
            backgroundLayout.setFilterInfo(expectedMetaData.getFilterAsDisplayText(false));

            restartLayout();
        }
    }

    private boolean isSimulationData(ISampleList2D sampleData) {
        if (sampleData.getSampleCount() > 0 && sampleData.getSignalCount() > 0) {
            // Only the state of sample 0 of signal 0 is checked; any bit outside the low seven
            // makes this return true.
            return (sampleData.getState(0, 0) & 0xFFFFFF80) != 0;
        }
        return false;
    }

    /**
     * Only the last sample of each signal counts; one invalid signal is enough to return true.
     */
    private boolean isLeadOff(ISampleList2D sampleData) {
        int lastSampleIdx = sampleData.getSampleCount() - 1;
        int maxSignalIdx = sampleData.getSignalCount();

        for (int signalIdx = 0; signalIdx < maxSignalIdx; signalIdx++) {
            if (!sampleData.isSampleValid(lastSampleIdx, signalIdx)) return true;
        }
        return false;
    }

    /**
     * Whole samples that still fit on the page, rounded down: 1,000,000 nm left at 400,000 nm per
     * sample gives 2. Less than one sample left gives 0, which pushData raises to 1.
     */
    private int getSamplesToPageEnd() {
        long maxWidthInNanoMeter = firstPage ? firstPageWidthInNanoMeter : pageWidthInNanoMeter;
        return (int) ((maxWidthInNanoMeter - currentPagePosition) / nanoMeterPerSample);
    }

    /**
     * The layout and the paper wrap separately, the layout on getWidth(false) columns and the
     * paper on the page width; both keep the overshoot, so no columns or nanometres are lost at a
     * wrap.
     */
    private void samplesProcessed(int sampleCount) {
        currentLayoutX += sampleCount;
        if (currentLayoutX >= backgroundLayout.getWidth(false)) {
            currentLayoutX -= backgroundLayout.getWidth(false);

            // After a wrap the new layout always spans one full regular page, unlike
            // restartLayout, which spans only the rest of the current one.
            int widthInPixel = this.printGeometry.millimeterToPixelX(printGeometry.getPageWidth(), paperSpeed);
            printedPages++;
            startNewPage(widthInPixel);
        }
        currentPagePosition += sampleCount * nanoMeterPerSample;

        long maxWidthInNanoMeter = firstPage ? firstPageWidthInNanoMeter : pageWidthInNanoMeter;
        // Example: first page 200 mm, position reaches 200.3 mm; 0.3 mm carries into the next
        // page, and every later page uses the regular width.
        if (currentPagePosition >= maxWidthInNanoMeter) {
            currentPagePosition -= maxWidthInNanoMeter;
            firstPage = false;
        }
    }

    /**
     * Each layout counts as a new page: the shown number goes up, the time is refreshed and the
     * background is rebuilt for the given width.
     */
    private void startNewPage(int widthInPixel) {
        pageIdx++;
        backgroundLayout.setPageIdx(pageIdx);
        backgroundLayout.updateTime();
        backgroundLayout.changeLayout(widthInPixel, paperSpeed.getSpeedIn10thMmPerSecond());
    }

    /**
     * Setting pageIdx to 0 before startNewPage makes the restarted layout show page 1.
     */
    private void restartLayout() {
        long maxWidthInNanoMeter = firstPage ? firstPageWidthInNanoMeter : pageWidthInNanoMeter;
        // Paper left on the current page, in whole millimetres, rounded down.
        int widthInMm = (int) (maxWidthInNanoMeter - currentPagePosition) / 1000 / 1000;
        // Example: 300 mm pages with 80 mm left: 80 is below 100, so the layout spans 380 mm.
        if (widthInMm < printGeometry.getPageWidth() / 3) {
            // Remaining width is too short, extend the layout into the next page
            widthInMm += printGeometry.getPageWidth();
        }

        int widthInPixel = printGeometry.millimeterToPixelX(widthInMm, paperSpeed);

        currentLayoutX = 0;
        pageIdx = 0;
        startNewPage(widthInPixel);
    }

    /**
     * After a reset the next pushData counts the current page as 1 again.
     */
    public void resetPagesPrintedCount() {
        printedPages = 0;
    }

    public int getPagesPrintedCount() {
        return printedPages;
    }
}
