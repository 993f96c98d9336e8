/*
 * Stand-in for the maker's ECG data model (ch.schiller.ecg.data), which is not available here.
 */
package ch.schiller.ecg.data;

public enum ENumericSignal implements ISignal {
    HR("HR");

    private final String displayName;

    ENumericSignal(String displayName) {
        this.displayName = displayName;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }
}
