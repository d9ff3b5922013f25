/*
 * Drives the five-channel multi view under Robolectric, with native graphics, against a DVR device
 * that is started once on a free port with five PNG pictures and a PCM tone. DvrNet's reader
 * passes each packet to the channel's AVStream, which calls the activity, and the tests read the
 * resulting frames from VideoBlt. Each test calls open itself, so one test can point the activity
 * at a bare ServerSocket and read exactly what DvrNet writes. Tiles are switched with the tap and
 * swipe helpers from Fuho_VdoLive4Test, and close destroys the activity unless a test already has.
 */
package com.soldenex.ChitcView;

import static com.jalviria.vehicle.TestSupport.RES;
import static com.jalviria.vehicle.TestSupport.field;
import static com.jalviria.vehicle.TestSupport.isColour;
import static com.soldenex.ChitcView.Fuho_VdoLive4Test.swipe;
import static com.soldenex.ChitcView.Fuho_VdoLive4Test.tap;
import static com.soldenex.ChitcView.Fuho_VdoLive4Test.turn;
import static com.soldenex.ChitcView.Fuho_VdoLive4Test.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioTrack;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalviria.vehicle.TestSupport;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;

import standin.DvrDevice;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VdoMultiLiveTest {
    /**
     * Holds the expected colour of each channel, indexed by channel, one for each of cam0.png to
     * cam4.png.
     */
    private static final int[] COLOURS = {0xc81e1e, 0x1ec81e, 0x1e1ec8, 0xc8c81e, 0xc81ec8};
    private static int port;
    private ActivityController<VdoMultiLive> controller;
    private VdoMultiLive activity;

    @BeforeClass
    public static void startDevice() throws Exception {
        port = TestSupport.freePort();
        // The arguments are the port, one picture per channel, and then the audio file after
        // --audio.
        DvrDevice.main(new String[] {String.valueOf(port), RES + "cam0.png", RES + "cam1.png", RES + "cam2.png",
                RES + "cam3.png", RES + "cam4.png", "--audio", RES + "tone.pcm"});
    }

    private void open(int devicePort) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VdoMultiLive.class)
                .putExtra("ServerIP", "127.0.0.1").putExtra("Port", devicePort).putExtra("GroupNameCHT", "Fleet")
                .putExtra("DeviceId", "DVR1").putExtra("DeviceAlias", "Depot").putExtra("ChannelNum", 5)
                .putExtra("UserId", "admin").putExtra("Password", "secret");
        controller = Robolectric.buildActivity(VdoMultiLive.class, intent).setup();
        activity = controller.get();
    }

    @After
    public void close() {
        // The sound test destroys the activity itself, so this check skips it.
        if (!activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    private void assertOnlyTileShown(int shown) {
        for (int tile = 0; tile < 5; tile++) {
            assertEquals(tile == shown ? View.VISIBLE : View.GONE, activity.mSurfaceView[tile].getVisibility());
        }
    }

    @Test
    public void eachChannelIsDrawnInItsOwnTile() throws Exception {
        open(port);
        assertEquals("Depot", ((TextView) activity.findViewById(R.id.tvTitle)).getText().toString());
        LinearLayout firstRow = (LinearLayout) ((LinearLayout) activity.findViewById(R.id.Linear_multiView)).getChildAt(0);
        // With five channels, the first row of Linear_multiView holds a single frame, and that
        // frame contains tile 4's surface.
        assertEquals(1, firstRow.getChildCount());
        assertSame(activity.mSurfaceView[4], ((FrameLayout) firstRow.getChildAt(0)).getChildAt(0));
        for (int channel = 0; channel < 5; channel++) {
            final int i = channel;
            waitFor(() -> activity.VideoBlt[i] != null);
            // Each channel is checked at pixel (4, 4) of its own bitmap, once that bitmap exists.
            assertTrue("channel " + channel, isColour(COLOURS[channel], activity.VideoBlt[channel].getPixel(4, 4)));
        }
    }

    @Test
    public void doubleTapShowsOneTileWithSoundAndSwipesMove() throws Exception {
        open(port);
        AtomicInteger written = new AtomicInteger();
        // Counts the bytes written to any AudioTrack, so a count above zero shows that sound is
        // playing.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> written.addAndGet(data.length));
        tap(activity.mSurfaceView[4]);
        tap(activity.mSurfaceView[4]);
        tap(activity.mSurfaceView[4]);
        // After these taps only tile 4 is expected to be shown, and sound begins for it.
        assertOnlyTileShown(4);
        waitFor(() -> written.get() > 0);
        // The track is kept so the test can check later that it was released once a new one
        // replaced it.
        AudioTrack first = (AudioTrack) field(activity, "trackPlayer");
        swipe(activity.mSurfaceView[4], 600);
        assertOnlyTileShown(3);
        swipe(activity.mSurfaceView[3], 20);
        swipe(activity.mSurfaceView[4], 20);
        // Swiping right from tile 4 goes to tile 3, swiping left goes back to 4, and swiping left
        // again on tile 4, the last tile, stays on 4.
        assertOnlyTileShown(4);
        tap(activity.mSurfaceView[4]);
        tap(activity.mSurfaceView[4]);
        // A double tap in the one-tile view restores all five tiles.
        for (int tile = 0; tile < 5; tile++) {
            assertEquals(View.VISIBLE, activity.mSurfaceView[tile].getVisibility());
        }
        tap(activity.mSurfaceView[4]);
        tap(activity.mSurfaceView[4]);
        // Going back to one tile creates a new track, and the first track must then be
        // uninitialized.
        assertEquals(AudioTrack.STATE_UNINITIALIZED, first.getState());
        AudioTrack second = (AudioTrack) field(activity, "trackPlayer");
        controller.pause().stop().destroy();
        // Destroying the activity must leave the second track uninitialized as well.
        assertEquals(AudioTrack.STATE_UNINITIALIZED, second.getState());
    }

    @Test
    public void landscapeHidesTheTitle() {
        open(port);
        turn(controller, "+land");
        assertEquals(View.GONE, activity.findViewById(R.id.rlTitle).getVisibility());
        turn(controller, "+port");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rlTitle).getVisibility());
    }

    @Test
    public void reopeningAndLeavingCloseTheDeviceConnection() throws Exception {
        // A bare ServerSocket stands in for the device, so the test sees each connection and every
        // byte the activity writes.
        try (ServerSocket device = new ServerSocket(0)) {
            open(device.getLocalPort());
            // open connects at once, so this accepts the first connection.
            Socket first = device.accept();
            // one tile and back to all tiles starts the video on a new connection
            for (int i = 0; i < 5; i++) {
                tap(activity.mSurfaceView[1]);
            }
            // Switching views is expected to open a second connection.
            Socket connection = device.accept();
            first.setSoTimeout(5000);
            // StartRealAv writes each channel as a 4-byte int, so five channels make 20 bytes.
            // readNBytes returns early only at end of stream, so getting 20 bytes also proves that
            // the first connection was closed; on an open one the 5 s timeout would throw.
            assertEquals(5 * 4, first.getInputStream().readNBytes(100).length);
            activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("是否離開影像視窗？", shadowOf(dialog).getMessage().toString());
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // Choosing the negative button keeps the activity open.
            assertFalse(activity.isFinishing());
            activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(activity.isFinishing());
            connection.setSoTimeout(5000);
            InputStream in = connection.getInputStream();
            // Leaving must close the second connection in the same way, after its five 4-byte
            // channel requests.
            assertEquals(5 * 4, in.readNBytes(100).length);
        }
    }
}
