/*
 * Tests each job type against one Spooler and one PrinterStandIn, shared by all tests, started
 * once before them and shut down after them. run queues a job, waits up to 60 s and reads the
 * job's final state on the JavaFX thread. The tests then compare results with the module's log,
 * its EEPROM or the GPIO files. Since everything is shared, tests that change spooler properties
 * restore them in finally, and log checks look only at the newest lines.
 */
package ch.schiller.thermalprinter;

import static ch.schiller.thermalprinter.PrinterStandIn.onFx;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.schiller.commons.io.OutputGPIO;
import ch.schiller.thermalprinter.jobs.GetBurnTimeConfigurationJob;
import ch.schiller.thermalprinter.jobs.PrintLogReaderJob;
import ch.schiller.thermalprinter.jobs.PrinterCalibrationJob;
import ch.schiller.thermalprinter.jobs.PrinterEEPROMTask;
import ch.schiller.thermalprinter.jobs.PrinterVersionJob;
import ch.schiller.thermalprinter.jobs.SeekToStartOfPageJob;
import ch.schiller.thermalprinter.jobs.SetBurnTimeConfigurationJob;
import ch.schiller.thermalprinter.services.PrintLogReaderService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javafx.concurrent.Worker.State;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Each job queued on a Spooler that reaches the printer stand-in over a serial line, and the
 * Spooler's rules.
 */
class SpoolerTest {

    private static PrinterStandIn standIn;
    private static Spooler spooler;

    @BeforeAll
    static void startSpooler() throws Exception {
        PrinterStandIn.startFx();
        standIn = new PrinterStandIn();
        spooler = new Spooler(standIn.connection());
    }

    @AfterAll
    static void stopSpooler() throws Exception {
        // Gives queued jobs up to 10 s to end before the pty goes away.
        spooler.shutdownAndWait(10, TimeUnit.SECONDS);
        standIn.close();
    }

    private static State run(PrintJob job) throws Exception {
        spooler.queuePrintJob(job);
        try {
            job.get(60, TimeUnit.SECONDS);
        } catch (ExecutionException failed) {
            // the state tells
        }
        // Read on the JavaFX thread, after the state changes the job posted there.
        return onFx(job::getState);
    }

    private static List<String> lastLogLines(int count) {
        List<String> log = standIn.module.getLog();
        // The log grows over all tests in whatever order they run, so only its tail belongs to the
        // calling test.
        return log.subList(log.size() - count, log.size());
    }

    @Test
    void versionJobReadsTheSoftwareVersion() throws Exception {
        PrinterVersionJob job = new PrinterVersionJob();
        assertEquals(State.SUCCEEDED, run(job));
        assertEquals("TPM stand-in 1.0", job.getSoftwareVersion());
        assertEquals("Read printer version", onFx(job::getTitle));
    }

    @Test
    void burnTimeJobsWriteAndReadBack() throws Exception {
        BurnTimeConfig config = new BurnTimeConfig(7, 14, 21, 28, 35);
        assertEquals(State.SUCCEEDED, run(new SetBurnTimeConfigurationJob(config)));
        GetBurnTimeConfigurationJob readBack = new GetBurnTimeConfigurationJob();
        assertEquals(State.SUCCEEDED, run(readBack));
        assertEquals(config, readBack.getBurnTimeConfig());
    }

    @Test
    void logReaderJobAndServiceReadTheLogNewestFirst() throws Exception {
        PrintLogReaderJob job = new PrintLogReaderJob();
        assertEquals(State.SUCCEEDED, run(job));
        List<String> log = standIn.module.getLog();
        // Newest first: the module's last log line is the job's first entry, and its first line is
        // the job's last entry.
        assertEquals(log.get(log.size() - 1), job.getPrintLog().get(0));
        assertEquals(log.get(0), job.getPrintLog().get(log.size() - 1));

        PrintLogReaderService service = new PrintLogReaderService(spooler);
        // A JavaFX Service must be started on the JavaFX thread.
        onFx(() -> {
            service.start();
            return null;
        });
        // Polls every 50 ms, on the JavaFX thread, until the service has succeeded or failed.
        while (!onFx(() -> service.getState() == State.SUCCEEDED || service.getState() == State.FAILED)) {
            Thread.sleep(50);
        }
        assertEquals(State.SUCCEEDED, onFx(service::getState));
        assertEquals(job.getPrintLog(), service.getPrintLogEntries());
    }

    @Test
    void calibrationJobCalibrates() throws Exception {
        assertEquals(State.SUCCEEDED, run(new PrinterCalibrationJob()));
        // Calibration sets the contrast before calibrating.
        assertEquals(List.of("Contrast 10", "Calibrate"), lastLogLines(2));
    }

    @Test
    void eepromTaskWritesTheBytes() throws Exception {
        byte[] data = { 1, 2, 3, (byte) 0xFF };
        assertEquals(State.SUCCEEDED, run(new PrinterEEPROMTask(data)));
        assertArrayEquals(data, standIn.module.getEeprom());
    }

    @Test
    void seekJobFeedsToTheNextPage() throws Exception {
        assertEquals(State.SUCCEEDED, run(new SeekToStartOfPageJob()));
        // Seeking sets the contrast, sets the paper speed twice, and then starts a new page.
        assertEquals(List.of("Contrast 10", "PaperSpeed 500", "PaperSpeed 500", "NewPage"), lastLogLines(4));
    }

    @Test
    void startUnderrunFailsJobsBeforeSendingAndKeepsTheNewestFailures() throws Exception {
        int logSize = standIn.module.getLog().size();
        // With a maximum of 1 failed job, the second failure pushes the first out of the job list.
        spooler.maximumFailedJobCountProperty().set(1);
        spooler.startPrintVoltageUnderrunProperty().set(true);
        try {
            SeekToStartOfPageJob first = new SeekToStartOfPageJob();
            SeekToStartOfPageJob second = new SeekToStartOfPageJob();
            assertEquals(State.FAILED, run(first));
            assertEquals(State.FAILED, run(second));
            Throwable error = onFx(second::getException);
            assertInstanceOf(LocalisedThermalPrinterException.class, error);
            assertEquals("The supply voltage is too low to start printing.", error.getLocalizedMessage());
            // The log did not grow, so the jobs failed before anything was sent to the module.
            assertEquals(logSize, standIn.module.getLog().size());
            assertEquals(List.of(second), onFx(() -> List.copyOf(spooler.jobsReadOnly())));
            assertFalse(onFx(spooler.printingProperty()::get));
        } finally {
            // Restored for the other tests that share the spooler.
            spooler.startPrintVoltageUnderrunProperty().set(false);
            spooler.maximumFailedJobCountProperty().set(5);
            onFx(() -> {
                spooler.clearFailedJobs();
                return null;
            });
        }
    }

    /**
     * A cancellable job that notes the comb voltage line while it prints, then waits.
     */
    private static final class WaitingJob extends PrintJob {
        /**
         * printing opens once the job is inside print. release lets print return.
         */
        final CountDownLatch printing = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        final Path combVoltage;
        /**
         * Written on the job's thread and read by the test after the job has ended.
         */
        String combVoltageWhilePrinting;

        WaitingJob(Path combVoltage) {
            this.combVoltage = combVoltage;
        }

        @Override
        protected void print(ThermalPrinterAPI thermalPrinter) {
            try {
                combVoltageWhilePrinting = Files.readString(combVoltage);
                printing.countDown();
                release.await();
            } catch (Exception ex) {
                // A failure while reading the file or while waiting, such as an interrupt, ends
                // print with a ThermalPrinterException.
                throw new ThermalPrinterException("print ended", ex);
            }
        }

        @Override
        protected boolean isCancellable() {
            return true;
        }
    }

    @Test
    void combVoltageIsOnWhilePrintingAndRunningJobCanBeCancelled() throws Exception {
        Path gpioRoot = Files.createTempDirectory(standIn.folder, "gpio");
        System.setProperty("schiller.gpio.root", gpioRoot.toString());
        spooler.combVoltageGpioProperty().set(new OutputGPIO(12));
        try {
            Path value = gpioRoot.resolve("gpio12/value");
            WaitingJob done = new WaitingJob(value);
            // Released before it is queued, so print returns right after reading the line.
            done.release.countDown();
            assertEquals(State.SUCCEEDED, run(done));
            // The line reads 1 while the job prints and 0 after it, with its direction set to out.
            assertEquals("1", done.combVoltageWhilePrinting);
            assertEquals("0", Files.readString(value));
            assertEquals("out", Files.readString(gpioRoot.resolve("gpio12/direction")));

            WaitingJob cancelled = new WaitingJob(value);
            spooler.queuePrintJob(cancelled);
            // Waits until the job is inside print, so the cancel hits a running job.
            assertTrue(cancelled.printing.await(30, TimeUnit.SECONDS));
            assertTrue(onFx(spooler.printingProperty()::get));
            assertTrue(onFx(spooler::cancelCurrentJob));
            // get on a cancelled job throws instead of returning.
            assertThrows(Exception.class, () -> cancelled.get(30, TimeUnit.SECONDS));
            assertEquals(State.CANCELLED, onFx(cancelled::getState));
            // A cancelled job leaves no entry, unlike failed jobs, which stay up to the maximum.
            assertTrue(onFx(spooler.jobsReadOnly()::isEmpty));
            assertFalse(onFx(spooler.printingProperty()::get));
        } finally {
            // Restored for the other tests that share the spooler.
            spooler.combVoltageGpioProperty().set(null);
            System.clearProperty("schiller.gpio.root");
        }
    }
}
