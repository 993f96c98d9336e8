/*
 * Printer exception carrying two texts: the message passed to the superclass, and a separate
 * user-facing text that getLocalizedMessage returns.
 */
package ch.schiller.thermalprinter;

public class LocalisedThermalPrinterException extends ThermalPrinterException {

    private final String localizedMessage;

    public LocalisedThermalPrinterException(
            String message, 
            String localizedMessage) {
        super(message);
        this.localizedMessage = localizedMessage;
    }

    public LocalisedThermalPrinterException(
            String message, 
            String localizedMessage, 
            Throwable exception) {
        super(message, exception);
        this.localizedMessage = localizedMessage;
    }

    /**
     * Returns the stored text exactly as given, including null if null was passed.
     */
    @Override
    public String getLocalizedMessage() {
        return localizedMessage;
    }
    
}
