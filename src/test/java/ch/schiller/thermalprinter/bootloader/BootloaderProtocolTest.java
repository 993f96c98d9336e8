package ch.schiller.thermalprinter.bootloader;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class BootloaderProtocolTest {

    private static BLMessage parse(int... values) throws IOException {
        byte[] bytes = new byte[values.length];
        for (int idx = 0; idx < values.length; idx++) {
            bytes[idx] = (byte) values[idx];
        }
        return new BLMessageParser().parseMessage(new DataInputStream(new ByteArrayInputStream(bytes)));
    }

    @Test
    void parserResynchronisesOnTheNextStartByte() throws IOException {
        // noise, a length over 124, an unknown type, then a good Update frame
        BLMessage message = parse(0x13, 0xAA, 200, 0xAA, 0x01, 'X', 0xAA, 0x01, 'U', 'A');
        assertEquals(EBLMessage.Update, message.getType());
        assertArrayEquals(new byte[] { 'A' }, message.getPayload());
        assertEquals(EBLMessage.Ident, parse(0xAA, 0x00, 'I').getType());
        assertNull(parse(new int[200]));
    }

    private static byte[] identity(String before, String after) {
        byte[] head = before.getBytes(StandardCharsets.US_ASCII);
        byte[] tail = after.getBytes(StandardCharsets.US_ASCII);
        byte[] data = new byte[head.length + 6 + tail.length];
        System.arraycopy(head, 0, data, 0, head.length);
        System.arraycopy(new byte[] { 0x01, 0x02, 0x03, 0x04, 0x05, 0x06 }, 0, data, head.length, 6);
        System.arraycopy(tail, 0, data, head.length + 6, tail.length);
        return data;
    }

    @Test
    void identityTokensAreReadInOrder() {
        BootloaderDevice.IdentityData withSerial = new BootloaderDevice.IdentityData(identity("OID;SN7;", ";FW 2;BL 1;HW A;\u0002"));
        assertEquals("OID", withSerial.getOid());
        assertEquals("SN7", withSerial.getSerialNumber());
        assertEquals(0x010203040506L, withSerial.getDeviceId());
        assertEquals("FW 2", withSerial.getFwVersion());
        assertEquals("BL 1", withSerial.getBtldrVersion());
        assertEquals("HW A", withSerial.getHwIndex());
        assertEquals(2, withSerial.getTransportVersion());

        BootloaderDevice.IdentityData withoutSerial = new BootloaderDevice.IdentityData(identity("OID;", ";FW 2;BL 1;HW A;\u0002"));
        assertEquals("N/A", withoutSerial.getSerialNumber());
        assertEquals("FW 2", withoutSerial.getFwVersion());
    }
}
