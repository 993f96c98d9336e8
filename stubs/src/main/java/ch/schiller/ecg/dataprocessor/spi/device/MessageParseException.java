/*
 * Stand-in for the maker's device I/O (ch.schiller.ecg.dataprocessor.spi.device), which is not
 * available here.
 */
package ch.schiller.ecg.dataprocessor.spi.device;

import java.io.IOException;

public class MessageParseException extends IOException {

    public MessageParseException(String message) {
        super(message);
    }

    public MessageParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
