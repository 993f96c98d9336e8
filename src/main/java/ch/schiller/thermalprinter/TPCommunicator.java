/*
 * Pairs outgoing printer messages with their answers. sendMessage puts messages on the out queue;
 * when an answer is expected it also parks a TPCallback in a one-slot queue, so only one request
 * waits for an answer at a time and other senders block on put. run, on its own thread, takes each
 * incoming message, skips marker-detected ones, and hands the rest to the waiting callback,
 * turning error messages into ThermalPrinterModuleException. Errors with no waiting callback go to
 * the error handler or the log. A missing or corrupt answer is retried before
 * ThermalPrinterException is thrown.
 */
package ch.schiller.thermalprinter;

import ch.schiller.commons.io.ByteUtils;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.charset.Charset;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Thermal printer module communicator.
 */
@ParametersAreNonnullByDefault
final class TPCommunicator implements Runnable {
    private static final Logger LOG = LoggerFactory.getLogger(TPCommunicator.class);
    private static final int DEFAULT_MAX_RETRANSMIT_COUNT = 1;
    private final BlockingQueue<TPMessage> outMessages;
    private final BlockingQueue<TPMessage> inMessages;
    /**
     * Capacity 1 is what makes answered requests one at a time: a second sender blocks on put
     * until the first callback is taken or removed.
     */
    private final BlockingQueue<TPCallback> activeCallbacks = new ArrayBlockingQueue<>(1);
    private Consumer<Throwable> errorHandler;
    /**
     * Counts resends after the first send, so the default 1 means at most two transmissions.
     */
    private int maxRetransmitCount = DEFAULT_MAX_RETRANSMIT_COUNT;

    public TPCommunicator(BlockingQueue<TPMessage> outMessage, BlockingQueue<TPMessage> inMessages) {
        this.outMessages = outMessage;
        this.inMessages = inMessages;
    }

    public int getMaxRetransmitCount() {
        return maxRetransmitCount;
    }

    public void setMaxRetransmitCount(int maxRetransmitCount) {
        this.maxRetransmitCount = maxRetransmitCount;
    }

    public void setErrorHandler(Consumer<Throwable> errorHandler) {
        this.errorHandler = errorHandler;
    }

    /**
     * The 100 ms pause lets answers still in flight arrive, so clearing the in queue afterwards
     * drops them as well; an interrupt during the pause is restored rather than swallowed.
     */
    public void clearInOutQueues() {
        outMessages.clear();
        try {
            Thread.sleep(100);
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
        inMessages.clear();
    }

    public TPMessage sendMessage(TPMessage messageToSend, long timeout) throws IOException {
        if (messageToSend.getType().isAnswerExpected()) {
            return sendReceiveMessage(messageToSend, timeout);
        } else {
            // BlockingQueue.add throws IllegalStateException instead of waiting when a bounded
            // queue is full; the caller gets null because no answer follows.
            outMessages.add(messageToSend);
            return null;
        }
    }

    private TPMessage sendReceiveMessage(TPMessage messageToSend, long timeout) throws IOException {
        try {
            boolean wasTimeout = false;
            TPCallback callback = new TPCallback(messageToSend);
            activeCallbacks.put(callback);
            // Runs maxRetransmitCount + 1 sends with the same callback. After a timeout the reader
            // has not taken the callback, so it is still queued for the resend.
            for (int transmitCount = 0; transmitCount <= maxRetransmitCount; transmitCount++) {
                outMessages.put(messageToSend);
                @Nullable TPMessage answer = callback.getMessage(timeout);
                if (answer == null) {
                    LOG.warn("TPM COMM (try #{}): Msg receive timeout {}", transmitCount + 1, messageToSend);
                    wasTimeout = true;
                } else if (isValidAnswer(answer)) {
                    return answer;
                } else {
                    LOG.warn("TPM COMM (try #{}): {} for msg {}", transmitCount + 1, answer.getType(), messageToSend);
                    wasTimeout = false;
                    // The reader took the callback with the corrupt answer; the next attempt needs it back.
                    activeCallbacks.put(callback);
                }
            }
            // Removes this callback if the reader has not taken it yet, so the next sender is not
            // left blocked on put; another sender's callback stays.
            activeCallbacks.remove(callback); // Delete from list
            // The reason in the message reflects only the last attempt: a timeout after an earlier
            // corrupt answer reports Timeout.
            throw new ThermalPrinterException(String.format("Error in TPM communication: %s. Retried %d times",
                    (wasTimeout ? "Timeout" : "Data corruption"), maxRetransmitCount));
        } catch (InterruptedException ex) {
            // The interrupt flag is restored and the exception rethrown as InterruptedIOException
            // with its cause, so callers deal only with IOException.
            Thread.currentThread().interrupt();
            InterruptedIOException ioEx = new InterruptedIOException("Interrupted while sending/receiving message");
            ioEx.initCause(ex);
            throw ioEx;
        }
    }

    @Override
    public void run() {
        LOG.debug("Starting TP input message handler");
        try {
            // take throws InterruptedException when the thread is interrupted while waiting, which
            // also ends the loop.
            while (!Thread.currentThread().isInterrupted()) {
                processNextMessage();
            }
        } catch (InterruptedException ex) {
            LOG.debug("TP Input message handler interrupted, exiting...");
            Thread.currentThread().interrupt();
        }
        // Drops a callback still waiting after the reader stops; its sender then gets nothing and
        // times out.
        activeCallbacks.clear();
        LOG.debug("Stopped TP input message handler");
    }

    private void processNextMessage() throws InterruptedException {
        TPMessage message = inMessages.take();
        if (isMarkerDetectedMessage(message)) {
            // Currently we do nothing
        } else {
            // poll does not block and removes the callback, so each callback receives at most one
            // answer.
            TPCallback callback = activeCallbacks.poll();
            if (callback != null) { 
                if (isErrorMessage(message)) {
                    ThermalPrinterException printerError = createExceptionFromErrorMessage(message);
                    LOG.debug("Error response received: {}", printerError.getMessage());
                    callback.messageCausedException(printerError);
                } else {
                    callback.messageReceived(message);
                }
            } else if (isErrorMessage(message)) {
                ThermalPrinterException printerError = createExceptionFromErrorMessage(message);
                if (errorHandler != null) {
                    LOG.debug("Error message received: {}", printerError.getMessage());
                    errorHandler.accept(printerError);
                } else {
                    LOG.error("Received error without sending message", printerError);
                }
            } else {
                LOG.warn("Received answer without sending message: {}", message);
            }
        }
    }

    private boolean isValidAnswer(@Nullable TPMessage message) {
        return message != null 
                && message.getType() != ETPMessageType.DataCRCError
                && message.getType() != ETPMessageType.DataLengthError
                && message.getType() != ETPMessageType.DataNoSOR;
    }

    private boolean isErrorMessage(TPMessage message) {
        return message.getType() == ETPMessageType.Error;
    }

    private boolean isMarkerDetectedMessage(TPMessage message) {
        return message.getType() == ETPMessageType.MarkerDetected;
    }
    
    /**
     * The payload starts with a 4-byte big-endian error bitmap followed by ASCII text ending at
     * the first zero byte or at the end: four bitmap bytes, then "Paper" and a zero byte, give the
     * text "Paper".
     */
    private @Nonnull ThermalPrinterException createExceptionFromErrorMessage(TPMessage message) {
        byte[] payload = message.getPayload();
        int errorBitmap = ByteUtils.toIntBigEndian(payload, 0);
        int stringEnd = getStringEndIdx(payload, (byte) 0, 4);
        String messageText = new String(payload, 4, stringEnd - 4, Charset.forName("ASCII"));
        LOG.debug("TPM error {}, message: {}", errorBitmap, messageText);
        return new ThermalPrinterModuleException(errorBitmap, messageText);
    }

    /**
     * Returns the index of the first matching byte at or after startOffset, or the array length if
     * none matches, so the text runs to the end.
     */
    private int getStringEndIdx(byte[] string, byte search, int startOffset) {
        for (int idx = startOffset; idx < string.length; idx++) {
            if (string[idx] == search) {
                return idx;
            }
        }
        return string.length;
    }
}
