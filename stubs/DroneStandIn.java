/*
 * A stand-in for the drone, for trying the library without one. It is not a drone and flies
 * nothing: it speaks the drone link on a loopback port, answers every request with status 0 and
 * prints what it got (RTCM packets as hex), pushes a GGA sentence (cmd 0xAE) for the position on its
 * command line every second and, while target detection runs, pushes the targets of a text file
 * (cmd 76) every second, at most three to a packet. The file has one target a line:
 * x y width height confidence type flaw. An empty file gives one packet of total 0; a file that
 * cannot be read, a push with a nonzero status.
 *
 * Run: java stubs/DroneStandIn.java PORT LATITUDE LONGITUDE HEIGHT TARGETS_FILE
 */

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class DroneStandIn {

    private static volatile boolean detecting;

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        double latitude = Double.parseDouble(args[1]);
        double longitude = Double.parseDouble(args[2]);
        double height = Double.parseDouble(args[3]);
        Path targets = Path.of(args[4]);
        try (ServerSocket server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress())) {
            System.out.println("drone stand-in listening on 127.0.0.1:" + port);
            while (true) {
                try (Socket socket = server.accept()) {
                    System.out.println("app connected");
                    OutputStream out = socket.getOutputStream();
                    Timer pushes = new Timer(true);
                    pushes.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            try {
                                send(out, 0xAE, 0, 0, gga(latitude, longitude, height).getBytes(StandardCharsets.US_ASCII));
                                if (detecting) {
                                    pushTargets(out, targets);
                                }
                            } catch (IOException e) {
                                cancel();
                            }
                        }
                    }, 1000, 1000);
                    DataInputStream in = new DataInputStream(socket.getInputStream());
                    try {
                        while (true) {
                            byte[] frame = new byte[in.readUnsignedByte() | in.readUnsignedByte() << 8];
                            in.readFully(frame);
                            answer(out, frame);
                        }
                    } catch (IOException e) {
                        pushes.cancel();
                        detecting = false;
                        System.out.println("app disconnected");
                    }
                }
            }
        }
    }

    private static void answer(OutputStream out, byte[] frame) throws IOException {
        int cmd = frame[0] & 0xFF;
        byte[] content = Arrays.copyOfRange(frame, 3, frame.length);
        switch (cmd) {
            case 0x4B:
                detecting = content[1] == 1;
                System.out.println("target detection " + (detecting ? "start" : "stop"));
                break;
            case 0xAC:
                System.out.println("RTK type " + content[0]);
                break;
            case 0xAD:
                System.out.println("GGA requested");
                break;
            case 0xAF:
                System.out.println("RTCM " + hex(content));
                break;
            default:
                System.out.println("cmd " + cmd + ": " + hex(content));
        }
        send(out, cmd, frame[1], 0, new byte[0]);
    }

    private static synchronized void send(OutputStream out, int cmd, int serial, int status, byte[] content) throws IOException {
        int length = content.length + 3;
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(new byte[]{(byte) length, (byte) (length >> 8), (byte) cmd, (byte) serial, (byte) status});
        frame.write(content);
        out.write(frame.toByteArray());
    }

    private static void pushTargets(OutputStream out, Path file) throws IOException {
        List<String> lines;
        ByteArrayOutputStream records = new ByteArrayOutputStream();
        try {
            lines = Files.readAllLines(file).stream().filter(line -> !line.isBlank()).toList();
            for (String line : lines) {
                String[] v = line.trim().split("\\s+");
                for (int i = 0; i < 4; i++) {
                    int value = Integer.parseInt(v[i]);
                    records.write(value);
                    records.write(value >> 8);
                }
                records.write(Integer.parseInt(v[4]));
                records.write(Integer.parseInt(v[5]) << 1 | Integer.parseInt(v[6]));
            }
        } catch (IOException | RuntimeException e) {
            System.out.println("targets file unreadable: " + e);
            send(out, 0x4C, 0, 1, new byte[0]);
            return;
        }
        byte[] all = records.toByteArray();
        int total = (lines.size() + 2) / 3;
        for (int index = 0; index < Math.max(total, 1); index++) {
            ByteArrayOutputStream packet = new ByteArrayOutputStream();
            packet.write(all, index * 30, Math.min(30, all.length - index * 30));
            packet.write(new byte[]{(byte) (total << 4 | index), 0, 0});
            send(out, 0x4C, 0, 0, packet.toByteArray());
        }
    }

    private static String gga(double latitude, double longitude, double height) {
        LocalTime now = LocalTime.now(ZoneOffset.UTC);
        double lat = Math.abs(latitude);
        double lon = Math.abs(longitude);
        String body = String.format(Locale.US, "GPGGA,%02d%02d%02d.00,%02d%07.4f,%s,%03d%07.4f,%s,1,10,1.0,%.2f,M,0.0,M,,",
                now.getHour(), now.getMinute(), now.getSecond(),
                (int) lat, (lat - (int) lat) * 60, latitude < 0 ? "S" : "N",
                (int) lon, (lon - (int) lon) * 60, longitude < 0 ? "W" : "E", height);
        int checksum = 0;
        for (char c : body.toCharArray()) {
            checksum ^= c;
        }
        return String.format("$%s*%02X\r\n", body, checksum);
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }
}
