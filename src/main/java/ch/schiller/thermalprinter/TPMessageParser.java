/*
 * Reads one TPM message from a byte stream. Zero bytes before a message are skipped; a lone byte
 * that matches one of four short status types becomes a payload-free message, while the start byte
 * begins a full frame of big-endian length, type code, payload and XOR checksum, the same order
 * the serializer writes. Anything else yields null, and bad lengths, types or checksums raise
 * MessageParseException.
 */
package ch.schiller.thermalprinter;

import ch.schiller.ecg.dataprocessor.spi.device.IMessageParser;
import ch.schiller.ecg.dataprocessor.spi.device.MessageParseException;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.NoSuchElementException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is able to parse TPM messages.
 */
final class TPMessageParser implements IMessageParser<TPMessage> {

	private static final Logger LOG = LoggerFactory.getLogger(TPMessageParser.class);
	
	public TPMessageParser() {
	}

	@Override
	public TPMessage parseMessage(DataInputStream dataIn) throws IOException {
		// DataInputStream.readByte throws EOFException at end of stream, so a stream of only zeros
		// ends in an exception, not null.
		final byte startByte = readByteSkipZeros(dataIn);
		
		if (startByte != TPMessage.START_BYTE) {
			if (isShortMessageType(startByte)) {
				final TPMessage msg = new TPMessage(ETPMessageType.fromTypeCode(startByte));
				LOG.debug("ShortMsg parsed: {}", msg);
				return msg;
			}
			
			// The unknown byte has already been consumed, so the next call resumes after it.
			return null;
		}
		
		final TPMessage message = parseMessageBody(dataIn);
		
		LOG.debug("Message parsed: {}", message);
		
		return message;
	}


	// Skip all 0x00 bytes and finally read the next byte
	private byte readByteSkipZeros(DataInputStream dataIn) throws IOException {
		byte startByte = dataIn.readByte();
		
		int zeroByteCount = 0;
		while (startByte == 0x00) {
			++zeroByteCount;
			startByte = dataIn.readByte();
		}
		
		if (zeroByteCount > 0) {
			LOG.debug("Skipped {} zeros", zeroByteCount);
		}

		return startByte;
	}

	private TPMessage parseMessageBody(DataInputStream dataIn) throws IOException {
		// Read as an unsigned 16-bit value (0 to 65535), so the check below needs no negative
		// case.
		final int dataLength = dataIn.readUnsignedShort();
		if (dataLength > TPMessage.MAX_PAYLOAD_LENGTH) {
			throw new MessageParseException(
				String.format("Invalid data length '%d', max length is '%d'", 
					dataLength, TPMessage.MAX_PAYLOAD_LENGTH));
		}

		final byte messageTypeId = dataIn.readByte();
		ETPMessageType messageType = null;
		
		// Unknown codes are turned into a parse error so callers see one exception type for
		// malformed frames.
		try {
			messageType = ETPMessageType.fromTypeCode(messageTypeId);
		} catch(NoSuchElementException ex) {
			throw new MessageParseException(
				String.format("Invalid message type 0x%02X", messageTypeId), ex);
		}

		// readFully blocks until all dataLength bytes arrive or throws EOFException; a zero length
		// reads nothing.
		byte[] payload = new byte[dataLength];
		dataIn.readFully(payload);
		final byte checksum = dataIn.readByte();
		
		TPMessage message = new TPMessage(messageType, payload, checksum);
		
		// The values are masked with 0xff so they print as unsigned bytes, e.g. -1 shows as 0xFF.
		if (!message.isChecksumValid()) {
			throw new MessageParseException(
				String.format(
					"Invalid Checksum 0x%02X (expected 0x%02X):%n%s", 
					checksum & 0xff,
					message.calculateChecksum() & 0xff,
					message));

		}
		
		return message;
	}


	private boolean isShortMessageType(byte type) {
		return (type == ETPMessageType.DataCRCError.getTypeCode() ||
				type == ETPMessageType.DataLengthError.getTypeCode() ||
				type == ETPMessageType.DataNoSOR.getTypeCode() ||
				type == ETPMessageType.DataOK.getTypeCode());
	}
}
