/*
 * initParameter stores the caster address and login. getDifferentialData then drops any earlier
 * connection and starts a receive thread for a fresh socket, which logs in and passes each chunk
 * of the stream to the listener. mSocket names the one current connection: close() clears it, and
 * failed() reports only for the socket still held there, so a connection that was ended on purpose
 * stays silent. addGGAData queues writes to whatever socket is current when the write runs.
 * initParameter and setOnNtripListener must be called before getDifferentialData.
 */
package com.evralix.api.rtk;

import com.evralix.util.logs.RonLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * NTRIP client: logs in to a caster's mount point and hands on the corrections that it streams.
 * Each connection runs on its own thread; GGA sentences are written on a thread of their own.
 */
public class NetWorkServiceNtrip {

    private static final int UNAUTHORIZED = 401;
    //any other answer, or an I/O failure
    private static final int CONNECT_FAILED = -1;

    private static final int CONNECT_TIMEOUT_MS = 5000;

    private String mIp;
    private int mPort;
    private String mName;
    private String mPwd;
    private String mMountPoint;
    private OnNtripListener mOnNtripListener;
    /**
     * Written by getDifferentialData, close and failed, and read by the receive and write threads;
     * it is null when no connection is current.
     */
    private volatile Socket mSocket;
    private final ExecutorService mWriteExecutor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "NtripWrite");
        thread.setDaemon(true);
        return thread;
    });

    public void initParameter(String ip, String port, String name, String pwd, String mountPoint) {
        mIp = ip;
        // Throws NumberFormatException for a port that is not a decimal integer.
        mPort = Integer.parseInt(port);
        mName = name;
        mPwd = pwd;
        mMountPoint = mountPoint;
    }

    public void setOnNtripListener(OnNtripListener onNtripListener) {
        mOnNtripListener = onNtripListener;
    }

    public void getDifferentialData() {
        close();
        Socket socket = new Socket();
        // Set before the thread starts, so failed() in that thread already sees this socket as
        // current.
        mSocket = socket;
        Thread thread = new Thread(() -> receive(socket), "NtripReceive");
        thread.setDaemon(true);
        thread.start();
    }

    private void receive(Socket socket) {
        try {
            socket.connect(new InetSocketAddress(mIp, mPort), CONNECT_TIMEOUT_MS);
            String auth = Base64.getEncoder().encodeToString((mName + ":" + mPwd).getBytes(StandardCharsets.UTF_8));
            String request = "GET /" + mMountPoint + " HTTP/1.0\r\n"
                    + "User-Agent: NTRIP EvralixNtripClient/1.0\r\n"
                    + "Authorization: Basic " + auth + "\r\n\r\n";
            socket.getOutputStream().write(request.getBytes(StandardCharsets.US_ASCII));
            InputStream in = socket.getInputStream();
            String answer = readLine(in);
            if (!answer.startsWith("ICY 200")) {
                // The second token of the status line decides the code: "HTTP/1.0 401
                // Unauthorized" gives UNAUTHORIZED, while an empty line at end of stream or any
                // other answer gives CONNECT_FAILED.
                failed(socket, answer.matches("\\S+ 401\\b.*") ? UNAUTHORIZED : CONNECT_FAILED);
                return;
            }
            mOnNtripListener.onServerConnected();
            byte[] buffer = new byte[1024];
            int count;
            // read blocks until data arrives and returns -1 at end of stream. A close() from
            // another thread makes it throw instead, and failed() then drops that failure.
            while ((count = in.read(buffer)) > 0) {
                // Copies exactly count bytes, so the listener gets its own array and the buffer
                // can be reused.
                mOnNtripListener.onRTCMGot(Arrays.copyOf(buffer, count));
            }
            failed(socket, CONNECT_FAILED);
        } catch (IOException e) {
            RonLog.LogE("ntrip: " + e.getMessage());
            failed(socket, CONNECT_FAILED);
        }
    }

    /**
     * Reads one byte at a time so that no bytes after the status line are consumed here; those
     * bytes are corrections that the loop must still pass on.
     */
    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return line.toString();
    }

    /**
     * Reports a failure of the current connection only: one that close() ended is not reported.
     */
    private void failed(Socket socket, int code) {
        if (mSocket != socket) {
            return;
        }
        // Cleared before notifying, so a second failure of the same socket is not reported again.
        mSocket = null;
        closeQuietly(socket);
        mOnNtripListener.onConnectFailed(code);
    }

    public void addGGAData(byte[] datas) {
        mWriteExecutor.execute(() -> {
            // Read when the task runs, not when it is queued, so data queued before a reconnect
            // goes to the new socket. An unconnected socket throws, and the error is only logged.
            Socket socket = mSocket;
            if (socket == null) {
                return;
            }
            try {
                OutputStream out = socket.getOutputStream();
                out.write(datas);
            } catch (IOException e) {
                RonLog.LogE("ntrip gga: " + e.getMessage());
            }
        });
    }

    public void close() {
        Socket socket = mSocket;
        mSocket = null;
        if (socket != null) {
            closeQuietly(socket);
        }
    }

    private static void closeQuietly(Socket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    public interface OnNtripListener {

        void onRTCMGot(byte[] datas);

        void onServerConnected();

        void onConnectFailed(int code);
    }
}
