package ch.schiller.thermalprinter;

import java.util.Arrays;
import java.util.Objects;

/**
 * This class represents a TPM message.
 */
final class TPMessage {

	/** The special start byte (0xAA). */
	public static final byte START_BYTE = (byte) 0xAA;

	/** The maximum payload length of a message. */
	public static final int MAX_PAYLOAD_LENGTH = 0x03FF;

	/**
	 * Shared by all data-less messages; having zero length, it holds nothing that could be
	 * changed.
	 */
	private static final byte[] EMPTY_PAYLOAD = {};

	private final ETPMessageType type;
	private final byte[] payload;
	private final byte checksum;

	
	/**
	 * Constructs a new message.
	 *
	 * @param type the message type.
	 * @param payload the message data.
	 * @param checksum used checksum.
	 * 
	 * @throws NullPointerException if the type or the payload is {@code null}
	 * @throws IllegalArgumentException if the payload is too long.
	 */
	TPMessage(ETPMessageType type, byte[] payload, byte checksum) {
		Objects.requireNonNull(type, "Message type cannot be null");
		Objects.requireNonNull(payload, "Payload cannot be null");
		
		if (payload.length > MAX_PAYLOAD_LENGTH) {
			throw new IllegalArgumentException(String.format(
				"Payload size too big: %d (max %d)",
				payload.length, MAX_PAYLOAD_LENGTH));
		}

		this.type = type;
		// The array is kept as given, not copied, and getPayload returns it, so later writes to it
		// change the payload, the hash and the result of the checksum check.
		this.payload = payload;
		this.checksum = checksum;
	}
	
	/**
	 * Constructs a new message.
	 *
	 * @param type the message type.
	 * @param payload the message data.
	 * 
	 * @throws NullPointerException if the type or the payload is {@code null}
	 * @throws IllegalArgumentException if the payload is too long.
	 */
	TPMessage(ETPMessageType type, byte[] payload) {
		// The checksum is computed before the checks in the other constructor run, so a null type
		// or payload fails here with a bare NullPointerException.
		this(type, payload, calculateChecksum(type, payload));
	}

	/** 
	 * Constructs a new message without any data. 
	 * 
	 * @param type the message type.
	 * 
	 * @throws NullPointerException if the type is {@code null}
	 */
	TPMessage(ETPMessageType type) {
		// Short messages go out as their type byte alone, with no checksum, so 0 is stored for
		// them.
		this(type, EMPTY_PAYLOAD, type.isShortMessage() ? 0 : calculateChecksum(type, EMPTY_PAYLOAD));
	}
	
	/**
	 * Calculates the checksum of the message.
	 *
	 * @return the calculated checksum.
	 */
	public int calculateChecksum() {
		// The byte result is sign-extended, so checksums of 0x80 and above come back negative;
		// mask with 0xff to print them.
		return calculateChecksum(type, payload);
	}

	/**
	 * Type code XOR every payload byte; start byte and length are not included. Example: type 0x10
	 * with payload {0x01, 0x02} gives 0x10 ^ 0x01 ^ 0x02 = 0x13; an empty payload gives the type
	 * code itself.
	 */
	private static byte calculateChecksum(ETPMessageType type, byte[] payload) {
		byte checksum = type.getTypeCode();

		for(byte dataByte : payload) {
			checksum ^= dataByte;
		}
		
		return checksum;
	}
	
	/**
	 * Determines whether the transmitted checksum is correct or not.
	 * 
	 * @return {@code true} if the transmitted checksum is correct; {@code false} otherwise.
	 */
	public boolean isChecksumValid() {
		return checksum == calculateChecksum();
	}
	
	public ETPMessageType getType() {
		return type;
	}
	
	public byte[] getPayload() {
		return payload;
	}
	
	public int getLength() {
		return payload.length;
	}
	
	public byte getChecksum() {
		return checksum;
	}
	
	@Override
	public int hashCode() {
		int hash = 7;
		hash = 43 * hash + Objects.hashCode(this.type);
		hash = 43 * hash + Arrays.hashCode(this.payload);
		hash = 43 * hash + this.checksum;
		return hash;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final TPMessage other = (TPMessage) obj;
		if (this.type != other.type) {
			return false;
		}
		if (!Arrays.equals(this.payload, other.payload)) {
			return false;
		}
		if (this.checksum != other.checksum) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		final StringBuilder string = new StringBuilder(128);
		string.append("TPMessage{type=").append(type);
		// A byte is formatted unsigned and zero-padded, e.g. 0xAA prints as 0x000000AA.
		string.append(", checksum=").append(String.format("0x%08X", checksum));
		string.append(", length=").append(payload.length);
		string.append(", data=[");

		for (int idx = 0; idx < Math.min(16, payload.length); idx++) {
			if (idx > 0) {
				string.append(' ');
			}
			string.append(String.format("0x%02X", payload[idx]));
		}

		if (payload.length > 16) {
			string.append(" ...");
		}

		string.append("]}");

		return string.toString();
	}
	
}
