package ch.schiller.thermalprinter;

import ch.schiller.ecg.dataprocessor.spi.device.IMessageSerializer;

import java.io.DataOutputStream;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is able to write TPM message to the printer.
 */
final class TPMessageSerializer implements IMessageSerializer<TPMessage> {

	private static final Logger LOG = LoggerFactory.getLogger(TPMessageSerializer.class);
	private final byte[] answerPadding;

	public TPMessageSerializer(int dmaBufferLength) {
		// Zero bytes, allocated once and reused; a length of 0 sends no padding.
		this.answerPadding = new byte[dmaBufferLength];
	}
	
	@Override
	public void serializeMessage(TPMessage message, DataOutputStream dataOut) throws IOException {
		LOG.debug("Send message: {}", message);

		// Short types are a single type byte: no start byte, length or checksum.
		if (message.getType().isShortMessage()) {
			dataOut.writeByte(message.getType().getTypeCode());
		} else {
			dataOut.writeByte(TPMessage.START_BYTE);
			// writeShort sends the low 16 bits big-endian; the payload is at most 1023 bytes, so
			// it fits.
			dataOut.writeShort(message.getLength());
			dataOut.writeByte(message.getType().getTypeCode());
			dataOut.write(message.getPayload());
			dataOut.writeByte(message.getChecksum());
		}

		// After messages that expect an answer, the host also sends some padding bytes.
		if (message.getType().isAnswerExpected() && answerPadding.length > 0) {
			dataOut.write(answerPadding);
		}

		dataOut.flush();
	}
	
}
