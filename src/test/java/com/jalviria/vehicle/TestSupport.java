package com.jalviria.vehicle;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.VehiclePlatform;

/** Starts the stand-ins of stubs/ on free ports, and reads the fields the jobs leave their state in. */
public class TestSupport {
    public static final String RES = "src/test/resources/";

    public static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Devices V001,D001 and V002,D002; channels 0 to 3 show red, green, blue and yellow. */
    public static VehiclePlatform startPlatform(int port) throws Exception {
        return VehiclePlatform.start(String.valueOf(port), RES + "devices.txt", RES + "ch0.h264", RES + "ch1.h264",
                RES + "ch2.h264", RES + "ch3.h264");
    }

    /**
     * A slow network in front of 127.0.0.1:port: passes each 500-byte request on and sends back at
     * most limit bytes of the answer, in pieces. A device list's second record starts at byte 408,
     * the start of a piece.
     */
    public static int slowProxy(int port, int limit) throws Exception {
        return serve((request, out) -> {
            try (Socket server = new Socket("127.0.0.1", port)) {
                server.getOutputStream().write(request);
                trickle(out, server.getInputStream().readNBytes(limit));
            }
        });
    }

    /**
     * A vehicle platform and its relay in one: tells its own port as the relay's, and streams the
     * H.264 file one NAL unit a packet, so the parameter sets come in packets of their own; all in
     * pieces, as slowProxy sends them.
     */
    public static int nalRelay(String file) throws Exception {
        byte[] stream = Files.readAllBytes(Paths.get(file));
        List<Integer> starts = new ArrayList<Integer>();
        for (int i = 0; i + 2 < stream.length; i++) {
            if (stream[i] == 0 && stream[i + 1] == 0 && stream[i + 2] == 1) {
                starts.add(i);
            }
        }
        starts.add(stream.length);
        int[] port = new int[1];
        port[0] = serve((request, out) -> {
            if (new String(request, 0, 4).equals("3GAP")) {
                ByteBuffer reply = ByteBuffer.allocate(132).order(ByteOrder.LITTLE_ENDIAN);
                reply.put("3GAPV104".getBytes()).putInt(1).putInt(0x8001).putInt(8).position(124);
                trickle(out, reply.put(new byte[] {127, 0, 0, 1}).putInt(port[0]).array());
                return;
            }
            for (int serial = 1; true; serial++) {
                int k = (serial - 1) % (starts.size() - 1);
                byte[] unit = Arrays.copyOfRange(stream, starts.get(k), starts.get(k + 1));
                ByteBuffer packet = ByteBuffer.allocate(36 + unit.length).order(ByteOrder.LITTLE_ENDIAN);
                packet.put("3GTSV100".getBytes()).putInt(serial).putInt(0).putInt(unit.length).position(36);
                trickle(out, packet.put(unit).array());
            }
        });
        return port[0];
    }

    private interface Answer {
        void send(byte[] request, OutputStream out) throws Exception;
    }

    /** Serves each connection on 127.0.0.1 with answer, after reading its 500-byte request. */
    private static int serve(Answer answer) throws Exception {
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        new Thread(() -> {
            while (true) {
                try {
                    Socket client = server.accept();
                    new Thread(() -> {
                        try (Socket connection = client) {
                            connection.setTcpNoDelay(true);
                            byte[] request = new byte[500];
                            new DataInputStream(connection.getInputStream()).readFully(request);
                            answer.send(request, connection.getOutputStream());
                        } catch (Exception e) {
                            // the client went away
                        }
                    }).start();
                } catch (Exception e) {
                    return;
                }
            }
        }).start();
        return server.getLocalPort();
    }

    /** Sends data in pieces of 51 bytes, 60 ms apart. */
    private static void trickle(OutputStream out, byte[] data) throws Exception {
        for (int i = 0; i < data.length; i += 51) {
            out.write(data, i, Math.min(51, data.length - i));
            out.flush();
            Thread.sleep(60);
        }
    }

    public static Object field(Object object, String name) throws Exception {
        Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }

    /** Each of red, green and blue within 16 of the picture's. */
    public static boolean isColour(int expected, int argb) {
        for (int shift = 0; shift <= 16; shift += 8) {
            if (Math.abs((expected >> shift & 0xff) - (argb >> shift & 0xff)) > 16) {
                return false;
            }
        }
        return true;
    }
}
