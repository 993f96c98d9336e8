/*
 * Stand-in for the maker's commons module (ch.schiller.commons.io), which is not available here.
 */
package ch.schiller.commons.io;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An output line of the Linux sysfs GPIO interface. The GPIO root is {@code /sys/class/gpio}
 * unless the system property {@code schiller.gpio.root} names another folder.
 */
public final class OutputGPIO {

    private static final Logger LOG = LoggerFactory.getLogger(OutputGPIO.class);

    private final int gpio;
    private final Path root;

    public OutputGPIO(int gpio) {
        this.gpio = gpio;
        this.root = Paths.get(System.getProperty("schiller.gpio.root", "/sys/class/gpio"));
    }

    /**
     * Writes 1 or 0 to the line's value file, exporting the line and setting it to output first
     * where needed.
     *
     * @return false when a write fails
     */
    public boolean setValue(boolean value) {
        Path line = root.resolve("gpio" + gpio);
        try {
            if (!Files.isDirectory(line)) {
                write(root.resolve("export"), Integer.toString(gpio));
                Files.createDirectories(line);
            }
            Path direction = line.resolve("direction");
            if (!Files.exists(direction) || !"out".equals(Files.readString(direction).trim())) {
                write(direction, "out");
            }
            write(line.resolve("value"), value ? "1" : "0");
            return true;
        } catch (IOException ex) {
            LOG.error("Cannot set {} to {}", line, value, ex);
            return false;
        }
    }

    private static void write(Path file, String text) throws IOException {
        Files.write(file, text.getBytes(StandardCharsets.US_ASCII));
    }

    @Override
    public String toString() {
        return "OutputGPIO{" + gpio + "}";
    }
}
