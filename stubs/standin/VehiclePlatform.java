// Stand-in program for the vehicle platform's server and its video relay (neither can be had here).
// Usage: VehiclePlatform PORT DEVICES_FILE H264_FILE...
// DEVICES_FILE has one "VehicleID,DeviceID" a line; the H.264 Annex B files are given in channel
// order. On 127.0.0.1:PORT it answers the 500-byte "3GAPV104" requests of VEHICLE_Srv and
// VEHICLE_List: command 0x82 with the device list, command 0x86 for a listed device with the
// relay address (this machine and the relay's port); an unlisted device gets the connection
// closed. The relay, on a free port, takes GetVideoThread's 500-byte "3GTXV100" login and, for a
// listed device and a channel that has a file, sends that file's access units again and again as
// "3GTSV100" frames.
package standin;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class VehiclePlatform {
    private static final int RECORD_SIZE = 284;

    private final List<String[]> devices = new ArrayList<String[]>();
    private final List<List<byte[]>> channels = new ArrayList<List<byte[]>>();
    private ServerSocket relay;

    public static void main(String[] args) throws IOException {
        start(args);
    }

    public static VehiclePlatform start(String... args) throws IOException {
        VehiclePlatform platform = new VehiclePlatform();
        for (String line : Files.readAllLines(new File(args[1]).toPath())) {
            if (line.contains(",")) {
                platform.devices.add(line.trim().split("\\s*,\\s*"));
            }
        }
        for (int i = 2; i < args.length; i++) {
            platform.channels.add(accessUnits(Files.readAllBytes(new File(args[i]).toPath())));
        }
        InetAddress local = InetAddress.getByName("127.0.0.1");
        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, local);
        platform.relay = new ServerSocket(0, 50, local);
        System.out.println("vehicle platform on 127.0.0.1:" + server.getLocalPort() + ", relay on port " + platform.relay.getLocalPort());
        platform.listen(server, false);
        platform.listen(platform.relay, true);
        return platform;
    }

    public int relayPort() {
        return relay.getLocalPort();
    }

    private void listen(ServerSocket server, boolean isRelay) {
        new Thread(() -> {
            while (true) {
                try {
                    Socket client = server.accept();
                    new Thread(() -> {
                        try {
                            byte[] request = new byte[500];
                            new DataInputStream(client.getInputStream()).readFully(request);
                            if (isRelay) {
                                stream(request, client.getOutputStream());
                            } else {
                                answer(request, client.getOutputStream());
                            }
                        } catch (IOException | InterruptedException e) {
                            // the client went away
                        }
                        try {
                            client.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }).start();
                } catch (IOException e) {
                    return;
                }
            }
        }).start();
    }

    private void answer(byte[] request, OutputStream out) throws IOException {
        ByteBuffer in = ByteBuffer.wrap(request).order(ByteOrder.LITTLE_ENDIAN);
        if (!text(request, 0, 4).equals("3GAP")) {
            return;
        }
        if (in.getInt(12) == 0x82) {
            int size = 100 + 4 + RECORD_SIZE * devices.size();
            ByteBuffer reply = reply(size, size);
            reply.position(reply.position() + 100);
            reply.putInt(devices.size());
            for (String[] device : devices) {
                int start = reply.position();
                reply.putInt(RECORD_SIZE);
                putText(reply, device[1], 64);
                putText(reply, device[0], 32);
                reply.position(start + RECORD_SIZE);
            }
            out.write(reply.array());
        } else if (in.getInt(12) == 0x86 && isListed(text(request, 128, 64))) {
            ByteBuffer reply = reply(8, 104 + 8);
            reply.position(reply.position() + 104);
            reply.put(InetAddress.getByName("127.0.0.1").getAddress()).putInt(relay.getLocalPort());
            out.write(reply.array());
        }
    }

    /** The reply's header: tag, a word, type 0x8001 and the size field, then length bytes to fill. */
    private static ByteBuffer reply(int size, int length) {
        ByteBuffer reply = ByteBuffer.allocate(20 + length).order(ByteOrder.LITTLE_ENDIAN);
        reply.put("3GAPV104".getBytes(StandardCharsets.US_ASCII)).putInt(1).putInt(0x8001).putInt(size);
        return reply;
    }

    /** Text in a NUL-padded slot. */
    private static void putText(ByteBuffer buffer, String text, int slot) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        int start = buffer.position();
        buffer.put(bytes, 0, Math.min(slot, bytes.length));
        buffer.position(start + slot);
    }

    private void stream(byte[] login, OutputStream out) throws IOException, InterruptedException {
        int channel = (login[178] & 0xff) - 1;
        if (!text(login, 0, 8).equals("3GTXV100") || !isListed(text(login, 112, 64)) || channel < 0 || channel >= channels.size()) {
            return;
        }
        List<byte[]> frames = channels.get(channel);
        for (int serial = 1; !frames.isEmpty(); serial++) {
            byte[] frame = frames.get((serial - 1) % frames.size());
            ByteBuffer packet = ByteBuffer.allocate(36 + frame.length).order(ByteOrder.LITTLE_ENDIAN);
            packet.put("3GTSV100".getBytes(StandardCharsets.US_ASCII)).putInt(serial).putInt(0).putInt(frame.length);
            packet.put(packet.position() + 13, (byte) (isPSlice(frame) ? 3 : 0));
            packet.position(packet.position() + 16);
            out.write(packet.put(frame).array());
            Thread.sleep(40);
        }
    }

    private boolean isListed(String deviceId) {
        for (String[] device : devices) {
            if (device[1].equals(deviceId)) {
                return true;
            }
        }
        return false;
    }

    private static String text(byte[] data, int offset, int length) {
        int end = offset;
        while (end < offset + length && data[end] != 0) {
            end++;
        }
        return new String(data, offset, end - offset, StandardCharsets.UTF_8);
    }

    /** Splits an Annex B stream into access units, each ending with a slice (NAL unit type 1 or 5). */
    private static List<byte[]> accessUnits(byte[] stream) {
        List<Integer> starts = new ArrayList<Integer>();
        for (int i = 0; i + 3 < stream.length; i++) {
            if (stream[i] == 0 && stream[i + 1] == 0 && stream[i + 2] == 1) {
                starts.add(i > 0 && stream[i - 1] == 0 ? i - 1 : i);
            }
        }
        starts.add(stream.length);
        List<byte[]> units = new ArrayList<byte[]>();
        int unitStart = 0;
        for (int k = 0; k + 1 < starts.size(); k++) {
            int start = starts.get(k);
            int type = stream[start + (stream[start + 2] == 1 ? 3 : 4)] & 0x1f;
            if (type == 1 || type == 5) {
                units.add(Arrays.copyOfRange(stream, unitStart, starts.get(k + 1)));
                unitStart = starts.get(k + 1);
            }
        }
        return units;
    }

    /** A slice whose slice_type, the second Exp-Golomb number of its header, is P (0 or 5). */
    private static boolean isPSlice(byte[] unit) {
        int nal = unit.length - 1;
        while (nal > 2 && !(unit[nal - 3] == 0 && unit[nal - 2] == 0 && unit[nal - 1] == 1)) {
            nal--;
        }
        int[] bit = {nal * 8 + 8};
        readGolomb(unit, bit);
        return readGolomb(unit, bit) % 5 == 0;
    }

    private static int readGolomb(byte[] data, int[] bit) {
        int zeros = 0;
        while ((data[bit[0] / 8] >> (7 - bit[0] % 8) & 1) == 0) {
            zeros++;
            bit[0]++;
        }
        bit[0]++;
        int value = 0;
        for (int i = 0; i < zeros; i++, bit[0]++) {
            value = value << 1 | (data[bit[0] / 8] >> (7 - bit[0] % 8) & 1);
        }
        return (1 << zeros) - 1 + value;
    }
}
