/*
 * Stand-in for the maker's ECG data model (ch.schiller.ecg.data.sample.meta), which is not
 * available here.
 */
package ch.schiller.ecg.data.sample.meta;

import ch.schiller.ecg.data.ISignal;

import java.text.DecimalFormat;
import java.util.List;

/**
 * The signals of a sample block, their sampling frequency and the band-pass filter they passed.
 */
public record SignalMetaData2D(SamplingFrequency getSamplingFrequency, List<SignalMetaData> signals,
                               double highPassHz, double lowPassHz) {

    public List<ISignal> getSignalIds() {
        return signals.stream().map(SignalMetaData::getSignal).toList();
    }

    public SignalMetaData getSignalMetaData(int signalIdx) {
        return signals.get(signalIdx);
    }

    /**
     * @return the index of the signal, or -1 when the block does not carry it
     */
    public int getSignalIdx(ISignal signal) {
        return getSignalIds().indexOf(signal);
    }

    public boolean containsSignal(ISignal signal) {
        return getSignalIdx(signal) != -1;
    }

    /**
     * "0.05-150 Hz", or with the filter names spelled out.
     */
    public String getFilterAsDisplayText(boolean longFormat) {
        DecimalFormat format = new DecimalFormat("0.##");
        return longFormat
                ? String.format("High pass %s Hz, low pass %s Hz", format.format(highPassHz), format.format(lowPassHz))
                : String.format("%s-%s Hz", format.format(highPassHz), format.format(lowPassHz));
    }
}
