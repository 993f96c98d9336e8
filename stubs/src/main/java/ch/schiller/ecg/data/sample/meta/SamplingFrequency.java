/*
 * Stand-in for the maker's ECG data model (ch.schiller.ecg.data.sample.meta), which is not
 * available here.
 */
package ch.schiller.ecg.data.sample.meta;

public record SamplingFrequency(int getHertz) {

    /**
     * Whole samples in the given time; 480 ms at 1000 Hz give 480.
     */
    public long getSamplesForMilliseconds(long milliseconds) {
        return milliseconds * getHertz / 1000;
    }
}
