/*
 * Reports a printer failure and keeps the module's raw error-code bitmap, decoding it on demand
 * into error codes for a technical message with hex flags and a translated message with one line
 * per code.
 */
package ch.schiller.thermalprinter;

import ch.schiller.commons.EnumTranslator;
import ch.schiller.commons.Strings;

import java.util.Set;

public class ThermalPrinterModuleException extends ThermalPrinterException {
    /**
     * Stored undecoded, so bits that map to no known code can still be shown in the message.
     */
    private final int errorCodeBitmap;

    public ThermalPrinterModuleException(final int errorCodeBitmap, final String message) {
        super(message);
        this.errorCodeBitmap = errorCodeBitmap;
    }

    public ThermalPrinterModuleException(final int errorCodeBitmap, final String message, final Throwable throwable) {
        super(message, throwable);
        this.errorCodeBitmap = errorCodeBitmap;
    }

    /**
     * Decoded anew from the bitmap on each call, so callers can test whether particular codes are
     * present.
     */
    public Set<ETPErrorCodes> getErrorCodes() {
        return ETPErrorCodes.fromBitmap(errorCodeBitmap);
    }

    @Override
    public String getMessage() {
        StringBuilder builder = new StringBuilder("Printer Errors: ");
        Set<ETPErrorCodes> errorCodes = ETPErrorCodes.fromBitmap(errorCodeBitmap);
        for (ETPErrorCodes errorCode : errorCodes) {
            builder.append('[').append(String.format("0x%08X", errorCode.getErrorFlag())).append(':')
                    .append(errorCode.name()).append(']');
        }
        if (errorCodes.isEmpty()) {
            // When no known code decodes from the bitmap, the raw value is printed in hex instead.
            builder.append("[Unknown error ").append(String.format("0x%08X", errorCodeBitmap)).append(']');
        }
        builder.append(" - ");
        builder.append(super.getMessage());
        return builder.toString();
    }

    @Override
    public String getLocalizedMessage() {
        StringBuilder builder = new StringBuilder();
        for (ETPErrorCodes errorCode : ETPErrorCodes.fromBitmap(errorCodeBitmap)) {
            builder.append(EnumTranslator.translate(errorCode)).append('\n');
        }
        String localizedMessage = builder.toString();
        // An empty or blank translation result falls back to the technical message from
        // getMessage.
        return Strings.isNotBlank(localizedMessage) ? localizedMessage : getMessage();
    }
}
