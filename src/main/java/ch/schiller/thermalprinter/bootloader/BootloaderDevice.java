/*
 * Talks to a printer bootloader over a device connection through request-response frames. connect
 * must run before any request, because it creates the streams the serializer writes to and the
 * parser reads from. Each request goes through sendMessage, which writes the frame and then blocks
 * in the parser while a shared timer interrupts the waiting thread if no answer comes within two
 * seconds. readIdentData turns the answer into IdentityData. updateFirmwareImage sends start,
 * chunked data and finalize messages, and each must be acknowledged. close releases the streams,
 * the connection and the timer thread.
 */
package ch.schiller.thermalprinter.bootloader;

import ch.schiller.ecg.dataprocessor.spi.DataProcessorException;
import ch.schiller.ecg.dataprocessor.spi.device.IDeviceConnection;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.function.IntConsumer;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class BootloaderDevice implements Closeable {

    private static final Logger LOG = LoggerFactory.getLogger(BootloaderDevice.class);

    /**
     * Error code the bootloader returns in the first payload byte when its system information is
     * unavailable.
     */
    private static final byte BOOTLDR_ERROR_SYSINFO_NA = 0x03;

    private static final byte BOOTLDR_UPDATE_ACK = 'A';

    private final Duration messageTimeout = Duration.ofSeconds(2);

    /**
     * One Timer, and so one background thread, serves every request; after close cancels it,
     * scheduling another request fails.
     */
    private final Timer timeoutTimer = new Timer();

    private final IDeviceConnection deviceConnection;

    private final BLMessageSerializer messageSerializer;

    private final BLMessageParser messageParser;

    private DataInputStream dataIn;

    private DataOutputStream dataOut;

    public BootloaderDevice(IDeviceConnection deviceConnection) {
        this.deviceConnection = deviceConnection;
        messageParser = new BLMessageParser();
        messageSerializer = new BLMessageSerializer();
    }

    public void connect() throws IOException {
        dataIn = new DataInputStream(deviceConnection.openInputStream());
        dataOut = new DataOutputStream(deviceConnection.openOutputStream());
    }

    public IdentityData readIdentData() throws IOException {
        LOG.info("Send Ident message...");
        final var factory = new BLMessageFactory();
        final var answer = sendMessage(factory.createIdentityMessage());
        if (answer == null) {
            LOG.warn("No answer from bootloader");
            return null;
        }
        final var payload = answer.getPayload();
        // Error answers are expected to carry at least one code byte; any other error code falls
        // through to the Ident type check and is thrown as an exception.
        if ((answer.getType() == EBLMessage.Error) && (payload[0] == BOOTLDR_ERROR_SYSINFO_NA)) {
            LOG.warn("TPM system information not available (EEPROM not initialized?)");
            return new IdentityData();
        }

        if (answer.getType() != EBLMessage.Ident) {
            throw new DataProcessorException(String.format("Returned message is not of type Ident: %s", answer.getType()));
        }

        return new IdentityData(payload);
    }

    public void updateFirmwareImage(byte[] firmwareImage, @Nullable IntConsumer progressCallback) throws IOException {
        LOG.info("Sending firmware image...");
        final var factory = new BLMessageFactory();
        var answer = sendMessage(factory.createStartUpdateMessage());
        if (!isUpdateAck(answer)) {
            throw new DataProcessorException("Expected ACK message for 'Start Update' but got " + answer);
        }

        var offset = 0;
        do {
            // Each chunk is at most 123 bytes, the limit createDataMessage accepts; a 300-byte
            // image goes out as 123, 123 and 54 bytes.
            final var length = Math.min(firmwareImage.length - offset, BLMessage.MAX_CONTENT_SIZE - 1);
            answer = sendMessage(factory.createDataMessage(firmwareImage, offset, length));
            if (!isUpdateAck(answer)) {
                throw new DataProcessorException(String.format("Expected ACK message for 'Data'@%04X but got %s", offset, answer));
            }
            offset += length;
            if (progressCallback != null) {
                // Progress is the whole-number percentage of bytes acknowledged so far: for the
                // 300-byte image, the callback gets 41, 82 and 100.
                progressCallback.accept(100 * offset / firmwareImage.length);
            }
        } while (offset < firmwareImage.length);

        answer = sendMessage(factory.createFinalizeUpdateMessage());
        if (!isUpdateAck(answer)) {
            throw new DataProcessorException("Expected ACK message for 'Finalize Update' but got " + answer);
        }

        LOG.info("Sending firmware image done");
    }

    private BLMessage sendMessage(BLMessage message) throws IOException {
        // The frame is fully written and flushed before the timer starts, so the two-second limit
        // covers only the wait for the answer.
        messageSerializer.serializeMessage(message, dataOut);
        final var timeoutTask = new TimeoutTimerTask(Thread.currentThread());
        try {
            timeoutTimer.schedule(timeoutTask, messageTimeout.toMillis());
            final var answer = messageParser.parseMessage(dataIn);
            // Cancelling stops a timer that has not fired yet; if it already fired, the flag
            // checked below shows it.
            timeoutTask.cancel();
            if (timeoutTask.isTimedOut()) {
                // The timer fired just after the answer came; its interrupt is cleared.
                Thread.interrupted();
            }
            return answer;
        } catch (Exception ex) {
            timeoutTask.cancel();
            // An exception after the timer fired is reported as a timeout, with the interrupt flag
            // cleared so the thread can go on; other exceptions are rethrown unchanged.
            if (timeoutTask.isTimedOut()) {
                Thread.interrupted();
                throw new DataProcessorException("Bootloader communication timeout");
            } else {
                var ioEx = new InterruptedIOException();
                ioEx.initCause(ex);
                throw ex;
            }
        }
    }

    private boolean isUpdateAck(BLMessage message) {
        // A missing answer (null from the parser) counts as not acknowledged, so the update step
        // then fails and shows the answer as null.
        return (message != null) &&
                (message.getType() == EBLMessage.Update) &&
                (message.getPayload().length == 1) &&
                (message.getPayload()[0] == BOOTLDR_UPDATE_ACK);
    }

    @Override
    public void close() throws IOException {
        dataIn = null;
        dataOut = null;
        deviceConnection.close();
        // Cancelling the timer ends its background thread; purge then drops the cancelled tasks it
        // still holds.
        timeoutTimer.cancel();
        timeoutTimer.purge();
    }

    /**
     * Identity fields parsed from the Ident answer's semicolon-separated payload, or "N/A" and -1
     * when the bootloader reports no system information.
     */
    public static final class IdentityData {
        private static final String NOT_AVAILABLE = "N/A";

        private final String oid;
        private final String serialNumber;
        private final long deviceId;
        private final String fwVersion;
        private final String btldrVersion;
        private final String hwIndex;
        private final byte transportVersion;

        // Constructor for no-initialized TPM
        IdentityData() {
            oid = NOT_AVAILABLE;
            serialNumber = NOT_AVAILABLE;
            deviceId = -1;
            fwVersion = NOT_AVAILABLE;
            btldrVersion = NOT_AVAILABLE;
            hwIndex = NOT_AVAILABLE;
            transportVersion = -1;
        }

        /**
         * Expects, in order: OID, optional serial number, device id, firmware version, bootloader
         * version, hardware index and a transport version byte, so six or seven tokens; with fewer
         * tokens, a remove call fails.
         */
        IdentityData(byte[] data) {
            final var tokens = split(data);

            oid = new String(tokens.remove(0), StandardCharsets.US_ASCII);
            // The serial number token is only present when six tokens follow the OID
            if (tokens.size() >= 6) {
                serialNumber = new String(tokens.remove(0), StandardCharsets.US_ASCII);
            } else {
                serialNumber = NOT_AVAILABLE;
            }
            // The device id token is binary rather than ASCII text, and it must hold at least six
            // bytes.
            deviceId = toLong(tokens.remove(0));
            fwVersion = new String(tokens.remove(0), StandardCharsets.US_ASCII);
            btldrVersion = new String(tokens.remove(0), StandardCharsets.US_ASCII);
            hwIndex = new String(tokens.remove(0), StandardCharsets.US_ASCII);
            transportVersion = tokens.remove(0)[0];
        }

        /**
         * Splits at every ';' byte; empty tokens between adjacent separators are kept, but text
         * ending in ';' yields no trailing empty token, so "a;;b;" gives "a", "", "b".
         */
        private List<byte[]> split(byte[] data) {
            final List<byte[]> tokens = new ArrayList<>();
            var startIdx = 0;
            for (var endIdx = 0; endIdx < data.length; endIdx++) {
                if (data[endIdx] == ';') {
                    tokens.add(Arrays.copyOfRange(data, startIdx, endIdx));
                    startIdx = endIdx + 1;
                }
            }
            if (startIdx < data.length) {
                tokens.add(Arrays.copyOfRange(data, startIdx, data.length));
            }
            return tokens;
        }

        /**
         * Reads the first six bytes as an unsigned big-endian 48-bit number, and any further bytes
         * are ignored; the masks stop sign extension, so bytes 00 00 00 00 01 FF give 511.
         */
        private long toLong(byte[] data) {
            return ((((long) data[0] & 0xFF) << 40L) +
                    (((long) data[1] & 0xFF) << 32L) +
                    (((long) data[2] & 0xFF) << 24L) +
                    (((long) data[3] & 0xFF) << 16L) +
                    (((long) data[4] & 0xFF) << 8L) +
                    ((long) data[5] & 0xFF)
            );
        }

        public String getOid() {
            return oid;
        }

        public String getSerialNumber() {
            return serialNumber;
        }

        public long getDeviceId() {
            return deviceId;
        }

        public String getFwVersion() {
            return fwVersion;
        }

        public String getBtldrVersion() {
            return btldrVersion;
        }

        public String getHwIndex() {
            return hwIndex;
        }

        public byte getTransportVersion() {
            return transportVersion;
        }
    }

    /**
     * Runs on the timer's thread: it marks the timeout and interrupts the thread that waits in
     * sendMessage.
     */
    private static final class TimeoutTimerTask extends TimerTask {

        private final Thread interruptThread;

        /**
         * Volatile because the timer thread writes it and the requesting thread reads it after
         * cancel.
         */
        private volatile boolean timedout = false;

        TimeoutTimerTask(Thread interruptThread) {
            this.interruptThread = Objects.requireNonNull(interruptThread);
        }

        @Override
        public void run() {
            timedout = true;
            interruptThread.interrupt();
        }

        boolean isTimedOut() {
            return timedout;
        }
    }

}
