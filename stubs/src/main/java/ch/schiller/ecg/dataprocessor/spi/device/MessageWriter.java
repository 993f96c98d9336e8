/*
 * Stand-in for the maker's device I/O (ch.schiller.ecg.dataprocessor.spi.device), which is not
 * available here.
 */
package ch.schiller.ecg.dataprocessor.spi.device;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.concurrent.BlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Takes messages from the queue and serializes them to the connection until its thread is
 * interrupted.
 */
public final class MessageWriter<T> implements Runnable {

    private static final Logger LOG = LoggerFactory.getLogger(MessageWriter.class);

    private final IDeviceConnection connection;
    private final IMessageSerializer<T> serializer;
    private final BlockingQueue<T> queue;

    public MessageWriter(IDeviceConnection connection, IMessageSerializer<T> serializer, BlockingQueue<T> queue) {
        this.connection = connection;
        this.serializer = serializer;
        this.queue = queue;
    }

    @Override
    public void run() {
        try {
            DataOutputStream dataOut = new DataOutputStream(new BufferedOutputStream(connection.openOutputStream()));
            while (!Thread.currentThread().isInterrupted()) {
                serializer.serializeMessage(queue.take(), dataOut);
            }
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        } catch (IOException ex) {
            LOG.error("Writing to {} failed", connection.getConnectionName(), ex);
        }
        LOG.debug("Writer of {} stopped", connection.getConnectionName());
    }
}
