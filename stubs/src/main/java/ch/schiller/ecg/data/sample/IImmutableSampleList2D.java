/*
 * Stand-in for the maker's ECG data model (ch.schiller.ecg.data.sample), which is not available
 * here.
 */
package ch.schiller.ecg.data.sample;

/**
 * A sample list that nobody changes any more.
 */
public interface IImmutableSampleList2D extends ISampleList2D {
}
