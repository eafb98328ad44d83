/*
 * Connects a ClientSocket to a local server on a free port, sends four bytes of a six-byte buffer
 * and disconnects; the server must read exactly those four bytes up to the close.
 */
package ralterex;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.ServerSocket;
import java.net.Socket;
import org.junit.jupiter.api.Test;

class ClientSocketTest {

    @Test
    void sendWritesOnlyTheGivenSizeOfAReusedBuffer() throws Exception {
        try (ServerSocket server = new ServerSocket(0)) {
            ClientSocket socket = new ClientSocket("localhost", server.getLocalPort());
            assertEquals(0, socket.Connect());
            try (Socket host = server.accept()) {
                socket.Send(new byte[] {0, 2, 0x41, 0x42, 0x7f, 0x7f}, 4, 1);
                socket.Disconnect();
                assertArrayEquals(new byte[] {0, 2, 0x41, 0x42}, host.getInputStream().readAllBytes());
            }
        }
    }
}
