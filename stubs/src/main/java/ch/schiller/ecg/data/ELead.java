/*
 * Stand-in for the maker's ECG data model (ch.schiller.ecg.data), which is not available here.
 */
package ch.schiller.ecg.data;

/**
 * The twelve standard ECG leads.
 */
public enum ELead implements ISignal {
    I("I"), II("II"), III("III"), AVR("aVR"), AVL("aVL"), AVF("aVF"),
    V1("V1"), V2("V2"), V3("V3"), V4("V4"), V5("V5"), V6("V6");

    private final String displayName;

    ELead(String displayName) {
        this.displayName = displayName;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }
}
