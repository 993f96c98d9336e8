package ch.schiller.thermalprinter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.schiller.commons.lookup.ServiceLookup;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The printer reset through a GPIO line, as ThermalPrinter.disconnect runs it.
 */
class GPIOPrinterResetTest {

    private static final Duration STARTUP = Duration.ofMillis(300);
    private Path gpioRoot;

    @BeforeEach
    void registerReset() throws Exception {
        gpioRoot = Files.createTempDirectory("gpio");
        System.setProperty("schiller.gpio.root", gpioRoot.toString());
        ServiceLookup.register(IPrinterReset.class, new GPIOPrinterReset(21, STARTUP));
    }

    @AfterEach
    void unregisterReset() {
        ServiceLookup.unregister(IPrinterReset.class);
        System.clearProperty("schiller.gpio.root");
    }

    @Test
    void disconnectPulsesTheLineAndWaitsForStartup() throws Exception {
        // the value file is a pipe, so every value written can be read in order
        Path line = Files.createDirectories(gpioRoot.resolve("gpio21"));
        Files.writeString(line.resolve("direction"), "out");
        // mkfifo turns value into a named pipe, so each write of the reset reaches the reader on
        // its own, instead of the last write replacing the first in a plain file.
        new ProcessBuilder("mkfifo", line.resolve("value").toString()).start().waitFor();
        StringBuilder values = new StringBuilder();
        Thread reader = new Thread(() -> {
            try {
                // Each open, read and close takes what one writer wrote before closing. The loop
                // opens the pipe again until two characters have come. An exception text appended
                // in the catch also ends the loop, and the assertion then fails.
                while (values.length() < 2) {
                    try (InputStream value = Files.newInputStream(line.resolve("value"))) {
                        values.append(new String(value.readAllBytes()));
                    }
                }
            } catch (Exception ex) {
                values.append(ex);
            }
        });
        reader.start();
        try (PrinterStandIn standIn = new PrinterStandIn()) {
            ThermalPrinter printer = new ThermalPrinter(standIn.connection());
            printer.connect();
            long start = System.nanoTime();
            printer.disconnect();
            // disconnect returns only after the startup wait, so at least 300 ms lie between start
            // and end.
            assertTrue(Duration.ofNanos(System.nanoTime() - start).compareTo(STARTUP) >= 0);
        }
        // The timeout keeps a reader that waits on a pipe nobody writes any more from holding the
        // test. The assertion below then fails.
        reader.join(5000);
        assertEquals("01", values.toString());
    }

    @Test
    void noResetWhenSwitchedOff() throws Exception {
        try (PrinterStandIn standIn = new PrinterStandIn()) {
            ThermalPrinter printer = new ThermalPrinter(standIn.connection());
            printer.setResetOnDisconnect(false);
            printer.connect();
            printer.disconnect();
        }
        try (var files = Files.list(gpioRoot)) {
            // An empty root means that no gpio21 directory and no export file were created.
            assertEquals(0, files.count());
        }
    }

    @Test
    void interruptDuringStartupIsKeptForTheCaller() throws Exception {
        AtomicBoolean interruptedAfterReset = new AtomicBoolean();
        long[] elapsed = new long[1];
        Thread resetting = new Thread(() -> {
            long start = System.nanoTime();
            ServiceLookup.lookupOptional(IPrinterReset.class).orElseThrow().reset();
            elapsed[0] = System.nanoTime() - start;
            interruptedAfterReset.set(Thread.currentThread().isInterrupted());
        });
        resetting.start();
        // The interrupt comes 100 ms in, which is inside the 300 ms startup wait.
        Thread.sleep(100);
        resetting.interrupt();
        resetting.join();
        assertTrue(interruptedAfterReset.get());
        // the wait goes on to its end
        assertFalse(Duration.ofNanos(elapsed[0]).compareTo(STARTUP) < 0);
        // Here value is a plain file holding the last value written, and export holds the line
        // number written to export the line.
        assertEquals("1", Files.readString(gpioRoot.resolve("gpio21/value")));
        assertEquals("21", Files.readString(gpioRoot.resolve("export")));
    }
}
