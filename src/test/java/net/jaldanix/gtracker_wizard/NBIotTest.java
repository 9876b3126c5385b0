/*
 * Checks that NBIot reports network trouble as an ordinary failure value, and that a reply with no
 * body is handled without error.
 */
package net.jaldanix.gtracker_wizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import net.jaldanix.gtracker_wizard.API.NBIot;

import org.junit.Test;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

public class NBIotTest extends AppTest {

    @Test
    public void unreachableServerAnswersFailureInsteadOfThrowing() throws Exception {
        // Binds a free loopback port and closes it at once, so a later connection to that port is
        // expected to be refused.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        Common.iotServer1 = "http://127.0.0.1:" + closedPort;
        NBIot nbIot = new NBIot(Common.iotServer1);
        // On failure, customerExists answers "" and the boolean calls answer false instead of
        // throwing.
        assertEquals("", nbIot.customerExists("user@company.example"));
        assertFalse(nbIot.ChangePwdForSID("8988600001", "1234"));
        assertFalse(nbIot.PlaySound("d-0001", 1));
    }

    @Test
    public void bodilessReplyReadsAsAnEmptyBody() throws Exception {
        HttpServer noContent = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        noContent.createContext("/", exchange -> {
            // A length of -1 sends no body with the 204 status; PlaySound must still report true.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        noContent.start();
        try {
            assertTrue(new NBIot("http://127.0.0.1:" + noContent.getAddress().getPort()).PlaySound("d-0001", 1));
        } finally {
            // stop(0) shuts the server down without waiting for exchanges to finish.
            noContent.stop(0);
        }
    }
}
