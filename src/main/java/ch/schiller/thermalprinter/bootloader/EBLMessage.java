/*
 * Lists the bootloader message types, each tied to the ASCII byte that marks it in a frame; fromId
 * throws NoSuchElementException for an unknown byte, and the parser resynchronises on it.
 */
package ch.schiller.thermalprinter.bootloader;

import java.util.NoSuchElementException;

public enum EBLMessage {
    Error('E'),
    Ident('I'),
    Update('U');

    final private byte id;

    EBLMessage(char type) {
        this.id = (byte) type;
    }

    public byte getId() {
        return id;
    }


    static EBLMessage fromId(byte id) {
        for (EBLMessage msg: values()) {
            if (msg.getId() == id) {
                return msg;
            }
        }
        throw new NoSuchElementException(String.format("Unknown bootloader message type %02X", id));
    }

}
