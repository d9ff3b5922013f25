/*
 * Tests the vehicle client classes against a vehicle platform that is started once for the class
 * on a free port. The tests cover vehicleDecode's start, frame and stop calls, and the device-list
 * and relay-address requests of VEHICLE_Srv and VEHICLE_List. Some tests send the same requests
 * through TestSupport's slowProxy or nalRelay, which deliver each reply in 51-byte pieces 60 ms
 * apart, so a client passes only if it keeps reading until a reply is whole. The tests read the
 * private fields thread, clientSocket and bIsStarted by reflection, so renaming those fields
 * breaks them.
 */
package com.jalviria.vehicle;

import static com.jalviria.vehicle.TestSupport.RES;
import static com.jalviria.vehicle.TestSupport.field;
import static com.jalviria.vehicle.TestSupport.isColour;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import standin.VehiclePlatform;

public class VehicleTest {
    /**
     * These are the devices in devices.txt, in file order, with one single-entry map per record
     * from vehicle id to device id. assertEquals compares list order and size too, so a client
     * that reorders, drops or repeats records fails.
     */
    private static final List<Map<String, String>> DEVICES = Arrays.asList(Collections.singletonMap("V001", "D001"),
            Collections.singletonMap("V002", "D002"));
    private static int port;
    private static VehiclePlatform platform;

    @BeforeClass
    public static void startPlatform() throws Exception {
        // freePort closes its probe socket before the platform binds the port, so the port is only
        // likely to be free, not reserved.
        port = TestSupport.freePort();
        platform = TestSupport.startPlatform(port);
    }

    @Test
    public void videoOfEachChannelDecodesUntilStopped() throws Exception {
        vehicleDecode red = new vehicleDecode("D001", 0, "127.0.0.1", port, "demo", "secret");
        vehicleDecode green = new vehicleDecode("D001", 1, "127.0.0.1", port, "demo", "secret");
        // start is expected to return the picture's width and height, {64, 48}, for both channels
        // of the same device.
        assertArrayEquals(new int[] {64, 48}, red.start());
        assertArrayEquals(new int[] {64, 48}, green.start());
        // 15 frames: an IDR frame, then P frames, then the next IDR frame
        for (int i = 0; i < 15; i++) {
            int[] frame = red.getVideoImage();
            assertEquals(64 * 48, frame.length);
            // The index is row times width plus column, so 8 * 64 + 8 = 520 is pixel (8, 8). The
            // hex string is the failure message and shows the colour that was actually decoded.
            assertTrue(Integer.toHexString(frame[8 * 64 + 8]), isColour(0xc81e1e, frame[8 * 64 + 8]));
            assertTrue(isColour(0x1ec81e, green.getVideoImage()[8 * 64 + 8]));
        }
        // The thread is taken before stop so the test can still join it and inspect it afterwards.
        Thread video = (Thread) field(red, "thread");
        red.stop();
        video.join(5000);
        assertFalse(video.isAlive());
        // A stopped thread is expected to end within 5 s and to leave its clientSocket field null.
        assertNull(field(video, "clientSocket"));
        green.stop();
        // a second start waits for the new session's SPS
        assertArrayEquals(new int[] {64, 48}, red.start());
        // The restarted decoder holds a new thread whose bIsStarted field must be true.
        assertEquals(true, field(field(red, "thread"), "bIsStarted"));
        red.stop();
    }

    @Test(timeout = 30000)
    public void videoComesThroughASlowNetworkAndSkipsPacketsWithoutAPicture() throws Exception {
        // nalRelay gives its own port as the relay, so both the address request and the video go
        // to it. It sends channel 0 one NAL unit per packet, so packets that hold only parameter
        // sets carry no picture, and the decoder must skip them. The 30 s timeout stops the test
        // if a decoder waits forever on partial pieces.
        vehicleDecode red = new vehicleDecode("D001", 0, "127.0.0.1", TestSupport.nalRelay(RES + "ch0.h264"), "demo", "secret");
        assertArrayEquals(new int[] {64, 48}, red.start());
        for (int i = 0; i < 3; i++) {
            assertTrue(isColour(0xc81e1e, red.getVideoImage()[8 * 64 + 8]));
        }
        red.stop();
    }

    @Test
    public void noVehicleOrServerStartsNoVideo() {
        // An empty device id, or an empty server host, makes start return null instead of a size.
        assertNull(new vehicleDecode("", 0, "127.0.0.1", port, "demo", "secret").start());
        assertNull(new vehicleDecode("D001", 0, "", port, "demo", "secret").start());
    }

    @Test
    public void srvListsTheDevicesOnlyWhenTheServerAnswers() throws Exception {
        VEHICLE_Srv srv = new VEHICLE_Srv("127.0.0.1", String.valueOf(port), "demo", "secret");
        assertTrue(srv.runVDVR_GetDeviceList());
        assertEquals(DEVICES, srv.getvDvrList());
        // A limit of Integer.MAX_VALUE passes the whole answer through; the answer is only slowed
        // down.
        VEHICLE_Srv slow = new VEHICLE_Srv("127.0.0.1", String.valueOf(TestSupport.slowProxy(port, Integer.MAX_VALUE)), "demo", "secret");
        assertTrue(slow.runVDVR_GetDeviceList());
        assertEquals(DEVICES, slow.getvDvrList());
        // the reply ends after the first of two records
        assertFalse(new VEHICLE_Srv("127.0.0.1", String.valueOf(TestSupport.slowProxy(port, 408)), "demo", "secret").runVDVR_GetDeviceList());
        // No one listens on a port that freePort has just released, so the call fails, yet
        // isGetDeviceListEnd must still turn true so that anything waiting on it can stop.
        VEHICLE_Srv none = new VEHICLE_Srv("127.0.0.1", String.valueOf(TestSupport.freePort()), "demo", "secret");
        assertFalse(none.runVDVR_GetDeviceList());
        assertTrue(none.isGetDeviceListEnd());
    }

    @Test(timeout = 30000)
    public void relayAddressIsTheOneTheServerAnswers() throws Exception {
        VEHICLE_Srv srv = new VEHICLE_Srv("127.0.0.1", String.valueOf(port), "demo", "secret");
        assertTrue(srv.runVDVR_GetRelaySrvAddr("D002", 1));
        assertEquals("127.0.0.1", srv.getrelayHost());
        assertEquals(platform.relayPort(), srv.getrelayPort());
        VEHICLE_Srv slow = new VEHICLE_Srv("127.0.0.1", String.valueOf(TestSupport.slowProxy(port, Integer.MAX_VALUE)), "demo", "secret");
        assertTrue(slow.runVDVR_GetRelaySrvAddr("D002", 1));
        assertEquals(platform.relayPort(), slow.getrelayPort());
        VEHICLE_Srv none = new VEHICLE_Srv("127.0.0.1", String.valueOf(TestSupport.freePort()), "demo", "secret");
        assertFalse(none.runVDVR_GetRelaySrvAddr("D002", 1));
    }

    @Test
    public void listReturnsTheDevicesItRead() throws Exception {
        VEHICLE_List list = new VEHICLE_List("127.0.0.1", String.valueOf(port), "demo", "secret");
        // VEHICLE_List returns the records it read instead of a success flag.
        assertEquals(DEVICES, list.runVDVR_GetDeviceList());
        assertTrue(list.isGetDeviceListEnd());
        VEHICLE_List slow = new VEHICLE_List("127.0.0.1", String.valueOf(TestSupport.slowProxy(port, Integer.MAX_VALUE)), "demo", "secret");
        assertEquals(DEVICES, slow.runVDVR_GetDeviceList());
    }
}
