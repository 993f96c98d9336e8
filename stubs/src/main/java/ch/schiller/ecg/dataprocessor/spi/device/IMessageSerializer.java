/*
 * Stand-in for the maker's device I/O (ch.schiller.ecg.dataprocessor.spi.device), which is not
 * available here.
 */
package ch.schiller.ecg.dataprocessor.spi.device;

import java.io.DataOutputStream;
import java.io.IOException;

@FunctionalInterface
public interface IMessageSerializer<T> {

    void serializeMessage(T message, DataOutputStream dataOut) throws IOException;
}
