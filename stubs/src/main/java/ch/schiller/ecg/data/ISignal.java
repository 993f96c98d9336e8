/*
 * Stand-in for the maker's ECG data model (ch.schiller.ecg.data), which is not available here.
 */
package ch.schiller.ecg.data;

public interface ISignal {

    String getDisplayName();
}
