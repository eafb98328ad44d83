/*
 * Runs Simulator in child JVMs as issuer and client on the config/ files. The issuer starts first
 * and is polled until its output says it is listening. The client exchanges its script and must
 * exit 0 and print and log response code 00 for both 0200 and 0800. A second test expects exit
 * status 1 when nothing listens.
 */
package ralterex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;

/** The README's two commands on the shipped config/ files, on a free localhost port. */
class SimulatorTest {

    /**
     * Uses the running JDK's java and target/classes, so the classes must be compiled first;
     * stdout and stderr go to one file.
     */
    static Process start(Path output, String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", "target/classes", "ralterex.Simulator"));
        command.addAll(List.of(args));
        return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(output.toFile()).start();
    }

    /**
     * Binding port 0 lets the OS pick a free port, which is closed again before the child is told
     * to use it.
     */
    static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Test
    void clientExchangesTheScriptWithTheIssuer() throws Exception {
        Path dir = Files.createTempDirectory("simulator");
        String port = Integer.toString(freePort());
        Process issuer = start(dir.resolve("issuer.out"), "issuer", "config/ascii.profile", "config/response.script", port);
        try {
            // Polls up to 100 times at 100 ms, about 10 seconds; if "listening" never appears, the
            // client still starts.
            for (int wait = 0; wait < 100 && !Files.readString(dir.resolve("issuer.out")).contains("listening"); wait++) {
                Thread.sleep(100);
            }
            Path log = dir.resolve("client.log");
            Process client = start(dir.resolve("client.out"), "client", "config/ascii.profile", "config/client.script",
                    "localhost", port, log.toString());
            // A client that hangs fails the test after 60 seconds instead of blocking it.
            assertTrue(client.waitFor(60, TimeUnit.SECONDS));
            String out = Files.readString(dir.resolve("client.out"));
            assertEquals(0, client.exitValue(), out);
            // Printed answers have the form type.field=[value], so these pick out DE 39 of the
            // 0210 and 0810 answers.
            assertTrue(out.contains("0210.039=[00]") && out.contains("0810.039=[00]"), out);
            String logged = Files.readString(log);
            assertTrue(logged.contains(" 0200 RC[00] ") && logged.contains(" 0800 RC[00] "), logged);
        } finally {
            // In finally so the issuer process is killed even when an assertion fails.
            issuer.destroy();
        }
    }

    @Test
    void clientEndsWithStatusOneWhenNoIssuerListens() throws Exception {
        Path out = Files.createTempFile("client", ".out");
        Process client = start(out, "client", "config/ascii.profile", "config/client.script", "localhost",
                Integer.toString(freePort()));
        assertTrue(client.waitFor(60, TimeUnit.SECONDS));
        // The output is the failure message, so a wrong status shows what the client printed.
        assertEquals(1, client.exitValue(), Files.readString(out));
    }
}
