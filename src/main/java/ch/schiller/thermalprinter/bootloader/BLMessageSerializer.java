/*
 * Writes a message as one frame: the start byte, the payload length, the type id, then the
 * payload. It flushes at the end so the bootloader gets the frame at once.
 */
package ch.schiller.thermalprinter.bootloader;

import ch.schiller.ecg.dataprocessor.spi.device.IMessageSerializer;

import java.io.DataOutputStream;
import java.io.IOException;

final class BLMessageSerializer implements IMessageSerializer<BLMessage> {

    private static final int BOOTLDR_MSG_SOP = 0xAA;

    @Override
    public void serializeMessage(BLMessage message, DataOutputStream dataOut) throws IOException {
        dataOut.write(BOOTLDR_MSG_SOP);
        dataOut.write(message.getPayload().length);
        dataOut.write(message.getType().getId());
        if (message.getPayload().length > 0) {
            dataOut.write(message.getPayload());
        }
        dataOut.flush();
    }

}
