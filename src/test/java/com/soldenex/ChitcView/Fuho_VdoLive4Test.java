/*
 * Drives the four-slot live view activity under Robolectric against a vehicle platform that is
 * started once on a free port. Before each test the activity is opened with Intent extras for
 * device D001 with four channels, and after each test it is paused. Frames arrive on background
 * threads, so waitFor polls a condition and idles the main looper between polls so that posted UI
 * updates run. The helpers waitFor, turn, tap and swipe are static so that VdoMultiLiveTest can
 * reuse them. The tests read the public mImageView array and the private fields vdecode,
 * controlStatus and vProcess by reflection.
 */
package com.soldenex.ChitcView;

import static com.jalviria.vehicle.TestSupport.field;
import static com.jalviria.vehicle.TestSupport.isColour;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.jalviria.vehicle.TestSupport;
import com.jalviria.vehicle.vehicleDecode;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class Fuho_VdoLive4Test {
    /**
     * These are the container ids of slots 0 to 3, indexed by slot number; assertOnlySlotShown and
     * the tap test rely on this order.
     */
    private static final int[] SLOTS = {R.id.LinearLayout_Image0, R.id.LinearLayout_Image1, R.id.LinearLayout_Image2, R.id.LinearLayout_Image3};
    private static int port;
    private ActivityController<Fuho_VdoLive4> controller;
    private Fuho_VdoLive4 activity;

    @BeforeClass
    public static void startPlatform() throws Exception {
        port = TestSupport.freePort();
        TestSupport.startPlatform(port);
    }

    @Before
    public void open() {
        open(port);
    }

    /**
     * The port is a parameter so that a test can point the activity at nalRelay instead of the
     * platform.
     */
    private void open(int platformPort) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Fuho_VdoLive4.class)
                .putExtra("ServerIP", "127.0.0.1").putExtra("Port", platformPort).putExtra("GroupNameCHT", "Fleet")
                .putExtra("DeviceId", "D001").putExtra("DeviceAlias", "Bus 7").putExtra("ChannelNum", 4)
                .putExtra("UserId", "demo").putExtra("Password", "secret");
        // setup takes the activity through create, start and resume and makes it visible, so the
        // decoders can begin before the first assertion.
        controller = Robolectric.buildActivity(Fuho_VdoLive4.class, intent).setup();
        activity = controller.get();
    }

    @After
    public void pause() {
        // The activity is only paused here, not destroyed.
        controller.pause();
    }

    /**
     * The condition is checked before each idle, so a condition that is already true returns at
     * once. Otherwise the loop idles, sleeps 50 ms and tries again until 20 000 ms have passed,
     * and then assertTrue fails with "timed out".
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    /** Turns the device, "+land" or "+port", as Android tells an activity that handles the change. */
    static void turn(ActivityController<?> controller, String orientation) {
        RuntimeEnvironment.setQualifiers(orientation);
        controller.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
    }

    static void touch(View view, int action, float x) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, y is fixed at 50 and the meta state is 0, so only
        // the action and x differ between events.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, 50, 0));
    }

    static void tap(View view) {
        touch(view, MotionEvent.ACTION_DOWN, 100);
        touch(view, MotionEvent.ACTION_UP, 100);
    }

    static void swipe(View view, float toX) {
        // Every swipe starts at x = 300. A toX of 20 is a move of 280 to the left, which goes to
        // the next slot; 600 is a move of 300 to the right, which goes to the previous slot.
        touch(view, MotionEvent.ACTION_DOWN, 300);
        touch(view, MotionEvent.ACTION_UP, toX);
    }

    private Bitmap shown(int slot) {
        // Returns null while the slot has no bitmap drawable, for example before its first frame.
        return activity.mImageView[slot].getDrawable() instanceof BitmapDrawable
                ? ((BitmapDrawable) activity.mImageView[slot].getDrawable()).getBitmap() : null;
    }

    private void assertOnlySlotShown(int shown) {
        for (int slot = 0; slot < 4; slot++) {
            assertEquals(slot == shown ? View.VISIBLE : View.GONE, activity.findViewById(SLOTS[slot]).getVisibility());
        }
        // The test expects the row for slots 0 and 1 (Group0) to be visible only when one of those
        // slots is shown, and the row for slots 2 and 3 (Group1) otherwise.
        assertEquals(shown < 2 ? View.VISIBLE : View.GONE, activity.findViewById(R.id.LinearLayout_Group0).getVisibility());
        assertEquals(shown < 2 ? View.GONE : View.VISIBLE, activity.findViewById(R.id.LinearLayout_Group1).getVisibility());
    }

    @Test
    public void eachSlotShowsItsChannelFrameAfterFrame() throws Exception {
        assertEquals("Bus 7", ((TextView) activity.findViewById(R.id.tvTitle)).getText().toString());
        int[] colours = {0xc81e1e, 0x1ec81e, 0x1e1ec8, 0xc8c81e};
        for (int slot = 0; slot < 4; slot++) {
            final int i = slot;
            // Waits for each slot's first bitmap, then checks pixel (8, 8) against that channel's
            // colour.
            waitFor(() -> shown(i) != null);
            assertTrue("slot " + slot, isColour(colours[slot], shown(slot).getPixel(8, 8)));
        }
        Bitmap first = shown(0);
        // Compares references: a later frame must install a different Bitmap object in slot 0.
        waitFor(() -> shown(0) != first);
    }

    @Test
    public void stateLineShowsTheSlotsStatus() throws Exception {
        TextView state = (TextView) activity.findViewById(R.id.tvState);
        // The pattern is the fixed prefix, a slot number from 1 to 4 in brackets, the status word
        // and at least one dot.
        waitFor(() -> state.getText().toString().matches("影像來源\\[[1-4]\\] 播放中\\.+"));
    }

    @Test
    public void tapsSelectDoubleTapsSwitchAndSwipesMove() {
        View selected = activity.findViewById(SLOTS[1]);
        tap(activity.mImageView[1]);
        // Constant states are compared because getDrawable returns a new drawable object on each
        // call. A single tap gives the tapped slot fourview_1 and the other slots fourview_0.
        assertSame(activity.getDrawable(R.drawable.fourview_1).getConstantState(), selected.getBackground().getConstantState());
        assertSame(activity.getDrawable(R.drawable.fourview_0).getConstantState(), activity.findViewById(SLOTS[0]).getBackground().getConstantState());
        tap(activity.mImageView[1]);
        tap(activity.mImageView[1]);
        // After the select tap and two more taps, only slot 1 is expected to be shown.
        assertOnlySlotShown(1);
        swipe(activity.mImageView[1], 20);
        assertOnlySlotShown(2);
        swipe(activity.mImageView[2], 20);
        swipe(activity.mImageView[3], 20);
        // A left swipe on slot 3, the last slot, is expected to stay on slot 3 rather than wrap
        // around.
        assertOnlySlotShown(3);
        swipe(activity.mImageView[3], 600);
        assertOnlySlotShown(2);
        tap(activity.mImageView[2]);
        // A double tap in the one-slot view brings back all four slots.
        tap(activity.mImageView[2]);
        for (int slot : SLOTS) {
            assertEquals(View.VISIBLE, activity.findViewById(slot).getVisibility());
        }
    }

    @Test
    public void landscapeHidesThePanelsAndPortraitShowsThemAgain() {
        // In landscape all four panels are gone. Portrait restores the title, state and control
        // panels, but the cloud panel stays gone.
        int[] panels = {R.id.rlTitle, R.id.rlState, R.id.rlCloudPanel, R.id.llControlPanel};
        turn(controller, "+land");
        for (int panel : panels) {
            assertEquals(View.GONE, activity.findViewById(panel).getVisibility());
        }
        turn(controller, "+port");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rlTitle).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rlState).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llControlPanel).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.rlCloudPanel).getVisibility());
    }

    @Test
    public void backAsksAndOkStopsTheDecodersAndFinishes() throws Exception {
        vehicleDecode[] decoders = (vehicleDecode[]) field(activity, "vdecode");
        // The test waits until slot 3's decoder has its thread, taking slot 3 as the last one set
        // up, so that all four threads can be captured before closing.
        waitFor(() -> decoders[3] != null && field(decoders[3], "thread") != null);
        Thread[] videos = new Thread[4];
        for (int slot = 0; slot < 4; slot++) {
            videos[slot] = (Thread) field(decoders[slot], "thread");
        }
        // onKeyDown consumes back by returning true and shows a confirmation dialog instead of
        // finishing.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("是否離開影像視窗？", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
        activity.findViewById(R.id.btnBack).performClick();
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        // btnBack must build a new dialog rather than reuse the one that was dismissed.
        assertNotSame(dialog, again);
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        // After OK the activity finishes, and each captured video thread must end within 5 s.
        for (Thread video : videos) {
            video.join(5000);
            assertFalse(video.isAlive());
        }
    }

    @Test
    public void leavingBeforeAFrameCameEndsEachSlotQuietly() throws Exception {
        // The activity from @Before is paused first, because @After pauses only the activity
        // opened here.
        controller.pause();
        // nalRelay serves channel 0's file to every slot, and its first packets are parameter sets
        // with no picture, so the activity is closed before any slot has drawn a frame.
        open(TestSupport.nalRelay(TestSupport.RES + "ch0.h264"));
        int[] connected = (int[]) field(activity, "controlStatus");
        // Waits until controlStatus[3] becomes 0, the value this test treats as slot 3 being
        // connected.
        waitFor(() -> connected[3] == 0);
        AtomicReference<Throwable> crash = new AtomicReference<Throwable>();
        Thread[] slots = (Thread[]) field(activity, "vProcess");
        for (Thread slot : slots) {
            // Records any uncaught exception from a slot thread; closing must end every thread
            // without one.
            slot.setUncaughtExceptionHandler((thread, e) -> crash.set(e));
        }
        activity.Close();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        for (Thread slot : slots) {
            slot.join(5000);
        }
        assertNull(crash.get());
    }
}
