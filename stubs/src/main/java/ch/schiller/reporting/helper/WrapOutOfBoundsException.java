/*
 * Stand-in for the maker's reporting module (ch.schiller.reporting), which is not available here.
 */
package ch.schiller.reporting.helper;

/**
 * A text block needs more lines than allowed.
 */
public class WrapOutOfBoundsException extends Exception {

    public WrapOutOfBoundsException(String message) {
        super(message);
    }
}
