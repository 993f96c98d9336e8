/*
 * Exception type for thermal printer failures, holding a message and optionally a cause within the
 * data processor exception hierarchy.
 */
package ch.schiller.thermalprinter;

import ch.schiller.ecg.dataprocessor.spi.DataProcessorException;

public class ThermalPrinterException extends DataProcessorException {

    public ThermalPrinterException(String message) {
        super(message);
    }

    public ThermalPrinterException(String message, Throwable throwable) {
        super(message, throwable);
    }
}
