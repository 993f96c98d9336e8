/*
 * Stand-in for the maker's data processor SPI (ch.schiller.ecg.dataprocessor.spi), which is not
 * available here.
 */
package ch.schiller.ecg.dataprocessor.spi;

import ch.schiller.ecg.data.sample.ISampleList2D;

/**
 * Receives the channels and data blocks of the data processor.
 */
public interface IDestinationManager {

    void registerChannel(ChannelMetaData channelMetaData);

    boolean containsChannel(ChannelMetaData metaData);

    void storeData(ChannelMetaData channelMetaData, ISampleList2D sampleData);
}
