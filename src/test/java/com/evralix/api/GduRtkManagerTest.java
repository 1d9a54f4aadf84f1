/*
 * Drives the GduRtkManager singleton between the shared TestDrone and a local Caster. GGA pushed
 * by the drone with cmd 0xAE should reach the caster, and the caster's stream should reach the
 * drone as 0xAF requests. Other tests cover refused logins, the watchdog that reconnects and then
 * gives up, setRTKType's answer, and the threads left after closeRTK. The listener writes each
 * report into events, and droneFlyState is set first because it decides whether connecting is
 * allowed.
 */
package com.evralix.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evralix.api.rtk.RTCMPackager;
import com.evralix.drone.RTKNetConnectStatus;
import com.evralix.gdusocketmodel.GlobalVariable;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GduRtkManagerTest {

    /**
     * Three pieces, each starting with 0xD3; the drone is expected to receive the first two as
     * separate requests.
     */
    private static final byte[] RTCM = {(byte) 0xD3, 0, 1, 2, 3, (byte) 0xD3, 0, 4, 5, (byte) 0xD3, 0};

    private final List<Object> events = new CopyOnWriteArrayList<>();
    private TestDrone drone;
    private Caster caster;
    private GduRtkManager manager;

    /** Plays the NTRIP caster: logs in user:pass, then streams what the test gives for each login. */
    private static final class Caster {
        /**
         * Port 0 takes a free port, on loopback only.
         */
        final ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        final StringBuilder fromClient = new StringBuilder();
        /**
         * Counts accepted logins and picks the stream for the next one.
         */
        volatile int logins;
        volatile boolean clientClosed;

        Caster(byte[]... streams) throws IOException {
            Thread thread = new Thread(() -> {
                try {
                    while (true) {
                        // Serves one client at a time; accept throws once the server is closed,
                        // which ends this thread.
                        serve(server.accept(), streams);
                    }
                } catch (IOException ignored) {
                }
            });
            thread.setDaemon(true);
            thread.start();
        }

        private void serve(Socket socket, byte[][] streams) throws IOException {
            InputStream in = socket.getInputStream();
            BufferedReader request = new BufferedReader(new InputStreamReader(in, StandardCharsets.US_ASCII), 1);
            boolean authorized = false;
            // Headers are read up to the blank line, and only an exact Basic header for user:pass
            // authorizes the login.
            for (String line; !(line = request.readLine()).isEmpty(); ) {
                authorized |= line.equals("Authorization: Basic "
                        + Base64.getEncoder().encodeToString("user:pass".getBytes(StandardCharsets.US_ASCII)));
            }
            if (!authorized) {
                // A 401 status line, which the client reports as SERVER_UNAUTHORIZED.
                socket.getOutputStream().write("HTTP/1.0 401 Unauthorized\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                socket.close();
                return;
            }
            socket.getOutputStream().write("ICY 200 OK\r\n".getBytes(StandardCharsets.US_ASCII));
            // Logins beyond the given streams get no data, so corrections stop without the socket
            // closing.
            socket.getOutputStream().write(logins < streams.length ? streams[logins] : new byte[0]);
            logins++;
            // Everything the client sends after the request, such as GGA, is kept until the client
            // closes.
            for (int c; (c = request.read()) != -1; ) {
                synchronized (fromClient) {
                    fromClient.append((char) c);
                }
            }
            clientClosed = true;
        }
    }

    @Before
    public void setUp() throws Exception {
        drone = TestDrone.get();
        GlobalVariable.droneFlyState = 1;
        // A singleton shared by all tests, so the listener is replaced in each setUp.
        manager = GduRtkManager.getInstance();
        manager.setOnRtkListener(new GduRtkManager.OnRtkListener() {
            @Override
            public void onServerConnected() {
                events.add("connected");
            }

            @Override
            public void onReconnect() {
                events.add("reconnect");
            }

            @Override
            public void onCommunicate() {
                events.add("communicate");
            }

            @Override
            public void onDisConnect() {
                events.add("disconnect");
            }

            @Override
            public void onConnectFailed(RTKNetConnectStatus rtkNetConnectStatus) {
                events.add(rtkNetConnectStatus);
            }
        });
    }

    @After
    public void tearDown() throws IOException {
        // Closing the server ends the Caster's accept loop.
        manager.closeRTK();
        if (caster != null) {
            caster.server.close();
        }
    }

    private void connect(String password, byte[]... streams) throws IOException {
        caster = new Caster(streams);
        manager.initRTK("127.0.0.1", String.valueOf(caster.server.getLocalPort()), "user", password, "MOUNT");
        manager.connectRTK();
    }

    private void awaitEvent(Object event, long millis) {
        TestDrone.await(() -> events.contains(event), millis);
    }

    @Test
    public void connectRelaysGgaToTheCasterAndRtcmToTheDrone() throws Exception {
        connect("pass", RTCM);
        awaitEvent("connected", 5000);
        // The sentence must reach the caster unchanged.
        drone.push(0xAE, 0, "$GPGGA,TEST*00\r\n".getBytes(StandardCharsets.US_ASCII));
        TestDrone.await(() -> caster.fromClient.toString().contains("$GPGGA,TEST*00\r\n"), 5000);
        // Corrections arrive one piece per request, cut before each 0xD3.
        assertArrayEquals(new byte[]{(byte) 0xD3, 0, 1, 2, 3}, drone.next(0xAF));
        assertArrayEquals(new byte[]{(byte) 0xD3, 0, 4, 5}, drone.next(0xAF));
        awaitEvent("communicate", 5000);
        assertEquals(RTKNetConnectStatus.SERVER_COMMUNICATE, manager.getConnectStatus());
    }

    @Test
    public void connectIsRefused() throws Exception {
        GlobalVariable.droneFlyState = 0;
        connect("pass");
        // Compared at once, without waiting, so FORBID_CONNECT is reported within connectRTK and
        // nothing else follows.
        assertEquals(List.of(RTKNetConnectStatus.FORBID_CONNECT), events);

        // connect builds a new Caster, so the old one is shut first.
        caster.server.close();
        GlobalVariable.droneFlyState = 1;
        connect("wrong");
        awaitEvent(RTKNetConnectStatus.SERVER_UNAUTHORIZED, 5000);

        // Connecting while forbidden with no listener must not throw.
        manager.setOnRtkListener(null);
        GlobalVariable.droneFlyState = 0;
        manager.connectRTK();
    }

    @Test
    public void watchdogReconnectsWhenCorrectionsStopAndThenDisconnects() throws Exception {
        connect("pass", RTCM);
        awaitEvent("communicate", 5000);
        // The single stream is used up, so corrections stop. The watchdog logs in again, the
        // second login streams nothing, and the manager then disconnects with CONNECT_FAILED.
        awaitEvent("reconnect", 20000);
        TestDrone.await(() -> caster.logins == 2, 5000);
        awaitEvent("disconnect", 20000);
        assertEquals(RTKNetConnectStatus.CONNECT_FAILED, manager.getConnectStatus());
    }

    @Test
    public void setRtkTypeReportsTheDronesAnswer() throws Exception {
        // The drone answers with status 0, so the callback gets true.
        manager.setRTKType((byte) 3, isSucceed -> events.add("set " + isSucceed));
        awaitEvent("set true", 5000);
        assertArrayEquals(new byte[]{3}, drone.next(0xAC));

        // No answer within the 3 s timeout gives false.
        drone.answering = false;
        manager.setRTKType((byte) 3, isSucceed -> events.add("set " + isSucceed));
        awaitEvent("set false", 6000);
    }

    @Test
    public void closeEndsTheCasterConnectionAndThePackagerThreads() throws Exception {
        connect("pass", RTCM);
        awaitEvent("communicate", 5000);
        manager.closeRTK();
        // Checked at once: closeRTK reports the disconnect and sets DISCONNECT before it returns.
        assertTrue(events.contains("disconnect"));
        assertEquals(RTKNetConnectStatus.DISCONNECT, manager.getConnectStatus());
        // The caster must see end of stream, and no thread may still be running RTCMPackager code.
        TestDrone.await(() -> caster.clientClosed, 5000);
        TestDrone.await(() -> Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
                .noneMatch(frame -> frame.getClassName().startsWith(RTCMPackager.class.getName())), 5000);
    }
}
