/*
 * Resets the printer by pulsing a GPIO output low and then high, and then blocks for a startup
 * delay (500 ms unless another is given) before returning. reset preserves the caller's interrupt
 * status. It clears the status during the reset so the wait is not cut short, and sets it again
 * afterwards if it was set before or arrived during the wait.
 */
package ch.schiller.thermalprinter;

import ch.schiller.commons.io.OutputGPIO;

import java.time.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class GPIOPrinterReset implements IPrinterReset {

    private static final Logger LOG = LoggerFactory.getLogger(GPIOPrinterReset.class);

    private static final Duration PRINTER_STARTUP_DELAY = Duration.ofMillis(500);

    private final int gpioPort;
    private final Duration startupDelay;

    public GPIOPrinterReset(int gpioPort) {
        this(gpioPort, PRINTER_STARTUP_DELAY);
    }

    public GPIOPrinterReset(int gpioPort, Duration startupDelay) {
        this.gpioPort = gpioPort;
        this.startupDelay = startupDelay;
    }

    @Override
    public void reset() {
        LOG.debug("Reset printer");
        boolean isInterrupted = Thread.interrupted();
        resetPrinter();
        isInterrupted = isInterrupted | waitForStartup();
        if (isInterrupted) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Retries with a fresh GPIO object until both writes report success. There is no retry limit,
     * so a GPIO that never succeeds keeps this loop running.
     */
    private void resetPrinter() {
        boolean success;
        do {
            final OutputGPIO resetGPIO = new OutputGPIO(gpioPort);
            success = resetGPIO.setValue(false);
            success &= resetGPIO.setValue(true);
        } while (!success);
    }

    /**
     * Each pass sleeps only for the time still remaining, measured from the start. An interrupt is
     * noted and the sleep resumes; for example, if interrupted at 200 ms of 500, it sleeps about
     * 300 ms more. Returns whether any interrupt happened.
     */
    private boolean waitForStartup() {
        final long millisStart = System.currentTimeMillis();
        boolean interrupted = false;
        do {
            try {
                Thread.sleep(startupDelay.toMillis() - (System.currentTimeMillis() - millisStart));
            } catch (InterruptedException ex) {
                LOG.info("WaitForStartup interrupted");
                interrupted = true;
            }
        } while ((System.currentTimeMillis() - millisStart) < startupDelay.toMillis());
        return interrupted;
    }

}
