/*
 * Builds the outgoing TPMessage for each printer query and command, so callers never put payloads
 * together by hand. Info queries all use the PrinterInfo type and name the wanted item by placing
 * that item's own type code, big-endian, in the payload. Commands without data use the
 * payload-free constructor, and the rest encode their arguments big-endian. The factory keeps no
 * state, and each call returns a new message whose checksum the TPMessage constructor fills in.
 */
package ch.schiller.thermalprinter;

import ch.schiller.commons.io.ByteUtils;

import java.nio.charset.Charset;

/**
 * This class is able to create TPM message instances.
 */
final class TPMessageFactory {

	public TPMessageFactory() {
	}

	/**
	 * The queried item is given by another message type's code carried as data, so the printer
	 * tells queries apart by payload, not by message type.
	 */
	public TPMessage requestIntermarksLength() {
		return new TPMessage(ETPMessageType.PrinterInfo,
			ByteUtils.toBytesBigEndian(ETPMessageType.IntermarkLength.getTypeCode()));
	}

	public TPMessage requestMarkWidth() {
		return new TPMessage(ETPMessageType.PrinterInfo,
			ByteUtils.toBytesBigEndian(ETPMessageType.MarkLength.getTypeCode()));
	}

	public TPMessage requestCombSize() {
		return new TPMessage(ETPMessageType.PrinterInfo,
			ByteUtils.toBytesBigEndian(ETPMessageType.CombSize.getTypeCode()));
	}

	public TPMessage requestSoftwareVersion() {
		return new TPMessage(ETPMessageType.PrinterInfo,
			ByteUtils.toBytesBigEndian(ETPMessageType.TPMSoftVersion.getTypeCode()));
	}

	public TPMessage requestDotResolution() {
		return new TPMessage(ETPMessageType.PrinterInfo,
			ByteUtils.toBytesBigEndian(ETPMessageType.DotResolution.getTypeCode()));
	}

	public TPMessage requestPrintFrequency() {
		return new TPMessage(ETPMessageType.PrinterInfo,
			ByteUtils.toBytesBigEndian(ETPMessageType.PrintFrequency.getTypeCode()));
	}

	public TPMessage requestPrinterState() {
		return new TPMessage(ETPMessageType.PrinterInfo,
			ByteUtils.toBytesBigEndian(ETPMessageType.CurrentState.getTypeCode()));
	}

	public TPMessage requestFirstPageLength() {
		return new TPMessage(ETPMessageType.PrinterInfo,
			ByteUtils.toBytesBigEndian(ETPMessageType.FirstPageLength.getTypeCode()));
	}

	public TPMessage requestPrintGeometry() {
		return new TPMessage(ETPMessageType.PrinterInfo,
			ByteUtils.toBytesBigEndian(ETPMessageType.PrintGeometry.getTypeCode()));
	}

	public TPMessage requestBurnTimeConfig() {
		return new TPMessage(ETPMessageType.PrinterInfo,
			ByteUtils.toBytesBigEndian(ETPMessageType.BurnTimeConfig.getTypeCode()));
	}

	/**
	 * The array is used as the payload as given; more than MAX_PAYLOAD_LENGTH (1023) bytes raises
	 * IllegalArgumentException and null raises NullPointerException.
	 */
	public TPMessage imageDataMessage(byte[] imageData) {
		return new TPMessage(ETPMessageType.ImageData, imageData);
	}

	/**
	 * With no payload, a short message type gets checksum 0, while any other type gets its type
	 * code as checksum, since XOR over an empty payload leaves it unchanged.
	 */
	public TPMessage newPrintCommand() {
		return new TPMessage(ETPMessageType.NewPrint);
	}

	public TPMessage newPageCommand() {
		return new TPMessage(ETPMessageType.NewPage);
	}

	public TPMessage endOfPrintCommand() {
		return new TPMessage(ETPMessageType.EndOfPrint);
	}

	public TPMessage calibrateCommand() {
		return new TPMessage(ETPMessageType.Calibrate);
	}
	
	public TPMessage writeEEPROMCommand(byte[] romContents) {
		return new TPMessage(ETPMessageType.WriteEEPROM, romContents);
	}
	
	public TPMessage chargeCapacitorCommand() {
		return new TPMessage(ETPMessageType.ChargeCapacitor);
	}

	public TPMessage dischargeCapacitorCommand() {
		return new TPMessage(ETPMessageType.DischargeCapacitor);
	}
	
	public TPMessage paperStatusCommand() {
		return new TPMessage(ETPMessageType.PaperStatus);
	}

	public TPMessage startInBootloaderCommand() {
		return new TPMessage(ETPMessageType.StartInBootloader);
	}

	public TPMessage burnTimesCommand(BurnTimeConfig burnTimeConfig) {
		// Five values at a 4-byte stride: offsets 0, 4, 8, 12 and 16 fill exactly 20 bytes, in the
		// order 5, 10, 12.5, 25 and 50 mm.
		final byte[] payload = new byte[20];
		ByteUtils.toBytesBigEndian(burnTimeConfig.getBurnTime5mm(), payload, 0);
		ByteUtils.toBytesBigEndian(burnTimeConfig.getBurnTime10mm(), payload, 4);
		ByteUtils.toBytesBigEndian(burnTimeConfig.getBurnTime12_5mm(), payload, 8);
		ByteUtils.toBytesBigEndian(burnTimeConfig.getBurnTime25mm(), payload, 12);
		ByteUtils.toBytesBigEndian(burnTimeConfig.getBurnTime50mm(), payload, 16);
		
		return new TPMessage(ETPMessageType.BurnTimes, payload);
	}
	
	public TPMessage requestLogLineCommand(int logLineNumber) {
		return new TPMessage(
			ETPMessageType.LogLineRequest, 
			ByteUtils.toBytesBigEndian(logLineNumber));
	}
	
	public TPMessage setPaperSpeedCommand(int speed) {
		return new TPMessage(
			ETPMessageType.PaperSpeed, 
			ByteUtils.toBytesBigEndian(speed));
	}
	
	/**
	 * Sends the enum's speed in tenths of a millimetre per second, so it must agree with the int
	 * overload's unit.
	 */
	public TPMessage setPaperSpeedCommand(EPaperSpeed speed) {
		return new TPMessage(
			ETPMessageType.PaperSpeed, 
			ByteUtils.toBytesBigEndian(speed.getSpeedIn10thMmPerSecond()));
	}
	
	public TPMessage setContrastCommand(int contrast) {
		return new TPMessage(
			ETPMessageType.Contrast, 
			ByteUtils.toBytesBigEndian(contrast));
	}
	
	/**
	 * Creates a new error message with the specified error information.
	 * 
	 * @param message the custom error message
	 * @param errorCode the first error code
	 * @param additionalErrorCodes additional error codes
	 * @return the new error message
	 * 
	 * @throws NullPointerException If {@code message} or {@code errorCode} are {@code null}.
	 */
	public TPMessage errorMessage(String message, ETPErrorCodes errorCode, ETPErrorCodes ... additionalErrorCodes) {
		// A null errorCode fails here with NullPointerException, before any payload is built.
		int errorMask = errorCode.getErrorFlag();
		
		// OR-ing the flags means a repeated code leaves the mask unchanged; if the flags were 0x01
		// and 0x04, the mask would be 0x05.
		for (ETPErrorCodes code : additionalErrorCodes) {
			errorMask |= code.getErrorFlag();
		}
		
		// A null message fails here; the text length counts in UTF-8 bytes, not characters.
		final byte[] messageBytes = message.getBytes(Charset.forName("UTF-8"));
		// Four bytes for the mask come first, so the text may take at most 1019 bytes before the
		// constructor's 1023-byte limit throws.
		final byte[] payload = new byte[4 + messageBytes.length];
		
		ByteUtils.toBytesBigEndian(errorMask, payload, 0);
		// The text follows the mask at offset 4 with no length field or terminator; its length is
		// what remains of the payload.
		System.arraycopy(messageBytes, 0, payload, 4, messageBytes.length);
		
		return new TPMessage(ETPMessageType.Error, payload);
	}
	
}
