/*
 * Stand-in for the maker's data processor SPI (ch.schiller.ecg.dataprocessor.spi), which is not
 * available here.
 */
package ch.schiller.ecg.dataprocessor.spi;

import ch.schiller.ecg.data.sample.meta.SignalMetaData2D;

/**
 * A data processor channel: its data type and the signals its blocks carry.
 */
public final class ChannelMetaData {

    private final EDataType dataType;
    private final SignalMetaData2D sampleDataInfo;

    public ChannelMetaData(EDataType dataType, SignalMetaData2D sampleDataInfo) {
        this.dataType = dataType;
        this.sampleDataInfo = sampleDataInfo;
    }

    public EDataType getDataType() {
        return dataType;
    }

    public SignalMetaData2D getSampleDataInfo() {
        return sampleDataInfo;
    }
}
