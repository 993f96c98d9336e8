/*
 * Message types of the printer protocol. Each has a one-byte type code and two flags: whether the
 * message is short and whether an answer is expected. A static table built once at class load maps
 * type codes back to constants, and fromTypeCode is the only way to look them up.
 */
package ch.schiller.thermalprinter;

import ch.schiller.ecg.utils.IntMap;

import java.util.NoSuchElementException;

public enum ETPMessageType {

    ImageData((byte) 0x32, false, false),
    DataOK((byte) 0x33, true, false),
    DataNoSOR((byte) 0x34, true, false),
    DataLengthError((byte) 0x35, true, false),
    DataCRCError((byte) 0x36, true, false),
    DataTimeOut((byte) 0x37, true, false),
    DataUnknownError((byte) 0x38, true, false),
    Reduction((byte) 0x64, false, true),
    IntermarkLength((byte) 0x65, false, true),
    MarkLength((byte) 0x66, false, true),
    CombSize((byte) 0x67, false, true),
    TPMSoftVersion((byte) 0x69, false, true),
    DotResolution((byte) 0x6B, false, true),
    PrintFrequency((byte) 0x6C, false, true),
    CurrentState((byte) 0x6D, false, true),
    LogNumberOfLine((byte) 0x6E, false, true),
    LogLine((byte) 0x6F, false, true),
    FirstPageLength((byte) 0x70, false, true),
    PrintGeometry((byte) 0x71, false, true),
    BurnTimeConfig((byte) 0x73, false, true),
    NewPrint((byte) 0x96, false, true),
    NewPage((byte) 0x97, false, true),
    EndOfPrint((byte) 0x98, false, true),
    PrinterInfo((byte) 0x99, false, true),
    LogLineRequest((byte) 0x9A, false, true),
    PaperSpeed((byte) 0x9B, false, false),
    Contrast((byte) 0x9C, false, false),
    Calibrate((byte) 0x9D, false, true),
    StartInBootloader((byte) 0x9E, false, true),
    WriteEEPROM((byte) 0x9F, false, true),
    PaperStatus((byte) 0xA0, false, true),
    ChargeCapacitor((byte) 0xA1, false, true),
    DischargeCapacitor((byte) 0xA2, false, true),
    BurnTimes((byte) 0xA3, false, true),
    MessageOK((byte) 0xC8, true, false),
    Error((byte) 0xC9, false, false),
    MarkerDetected((byte) 0x72, true, false),;
    private final byte typeCode;
    /**
     * True only for the data acknowledgements DataOK to DataUnknownError, for MessageOK and for
     * MarkerDetected.
     */
    private final boolean shortMessage;
    /**
     * True for every constant from Reduction to BurnTimes except PaperSpeed and Contrast. False
     * for image data, the acknowledgements, Error and MarkerDetected.
     */
    private final boolean answerExpected;
    private final static IntMap<ETPMessageType> LOOKUP_MAP;
    
    static {
        final ETPMessageType[] messageTypes = values();
        LOOKUP_MAP = new IntMap<>(messageTypes.length);
        for (ETPMessageType messageType : messageTypes) {
            // Codes from 0x80 upward are negative byte values. put and get both receive the same
            // byte, so lookups still match.
            LOOKUP_MAP.put(messageType.getTypeCode(), messageType);
        }
    }

    private ETPMessageType(byte typeCode, boolean shortMessage, boolean answerExpected) {
        this.typeCode = typeCode;
        this.shortMessage = shortMessage;
        this.answerExpected = answerExpected;
    }

    public byte getTypeCode() {
        return typeCode;
    }

    public boolean isShortMessage() {
        return shortMessage;
    }

    public boolean isAnswerExpected() {
        return answerExpected;
    }
    
   public static ETPMessageType fromTypeCode(byte typeCode) {
        // A null result means no constant has that code, and this is reported as
        // NoSuchElementException. Java's %02X prints a negative byte as its unsigned two hex
        // digits, for example 96.
        final ETPMessageType messageType = LOOKUP_MAP.get(typeCode);
        if (messageType == null) {
            throw new NoSuchElementException(
                    String.format("Packet type 0x%02X not valid", typeCode));
        }
        return messageType;
    }

}
