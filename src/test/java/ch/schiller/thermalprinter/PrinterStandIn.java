/*
 * Runs a PrinterModuleStandIn in this JVM and links it to a pseudo-terminal. A daemon thread
 * serves one loopback TCP connection with the module, and socat creates a pty link in the folder
 * that forwards to that port. The driver opens the pty through connection(), and the module writes
 * prints and firmware into the folder. close ends socat, releases the pty and closes the server
 * socket. Static helpers start headless JavaFX and run calls on its thread.
 */
package ch.schiller.thermalprinter;

import ch.schiller.ecg.dataprocessor.spi.device.LinuxSerialConnection;

import java.io.FileInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javafx.application.Platform;
import standin.PrinterModuleStandIn;

/**
 * The printer stand-in run in this JVM, reached through a pseudo-terminal that socat links to it,
 * so the driver talks to it over a LinuxSerialConnection.
 */
public final class PrinterStandIn implements AutoCloseable {

    public final PrinterModuleStandIn module;
    public final Path folder;
    private final ServerSocket server;
    private final Process socat;
    private final InputStream ptyHolder;
    /**
     * Set by the serving thread once socat has connected, so sendToHost works only from then on.
     */
    private volatile OutputStream toHost;
    /**
     * Runs on the module's thread before each answer leaves it.
     */
    public volatile Runnable beforeAnswer = () -> { };

    /**
     * @param options stand-in options as name=value, or a flag name
     */
    public PrinterStandIn(String... options) throws Exception {
        Files.createDirectories(Paths.get("target"));
        folder = Files.createTempDirectory(Paths.get("target"), "standin");
        // Defaults for out and firmware. Options given by the caller are put afterwards and so
        // override them.
        Map<String, String> optionMap = new HashMap<>(Map.of(
                "out", folder.resolve("prints").toString(), "firmware", folder.resolve("firmware.bin").toString()));
        for (String option : options) {
            // The limit of 2 keeps any further '=' inside the value. A bare name maps to "true".
            String[] nameValue = option.split("=", 2);
            optionMap.put(nameValue[0], nameValue.length > 1 ? nameValue[1] : "true");
        }
        module = new PrinterModuleStandIn(optionMap);
        // Port 0 picks a free port. The backlog is 1, since socat is the only client.
        server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Thread serving = new Thread(() -> {
            // Only one connection is accepted. Closing the server in close makes an accept that is
            // still waiting throw, which ends the thread.
            try (Socket socket = server.accept()) {
                toHost = socket.getOutputStream();
                module.run(socket.getInputStream(), new FilterOutputStream(toHost) {
                    @Override
                    public void write(byte[] bytes, int offset, int length) throws IOException {
                        // The hook runs on the module's thread before the bytes are passed on to
                        // the host.
                        beforeAnswer.run();
                        out.write(bytes, offset, length);
                    }
                });
            } catch (IOException ex) {
                // closed with the fixture
            }
        });
        // A daemon thread, so a module still running does not keep the JVM alive.
        serving.setDaemon(true);
        serving.start();
        // raw and echo=0 pass the bytes on unchanged and keep the driver's writes from being
        // echoed back.
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + pty(), "TCP:127.0.0.1:" + server.getLocalPort())
                .inheritIO().start();
        // Polls until socat has created the link, since connection() opens the pty by that path.
        while (!Files.exists(pty())) {
            Thread.sleep(20);
        }
        // Keeps the pty open while the driver closes and opens it again.
        ptyHolder = new FileInputStream(pty().toFile());
    }

    public Path pty() {
        return folder.resolve("tty");
    }

    public Path print(int number) {
        // For example, print(1) gives prints/print-001.png in the folder.
        return folder.resolve(String.format("prints/print-%03d.png", number));
    }

    /**
     * Sends bytes to the driver as if the module sent them unasked.
     */
    public void sendToHost(byte[] bytes) throws IOException {
        toHost.write(bytes);
        toHost.flush();
    }

    public LinuxSerialConnection connection() {
        return new LinuxSerialConnection(pty().toString(), 115200, false);
    }

    @Override
    public void close() throws IOException {
        socat.destroy();
        ptyHolder.close();
        server.close();
    }

    /**
     * Starts the JavaFX runtime once, headless, for the tasks and services.
     */
    public static void startFx() {
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // started by an earlier test
        }
    }

    /**
     * Runs the call on the JavaFX thread, after everything posted there before, and returns its
     * result.
     */
    public static <T> T onFx(Callable<T> call) throws Exception {
        // get blocks until the JavaFX thread has run the task, and rethrows a failure of the call
        // as an ExecutionException.
        FutureTask<T> task = new FutureTask<>(call);
        Platform.runLater(task);
        return task.get();
    }
}
