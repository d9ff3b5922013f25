package com.jalviria.vehicle;

import java.lang.reflect.Field;
import java.net.ServerSocket;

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
