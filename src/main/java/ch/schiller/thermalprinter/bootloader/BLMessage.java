/*
 * Holds one bootloader frame as a message type and its payload bytes; the size constants bound
 * what the parser accepts.
 */
package ch.schiller.thermalprinter.bootloader;

import java.util.Arrays;

final class BLMessage {

    public static final int HEADER_SIZE = 3;

    public static final int MAX_CONTENT_SIZE = 124;

    /**
     * 127 bytes: the start, length and type bytes, then up to 124 payload bytes.
     */
    public static final int MAX_SIZE = HEADER_SIZE + MAX_CONTENT_SIZE;

    private final EBLMessage type;

    private final byte[] payload;

    public BLMessage(EBLMessage type, byte[] payload) {
        this.type = type;
        this.payload = payload;
    }

    public EBLMessage getType() {
        return type;
    }

    public byte[] getPayload() {
        return payload;
    }

    @Override
    public String toString() {
        return "BootloaderMessage{type=" + type + ", payload=" + Arrays.toString(payload) + '}';
    }

}
