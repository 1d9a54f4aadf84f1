/*
 * Callers use the request methods, which build content and hand it to send. send numbers the
 * frame, parks the callback under its cmd and serial with a timeout, and queues the write. The
 * receive thread owns the socket: it publishes the output stream once connected, decodes frames
 * and passes them to dispatch. dispatch either completes a parked callback or calls the push
 * callback for the frame's cmd. answer removes a parked callback before calling it, so whichever
 * of answer, write failure or timeout comes first is the only result a caller sees.
 */
package com.evralix.gdusocket;

import com.evralix.gdusocketmodel.GduFrame;
import com.evralix.util.logs.RonLog;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The TCP link to the drone. Every frame, both ways: two bytes little-endian length of what
 * follows, then cmd, serial and status (0 = OK), then the content. A request takes the next serial
 * of 1..255 and the drone answers with the same cmd and serial; a push from the drone has serial 0
 * and goes to the callback registered for its cmd. The link connects on its own thread and
 * connects again whenever it is lost; sockets are written on a thread of their own.
 */
public class GduCommunication {

    //no answer, or no connection
    private static final byte LINK_FAILED = -1;

    /**
     * Also used as the connect timeout in receiveLoop.
     */
    private static final int ANSWER_TIMEOUT_MS = 3000;
    private static final int RECONNECT_DELAY_MS = 1000;

    private final String mHost;
    private final int mPort;
    /**
     * Null until the link connects and again after it drops; requests sent meanwhile fail at once.
     */
    private volatile OutputStream mOutputStream;
    private int mSerial;

    /**
     * One push callback per cmd; adding another for the same cmd replaces it.
     */
    private final Map<Byte, SocketCallBack> mCycleCallBacks = new ConcurrentHashMap<>();
    private final Map<Integer, SocketCallBack> mWaitingCallBacks = new ConcurrentHashMap<>();
    private final ExecutorService mSendExecutor = Executors.newSingleThreadExecutor(GduCommunication::daemon);
    private final ScheduledExecutorService mTimeoutExecutor = Executors.newSingleThreadScheduledExecutor(GduCommunication::daemon);

    public GduCommunication(String host, int port) {
        mHost = host;
        mPort = port;
        daemon(this::receiveLoop).start();
    }

    private static Thread daemon(Runnable runnable) {
        Thread thread = new Thread(runnable, "GduCommunication");
        thread.setDaemon(true);
        return thread;
    }

    public void addCycleACKCB(byte cmd, SocketCallBack socketCallBack) {
        mCycleCallBacks.put(cmd, socketCallBack);
    }

    public void removeCycleACKCB(byte cmd) {
        mCycleCallBacks.remove(cmd);
    }

    public void targetDetect(byte type, byte detectId, short x, short y, short width, short height,
                             byte arg1, byte arg2, SocketCallBack socketCallBack) {
        byte[] content = {type, detectId, (byte) x, (byte) (x >> 8), (byte) y, (byte) (y >> 8),
                (byte) width, (byte) (width >> 8), (byte) height, (byte) (height >> 8), arg1, arg2};
        send((byte) 0x4B, content, socketCallBack);
    }

    public void setRTKType(byte type, SocketCallBack socketCallBack) {
        send((byte) 0xAC, new byte[]{type}, socketCallBack);
    }

    public void requestGGA(byte arg, SocketCallBack socketCallBack) {
        send((byte) 0xAD, new byte[]{arg}, socketCallBack);
    }

    public void sendRTCM2Drone(byte[] datas, SocketCallBack socketCallBack) {
        send((byte) 0xAF, datas, socketCallBack);
    }

    private synchronized void send(byte cmd, byte[] content, SocketCallBack socketCallBack) {
        // Counts 1, 2, ... 255 and then 1 again, never 0, so no answer can be mistaken for a push.
        mSerial = mSerial % 255 + 1;
        byte serial = (byte) mSerial;
        byte[] frame = new byte[content.length + 5];
        // The length also counts cmd, serial and status. A 12-byte content gives 15, stored low
        // byte first, in a 17-byte frame whose status byte stays 0.
        int length = content.length + 3;
        frame[0] = (byte) length;
        frame[1] = (byte) (length >> 8);
        frame[2] = cmd;
        frame[3] = serial;
        System.arraycopy(content, 0, frame, 5, content.length);
        int key = waitingKey(cmd, serial);
        if (socketCallBack != null) {
            mWaitingCallBacks.put(key, socketCallBack);
            // The timeout is always scheduled. If an answer came first, answer finds nothing to
            // remove and stays silent.
            mTimeoutExecutor.schedule(() -> answer(key, LINK_FAILED, null), ANSWER_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        }
        // A single write thread keeps frames whole and in the order send was called.
        mSendExecutor.execute(() -> {
            OutputStream out = mOutputStream;
            try {
                if (out == null) {
                    throw new IOException("drone not connected");
                }
                out.write(frame);
            } catch (IOException e) {
                RonLog.LogE("drone link: " + e.getMessage());
                answer(key, LINK_FAILED, null);
            }
        });
    }

    private static int waitingKey(byte cmd, byte serial) {
        // The masks avoid sign extension: cmd 0xAF with serial 3 gives 0xAF03, not a negative key.
        return (cmd & 0xFF) << 8 | (serial & 0xFF);
    }

    private void answer(int key, byte code, GduFrame frame) {
        SocketCallBack socketCallBack = mWaitingCallBacks.remove(key);
        if (socketCallBack != null) {
            socketCallBack.callBack(code, frame);
        }
    }

    private void receiveLoop() {
        while (true) {
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(mHost, mPort), ANSWER_TIMEOUT_MS);
                DataInputStream in = new DataInputStream(socket.getInputStream());
                mOutputStream = socket.getOutputStream();
                while (true) {
                    // The bytes 0F 00 give 15, so 12 content bytes follow the three header bytes.
                    int length = in.readUnsignedByte() | in.readUnsignedByte() << 8;
                    GduFrame frame = new GduFrame();
                    frame.frame_cmd = in.readByte();
                    frame.frame_serial = in.readByte();
                    frame.frame_status = in.readByte();
                    frame.frame_content = new byte[length - 3];
                    in.readFully(frame.frame_content);
                    dispatch(frame);
                }
            } catch (IOException e) {
                // Parked callbacks are left alone here; each one still gets LINK_FAILED from its
                // timeout.
                mOutputStream = null;
            }
            try {
                // Waits before the next attempt, so a refused connection is retried once a second.
                Thread.sleep(RECONNECT_DELAY_MS);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private void dispatch(GduFrame frame) {
        if (frame.frame_serial != 0) {
            // Callbacks run on this thread, so a slow one holds up reading of every later frame.
            answer(waitingKey(frame.frame_cmd, frame.frame_serial), frame.frame_status, frame);
            return;
        }
        // A push whose cmd has no callback is dropped.
        SocketCallBack socketCallBack = mCycleCallBacks.get(frame.frame_cmd);
        if (socketCallBack != null) {
            socketCallBack.callBack(frame.frame_status, frame);
        }
    }
}
