/*
 * Hands one answer from the reader thread to the thread waiting for it. messageReceived or
 * messageCausedException stores the result and releases a semaphore that starts at zero.
 * getMessage waits up to the timeout for that release, then throws the stored exception, returns
 * the message, or returns null on timeout.
 */
package ch.schiller.thermalprinter;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class TPCallback {
    private static final Logger LOG = LoggerFactory.getLogger(TPCallback.class);
    private final TPMessage outputMessage;
    /**
     * Each release lets exactly one getMessage through, and the release-acquire pair makes the
     * stored fields visible to the waiting thread.
     */
    private final Semaphore waitSemaphore = new Semaphore(0);
    private TPMessage message;
    private ThermalPrinterException exception;

    public TPCallback(TPMessage outputMessage) {
        this.outputMessage = outputMessage;
    }

    public void messageReceived(TPMessage message) {
        LOG.debug("Callback message received: {}", message.getType());
        this.message = message;
        waitSemaphore.release();
    }

    public void messageCausedException(ThermalPrinterException exception) {
        LOG.debug("Callback exception received: {}", exception.getMessage());
        this.exception = exception;
        waitSemaphore.release();
    }

    public TPMessage getMessage(long timeoutInMillis) throws InterruptedException {
        if (waitSemaphore.tryAcquire(timeoutInMillis, TimeUnit.MILLISECONDS)) {
            // The exception is checked first, so once one has been stored it is thrown even if a
            // message arrives later.
            if (exception != null) {
                throw exception;
            }
            return message;
        } else {
            return null;
        }
    }

    public TPMessage getOutputMessage() {
        return outputMessage;
    }
    
    // CHECKSTYLE:OFF

    @Override
    public String toString() {
        return "TPCallback{" +
                "outputMessage=" + outputMessage +
                ", message=" + message +
                ", exception=" + exception +
                '}';
    }
    
    // CHECKSTYLE:ON
}
