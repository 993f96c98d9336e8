/*
 * Stand-in for the maker's ECG test data (ch.schiller.ecg.data.sample.cts), which is not
 * available here.
 */
package ch.schiller.ecg.data.sample.cts;

/**
 * Noise added to the test ECG.
 */
public enum ECTSNoise {
    NoNoise
}
