/*
 * get builds the one drone on first use, resets its state for each test and waits until the
 * library's link has connected. The constructor publishes the port in drone.port before the first
 * GduDroneApi.getInstance, so the singleton link dials this server. serve reads frames and answers
 * them, and push sends frames with serial 0. next scans received requests by cmd, and await polls
 * a condition while running the main looper.
 */
package com.evralix.api;

import static org.junit.Assert.fail;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLooper;

/**
 * Plays the drone for the tests on a loopback port: answers each request with status 0 while
 * answering is set, keeps what it received, and pushes frames. The library holds one drone link
 * for the whole run, so there is one of these too.
 */
final class TestDrone {

    private static TestDrone instance;

    /** Frames received: cmd, serial, status, content. */
    final BlockingQueue<byte[]> received = new LinkedBlockingQueue<>();
    volatile boolean answering = true;
    private volatile OutputStream out;

    static synchronized TestDrone get() throws IOException {
        if (instance == null) {
            instance = new TestDrone();
        }
        instance.answering = true;
        instance.received.clear();
        // Waits for the link, so a test's first push has a stream to write to.
        await(() -> instance.out != null, 5000);
        return instance;
    }

    private TestDrone() throws IOException {
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        // Must come before getInstance, which reads the property only once.
        System.setProperty("drone.port", String.valueOf(server.getLocalPort()));
        GduDroneApi.getInstance();
        Thread thread = new Thread(() -> serve(server));
        thread.setDaemon(true);
        thread.start();
    }

    private void serve(ServerSocket server) {
        // Accepts one connection only; if the link drops, nothing serves a reconnect.
        try (Socket socket = server.accept()) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            out = socket.getOutputStream();
            while (true) {
                // The length covers cmd, serial, status and content, which is exactly what
                // received holds.
                byte[] frame = new byte[in.readUnsignedByte() | in.readUnsignedByte() << 8];
                in.readFully(frame);
                received.add(frame);
                if (answering) {
                    // Echoes cmd and serial so that GduCommunication can match the answer to its
                    // request.
                    send(frame[0], frame[1], 0, new byte[0]);
                }
            }
        } catch (IOException ignored) {
        }
    }

    synchronized void push(int cmd, int status, byte[] content) throws IOException {
        // Serial 0 marks a push.
        send((byte) cmd, (byte) 0, status, content);
    }

    /**
     * Synchronized so that an answer and a push never interleave their two writes.
     */
    private synchronized void send(byte cmd, byte serial, int status, byte[] content) throws IOException {
        int length = content.length + 3;
        out.write(new byte[]{(byte) length, (byte) (length >> 8), cmd, serial, (byte) status});
        out.write(content);
    }

    /** The content of the next request with this cmd. */
    byte[] next(int cmd) throws InterruptedException {
        byte[] frame;
        // Frames with other cmds are dropped while scanning; five seconds with no frame fails the
        // test.
        do {
            frame = received.poll(5, TimeUnit.SECONDS);
            if (frame == null) {
                fail("the drone received no request " + cmd);
            }
        } while (frame[0] != (byte) cmd);
        // Skips cmd, serial and status.
        return Arrays.copyOfRange(frame, 3, frame.length);
    }

    /** Waits for the condition, running the main looper that the managers post to. */
    static void await(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            // Listener calls posted to the main looper run only here.
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
