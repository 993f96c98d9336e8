/*
 * Stand-in for the maker's ECG data model (ch.schiller.ecg.data.sample.meta), which is not
 * available here.
 */
package ch.schiller.ecg.data.sample.meta;

import ch.schiller.ecg.data.ISignal;

/**
 * One signal and the resolution of its samples.
 */
public record SignalMetaData(ISignal getSignal, Resolution getResolution) {
}
