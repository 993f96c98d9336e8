/*
 * Stand-in for the maker's ECG data model (ch.schiller.ecg.data.sample), which is not available
 * here.
 */
package ch.schiller.ecg.data.sample;

import ch.schiller.ecg.data.ISignal;
import ch.schiller.ecg.data.sample.meta.SignalMetaData;
import ch.schiller.ecg.data.sample.meta.SignalMetaData2D;

/**
 * Samples held in two arrays, sample by sample. Sub lists share the arrays.
 */
public class MutableSampleArray2D implements ISampleList2D {

    private final SignalMetaData2D metaData;
    private final int[] values;
    private final int[] states;
    private final int offset;
    private final int sampleCount;

    public MutableSampleArray2D(SignalMetaData2D metaData, int sampleCount) {
        this(metaData, new int[sampleCount * metaData.signals().size()],
                new int[sampleCount * metaData.signals().size()], 0, sampleCount);
    }

    private MutableSampleArray2D(SignalMetaData2D metaData, int[] values, int[] states, int offset, int sampleCount) {
        this.metaData = metaData;
        this.values = values;
        this.states = states;
        this.offset = offset;
        this.sampleCount = sampleCount;
    }

    /**
     * @return count valid samples of value zero for every signal
     */
    public static MutableSampleArray2D createFilledArray(SignalMetaData2D metaData, int count) {
        return new MutableSampleArray2D(metaData, count);
    }

    private int index(int sampleIdx, int signalIdx) {
        if (sampleIdx < 0 || sampleIdx >= sampleCount) {
            throw new IndexOutOfBoundsException(sampleIdx);
        }
        return (offset + sampleIdx) * getSignalCount() + signalIdx;
    }

    public void set(int sampleIdx, int signalIdx, int value, int state) {
        values[index(sampleIdx, signalIdx)] = value;
        states[index(sampleIdx, signalIdx)] = state;
    }

    @Override
    public SignalMetaData2D getMetaData() {
        return metaData;
    }

    @Override
    public int getSampleCount() {
        return sampleCount;
    }

    @Override
    public int getSignalCount() {
        return metaData.signals().size();
    }

    @Override
    public int getValue(int sampleIdx, int signalIdx) {
        return values[index(sampleIdx, signalIdx)];
    }

    @Override
    public int getState(int sampleIdx, int signalIdx) {
        return states[index(sampleIdx, signalIdx)];
    }

    @Override
    public MutableSampleArray2D getSubList(int subOffset, int length) {
        if (subOffset < 0 || length < 0 || subOffset + length > sampleCount) {
            throw new IndexOutOfBoundsException(String.format("%d+%d of %d", subOffset, length, sampleCount));
        }
        return new MutableSampleArray2D(metaData, values, states, offset + subOffset, length);
    }

    @Override
    public ISampleList getSampleList(ISignal signal) {
        final int signalIdx = metaData.getSignalIdx(signal);
        if (signalIdx == -1) {
            throw new IllegalArgumentException("No signal " + signal.getDisplayName());
        }
        return new ISampleList() {
            @Override
            public SignalMetaData getSignalMetaData() {
                return metaData.getSignalMetaData(signalIdx);
            }

            @Override
            public int getSampleCount() {
                return sampleCount;
            }

            @Override
            public int getValue(int sampleIdx) {
                return MutableSampleArray2D.this.getValue(sampleIdx, signalIdx);
            }

            @Override
            public int getState(int sampleIdx) {
                return MutableSampleArray2D.this.getState(sampleIdx, signalIdx);
            }
        };
    }
}
