package com.soldenex.ChitcView;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The launcher's part, with Robolectric as the host: starts the activity named by -Dactivity
 * with the Intent extras given as system properties, runs its main looper for -Dseconds while it
 * prints the title and the status text as they change, then writes a PNG of the window to -Dpng.
 * Not part of the normal test run; README gives the command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        Class<? extends Activity> type = Class.forName("com.soldenex.ChitcView." + System.getProperty("activity", "Fuho_VdoLive4")).asSubclass(Activity.class);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
        for (String extra : new String[] {"ServerIP", "GroupNameCHT", "DeviceId", "DeviceAlias", "UserId", "Password"}) {
            intent.putExtra(extra, System.getProperty(extra, ""));
        }
        intent.putExtra("Port", Integer.getInteger("Port", 0)).putExtra("ChannelNum", Integer.getInteger("ChannelNum", 4));
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        String shown = "";
        for (long end = System.currentTimeMillis() + 1000L * Integer.getInteger("seconds", 10); System.currentTimeMillis() < end; Thread.sleep(100)) {
            shadowOf(Looper.getMainLooper()).idle();
            String now = text(activity, R.id.tvTitle) + " | " + text(activity, R.id.tvState);
            if (!now.equals(shown)) {
                System.out.println(shown = now);
            }
        }
        View window = activity.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream(System.getProperty("png", "window.png"))) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("window written to " + System.getProperty("png", "window.png"));
    }

    private static String text(Activity activity, int id) {
        TextView view = activity.findViewById(id);
        return view == null ? "" : view.getText().toString();
    }
}
