/*
 * Stand-in for the maker's device I/O (ch.schiller.ecg.dataprocessor.spi.device), which is not
 * available here.
 */
package ch.schiller.ecg.dataprocessor.spi.device;

import java.io.DataInputStream;
import java.io.IOException;

@FunctionalInterface
public interface IMessageParser<T> {

    /**
     * Reads one message; null when the bytes read form none.
     */
    T parseMessage(DataInputStream dataIn) throws IOException;
}
