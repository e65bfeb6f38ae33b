/*
 * Drives the shared ConnCtrl against a loopback ServerSocket on a free port, recording each
 * reported state and each received payload as UTF-8 text. The tests check framing across split and
 * joined reads, queueing while connecting, dropping after close, and the state sequences for open,
 * close, loss and a failed connect. tearDown closes the singleton, so each test starts with no
 * link.
 */
package com.welvaren.push;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

// the one link to the push server: frames, and the states PushClientService reads
public class ConnCtrlTest {
    private final ConnCtrl conn = ConnCtrl.getInstance();
    private final List<Integer> states = new CopyOnWriteArrayList<>();
    private final List<String> received = new CopyOnWriteArrayList<>();
    private ServerSocket server;

    @Before
    public void setUp() throws IOException {
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        // The five-second timeout makes a connect that never arrives fail the test instead of
        // hanging it.
        server.setSoTimeout(5000);
    }

    private Socket accept() throws IOException {
        Socket peer = server.accept();
        peer.setSoTimeout(5000);
        return peer;
    }

    @After
    public void tearDown() throws IOException {
        conn.close();
        server.close();
    }

    private Socket open() throws IOException {
        conn.open(server.getInetAddress().getHostAddress(), server.getLocalPort(),
                (state, msg) -> states.add(state),
                (buf, offset, len) -> received.add(new String(buf, offset, len, StandardCharsets.UTF_8)));
        return accept();
    }

    private static byte[] frame(String text) {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        // Builds the same frame ConnCtrl writes: the length as a big-endian int, then the bytes.
        return ByteBuffer.allocate(4 + data.length).putInt(data.length).put(data).array();
    }

    private static String readFrame(Socket peer) throws IOException {
        DataInputStream in = new DataInputStream(peer.getInputStream());
        byte[] data = new byte[in.readInt()];
        in.readFully(data);
        return new String(data, StandardCharsets.UTF_8);
    }

    @Test
    public void framesJoinedOrSplitAcrossReadsArriveWhole() throws Exception {
        OutputStream out = open().getOutputStream();
        // The 7 bytes for one plus the 8 for two! give 15, so both frames arrive in a single
        // write.
        byte[] two = ByteBuffer.allocate(15).put(frame("one")).put(frame("two!")).array();
        out.write(two);
        byte[] three = frame("three");
        // The 9-byte frame goes out in 3-byte chunks 30 ms apart, so even its 4-byte length prefix
        // is split across reads.
        for (int i = 0; i < three.length; i += 3) {
            out.write(three, i, Math.min(3, three.length - i));
            out.flush();
            Thread.sleep(30);
        }
        TestDevice.await("three messages", () -> received.size() == 3);
        assertEquals(List.of("one", "two!", "three"), received);
    }

    @Test
    public void framesSentWhileConnectingArriveAndNoneAfterClose() throws Exception {
        conn.open(server.getInetAddress().getHostAddress(), server.getLocalPort(),
                (state, msg) -> states.add(state), (buf, offset, len) -> { });
        // This is sent before the server accepts, so it may be queued while connecting; either way
        // it must arrive first.
        conn.send("early".getBytes(StandardCharsets.UTF_8));
        Socket peer = accept();
        assertEquals("early", readFrame(peer));
        TestDevice.await("connected", () -> states.size() == 2);
        conn.close();
        // After close the link field is null, so this frame is dropped and the peer reads end of
        // stream.
        conn.send("late".getBytes(StandardCharsets.UTF_8));
        assertEquals(-1, peer.getInputStream().read());
        assertEquals(List.of(2, 3, 4), states);
    }

    @Test
    public void aLostLinkReportsFiveAndAFailedConnectFour() throws Exception {
        // The peer closes at once, so the client's read hits end of stream and reports LOST (5).
        open().close();
        TestDevice.await("the link lost", () -> states.size() == 3);
        int port = server.getLocalPort();
        server.close();
        // Connecting to the closed port fails, giving CONNECTING then CLOSED (2, 4). No frame
        // arrives, so the null receive listener is never called.
        conn.open(server.getInetAddress().getHostAddress(), port, (state, msg) -> states.add(state), null);
        TestDevice.await("the failed connect", () -> states.size() == 5);
        assertEquals(List.of(2, 3, 5, 2, 4), states);
    }

    @Test
    public void openDropsTheOldLinkWithoutReportingIt() throws Exception {
        Socket first = open();
        TestDevice.await("connected", () -> states.size() == 2);
        List<Integer> secondStates = new CopyOnWriteArrayList<>();
        conn.open(server.getInetAddress().getHostAddress(), server.getLocalPort(),
                (state, msg) -> secondStates.add(state), null);
        // The first link ends with no report, so its listener stays at 2, 3, while its peer still
        // reads end of stream.
        accept();
        assertEquals(-1, first.getInputStream().read());
        TestDevice.await("the new link", () -> secondStates.size() == 2);
        assertEquals(List.of(2, 3), states);
        assertEquals(List.of(2, 3), secondStates);
    }
}
