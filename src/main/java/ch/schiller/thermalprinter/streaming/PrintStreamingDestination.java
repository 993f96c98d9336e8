package ch.schiller.thermalprinter.streaming;

import ch.schiller.ecg.data.ENumericSignal;
import ch.schiller.ecg.data.sample.ISampleList2D;
import ch.schiller.ecg.dataprocessor.spi.ChannelMetaData;
import ch.schiller.ecg.dataprocessor.spi.EDataType;
import ch.schiller.ecg.dataprocessor.spi.IDestinationManager;
import ch.schiller.thermalprinter.bitmap.EcgBitmapStreamer;

/**
 * A destination manager that stores all incoming data in the attached ECG bitmap streamer.
 */
public final class PrintStreamingDestination implements IDestinationManager {
    private final EcgBitmapStreamer bitmapStreamer;

    public PrintStreamingDestination(EcgBitmapStreamer bitmapStreamer) {
        this.bitmapStreamer = bitmapStreamer;
    }

    @Override
    public void registerChannel(ChannelMetaData channelMetaData) {
        // Nothing to do here
    }

    @Override
    public boolean containsChannel(ChannelMetaData metaData) {
        // Print hook should react on every input
        return true;
    }

    @Override
    public void storeData(ChannelMetaData channelMetaData, ISampleList2D sampleData) {

        // Wave data is streamed to the bitmap streamer
        if (channelMetaData.getDataType() == EDataType.WAVEDATA) {
            // The whole wave block goes to the streamer. Data types other than wave and numeric
            // are ignored.
            bitmapStreamer.pushData(sampleData);
        } else if (channelMetaData.getDataType() == EDataType.NUMERIC) {
            // -1 means this numeric channel carries no heart-rate signal, and the block is then
            // ignored.
            final int hrIndex = channelMetaData.getSampleDataInfo().getSignalIdx(ENumericSignal.HR);
            if (hrIndex != -1) {
                // Set heart rate display on bitmap from the latest sample
                bitmapStreamer.setHeartRate(sampleData.getValue(sampleData.getSampleCount() - 1, hrIndex));
            }
        }
    }
}
