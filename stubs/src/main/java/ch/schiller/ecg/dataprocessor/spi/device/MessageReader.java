/*
 * Stand-in for the maker's device I/O (ch.schiller.ecg.dataprocessor.spi.device), which is not
 * available here.
 */
package ch.schiller.ecg.dataprocessor.spi.device;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.concurrent.BlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parses messages from the connection into the queue until its thread is interrupted. A message
 * that fails to parse is logged and skipped; a null result is dropped.
 */
public final class MessageReader<T> implements Runnable {

    private static final Logger LOG = LoggerFactory.getLogger(MessageReader.class);

    private final IDeviceConnection connection;
    private final IMessageParser<T> parser;
    private final BlockingQueue<T> queue;

    public MessageReader(IDeviceConnection connection, IMessageParser<T> parser, BlockingQueue<T> queue) {
        this.connection = connection;
        this.parser = parser;
        this.queue = queue;
    }

    @Override
    public void run() {
        try {
            DataInputStream dataIn = new DataInputStream(connection.openInputStream());
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    T message = parser.parseMessage(dataIn);
                    if (message != null) {
                        queue.put(message);
                    }
                } catch (MessageParseException ex) {
                    LOG.warn("Message from {} skipped: {}", connection.getConnectionName(), ex.getMessage());
                }
            }
        } catch (InterruptedIOException | InterruptedException ex) {
            Thread.currentThread().interrupt();
        } catch (IOException ex) {
            LOG.error("Reading from {} failed", connection.getConnectionName(), ex);
        }
        LOG.debug("Reader of {} stopped", connection.getConnectionName());
    }
}
