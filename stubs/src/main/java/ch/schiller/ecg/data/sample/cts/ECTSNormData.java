/*
 * Stand-in for the maker's ECG test data (ch.schiller.ecg.data.sample.cts), which is not
 * available here.
 */
package ch.schiller.ecg.data.sample.cts;

import ch.schiller.ecg.data.ELead;
import ch.schiller.ecg.data.EResolution;
import ch.schiller.ecg.data.ISignal;
import ch.schiller.ecg.data.sample.IImmutableSampleList2D;
import ch.schiller.ecg.data.sample.ISampleList;
import ch.schiller.ecg.data.sample.MutableSampleArray2D;
import ch.schiller.ecg.data.sample.meta.Resolution;
import ch.schiller.ecg.data.sample.meta.SamplingFrequency;
import ch.schiller.ecg.data.sample.meta.SignalMetaData;
import ch.schiller.ecg.data.sample.meta.SignalMetaData2D;

import java.util.Arrays;

/**
 * Test ECGs. No recorded data is available, so each is computed: a normal beat at 60/min whose
 * P wave, QRS complex and T wave are Gaussian shapes, projected onto the twelve leads.
 */
public enum ECTSNormData {
    ANE20001(10);

    private static final int SAMPLING_FREQUENCY = 1000;
    /**
     * Frontal axis of the beat; lead I sees cos, lead aVF sees sin.
     */
    private static final double AXIS_DEGREES = 60.0;
    /**
     * Precordial R and S amplitudes in mV, V1 to V6.
     */
    private static final double[] V_R = { 0.2, 0.4, 0.8, 1.3, 1.5, 1.2 };
    private static final double[] V_S = { -0.9, -1.1, -0.8, -0.4, -0.2, -0.1 };

    private final int seconds;

    ECTSNormData(int seconds) {
        this.seconds = seconds;
    }

    /**
     * @return the test ECG sampled at 1 kHz in microvolts, all twelve leads
     */
    public IImmutableSampleList2D loadData1kHz(ECTSNoise noise) {
        SignalMetaData2D metaData = new SignalMetaData2D(new SamplingFrequency(SAMPLING_FREQUENCY),
                Arrays.stream(ELead.values()).map(lead -> new SignalMetaData(lead, new Resolution(1, EResolution.MICRO))).toList(),
                0.05, 150);
        MutableSampleArray2D data = new MutableSampleArray2D(metaData, seconds * SAMPLING_FREQUENCY);
        for (int sampleIdx = 0; sampleIdx < data.getSampleCount(); sampleIdx++) {
            double t = (sampleIdx % SAMPLING_FREQUENCY) / (double) SAMPLING_FREQUENCY;
            for (int leadIdx = 0; leadIdx < ELead.values().length; leadIdx++) {
                data.set(sampleIdx, leadIdx, (int) Math.round(1000 * leadValue(ELead.values()[leadIdx], t)), 0);
            }
        }
        return new ImmutableData(data);
    }

    /**
     * @param t the time since the beat started, in seconds
     * @return the lead's value in mV
     */
    private static double leadValue(ELead lead, double t) {
        double p = wave(t, 0.15, 0.2, 0.025);
        double qrs = wave(t, -0.1, 0.33, 0.008) + wave(t, 1.0, 0.36, 0.01) + wave(t, -0.25, 0.385, 0.009);
        double twave = wave(t, 0.3, 0.6, 0.05);
        double beat = p + qrs + twave;
        double axis = Math.toRadians(AXIS_DEGREES);
        double leadI = beat * Math.cos(axis);
        double leadAvf = beat * Math.sin(axis);
        switch (lead) {
            case I:
                return leadI;
            case II:
                return leadI / 2 + leadAvf;
            case III:
                return leadAvf - leadI / 2;
            case AVR:
                return -(leadI + leadI / 2 + leadAvf) / 2;
            case AVL:
                return leadI - (leadI / 2 + leadAvf) / 2;
            case AVF:
                return leadAvf;
            default:
                int vIdx = lead.ordinal() - ELead.V1.ordinal();
                return p + wave(t, V_R[vIdx], 0.36, 0.01) + wave(t, V_S[vIdx], 0.385, 0.01) + twave;
        }
    }

    private static double wave(double t, double amplitude, double center, double width) {
        double x = (t - center) / width;
        return amplitude * Math.exp(-x * x / 2);
    }

    /**
     * Read-only view of the computed data.
     */
    private static final class ImmutableData implements IImmutableSampleList2D {

        private final MutableSampleArray2D data;

        ImmutableData(MutableSampleArray2D data) {
            this.data = data;
        }

        @Override
        public SignalMetaData2D getMetaData() {
            return data.getMetaData();
        }

        @Override
        public int getSampleCount() {
            return data.getSampleCount();
        }

        @Override
        public int getSignalCount() {
            return data.getSignalCount();
        }

        @Override
        public int getValue(int sampleIdx, int signalIdx) {
            return data.getValue(sampleIdx, signalIdx);
        }

        @Override
        public int getState(int sampleIdx, int signalIdx) {
            return data.getState(sampleIdx, signalIdx);
        }

        @Override
        public ImmutableData getSubList(int offset, int length) {
            return new ImmutableData(data.getSubList(offset, length));
        }

        @Override
        public ISampleList getSampleList(ISignal signal) {
            return data.getSampleList(signal);
        }
    }
}
