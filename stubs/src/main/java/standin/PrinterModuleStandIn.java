/*
 * Stand-in for the thermal printer module, a device on a UART that cannot be had here. It speaks
 * the module's wire protocol on its own (it does not use the driver's message classes): host bytes
 * come in on stdin, answers go out on stdout, logs go to stderr. stubs/printer-standin.sh links it
 * to a pseudo-terminal with socat.
 */
package standin;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * The printer module. Options ({@code --name value}): {@code out} folder of the printed PNGs
 * (target/prints), {@code firmware} file the bootloader writes the received image to
 * (target/firmware.bin), {@code intermarks} 280, {@code mark} 5, {@code comb} 832 pixels,
 * {@code dots} 8 per mm, {@code frequency} 1000 Hz, {@code first-page} 250, {@code version};
 * the flag {@code --paper-out} makes every print and page feed fail with NoPaper.
 * A state request ends a print that has had no image data for a second (NoImageData), as EndOfPrint.
 */
public final class PrinterModuleStandIn {

    private static final int START = 0xAA;
    private static final int MESSAGE_OK = 0xC8;
    private static final int ERROR = 0xC9;
    private static final int CRC_ERROR = 0x36;
    private static final int LOG_LINE = 0x6F;
    private static final int STATE_IDLE = 0;
    private static final int STATE_PRINTING = 2;
    private static final int NO_PAPER = 0x4000;
    private static final int LOG_LINE_OOB = 0x1000;
    private static final int INFO_REQUEST_OOB = 0x2000;
    private static final int UNKNOWN_COMMAND = 0x800;

    private final Map<String, String> options;
    private final int[] burnTimes = { 10, 20, 25, 50, 100 };
    private final List<String> log = new ArrayList<>();
    private final ByteArrayOutputStream printRows = new ByteArrayOutputStream();
    private final ByteArrayOutputStream firmware = new ByteArrayOutputStream();
    private byte[] eeprom = new byte[0];
    private int paperSpeed;
    private int contrast;
    private boolean printing;
    private long lastImageData;
    private int printCount;
    private OutputStream out;

    public PrinterModuleStandIn(Map<String, String> options) {
        this.options = options;
    }

    public static void main(String... args) throws IOException {
        Map<String, String> options = new HashMap<>();
        for (int idx = 0; idx < args.length; idx++) {
            String name = args[idx].replaceFirst("^--", "");
            boolean flag = idx + 1 >= args.length || args[idx + 1].startsWith("--");
            options.put(name, flag ? "true" : args[++idx]);
        }
        new PrinterModuleStandIn(options).run(System.in, System.out);
    }

    private int option(String name, int defaultValue) {
        return Integer.parseInt(options.getOrDefault(name, Integer.toString(defaultValue)));
    }

    /**
     * Serves the host until its input ends.
     */
    public void run(InputStream hostIn, OutputStream hostOut) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(hostIn));
        out = new BufferedOutputStream(hostOut);
        info("Printer module stand-in ready");
        try {
            while (true) {
                int first = in.readUnsignedByte();
                if (first == START) {
                    handleFrame(in);
                } else if (first != 0) {
                    info(String.format("Skipped byte 0x%02X", first));
                }
            }
        } catch (EOFException ex) {
            info("Host input ended");
        }
    }

    private void handleFrame(DataInputStream in) throws IOException {
        int length = in.readUnsignedShort();
        int type = in.readUnsignedByte();
        byte[] payload = new byte[length];
        in.readFully(payload);
        int checksum = in.readUnsignedByte();
        int expected = checksum(type, payload);
        if (checksum != expected) {
            info(String.format("Checksum 0x%02X of type 0x%02X wrong, expected 0x%02X", checksum, type, expected));
            out.write(CRC_ERROR);
            out.flush();
            return;
        }
        switch (type) {
            case 0x99 -> answerInfo(ByteBuffer.wrap(payload).getInt());
            case 0x32 -> {
                if (printing) {
                    printRows.write(payload);
                    lastImageData = System.nanoTime();
                }
            }
            case 0x9B -> {
                paperSpeed = ByteBuffer.wrap(payload).getInt();
                done("PaperSpeed " + paperSpeed);
            }
            case 0x9C -> {
                contrast = ByteBuffer.wrap(payload).getInt();
                done("Contrast " + contrast);
            }
            case 0xA3 -> {
                ByteBuffer.wrap(payload).asIntBuffer().get(burnTimes);
                answerOk("BurnTimes " + Arrays.toString(burnTimes));
            }
            case 0x9F -> {
                eeprom = payload;
                answerOk("WriteEEPROM " + payload.length + " bytes");
            }
            case 0x96 -> {
                if (!paperOut("NewPrint")) {
                    printing = true;
                    printRows.reset();
                    lastImageData = System.nanoTime();
                    answerOk("NewPrint at speed " + paperSpeed + ", contrast " + contrast);
                }
            }
            case 0x97 -> {
                if (!paperOut("NewPage")) {
                    answerOk("NewPage");
                }
            }
            case 0x98 -> answerOk(endOfPrint("EndOfPrint"));
            case 0x9D -> answerOk("Calibrate");
            case 0xA0 -> answerOk("PaperStatus");
            case 0xA1 -> answerOk("ChargeCapacitor");
            case 0xA2 -> answerOk("DischargeCapacitor");
            case 0x9A -> answerLogLine(ByteBuffer.wrap(payload).getInt());
            case 0x9E -> {
                answerOk("StartInBootloader");
                runBootloader(in);
            }
            default -> answerError(UNKNOWN_COMMAND, String.format("Unknown command 0x%02X", type));
        }
    }

    private void answerInfo(int askedType) throws IOException {
        int intermarks = option("intermarks", 280);
        int mark = option("mark", 5);
        int comb = option("comb", 832);
        int dots = option("dots", 8);
        int frequency = option("frequency", 1000);
        int firstPage = option("first-page", 250);
        switch (askedType) {
            case 0x65 -> answer(askedType, ints(intermarks));
            case 0x66 -> answer(askedType, ints(mark));
            case 0x67 -> answer(askedType, ints(comb));
            case 0x6B -> answer(askedType, ints(dots));
            case 0x6C -> answer(askedType, ints(frequency));
            case 0x70 -> answer(askedType, ints(firstPage));
            case 0x6D -> {
                if (printing && System.nanoTime() - lastImageData >= 1_000_000_000L) {
                    done(endOfPrint("NoImageData"));
                }
                answer(askedType, ints(printing ? STATE_PRINTING : STATE_IDLE));
            }
            case 0x69 -> answer(askedType, options.getOrDefault("version", "TPM stand-in 1.0").getBytes(StandardCharsets.US_ASCII));
            case 0x71 -> answer(askedType, ints(intermarks, mark, comb, dots, firstPage, frequency));
            case 0x73 -> answer(askedType, ints(burnTimes));
            default -> answerError(INFO_REQUEST_OOB, String.format("No printer info 0x%02X", askedType));
        }
    }

    private boolean paperOut(String command) throws IOException {
        if (options.containsKey("paper-out")) {
            answerError(NO_PAPER, command + " failed: no paper");
            return true;
        }
        return false;
    }

    /**
     * Writes the rows printed since NewPrint as a PNG, turned so that the paper runs from left to
     * right, with printed dots black. Rows are merged so that a millimetre of paper has as many
     * pixels along the paper as across it: {@code dots} pixels per millimetre both ways.
     */
    private String endOfPrint(String cause) throws IOException {
        if (!printing) {
            return cause;
        }
        printing = false;
        int comb = option("comb", 832);
        byte[] rows = printRows.toByteArray();
        int rowCount = rows.length / (comb / 8);
        double rowsPerPixel = paperSpeed > 0 ? option("frequency", 1000) * 10.0 / paperSpeed / option("dots", 8) : 1;
        int width = (int) Math.ceil(rowCount / rowsPerPixel);
        printCount++;
        Path file = Paths.get(options.getOrDefault("out", "target/prints"), String.format("print-%03d.png", printCount));
        if (rowCount > 0) {
            BufferedImage image = new BufferedImage(width, comb, BufferedImage.TYPE_BYTE_BINARY);
            for (int x = 0; x < width; x++) {
                for (int col = 0; col < comb; col++) {
                    boolean dot = false;
                    for (int row = (int) (x * rowsPerPixel); row < Math.min(rowCount, (int) ((x + 1) * rowsPerPixel)); row++) {
                        dot |= (rows[row * comb / 8 + col / 8] & (0x80 >> (col % 8))) != 0;
                    }
                    image.setRGB(x, comb - 1 - col, dot ? 0x000000 : 0xFFFFFF);
                }
            }
            Files.createDirectories(file.getParent());
            ImageIO.write(image, "png", file.toFile());
        }
        return cause + " " + rowCount + " rows" + (rowCount > 0 ? " to " + file : "");
    }

    private void answerLogLine(int lineNumber) throws IOException {
        if (lineNumber < 1 || lineNumber > log.size()) {
            answerError(LOG_LINE_OOB, "Log line " + lineNumber + " out of range");
        } else {
            answer(LOG_LINE, log.get(lineNumber - 1).getBytes(StandardCharsets.US_ASCII));
        }
    }

    /**
     * Bootloader protocol: frames of start byte, length, type and payload. Ident answers the
     * identity, Update 's', 'd' and 'e' are acknowledged; 'e' writes the received image and
     * returns to the printer protocol.
     */
    private void runBootloader(DataInputStream in) throws IOException {
        info("Bootloader started");
        while (true) {
            if (in.readUnsignedByte() != START) {
                continue;
            }
            byte[] payload = new byte[in.readUnsignedByte()];
            int type = in.readUnsignedByte();
            in.readFully(payload);
            if (type == 'I') {
                ByteArrayOutputStream identity = new ByteArrayOutputStream();
                identity.write("1.3.6.1.4.1.99999;SN0001;".getBytes(StandardCharsets.US_ASCII));
                identity.write(new byte[] { 0x01, 0x02, 0x03, 0x04, 0x05, 0x06 });
                identity.write((";" + options.getOrDefault("version", "TPM stand-in 1.0") + ";BL 1.0;HW A;").getBytes(StandardCharsets.US_ASCII));
                identity.write(2);
                bootloaderAnswer('I', identity.toByteArray());
            } else if (type == 'U' && payload.length > 0 && payload[0] == 's') {
                firmware.reset();
                bootloaderAnswer('U', new byte[] { 'A' });
            } else if (type == 'U' && payload.length > 0 && payload[0] == 'd') {
                firmware.write(payload, 1, payload.length - 1);
                bootloaderAnswer('U', new byte[] { 'A' });
            } else if (type == 'U' && payload.length > 0 && payload[0] == 'e') {
                Path file = Paths.get(options.getOrDefault("firmware", "target/firmware.bin"));
                Files.createDirectories(file.toAbsolutePath().getParent());
                Files.write(file, firmware.toByteArray());
                log.add("Firmware update " + firmware.size() + " bytes");
                info("Firmware written to " + file);
                bootloaderAnswer('U', new byte[] { 'A' });
                return;
            } else {
                bootloaderAnswer('E', new byte[] { 0x01 });
            }
        }
    }

    private void bootloaderAnswer(int type, byte[] payload) throws IOException {
        out.write(START);
        out.write(payload.length);
        out.write(type);
        out.write(payload);
        out.flush();
    }

    private static byte[] ints(int... values) {
        ByteBuffer buffer = ByteBuffer.allocate(values.length * 4);
        buffer.asIntBuffer().put(values);
        return buffer.array();
    }

    private void done(String command) {
        log.add(command);
        info(command);
    }

    private void answerOk(String command) throws IOException {
        done(command);
        answer(MESSAGE_OK, new byte[0]);
    }

    private void answerError(int flags, String text) throws IOException {
        info("Error: " + text);
        byte[] textBytes = text.getBytes(StandardCharsets.US_ASCII);
        answer(ERROR, ByteBuffer.allocate(4 + textBytes.length).putInt(flags).put(textBytes).array());
    }

    private void answer(int type, byte[] payload) throws IOException {
        out.write(START);
        out.write(payload.length >> 8);
        out.write(payload.length);
        out.write(type);
        out.write(payload);
        out.write(checksum(type, payload));
        out.flush();
    }

    /**
     * The frame checksum: the type XOR every payload byte.
     */
    private static int checksum(int type, byte[] payload) {
        int checksum = type;
        for (byte value : payload) {
            checksum ^= value & 0xFF;
        }
        return checksum;
    }

    private static void info(String text) {
        System.err.println("[printer stand-in] " + text);
    }

    public byte[] getEeprom() {
        return eeprom;
    }

    public List<String> getLog() {
        return List.copyOf(log);
    }
}
