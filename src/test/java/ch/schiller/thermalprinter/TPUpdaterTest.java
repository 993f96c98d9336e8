/*
 * Checks a firmware update from start to end. TPUpdater reads the image, restarts the printer in
 * its bootloader, sends the image in chunks and reports progress and messages through callbacks.
 * PrinterStandIn plays both the printer and the bootloader. A TPUpdateService test checks that a
 * missing image fails before anything reaches the printer. ScriptedDevice is a connection that
 * gives a fixed answer and then stays silent. It is used to check that the updater gives up after
 * its retries, and what BootloaderDevice reports for an identity it cannot fill in.
 */
package ch.schiller.thermalprinter;

import static ch.schiller.thermalprinter.PrinterStandIn.onFx;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.schiller.ecg.dataprocessor.spi.device.IDeviceConnection;
import ch.schiller.thermalprinter.bootloader.BootloaderDevice;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javafx.concurrent.Worker.State;

import org.junit.jupiter.api.Test;

class TPUpdaterTest {

    @Test
    void firmwareReachesTheBootloader() throws Exception {
        try (PrinterStandIn standIn = new PrinterStandIn()) {
            byte[] image = new byte[3000];
            // The fixed seed gives the same 3000 bytes on every run.
            new Random(7).nextBytes(image);
            Path imageFile = Files.write(standIn.folder.resolve("image.bin"), image);
            TPUpdater updater = new TPUpdater(standIn.connection(), standIn.connection());
            // Shortens the updater's delay to 300 ms to keep the test fast.
            updater.setDelay(Duration.ofMillis(300));
            List<Integer> progress = new ArrayList<>();
            List<String> messages = new ArrayList<>();
            updater.setProgressCallback(progress::add);
            updater.setMessageCallback(messages::add);

            updater.update(imageFile);

            assertArrayEquals(image, Files.readAllBytes(standIn.folder.resolve("firmware.bin")));
            // 3000 bytes go in 25 chunks of at most 123 bytes
            assertEquals(25, progress.size());
            // Progress is reported once per chunk and ends at 100 percent.
            assertEquals(100, progress.get(progress.size() - 1));
            assertEquals(List.of("Reading the firmware image...", "Restarting the printer in its bootloader...",
                    "Waiting for the bootloader...", "Sending the firmware...", "Firmware update succeeded."), messages);
            // The module saw only the bootloader restart and the update, nothing else.
            assertEquals(List.of("StartInBootloader", "Firmware update 3000 bytes"), standIn.module.getLog());
        }
    }

    @Test
    void missingImageFailsTheServiceBeforeAnythingIsSent() throws Exception {
        // Starts the JavaFX toolkit the service needs; starting it and reading its state both go
        // through onFx on the FX thread.
        PrinterStandIn.startFx();
        try (PrinterStandIn standIn = new PrinterStandIn()) {
            TPUpdateService service = new TPUpdateService();
            service.firmwareImage().set(standIn.folder.resolve("missing.bin"));
            service.tpmConnectionProperty().set(standIn.connection());
            service.bootloaderConnectionProperty().set(standIn.connection());
            onFx(() -> {
                service.start();
                return null;
            });
            // Polls every 50 ms until the service reaches FAILED or SUCCEEDED; a service that
            // never ends would hang here.
            while (onFx(() -> !service.getState().equals(State.FAILED) && !service.getState().equals(State.SUCCEEDED))) {
                Thread.sleep(50);
            }
            assertEquals(State.FAILED, onFx(service::getState));
            // The service's exception is the NoSuchFileException from reading the missing image.
            assertInstanceOf(NoSuchFileException.class, onFx(service::getException));
            assertEquals("Thermal printer firmware update", onFx(service::getTitle));
            // An empty module log shows the failure came before any command was sent.
            assertTrue(standIn.module.getLog().isEmpty());
        }
    }

    /**
     * A device that answers with the given bytes, then stays silent until the reading thread is
     * interrupted. What the host writes is kept.
     */
    private static final class ScriptedDevice implements IDeviceConnection {
        /**
         * Every byte the host writes stays here, so a test can compare the exact request bytes.
         */
        final ByteArrayOutputStream written = new ByteArrayOutputStream();
        private final InputStream answer;

        ScriptedDevice(byte... answer) {
            this.answer = new ByteArrayInputStream(answer);
        }

        @Override
        public InputStream openInputStream() {
            return new InputStream() {
                @Override
                public int read() throws IOException {
                    // available() on the byte array stream is the number of scripted bytes still
                    // unread.
                    if (answer.available() > 0) {
                        return answer.read();
                    }
                    try {
                        // Blocks until the reading thread is interrupted; if the interrupt flag is
                        // already set, sleep throws at once.
                        Thread.sleep(Long.MAX_VALUE);
                    } catch (InterruptedException ex) {
                        // Sets the interrupt flag again, so the reader's thread still sees the
                        // interrupt after the exception.
                        Thread.currentThread().interrupt();
                    }
                    // The reader sees an I/O failure instead of end of stream.
                    throw new InterruptedIOException();
                }
            };
        }

        @Override
        public OutputStream openOutputStream() {
            return written;
        }

        @Override
        public String getConnectionName() {
            return "scripted";
        }

        /**
         * Closing does nothing, so the written bytes stay readable after the updater closes the
         * connection.
         */
        @Override
        public void close() {
        }
    }

    @Test
    void updateThrowsWhenNoAttemptIsAnswered() throws Exception {
        // An empty temp file; the failure must come from the silent bootloader, not from the
        // image.
        Path imageFile = Files.createTempFile("image", ".bin");
        ScriptedDevice printer = new ScriptedDevice();
        ScriptedDevice bootloader = new ScriptedDevice();
        TPUpdater updater = new TPUpdater(printer, bootloader);
        // Each attempt waits 100 ms for an answer, and attempts follow each other without a pause.
        updater.setMessageTimeout(Duration.ofMillis(100));
        updater.setRetryCount(2);
        updater.setRetryDelay(Duration.ZERO);

        ThermalPrinterException failed = assertThrows(ThermalPrinterException.class, () -> updater.update(imageFile));

        assertEquals("Thermal printer update failed", failed.getMessage());
        // each attempt asked the bootloader for its identity once: start byte, length 0, 'I'
        assertArrayEquals(new byte[] { (byte) 0xAA, 0, 'I', (byte) 0xAA, 0, 'I' }, bootloader.written.toByteArray());
        Files.delete(imageFile);
    }

    @Test
    void bootloaderWithoutSystemInformationGivesPlaceholderIdentity() throws Exception {
        // The bootloader answers with one 'E' frame holding a single payload byte, which gives no
        // system information.
        try (BootloaderDevice device = new BootloaderDevice(new ScriptedDevice((byte) 0xAA, (byte) 1, (byte) 'E', (byte) 0x03))) {
            device.connect();
            BootloaderDevice.IdentityData identity = device.readIdentData();
            assertEquals("N/A", identity.getFwVersion());
            // With nothing to read, the firmware version is "N/A" and the device id is -1.
            assertEquals(-1, identity.getDeviceId());
        }
    }
}
