/*
 * Checks how printer protocol messages are framed as bytes and how TPCommunicator matches requests
 * to answers. Framing tests run TPMessageSerializer output back through TPMessageParser and also
 * feed it hand-made byte arrays. Communicator tests play the device: they take requests from the
 * out queue and put replies into the in queue, while the communicator runs on its own thread.
 * JUnit makes a new instance for each test, so every test gets fresh queues and a fresh thread.
 * The thread is started before the test and stopped after it.
 */
package ch.schiller.thermalprinter;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.schiller.ecg.dataprocessor.spi.device.MessageParseException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The framing of the printer protocol and the request/answer rules of TPCommunicator.
 */
class TPProtocolTest {

    private final TPMessageFactory factory = new TPMessageFactory();
    /**
     * Requests the communicator sends are taken from here; with capacity 10 and no reader,
     * unanswered requests simply pile up, as the timeout check counts.
     */
    private final BlockingQueue<TPMessage> out = new ArrayBlockingQueue<>(10);
    /**
     * Answers put here are what the communicator reads as the device's replies.
     */
    private final BlockingQueue<TPMessage> in = new ArrayBlockingQueue<>(10);
    private final TPCommunicator communicator = new TPCommunicator(out, in);
    /**
     * One thread per test instance, since a Thread can only be started once.
     */
    private final Thread communicatorThread = new Thread(communicator);

    @BeforeEach
    void startCommunicator() {
        communicatorThread.start();
    }

    @AfterEach
    void stopCommunicator() throws InterruptedException {
        // Interrupting is the only stop signal the communicator loop gets; the join makes sure it
        // has ended before the queues are dropped.
        communicatorThread.interrupt();
        communicatorThread.join();
    }

    /**
     * The padding argument is passed to the serializer; the frame test shows it only appears after
     * messages that expect an answer.
     */
    private static byte[] serialize(TPMessage message, int padding) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new TPMessageSerializer(padding).serializeMessage(message, new DataOutputStream(bytes));
        return bytes.toByteArray();
    }

    /**
     * Reads one message from the bytes, or null when the bytes hold none.
     */
    private static TPMessage parse(byte[] bytes) throws IOException {
        return new TPMessageParser().parseMessage(new DataInputStream(new ByteArrayInputStream(bytes)));
    }

    @Test
    void framesPassThroughSerializerAndParser() throws IOException {
        TPMessage burnTimes = factory.burnTimesCommand(new BurnTimeConfig(5, 10, 20, 30, 40));
        // Burn times with padding 200 give 1 + 2 + 1 + 20 + 1 + 200 = 225 bytes.
        byte[] frame = serialize(burnTimes, 200);
        // start, length, type, 20 payload bytes, checksum, then the padding of an answered message
        assertEquals(1 + 2 + 1 + 20 + 1 + 200, frame.length);
        // The frame is copied behind three zero bytes, so the parser must skip bytes before the
        // start of the frame and still return an equal message.
        byte[] afterPadding = new byte[frame.length + 3];
        System.arraycopy(frame, 0, afterPadding, 3, frame.length);
        assertEquals(burnTimes, parse(afterPadding));

        // a message with no answer goes without padding, a short type as one byte
        assertEquals(1 + 2 + 1 + 4 + 1, serialize(factory.setContrastCommand(5), 200).length);
        // DataOK goes out as the single byte 0x33, with no start byte, length or checksum.
        assertArrayEquals(new byte[] { 0x33 }, serialize(new TPMessage(ETPMessageType.DataOK), 0));
        // Leading zero bytes are skipped before the short type is recognised.
        assertEquals(ETPMessageType.DataOK, parse(new byte[] { 0, 0, 0x33 }).getType());
        // A lone 0x42 yields null rather than an exception.
        assertNull(parse(new byte[] { 0x42 }));
    }

    @Test
    void badFramesAreRefused() throws IOException {
        byte[] frame = serialize(factory.requestLogLineCommand(3), 0);
        // The last byte is the checksum; flipping its lowest bit must make the parser fail.
        frame[frame.length - 1] ^= 0x01;
        MessageParseException checksumError = assertThrows(MessageParseException.class, () -> parse(frame));
        assertTrue(checksumError.getMessage().startsWith("Invalid Checksum"));
        // A frame that ends right after its type byte, before its payload and checksum, is
        // refused.
        assertThrows(MessageParseException.class, () -> parse(new byte[] { (byte) 0xAA, 0x04, 0x00, 0x65 }));
        // A five-byte frame with length 0 is refused as well.
        assertThrows(MessageParseException.class, () -> parse(new byte[] { (byte) 0xAA, 0x00, 0x00, 0x01, 0x01 }));
    }

    /**
     * Answers the next request taken from the out queue with the given message, or drops it when
     * the answer is null; returns the request.
     */
    private TPMessage answerNext(TPMessage answer) throws InterruptedException {
        // Waits at most 5 seconds; null here means the communicator sent nothing in that time.
        TPMessage request = out.poll(5, TimeUnit.SECONDS);
        if (answer != null) {
            // A null answer drops the request, so the sender sees a timeout.
            in.put(answer);
        }
        return request;
    }

    @Test
    void answersReachTheSenderAfterRetransmits() throws Exception {
        TPMessage version = new TPMessage(ETPMessageType.TPMSoftVersion, "1.0".getBytes());
        Thread device = new Thread(() -> {
            try {
                // Answers the first sendMessage on its first try.
                answerNext(version);
                // The second sendMessage uses a 300 ms timeout, so its dropped first request is
                // repeated quickly.
                answerNext(null); // lost: the sender times out and sends again
                answerNext(version);
                // The third sendMessage gets a DataCRCError first, which causes a resend, not an
                // error for the caller.
                answerNext(new TPMessage(ETPMessageType.DataCRCError)); // corrupt: sent again
                answerNext(version);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
        });
        device.start();
        TPMessage request = factory.requestSoftwareVersion();
        // Five requests go out in all across the three calls: 1 + 2 + 2.
        assertEquals(version, communicator.sendMessage(request, 2000));
        assertEquals(version, communicator.sendMessage(request, 300));
        assertEquals(version, communicator.sendMessage(request, 2000));
        device.join();

        // without any answer both attempts time out
        ThermalPrinterException timeout = assertThrows(ThermalPrinterException.class,
                () -> communicator.sendMessage(request, 100));
        // "Retried 1 times" means two attempts of 100 ms each.
        assertEquals("Error in TPM communication: Timeout. Retried 1 times", timeout.getMessage());
        // Both unanswered attempts are still in the out queue, since no device thread reads it
        // now.
        assertEquals(2, out.size());
    }

    @Test
    void errorAnswerBecomesModuleException() throws Exception {
        Thread device = new Thread(() -> {
            try {
                // The device answers the print command with an error message carrying two codes.
                answerNext(factory.errorMessage("No paper", ETPErrorCodes.NoPaper, ETPErrorCodes.PaperJam));
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
        });
        device.start();
        ThermalPrinterModuleException error = assertThrows(ThermalPrinterModuleException.class,
                () -> communicator.sendMessage(factory.newPrintCommand(), 2000));
        // The codes from the answer are kept as a set on the exception.
        assertEquals(Set.of(ETPErrorCodes.NoPaper, ETPErrorCodes.PaperJam), error.getErrorCodes());
        // The message lists each code in hex with its name, then the text from the answer.
        assertEquals("Printer Errors: [0x00004000:NoPaper][0x00010000:PaperJam] - No paper", error.getMessage());
        // The localized message gives only the code names, one per line.
        assertEquals("NoPaper\nPaperJam\n", error.getLocalizedMessage());
        device.join();
    }
}
