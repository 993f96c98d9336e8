/*
 * Stand-in for the maker's data processor SPI (ch.schiller.ecg.dataprocessor.spi), which is not
 * available here.
 */
package ch.schiller.ecg.dataprocessor.spi;

public class DataProcessorException extends RuntimeException {

    public DataProcessorException(String message) {
        super(message);
    }

    public DataProcessorException(String message, Throwable cause) {
        super(message, cause);
    }
}
