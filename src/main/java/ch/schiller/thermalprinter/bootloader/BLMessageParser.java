/*
 * Reads one bootloader frame from the stream with a byte-by-byte state machine: it scans for the
 * start byte, then reads the payload length, the type byte and that many payload bytes. A bad
 * length or an unknown type drops back to scanning for the start byte, so the parser
 * resynchronises after noise. It gives up and returns null after a fixed number of bytes without a
 * complete frame.
 */
package ch.schiller.thermalprinter.bootloader;

import ch.schiller.ecg.dataprocessor.spi.device.IMessageParser;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.NoSuchElementException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class BLMessageParser implements IMessageParser<BLMessage> {

    private static final Logger LOG = LoggerFactory.getLogger(BLMessageParser.class);

    private static final int BOOTLDR_MSG_SOP = 0xAA;

    /**
     * Counts bytes read before parseMessage gives up, including skipped and discarded ones across
     * restarts; a full 127-byte frame fits within it.
     */
    private static final int MAX_READ_COUNT = 200;

    private enum EState {
        SOP,
        Length,
        Type,
        Data,
    }

    @Override
    public BLMessage parseMessage(DataInputStream dataIn) throws IOException {
        var state = EState.SOP;
        var readCount = 0;
        byte[] payload = null;
        var payloadIdx = 0;
        EBLMessage type = null;
        do {
            final int value = dataIn.read();
            switch (state) {
                case SOP:
                    if (value == BOOTLDR_MSG_SOP) {
                        LOG.debug("SOP received");
                        state = EState.Length;
                    } else {
                        LOG.warn("Waiting for SOP: 0x{}", Integer.toHexString(value));
                    }
                    break;

                case Length:
                    // The length counts only payload bytes, not the type byte, and zero is valid;
                    // -1 is the end of the stream.
                    if (value >= 0 && value <= BLMessage.MAX_CONTENT_SIZE) {
                        LOG.debug("Size received {}", value);
                        payload = new byte[value];
                        payloadIdx = 0;
                        state = EState.Type;
                    } else {
                        LOG.warn("Invalid size: {}. Restart.", value);
                        state = EState.SOP;
                    }
                    break;

                case Type:
                    try {
                        type = EBLMessage.fromId((byte) value);
                        state = EState.Data;
                        LOG.debug("Type received: {}", type);
                        // A message without payload is complete after the type byte
                        if (payload.length == 0) {
                            LOG.debug("Message read: {}, length: {}", type, payload.length);
                            return new BLMessage(type, payload);
                        }
                    } catch (NoSuchElementException ex) {
                        LOG.warn("Invalid type: {}. Restart.", ex.getMessage());
                        state = EState.SOP;
                    }
                    break;

                case Data:
                    // payload was sized in the Length state, so payloadIdx reaching its length
                    // marks the last byte; for length 2, the frame ends on the second Data byte.
                    payload[payloadIdx++] = (byte) value;
                    if (payloadIdx == payload.length) {
                        LOG.debug("Message read: {}, length: {}", type, payload.length);
                        return new BLMessage(type, payload);
                    }
                    break;

                default:
                    throw new UnsupportedOperationException("Unsupported state");
            }
            // The return statements above leave before this line, so only bytes that do not
            // complete a frame are counted.
            readCount++;
        } while (readCount < MAX_READ_COUNT);

        LOG.warn("Maximum read count exceeded");
        // Callers receive null, not an exception, when no frame arrives within the read limit.
        return null;
    }

}
