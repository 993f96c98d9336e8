/*
 * Stand-in for the maker's ECG data model (ch.schiller.ecg.data.sample), which is not available
 * here.
 */
package ch.schiller.ecg.data.sample;

import ch.schiller.ecg.data.ISignal;
import ch.schiller.ecg.data.sample.meta.SignalMetaData2D;

/**
 * Samples of several signals taken at the same times. A state of 0 in the lowest six bits marks a
 * valid sample; bits above the lowest seven mark simulated data.
 */
public interface ISampleList2D {

    SignalMetaData2D getMetaData();

    int getSampleCount();

    int getSignalCount();

    int getValue(int sampleIdx, int signalIdx);

    int getState(int sampleIdx, int signalIdx);

    default boolean isSampleValid(int sampleIdx, int signalIdx) {
        return (getState(sampleIdx, signalIdx) & 0x3F) == 0;
    }

    ISampleList2D getSubList(int offset, int length);

    ISampleList getSampleList(ISignal signal);
}
