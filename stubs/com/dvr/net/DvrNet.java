// Stand-in for the DVR vendor SDK's com.dvr.net.DvrNet (the SDK is not served): each
// GetDeviceHandle opens a TCP connection to the device at the address given to it, which
// CloseDeviceHandle closes. StartRealAv asks for a channel
// by writing it as a 4-byte little-endian int; the device answers with packets of five
// little-endian ints (channel, type 0 = RGB565 video or 1 = 16-bit PCM audio, width, height,
// length) and length bytes, which one reader thread hands to the AVStream set for the channel.
package com.dvr.net;

import com.dvr.avstream.AVStream;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class DvrNet {
    private final AVStream[] streams = new AVStream[32];
    private Socket socket;
    private boolean accUpload = false;
    private boolean sensorUpload = false;

    public void GetDeviceHandle(String serverIP, int serverPort, String deviceIP, int devicePort, int kind,
            String deviceId, String user, String password) {
        try {
            final Socket device = new Socket(deviceIP, devicePort);
            socket = device;
            new Thread(new Runnable() {
                public void run() {
                    read(device);
                }
            }, "DvrNet reader").start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void SetAVStream(int channel, AVStream stream) {
        streams[channel] = stream;
    }

    public void StartRealAv(int channel, int streamType) {
        if (socket == null) {
            return;
        }
        try {
            socket.getOutputStream().write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(channel).array());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void SetACCUpload(boolean upload) {
        accUpload = upload;
    }

    public void SetSensorUpload(boolean upload) {
        sensorUpload = upload;
    }

    public void CloseDeviceHandle() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            socket = null;
        }
    }

    private void read(Socket device) {
        try {
            DataInputStream in = new DataInputStream(device.getInputStream());
            int[] header = new int[5];
            while (true) {
                for (int i = 0; i < header.length; i++) {
                    header[i] = Integer.reverseBytes(in.readInt());
                }
                byte[] data = new byte[header[4]];
                in.readFully(data);
                AVStream stream = header[0] >= 0 && header[0] < streams.length ? streams[header[0]] : null;
                if (stream != null) {
                    stream.InputData(header[1], data, header[2], header[3]);
                }
            }
        } catch (IOException e) {
            // the connection was closed
        }
    }
}
