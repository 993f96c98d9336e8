/*
 * Printer states with numeric ids, which fromId maps back to constants.
 */
package ch.schiller.thermalprinter;

import java.util.NoSuchElementException;

public enum EPrinterState {
    Idle(0),
    WaitingForNewPage(1),
    Printing(2),
    Calibrating(3),
    FinalizingPrint(4);
    
    private final int id;

    private EPrinterState(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
    
    /**
     * Searches the five constants one by one. Any id outside 0 to 4 throws NoSuchElementException
     * rather than returning null.
     */
    public static EPrinterState fromId(int id) {
        for (final EPrinterState state : values()) {
            if (state.getId() == id) {
                return state;
            }
        }
        throw new NoSuchElementException(String.format("No printer state with id %d", id));
    }
    
}
