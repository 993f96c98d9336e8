/*
 * Base class for print jobs run as a JavaFX Task. call connects to the printer, configures it,
 * switches the comb voltage on, and hands a ThermalPrinterAPI to the subclass's print method.
 * Cleanup then runs in a finally block in a fixed order: discharge the capacitors if an API
 * exists, switch the comb voltage off, and disconnect. Voltage underrun flags, set from outside
 * through the package-private properties, are checked before printing, after it, and on failure;
 * an underrun during printing interrupts the worker thread. The connection and contrast must be
 * set before the task runs; the comb GPIO is optional.
 */
package ch.schiller.thermalprinter;

import ch.schiller.commons.I18N;
import ch.schiller.commons.io.OutputGPIO;
import ch.schiller.ecg.dataprocessor.spi.device.IDeviceConnection;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.concurrent.Task;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class PrintJob extends Task<Void> {

    private static final Logger LOG = LoggerFactory.getLogger(PrintJob.class);
    /**
     * Values for the constructor argument; the no-argument constructor chooses NON_REPEATABLE.
     */
    protected static final boolean REPEATABLE = true;
    protected static final boolean NON_REPEATABLE = false;
    private final BooleanProperty repeatableProperty = new SimpleBooleanProperty();
    /**
     * Set by outside code during printing. When it turns true, the listener interrupts the worker,
     * and checkVoltage turns it into an exception.
     */
    private final BooleanProperty printVoltageUnderrunProperty = new SimpleBooleanProperty(false);
    /**
     * Checked only once, at the start of call, before any connection is opened.
     */
    private final BooleanProperty startPrintVoltageUnderrunProperty = new SimpleBooleanProperty(false);
    private IDeviceConnection printerConnection;
    private int contrast;
    private ELineWidth lineWidth;
    private OutputGPIO combVoltageGPIO;
    private boolean sendChargeCapacitorCommand;
    /**
     * The thread running call. It is kept so that the underrun listener, which runs on whichever
     * thread changes the property, can interrupt it.
     */
    private Thread executionThread;

    public PrintJob() {
        this(NON_REPEATABLE);
    }

    public PrintJob(boolean repeatable) {
        this.repeatableProperty.set(repeatable);
    }

    public ReadOnlyBooleanProperty repeatableProperty() {
        return repeatableProperty;
    }

    public boolean isRepeatable() {
        return repeatableProperty.get();
    }

    /**
     * Overriding this to return false skips all three voltage checks and the listener.
     */
    public boolean isVoltageCheckNeeded() {
        return true;
    }

    /**
     * The base version always throws UnsupportedOperationException; only an override can produce a
     * repeat job.
     */
    public PrintJob createRepeatingPrintJob() {
        throw new UnsupportedOperationException("repeating print job not supported");
    }

    @Override
    protected final Void call() throws Exception {
        LOG.info("Execute print job '{}'", getPrintJobName());
        // Recorded before the listener is registered, so the listener never finds it null.
        executionThread = Thread.currentThread();
        if (isVoltageCheckNeeded()) {
            // A start underrun throws here, outside the try block, so no cleanup runs for it.
            checkStartVoltage();
            registerVoltageUnderrunListener();
        }
        ThermalPrinter printer = null;
        ThermalPrinterAPI thermalPrinterAPI = null;
        try {
            printer = new ThermalPrinter(printerConnection);
            printer.connect();
            thermalPrinterAPI = new ThermalPrinterAPI(printer);
            configure(thermalPrinterAPI);
            activateCombVoltage(true);
            print(thermalPrinterAPI);
        } catch (ThermalPrinterModuleException ex) {
            if (isVoltageCheckNeeded()) {
                checkVoltage();
            }
            LOG.error("TPM error while printing {}", ex.getMessage());
            throw ex;
        } catch (Exception ex) {
            if (isVoltageCheckNeeded()) {
                checkVoltage();
            }
            LOG.error("Error while printing", ex);
            throw ex;
        } finally {
            // Clears the interrupt flag, which an underrun may have set, while shutdown and
            // disconnect run, and restores it afterwards.
            final boolean wasInterrupted = Thread.interrupted();
            // The API exists only if connect succeeded. The comb voltage is switched off and
            // disconnect is called even when setup failed; disconnect accepts a null printer.
            if (thermalPrinterAPI != null) {
                shutdown(thermalPrinterAPI);
            }
            activateCombVoltage(false);
            disconnect(printer);
            if (wasInterrupted) {
                Thread.currentThread().interrupt();
            }
        }
        // Final check after a successful print, so an underrun that came late still fails the
        // task.
        if (isVoltageCheckNeeded()) {
            checkVoltage();
        }
        return null;
    }

    private void checkStartVoltage() {
        if (startPrintVoltageUnderrunProperty.get()) {
            throw new LocalisedThermalPrinterException(
                    "Printer start voltage underrun",
                    I18N.translate(PrintJob.class, "PrinterJob.StartVoltageUnderrun.Text"));
        }
    }

    /**
     * With no GPIO set, the comb voltage is not switched at all.
     */
    private void activateCombVoltage(boolean active) {
        if (combVoltageGPIO != null) {
            LOG.debug("Activate comb voltage: {} for GPIO {}", active, combVoltageGPIO);
            combVoltageGPIO.setValue(active);
        }
    }

    private void checkVoltage() {
        if (printVoltageUnderrunProperty.get()) {
            throw new LocalisedThermalPrinterException(
                    "Printer voltage underrun",
                    I18N.translate(PrintJob.class, "PrinterJob.VoltageUnderrun.Text"));
        }
    }

    /**
     * Acts only on a change to true. The listener stays registered after the job ends.
     */
    private void registerVoltageUnderrunListener() {
        printVoltageUnderrunProperty.addListener((observable, oldValue, newValue) -> {
            if (newValue) {
                executionThread.interrupt();
            }
        });
    }

    /**
     * Logs and swallows any error, so the cleanup in call can finish.
     */
    public void disconnect(ThermalPrinter printer) {
        try {
            if (printer != null) {
                printer.disconnect();
            }
        } catch (Exception ex) {
            LOG.error("Error while disconnecting thermal printer", ex);
        }
    }

    void setDeviceConnection(IDeviceConnection printerConnection) {
        this.printerConnection = printerConnection;
    }

    void setContrast(int contrast) {
        this.contrast = contrast;
    }

    void setLineWidth(ELineWidth lineWidth) {
        this.lineWidth = lineWidth;
    }

    ELineWidth getLineWidth() {
        return lineWidth;
    }

    public OutputGPIO getCombVoltageGPIO() {
        return combVoltageGPIO;
    }

    public void setCombVoltageGPIO(OutputGPIO combVoltageGPIO) {
        this.combVoltageGPIO = combVoltageGPIO;
    }

    public boolean isSendChargeCapacitorCommand() {
        return sendChargeCapacitorCommand;
    }

    public void setSendChargeCapacitorCommand(boolean sendChargeCapacitorCommand) {
        this.sendChargeCapacitorCommand = sendChargeCapacitorCommand;
    }

    BooleanProperty printVoltageUnderrunProperty() {
        return printVoltageUnderrunProperty;
    }

    BooleanProperty startPrintVoltageUnderrunProperty() {
        return startPrintVoltageUnderrunProperty;
    }

    /**
     * Charge the capacitors if enabled and set the contrast.
     *
     * @param thermalPrinter The thermal printer that should be used.
     */
    protected void configure(ThermalPrinterAPI thermalPrinter) {
        // The capacitors are charged before the contrast is sent.
        if (sendChargeCapacitorCommand) {
            thermalPrinter.chargeCapacitors();
        }
        thermalPrinter.setContrast(contrast);
    }

    /**
     * Discharge the capacitors if enabled.
     *
     * @param thermalPrinter The thermal printer that should be used.
     */
    protected void shutdown(ThermalPrinterAPI thermalPrinter) {
        if (sendChargeCapacitorCommand) {
            // A failure here is logged and not rethrown, so the rest of the cleanup still runs.
            try {
                thermalPrinter.dischargeCapacitors();
            } catch (Exception ex) {
                LOG.error("Error discharging capacitors", ex);
            }
        }
    }

    /**
     * Does the actual printing. It runs with the comb voltage on, and cleanup follows whether it
     * returns or throws.
     */
    protected abstract void print(ThermalPrinterAPI thermalPrinter);

    protected boolean isCancellable() {
        return false;
    }

    /**
     * Used in the log line at the start of call; it is the simple class name unless a subclass
     * overrides it.
     */
    protected String getPrintJobName() {
        return getClass().getSimpleName();
    }

}
