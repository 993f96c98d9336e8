/*
 * Builds the requests sent to the bootloader: an empty identity request, and update messages whose
 * first payload byte selects start, finalize or a data chunk.
 */
package ch.schiller.thermalprinter.bootloader;

final class BLMessageFactory {

    private static final byte SUBTYPE_START = 's';

    private static final byte SUBTYPE_FINALIZE = 'e';

    private static final byte SUBTYPE_DATA = 'd';

    BLMessage createIdentityMessage() {
        return new BLMessage(EBLMessage.Ident, new byte[0]);
    }

    BLMessage createStartUpdateMessage() {
        return new BLMessage(EBLMessage.Update, new byte[] { SUBTYPE_START });
    }

    BLMessage createFinalizeUpdateMessage() {
        return new BLMessage(EBLMessage.Update, new byte[] { SUBTYPE_FINALIZE });
    }

    BLMessage createDataMessage(byte[] data, int offset, int length) {
        // The subtype byte takes one payload slot, so a chunk holds at most 123 bytes; an
        // out-of-range offset or length fails in System.arraycopy.
        if (length > BLMessage.MAX_CONTENT_SIZE - 1) {
            throw new IllegalArgumentException("Requested length exceeds the maximum content size");
        }

        final var payload = new byte[length + 1];
        payload[0] = SUBTYPE_DATA;
        System.arraycopy(data, offset, payload, 1, length);
        return new BLMessage(EBLMessage.Update, payload);
    }

}
