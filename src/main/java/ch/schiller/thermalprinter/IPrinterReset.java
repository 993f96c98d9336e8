/*
 * Single-method hook for resetting the printer, so a lambda can supply it.
 */
package ch.schiller.thermalprinter;

@FunctionalInterface
public interface IPrinterReset {
    
    void reset();
    
}
