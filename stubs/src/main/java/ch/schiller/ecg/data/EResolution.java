/*
 * Stand-in for the maker's ECG data model (ch.schiller.ecg.data), which is not available here.
 */
package ch.schiller.ecg.data;

/**
 * Decimal prefixes of a sample unit.
 */
public enum EResolution {
    NANO(-9), MICRO(-6), MILLI(-3), ONE(0);

    private final int orderOfMagnitude;

    EResolution(int orderOfMagnitude) {
        this.orderOfMagnitude = orderOfMagnitude;
    }

    public int orderOfMagnitude() {
        return orderOfMagnitude;
    }
}
