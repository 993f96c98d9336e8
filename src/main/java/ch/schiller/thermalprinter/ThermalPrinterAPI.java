package ch.schiller.thermalprinter;

import ch.schiller.commons.io.ByteUtils;
import ch.schiller.ecg.dataprocessor.spi.DataProcessorException;
import ch.schiller.ecg.dataprocessor.spi.IErrorHandler;
import ch.schiller.thermalprinter.bitmap.EcgBitmapStreamer;
import ch.schiller.thermalprinter.bitmap.PrinterBitmap;

import java.nio.charset.Charset;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Facade over ThermalPrinter that turns request/response messages into typed values and runs print
 * jobs. Only one job, from printBitmaps or from startPrinting until stopPrinting, may hold the
 * printer at a time.
 */
public final class ThermalPrinterAPI {
    private static final Logger LOG = LoggerFactory.getLogger(ThermalPrinterAPI.class);
    /**
     * Timeouts in milliseconds. WAIT_FOR_IDLE_TIMEOUT bounds the polling in waitForPrinterIdle;
     * MESSAGE_TIMEOUT and EEPROM_WRITE_TIMEOUT bound the wait for a reply.
     */
    private static final long WAIT_FOR_IDLE_TIMEOUT = 8000;
    private static final long MESSAGE_TIMEOUT = 5000;
    private static final int EEPROM_WRITE_TIMEOUT = 15000;
    private final TPMessageFactory messageFactory;
    private final ThermalPrinter thermalPrinter;
    /**
     * Shared guard for both job styles. compareAndSet rejects a second job so its messages do not
     * interleave with the running one.
     */
    private final AtomicBoolean printing = new AtomicBoolean();
    /**
     * Read once on first use and kept for the life of this instance.
     */
    private PrintGeometry printGeometry;
    /**
     * Set by startPrinting and cleared by stopPrinting; printBitmaps does not use it.
     */
    private EcgBitmapStreamer activeStreamer;

    ThermalPrinterAPI(ThermalPrinter thermalPrinter) {
        this.thermalPrinter = thermalPrinter;
        this.messageFactory = new TPMessageFactory();
    }

    /**
     * Get the printer's geometry configuration. Once the {@link PrintGeometry} has been read from the printer it is
     * stored locally and returned on subsequent calls.
     *
     * @return the printer's geometry
     */
    @Nonnull
    public PrintGeometry getPrintGeometry() {
        if (printGeometry == null) {
            printGeometry = readPrintGeometry();
        }
        return printGeometry;
    }

    private PrintGeometry readPrintGeometry() {
        TPMessage printGeometryMsg = thermalPrinter.sendMessage(messageFactory.requestPrintGeometry());
        if (printGeometryMsg.getType() != ETPMessageType.PrintGeometry) {
            throw new DataProcessorException(String.format("Invalid result type for PrintGeometry request: %s",
                    printGeometryMsg.getType().name()));
        }

        // Six big-endian 32-bit ints, 24 bytes, read at offsets 0, 4, ..., 20 in the order below.
        if (printGeometryMsg.getLength() != 6 * 4) {
            throw new DataProcessorException(String.format("Invalid result length. Expected %d but got %d bytes", 24, printGeometryMsg.getLength()));
        }

        int intermarksLength = ByteUtils.toIntBigEndian(printGeometryMsg.getPayload(), 0);
        int markWidth = ByteUtils.toIntBigEndian(printGeometryMsg.getPayload(), 4);
        int combSize = ByteUtils.toIntBigEndian(printGeometryMsg.getPayload(), 8);
        int dotResolution = ByteUtils.toIntBigEndian(printGeometryMsg.getPayload(), 12);
        int firstPageLength = ByteUtils.toIntBigEndian(printGeometryMsg.getPayload(), 16);
        int printFrequency = ByteUtils.toIntBigEndian(printGeometryMsg.getPayload(), 20);

        // The first argument is the sum of intermarks length and mark width, e.g. 280 + 5 = 285.
        return new PrintGeometry(intermarksLength + markWidth, combSize, dotResolution, printFrequency, firstPageLength);
    }

    /**
     * Get intermarks length value as stored in the printer's registers.
     *
     * @return intermarks length value
     */
    public int getIntermarksLength() {
        TPMessage intermarksLengthMsg = thermalPrinter.sendMessage(messageFactory.requestIntermarksLength());
        if (intermarksLengthMsg.getType() != ETPMessageType.IntermarkLength) {
            throw new DataProcessorException(String.format("Invalid result type for IML request: %s",
                    intermarksLengthMsg.getType().name()));
        }
        return ByteUtils.toIntBigEndian(intermarksLengthMsg.getPayload());
    }

    /**
     * Get mark width value as stored in the printer's registers.
     *
     * @return mark width value
     */
    public int getMarkWidth() {
        TPMessage markLengthMsg = thermalPrinter.sendMessage(messageFactory.requestMarkWidth());
        if (markLengthMsg.getType() != ETPMessageType.MarkLength) {
            throw new DataProcessorException(String.format("Invalid result type for ML request: %s",
                    markLengthMsg.getType().name()));
        }
        return ByteUtils.toIntBigEndian(markLengthMsg.getPayload());
    }

    /**
     * Get comb size value as stored in the printer's registers.
     *
     * @return comb size value
     */
    public int getCombSize() {
        TPMessage combSizeMsg = thermalPrinter.sendMessage(messageFactory.requestCombSize());
        if (combSizeMsg.getType() != ETPMessageType.CombSize) {
            throw new DataProcessorException(String.format("Invalid result type for comb size request: %s",
                    combSizeMsg.getType().name()));
        }
        return ByteUtils.toIntBigEndian(combSizeMsg.getPayload());
    }

    /**
     * Get dot resolution value as stored in the printer's registers.
     *
     * @return dot resolution size value
     */
    public int getCombResolution() {
        TPMessage combResolutionMsg = thermalPrinter.sendMessage(messageFactory.requestDotResolution());
        if (combResolutionMsg.getType() != ETPMessageType.DotResolution) {
            throw new DataProcessorException(String.format("Invalid result type for comb resolution request: %s",
                    combResolutionMsg.getType().name()));
        }
        return ByteUtils.toIntBigEndian(combResolutionMsg.getPayload());
    }

    /**
     * Get print frequency value as stored in the printer's registers.
     *
     * @return print frequency value
     */
    public int getPrintFrequency() {
        TPMessage printFrequencyMsg = thermalPrinter.sendMessage(messageFactory.requestPrintFrequency());
        if (printFrequencyMsg.getType() != ETPMessageType.PrintFrequency) {
            throw new DataProcessorException(String.format("Invalid result type for print frequency request: %s",
                    printFrequencyMsg.getType().name()));
        }
        return ByteUtils.toIntBigEndian(printFrequencyMsg.getPayload());
    }

    /**
     * Get first page length value as stored in the printer's registers.
     *
     * @return first page length value
     */
    public int getFirstPageLength() {
        TPMessage firstPageLengthMsg = thermalPrinter.sendMessage(messageFactory.requestFirstPageLength());
        if (firstPageLengthMsg.getType() != ETPMessageType.FirstPageLength) {
            throw new DataProcessorException(String.format("Invalid result type for first page length request: %s",
                    firstPageLengthMsg.getType().name()));
        }
        return ByteUtils.toIntBigEndian(firstPageLengthMsg.getPayload());
    }

    /**
     * Get the modules firmware version string.
     *
     * @return the firmware version the printer is running
     */
    @Nonnull
    public String getSoftwareVersion() {
        TPMessage swVersionMsg = thermalPrinter.sendMessage(messageFactory.requestSoftwareVersion());
        if (swVersionMsg.getType() != ETPMessageType.TPMSoftVersion) {
            throw new DataProcessorException(String.format("Invalid result type for software version request: %s",
                    swVersionMsg.getType().name()));
        }

        // Unlike getLogString, the payload is not cut at a zero byte.
        return new String(swVersionMsg.getPayload(), Charset.forName("ASCII"));
    }

    /**
     * Get the burn time configuration of the printer.
     *
     * @return the burn time configuration of the printer
     */
    public BurnTimeConfig getBurnTimeConfiguration() {
        TPMessage burnTimeMsg = thermalPrinter.sendMessage(messageFactory.requestBurnTimeConfig());
        if (burnTimeMsg.getType() != ETPMessageType.BurnTimeConfig) {
            throw new DataProcessorException(String.format("Invalid result type for burn time config request: %s",
                    burnTimeMsg.getType().name()));
        }

        byte[] payload = burnTimeMsg.getPayload();
        // Five big-endian ints, one per paper speed, 20 bytes in the order read below.
        if (payload.length != 4 * 5) {
            throw new DataProcessorException(String.format("Invalid payload length for burn time config response: %d",
                    burnTimeMsg.getLength()));
        }

        int burnTime5mm = ByteUtils.toIntBigEndian(payload, 0);
        int burnTime10mm = ByteUtils.toIntBigEndian(payload, 4);
        int burnTime12_5mm = ByteUtils.toIntBigEndian(payload, 8);
        int burnTime25mm = ByteUtils.toIntBigEndian(payload, 12);
        int burnTime50mm = ByteUtils.toIntBigEndian(payload, 16);

        return new BurnTimeConfig(burnTime5mm, burnTime10mm, burnTime12_5mm, burnTime25mm, burnTime50mm);
    }

    /**
     * Get current printer state.
     *
     * @return the current printer state
     */
    @Nonnull
    public EPrinterState getPrinterState() {
        TPMessage printerState = thermalPrinter.sendMessage(messageFactory.requestPrinterState());
        if (printerState.getType() != ETPMessageType.CurrentState) {
            throw new DataProcessorException(String.format("Invalid result type for printer state request: %s",
                    printerState.getType().name()));
        }
        return EPrinterState.fromId(ByteUtils.toIntBigEndian(printerState.getPayload()));
    }

    /**
     * Read out the printers internal message log.
     *
     * @return the internal printer log as a list of strings; if communication with the printer failed, a line
     *         describing the exception is appended
     */
    @Nonnull
    public List<String> getPrinterLog() {
        List<String> printerLog = new ArrayList<>();
        String logLine;
        // Printer log lines are numbered from 1.
        int logLineIdx = 1;
        try {
            // Reading ends at the first null line, returned when the printer reports the index out
            // of range or the line empty.
            while ((logLine = getPrinterLogLine(logLineIdx)) != null) {
                printerLog.add(0, logLine); // insert at start to reverse the order of the lines
                logLineIdx++;
            }
        } catch (DataProcessorException ex) {
            // A failure keeps the lines already read and appends one line naming the failing
            // index; nothing is rethrown.
            printerLog.add(String.format("Exception in logline %d: %s", logLineIdx, ex.getMessage()));
        }
        return printerLog;
    }

    @Nullable
    private String getPrinterLogLine(int logLineIdx) {
        try {
            TPMessage result = thermalPrinter.sendMessage(messageFactory.requestLogLineCommand(logLineIdx), MESSAGE_TIMEOUT);
            // This exception is not caught below and reaches the DataProcessorException handler in
            // getPrinterLog.
            if (result.getType() != ETPMessageType.LogLine) {
                throw new ThermalPrinterException(String.format("Invalid result type for log line request: %s",
                        result.getType().name()));
            }

            return getLogString(result);
        } catch (ThermalPrinterModuleException ex) {
            // Out-of-range or empty lines mark the end of the log, not an error; any other module
            // error propagates.
            if ((ex.getErrorCodes().contains(ETPErrorCodes.LoglineRequestOOB)) || (ex.getErrorCodes().contains(ETPErrorCodes.LogLineRequestLineEmpty))) {
                return null;
            }
            throw ex;
        }
    }

    /**
     * The payload is zero-terminated: text stops at the first zero byte, or takes the whole
     * payload if there is none.
     */
    private String getLogString(TPMessage logMessage) {
        byte[] strData = logMessage.getPayload();
        int strLength;
        for (strLength = 0; strLength < strData.length; strLength++) {
            if (strData[strLength] == 0) {
                break;
            }
        }
        return new String(strData, 0, strLength, Charset.forName("ASCII"));
    }

    /**
     * Set the paper speed used for printing and paper feed.
     */
    public void setPrinterSpeed(EPaperSpeed paperSpeed) {
        thermalPrinter.sendMessage(messageFactory.setPaperSpeedCommand(paperSpeed));
    }

    /**
     * Set the print darkness from 1 (lighter) to 10 (darker).
     *
     * @param contrast the contrast setting. Values outside [1, 10] are clamped to that range
     */
    public void setContrast(int contrast) {
        // Clamped, e.g. 0 becomes 1 and 15 becomes 10.
        int validatedContrast = Math.max(1, Math.min(contrast, 10));
        thermalPrinter.sendMessage(messageFactory.setContrastCommand(validatedContrast));
    }

    /**
     * Write burn time configuration to the printers EEPROM.
     *
     * @param burnTimeConfig the burn time configuration
     */
    public void setBurnTime(BurnTimeConfig burnTimeConfig) {
        thermalPrinter.sendMessage(messageFactory.burnTimesCommand(burnTimeConfig), MESSAGE_TIMEOUT);
    }

    /**
     * Force printer calibration. Waits for the printer to become idle before and after calibrating.
     */
    public void calibratePrinter() {
        // Expected time is 5 s per 25 units of intermarks length plus mark width, with integer
        // division. For example, 280 + 5 = 285 gives 5 * 285 / 25 = 57 s. Both values are read
        // before the printer is idle.
        Duration expectedCalibrationTime = Duration.ofSeconds(5 * (getIntermarksLength() + getMarkWidth()) / 25);
        try {
            waitForPrinterIdle();
            // The reply timeout grows with the expected calibration time.
            thermalPrinter.sendMessage(messageFactory.calibrateCommand(), MESSAGE_TIMEOUT + expectedCalibrationTime.toMillis());
            waitForPrinterIdle();
        } catch (InterruptedException ex) {
            LOG.warn("Printer was interrupted during calibration");
            // No exception reaches the caller; only the restored interrupt flag shows that
            // calibration was abandoned.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Send the command to charge the thermal print head capacitors.
     */
    public void chargeCapacitors() {
        LOG.debug("Send charge capacitors command");
        thermalPrinter.sendMessage(messageFactory.chargeCapacitorCommand());
    }

    /**
     * Send the command to discharge the thermal print head capacitors.
     */
    public void dischargeCapacitors() {
        LOG.debug("Send discharge capacitors command");
        thermalPrinter.sendMessage(messageFactory.dischargeCapacitorCommand());
    }

    /**
     * Write a complete data set into the printers EEPROM.
     *
     * @param settingsData array of bytes to write to the printers EEPROM
     */
    public void writeEEPROM(byte[] settingsData) {
        LOG.info("Write EEPROM data to printer");
        thermalPrinter.sendMessage(messageFactory.writeEEPROMCommand(settingsData), EEPROM_WRITE_TIMEOUT);

    }

    /**
     * Print the supplied bitmaps. Blocks until all bitmaps have been sent to the printer and the printer has become
     * idle after completing the print command. On an error, the printer's queues are cleared.
     *
     * @param speed         paper & print speed to use
     * @param seekToNewPage if set to true, try seeking to a new page before and after printing bitmaps
     * @param bitmaps       the bitmaps to print
     */
    public void printBitmaps(int speed, boolean seekToNewPage, PrinterBitmap... bitmaps) {
        // Same rules as the IBitmapSource overload.
        printBitmaps(speed, seekToNewPage, new StaticBitmapSource(bitmaps));
    }

    /**
     * Print the supplied bitmaps. Blocks until all bitmaps have been sent to the printer and the printer has become
     * idle after completing the print command. On an error, the printer's queues are cleared once printing is done.
     *
     * @param speed         paper & print speed to use
     * @param seekToNewPage if set to true, try seeking to a new page before and after printing bitmaps
     * @param bitmapSource  a set of bitmaps obtained from an IBitmapSource
     */
    public void printBitmaps(int speed, boolean seekToNewPage, IBitmapSource bitmapSource) {
        // Rejected before the handler is registered, so the running job's handler and queues stay
        // untouched.
        if (!printing.compareAndSet(false, true)) {
            throw new ThermalPrinterException("Cannot print bitmaps, already printing");
        }
        // On the first reported error the handler interrupts this thread, so blocking waits and
        // pushes below end early.
        PrintErrorHandler errorHandler = new PrintErrorHandler(Thread.currentThread());
        thermalPrinter.addErrorHandler(errorHandler);
        try {
            if (seekToNewPage) {
                seekToNextPage();
            } else {
                waitForPrinterIdle();
            }
            // An error reported during the initial seek or wait skips printing altogether.
            if (!errorHandler.hasError()) {
                pushBitmapData(speed, errorHandler, bitmapSource);

                if (seekToNewPage) {
                    seekToNextPage();
                } else {
                    waitForPrinterIdle();
                }
            }
        } catch (InterruptedException ex) {
            // Reached after an error interrupt or an external interrupt. The page feed is best
            // effort, and the interrupt flag is restored afterwards for the caller.
            clearQueuesIfErrorOccurred(errorHandler);
            if (seekToNewPage) {
                trySeekingToNextPage();
            }
            Thread.currentThread().interrupt();
        } catch (ThermalPrinterException ex) {
            // Routed through the handler so one path reports it below. Because printerThread is
            // this thread, the handler also sets this thread's interrupt flag.
            errorHandler.exception(ex);
        } finally {
            // Runs on every path. It clears queues again if an error was recorded, unregisters the
            // handler and releases the printing flag, even when an exception escapes.
            clearQueuesIfErrorOccurred(errorHandler);
            thermalPrinter.removeErrorHandler(errorHandler);
            printing.set(false);
        }
        // Thrown only after cleanup, so the printer is free for the next job when the caller sees
        // the error.
        if (errorHandler.hasError()) {
            throw wrapException(errorHandler.getException());
        }
    }

    /**
     * Failures are only logged, so the interrupt or earlier error stays the outcome.
     */
    private void trySeekingToNextPage() {
        try {
            seekToNextPage();
        } catch (Exception ex) {
            LOG.info("Seeking to next page failed: {}", ex.getMessage());
        }
    }

    /**
     * After clearing, a state request with a 500 ms timeout is sent; its reply is ignored and any
     * failure only logged.
     */
    private void clearQueuesIfErrorOccurred(PrintErrorHandler errorHandler) {
        if (errorHandler.hasError()) {
            thermalPrinter.clearInOutQueues();
            try {
                thermalPrinter.sendMessage(messageFactory.requestPrinterState(), 500);
            } catch (Exception ex) {
                LOG.info("Error while reading printer state after error: {}", ex.getMessage());
            }
        }
    }

    /**
     * The order is speed, new print, bitmaps, end of print. Setup errors are recorded rather than
     * thrown, which skips the bitmaps and the end of print.
     */
    private void pushBitmapData(int speed, PrintErrorHandler errorHandler, IBitmapSource bitmapSource) throws InterruptedException {
        try {
            thermalPrinter.sendMessage(messageFactory.setPaperSpeedCommand(speed));
            thermalPrinter.sendMessage(messageFactory.newPrintCommand());
        } catch (ThermalPrinterException ex) {
            errorHandler.exception(ex);
        }

        try {
            // Thread.interrupted clears the flag; printBitmaps restores it when it catches the
            // rethrown exception.
            if (Thread.interrupted()) {
                throw new InterruptedException("pushBitmap was interrupted");
            }
            if (!errorHandler.hasError()) {
                // isInterrupted does not clear the flag, so an error interrupt stops the loop and
                // is still seen afterwards. getCount is read again on every iteration.
                for (int bitmapIdx = 0; (bitmapIdx < bitmapSource.getCount()) && !Thread.currentThread().isInterrupted(); bitmapIdx++) {
                    thermalPrinter.pushBitmapDataBlocking(bitmapSource.getBitmap(bitmapIdx));
                }
            }
        } catch (InterruptedException ex) {
            throw ex;
        } finally {
            // don't send the end of print when an error already occurred
            if (!errorHandler.hasError()) {
                // An external interrupt without a recorded error still sends end of print.
                thermalPrinter.sendMessage(messageFactory.endOfPrintCommand(), MESSAGE_TIMEOUT);
            }
        }
    }

    /**
     * A ThermalPrinterException passes through unchanged; any other throwable ends in a
     * ThermalPrinterModuleException with the UnknownError flag and the throwable as cause.
     */
    private ThermalPrinterException wrapException(Throwable throwable) {
        if (throwable instanceof ThermalPrinterException) {
            return (ThermalPrinterException) throwable;
        }
        throw new ThermalPrinterModuleException(ETPErrorCodes.UnknownError.getErrorFlag(), "Unknown error", throwable);
    }

    /**
     * Feed paper at 50 mm/s to the next page. Waits for the printer to become idle before and after feeding.
     */
    public void seekToNextPage() {
        // Waiting for idle before and after keeps the feed from overlapping running work. Speed is
        // left at 50 mm/s, so later printing must set its own speed.
        try {
            waitForPrinterIdle();
            thermalPrinter.sendMessage(messageFactory.setPaperSpeedCommand(EPaperSpeed._50MM));
            thermalPrinter.sendMessage(messageFactory.newPageCommand());
            waitForPrinterIdle();
        } catch (InterruptedException ex) {
            // No exception is thrown; the caller must check the interrupt flag.
            Thread.currentThread().interrupt();
        } catch (ThermalPrinterException ex) {
            // ignored while interrupted, so the interrupt is kept for the caller
            if (!Thread.currentThread().isInterrupted()) {
                throw ex;
            }
        }
    }

    /**
     * Polls every 100 ms. After more than 8 s it throws IllegalStateException, which is not a
     * ThermalPrinterException, so printBitmaps does not record it.
     */
    private void waitForPrinterIdle() throws InterruptedException {
        long startTime = System.currentTimeMillis();
        while (getPrinterState() != EPrinterState.Idle) {
            Thread.sleep(100);
            if ((System.currentTimeMillis() - startTime) > WAIT_FOR_IDLE_TIMEOUT) {
                throw new IllegalStateException(String.format("Printer did not become idle within %d ms", WAIT_FOR_IDLE_TIMEOUT));
            }
        }
    }

    @Nonnull
    public EcgBitmapStreamer startPrinting() {
        // Same single-job guard as printBitmaps.
        if (!printing.compareAndSet(false, true)) {
            throw new ThermalPrinterException("Cannot start printing, already printing");
        }
        try {
            LOG.debug("Start printing with geometry {}", getPrintGeometry());
            waitForPrinterIdle();
            // Registered as error handler so printer errors reach the streamer until stopPrinting
            // removes it.
            activeStreamer = new EcgBitmapStreamer(getPrintGeometry(), thermalPrinter::pushBitmapData);
            thermalPrinter.addErrorHandler(activeStreamer);

            // The speed comes from the streamer and must be set before the new print command.
            setPrinterSpeed(activeStreamer.getPaperSpeed());
            thermalPrinter.sendMessage(messageFactory.newPrintCommand());
        } catch (InterruptedException ex) {
            // The interrupt is kept for the caller, and the printer is freed as on any failure.
            Thread.currentThread().interrupt();
            stopPrinting(true);
            throw new ThermalPrinterException("Interrupted while waiting for the printer to become idle", ex);
        } catch (Exception ex) {
            // On failure the streamer is unregistered and dropped, the printer freed and the
            // exception rethrown.
            stopPrinting(true);
            throw ex;
        }

        return activeStreamer;
    }

    /**
     * Ends a job from startPrinting. A normal stop sends end of print and feeds to the next page;
     * an error stop drops queued data instead. The flag and queues are always reset.
     */
    public void stopPrinting(boolean becauseOfError) {
        if (!printing.get()) {
            throw new ThermalPrinterException("Cannot stop printing. Currently not printing");
        }
        LOG.debug("Stop printing (has error: {})", becauseOfError);

        // Unregistered first so errors raised while shutting down do not reach the streamer.
        thermalPrinter.removeErrorHandler(activeStreamer);
        try {
            if (!becauseOfError) {
                thermalPrinter.sendMessage(messageFactory.endOfPrintCommand(), MESSAGE_TIMEOUT);
                seekToNextPage();
            } else {
                thermalPrinter.clearInOutQueues();
            }
        } finally {
            activeStreamer = null;
            printing.set(false);
            thermalPrinter.clearInOutQueues();
        }
    }

    /**
     * Keeps the first error of a printBitmaps job and attaches later ones as suppressed. It is
     * synchronized because errors may be reported from other threads.
     */
    private final class PrintErrorHandler implements IErrorHandler {
        private final Thread printerThread;
        private Throwable exception;

        public PrintErrorHandler(Thread printerThread) {
            this.printerThread = printerThread;
        }

        @Override
        public synchronized void exception(Throwable throwable) {
            if (!hasError()) {
                exception = throwable;
                // Only the first error interrupts the print thread; later reports do not.
                printerThread.interrupt();
            } else {
                exception.addSuppressed(throwable);
            }
            // Queues are cleared on every report, not only the first.
            thermalPrinter.clearInOutQueues();
        }

        public synchronized boolean hasError() {
            return exception != null;
        }

        public synchronized Throwable getException() {
            return exception;
        }
    }
}
