/*
 * Checks ServerPinger.ping for a server that answers, a closed port, and a listener that never
 * replies; the last two must end in IOException, not a result or a hang.
 */
package net.bravovan.launcher.net;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Base64;

import net.bravovan.launcher.Stand;
import org.junit.jupiter.api.Test;

class ServerPingerTest {

    @Test
    void pingBringsPlayerCountAndIcon() throws Exception {
        Stand.stub();
        // The velo.partnerServer property holds host:port and must be set once Stand.stub()
        // returns.
        String[] address = System.getProperty("velo.partnerServer").split(":");
        var result = ServerPinger.ping(address[0], Integer.parseInt(address[1]));
        assertEquals(7, result.onlinePlayers());
        // The favicon arrives as Base64, is decoded with the MIME decoder, and must begin with the
        // PNG signature.
        byte[] png = Base64.getMimeDecoder().decode(result.faviconPngBase64());
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(png, 4));
    }

    @Test
    void unreachableServerFails() throws Exception {
        int port;
        try (var free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = free.getLocalPort();
        }
        // DiscoverView shows "Offline" when the ping throws.
        assertThrows(IOException.class, () -> ServerPinger.ping("127.0.0.1", port));
    }

    @Test
    void serverThatNeverAnswersTimesOut() throws Exception {
        // The HTTP stand-in waits for a request line that never comes.
        var stub = Stand.stub();
        // The port is the part of stub.base after its last colon.
        int port = Integer.parseInt(stub.base.substring(stub.base.lastIndexOf(':') + 1));
        assertThrows(IOException.class, () -> ServerPinger.ping("127.0.0.1", port));
    }
}
