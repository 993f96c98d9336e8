/*
 * Stand-in for the maker's ECG data model (ch.schiller.ecg.data.sample), which is not available
 * here.
 */
package ch.schiller.ecg.data.sample;

import ch.schiller.ecg.data.sample.meta.SignalMetaData;

/**
 * The samples of one signal.
 */
public interface ISampleList {

    SignalMetaData getSignalMetaData();

    int getSampleCount();

    int getValue(int sampleIdx);

    int getState(int sampleIdx);
}
