/*
 * Error conditions, each tied to its own single bit of a 32-bit flag word. fromBitmap decodes such
 * a word into the set of conditions it reports.
 */
package ch.schiller.thermalprinter;

import java.util.EnumSet;
import java.util.Set;

public enum ETPErrorCodes {

    UnknownError(0x00000001),
    InconsistentMessage(0x00000002),
    ReductionNotSet(0x00000004),
    MarksLengthNotSet(0x00000008),
    CombSizeNotSet(0x00000010),
    IntermarksLengthNotSet(0x00000020),
    PaperSpeedNotSet(0x00000040),
    PrintFrequencyNotSet(0x00000080),
    DataLoadPeriodNotSet(0x00000100),
    ContrastError(0x00000200),
    ActionNotAvailableNow(0x00000400),
    UnknownCommand(0x00000800),
    LoglineRequestOOB(0x00001000),
    InfoRequestOOB(0x00002000),
    NoPaper(0x00004000),
    NoImageData(0x00008000),
    PaperJam(0x00010000),
    MotorFault(0x00020000),
    CombOverTemparature(0x00040000),
    FailLoadingDataInComb(0x00080000),
    UartFailure(0x00100000),
    CalibrationFail(0x00200000),
    LogLineRequestLineEmpty(0x00400000),
    FirstPageLengthNotSet(0x00800000),
    StartupFail(0x01000000),
    SetConfigFileError(0x02000000),
    CombNotPresent(0x04000000),
    WatchdogResetOccurred(0x08000000),
    DrawerOpen(0x20000000),
    TPMNotUsable(0x10000000),
    OverCurrent(0x40000000),;

    private final int errorFlag;

    private ETPErrorCodes(int errorFlag) {
        this.errorFlag = errorFlag;
    }

    public int getErrorFlag() {
        return errorFlag;
    }
    
    /**
     * Tests every constant's bit against the word, so several errors can be reported at once; for
     * example, 0x00004040 yields PaperSpeedNotSet and NoPaper. A zero word gives an empty set. Set
     * bits that have no constant, such as the top bit, are ignored. The returned EnumSet iterates
     * in declaration order, not bit order.
     */
    public static Set<ETPErrorCodes> fromBitmap(int errorBitmap) {
        final EnumSet<ETPErrorCodes> errorCodeSet = EnumSet.noneOf(ETPErrorCodes.class);
        for (final ETPErrorCodes errorCode : values()) {
            if ((errorCode.getErrorFlag() & errorBitmap) != 0x00000000) {
                errorCodeSet.add(errorCode);
            }
        }
        return errorCodeSet;
    }

}
