// Stand-in program for a DVR device (none can be had here), the peer of the DvrNet stand-in.
// Usage: DvrDevice PORT IMAGE... [--audio FILE]
// Listens on 127.0.0.1:PORT. A client asks for a channel with its number as a 4-byte
// little-endian int; every 100 ms the device then sends, for each channel asked for, the pixels of
// that channel's image (PNG or JPEG, given in channel order) as one RGB565 frame and, with an
// audio file of raw 16-bit mono PCM at 8 kHz, the next 100 ms of it as an audio packet. A packet
// is five little-endian ints (channel, type 0 = video or 1 = audio, width, height, length) and
// length bytes. A channel with no image gets no frames.
package standin;

import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.imageio.ImageIO;

public class DvrDevice {
    private static final int AUDIO_BLOCK = 1600;

    private final List<BufferedImage> images = new ArrayList<BufferedImage>();
    private byte[] audio = new byte[0];

    public static void main(String[] args) throws IOException {
        DvrDevice device = new DvrDevice();
        for (int i = 1; i < args.length; i++) {
            if (args[i].equals("--audio")) {
                device.audio = Files.readAllBytes(new File(args[++i]).toPath());
            } else {
                device.images.add(ImageIO.read(new File(args[i])));
            }
        }
        final ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getByName("127.0.0.1"));
        System.out.println("DVR device on 127.0.0.1:" + server.getLocalPort());
        new Thread(() -> {
            while (true) {
                try {
                    Socket client = server.accept();
                    new Thread(() -> device.serve(client)).start();
                } catch (IOException e) {
                    return;
                }
            }
        }).start();
    }

    private void serve(Socket client) {
        Set<Integer> channels = new CopyOnWriteArraySet<Integer>();
        new Thread(() -> {
            try {
                DataInputStream in = new DataInputStream(client.getInputStream());
                while (true) {
                    channels.add(Integer.reverseBytes(in.readInt()));
                }
            } catch (IOException e) {
                close(client);
            }
        }).start();
        try {
            OutputStream out = client.getOutputStream();
            for (int offset = 0; !client.isClosed(); offset = audio.length == 0 ? 0 : (offset + AUDIO_BLOCK) % audio.length) {
                for (int channel : channels) {
                    if (channel >= 0 && channel < images.size()) {
                        BufferedImage image = images.get(channel);
                        send(out, channel, 0, image.getWidth(), image.getHeight(), rgb565(image));
                    }
                    if (audio.length > 0) {
                        byte[] block = new byte[AUDIO_BLOCK];
                        for (int i = 0; i < block.length; i++) {
                            block[i] = audio[(offset + i) % audio.length];
                        }
                        send(out, channel, 1, 0, 0, block);
                    }
                }
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException e) {
            close(client);
        }
    }

    private static byte[] rgb565(BufferedImage image) {
        ByteBuffer pixels = ByteBuffer.allocate(image.getWidth() * image.getHeight() * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                int rgb = image.getRGB(x, y);
                pixels.putShort((short) ((rgb >> 8 & 0xf800) | (rgb >> 5 & 0x07e0) | (rgb >> 3 & 0x001f)));
            }
        }
        return pixels.array();
    }

    private static void send(OutputStream out, int channel, int type, int width, int height, byte[] data) throws IOException {
        ByteBuffer packet = ByteBuffer.allocate(20 + data.length).order(ByteOrder.LITTLE_ENDIAN);
        packet.putInt(channel).putInt(type).putInt(width).putInt(height).putInt(data.length).put(data);
        out.write(packet.array());
    }

    private static void close(Socket client) {
        try {
            client.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
