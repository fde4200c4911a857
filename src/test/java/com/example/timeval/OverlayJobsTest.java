/*
 * Tests every job of the overlay plugin from end to end, starting from a real MainActivity and
 * going through the bridge, the plugin and OverlayService. Each test sends calls through
 * Device.call, then checks the bridge's reply, the service intent, the overlay window's text,
 * colours and position, and the foreground notification. The touch tests feed MotionEvents
 * straight to the overlay view and advance the main looper's clock so the glide animation can
 * finish. Nothing is shared between tests, because JUnit builds a new instance, and so a new
 * Device, for each test method.
 */
package com.example.timeval;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowSettings;

/** Each job of the app, from MainActivity's start through the bridge, the plugin and the service. */
@RunWith(RobolectricTestRunner.class)
public class OverlayJobsTest {
    /**
     * The full ARGB value the loss text and the dot are expected to have, alpha included, as
     * getCurrentTextColor and the drawable colour return it.
     */
    private static final int ROSE = 0xFFFF4B4B;
    /**
     * The full ARGB value expected for a gain, compared the same way as ROSE.
     */
    private static final int LIME = 0xFFB1EB71;

    private final Device device = new Device();

    /**
     * putOpt leaves the key out when isLoss is null, so the plugin receives an update with no
     * isLoss at all.
     */
    private static JSONObject options(String text, String value, Boolean isLoss) throws Exception {
        return new JSONObject().put("text", text).put("value", value).putOpt("isLoss", isLoss);
    }

    /**
     * Fails the test unless the reply is a successful fromNative callback, and returns its data
     * object, which may be null.
     */
    private static JSONObject data(String reply) throws Exception {
        assertTrue(reply, reply.startsWith("window.Capacitor.fromNative("));
        // 28 is the length of "window.Capacitor.fromNative(", and the final character removed is
        // the closing parenthesis, which leaves just the JSON argument.
        JSONObject result = new JSONObject(reply.substring(28, reply.length() - 1));
        assertTrue(reply, result.getBoolean("success"));
        return result.optJSONObject("data");
    }

    /**
     * Checks the value text and the status dot together, because both must carry the same colour.
     */
    private void assertShows(String value, int colour) {
        View overlay = device.overlay();
        TextView valueView = overlay.findViewById(R.id.overlay_value);
        assertEquals(value, valueView.getText().toString());
        assertEquals(colour, valueView.getCurrentTextColor());
        GradientDrawable dot = (GradientDrawable) overlay.findViewById(R.id.overlay_status_dot).getBackground();
        assertEquals(colour, dot.getColor().getDefaultColor());
    }

    /**
     * Down time and event time are the same, and the coordinates are raw screen positions; the
     * drag traces below depend on that.
     */
    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        device.overlay().dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    private WindowManager.LayoutParams params() {
        return (WindowManager.LayoutParams) device.overlay().getLayoutParams();
    }

    @Test
    public void startRegistersThePluginWithTheBridge() throws Exception {
        assertNotNull(device.activity.getBridge().getWebView());
        assertNotNull(device.activity.getBridge().getPlugin("TimeValOverlay"));
        assertNotNull(data(device.call("checkPermissions", new JSONObject())));
    }

    @Test
    public void checkPermissionsReportsOverlayAndNotificationState() throws Exception {
        JSONObject data = data(device.call("checkPermissions", new JSONObject()));
        assertFalse(data.getBoolean("overlay"));
        // Out of the box, Robolectric does not grant overlay drawing but does leave notifications
        // enabled; the second half of the test flips both.
        assertTrue(data.getBoolean("notification"));

        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        data = data(device.call("checkPermissions", new JSONObject()));
        assertTrue(data.getBoolean("overlay"));
        assertFalse(data.getBoolean("notification"));
    }

    @Test
    public void requestOverlayPermissionOpensSettingsOnlyWhenNotGranted() throws Exception {
        data(device.call("requestOverlayPermission", new JSONObject()));
        Intent intent = shadowOf(device.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, intent.getAction());
        // The settings screen is opened for this app's own package through a package: URI.
        assertEquals("package:com.example.timeval", intent.getDataString());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        ShadowSettings.setCanDrawOverlays(true);
        data(device.call("requestOverlayPermission", new JSONObject()));
        // After the permission is granted, the call still succeeds but no settings activity is
        // started.
        assertNull(shadowOf(device.activity).getNextStartedActivity());
    }

    @Test
    public void startOverlayShowsTheWindowAndTheForegroundNotification() throws Exception {
        data(device.call("startOverlay", options("LOSS", "-¥12.50", true)));
        Intent intent = device.serviceIntent;
        assertEquals(OverlayService.class.getName(), intent.getComponent().getClassName());
        assertEquals("START", intent.getAction());
        assertEquals("-¥12.50", intent.getStringExtra("value"));
        assertTrue(intent.getBooleanExtra("isLoss", false));

        assertShows("-¥12.50", ROSE);
        // A newly shown window sits at x 100, y 200; the drag traces below start from this point.
        assertEquals(100, params().x);
        assertEquals(200, params().y);
        assertEquals("LOSS: -¥12.50", device.notificationText());
        assertNotNull(shadowOf(device.service.get()).getLastForegroundNotification());

        // The breathing animator sets the dot to its first alpha at once.
        assertEquals(0.4f, device.overlay().findViewById(R.id.overlay_status_dot).getAlpha(), 0.001f);

        // A second START refreshes the one window.
        View overlay = device.overlay();
        int windows = Device.windows().size();
        data(device.call("startOverlay", options("GAIN", "+¥1.00", false)));
        // The same view object and the same window count show that a second START updates the
        // window instead of adding another one.
        assertSame(overlay, device.overlay());
        assertEquals(windows, Device.windows().size());
        assertShows("+¥1.00", LIME);
    }

    @Test
    public void updateOverlayChangesTextColoursAndNotification() throws Exception {
        data(device.call("startOverlay", options("GAIN", "+¥2.00", false)));
        data(device.call("updateOverlay", options("GAIN", "+¥3.00", false)));
        assertShows("+¥3.00", LIME);
        assertEquals("GAIN: +¥3.00", device.notificationText());

        // isLoss is left out here, yet the loss colour is still shown after a gain.
        data(device.call("updateOverlay", options("LOSS", "-¥1.00", null)));
        assertShows("-¥1.00", ROSE);
        assertEquals("LOSS: -¥1.00", device.notificationText());
    }

    @Test
    public void stopOverlayRemovesTheWindowAndStopsTheService() throws Exception {
        // Frames wait for the clock, so the breathing animator still runs when STOP comes.
        ShadowChoreographer.setPaused(true);
        data(device.call("startOverlay", options("LOSS", "-¥1.00", true)));
        OverlayService service = device.service.get();
        View dot = device.overlay().findViewById(R.id.overlay_status_dot);
        data(device.call("stopOverlay", new JSONObject()));
        assertNull(device.overlay());
        // The breathing animator stops with the window.
        dot.setAlpha(0.7f);
        // Half a second of frames would have moved the alpha if the animator were still running,
        // so an unchanged 0.7 shows it was cancelled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(0.7f, dot.getAlpha(), 0.001f);
        assertNull(device.notificationText());
        assertTrue(shadowOf(service).isForegroundStopped());
        // Device set this to null because the service reported that it stopped itself.
        assertNull(device.service);
    }

    @Test
    public void moveTaskToBackResolves() throws Exception {
        // The reply carries no data object, only success.
        assertNull(data(device.call("moveTaskToBack", new JSONObject())));
    }

    @Test
    public void dragMovesTheWindowAndReleaseGlidesToTheNearerEdge() throws Exception {
        data(device.call("startOverlay", options("LOSS", "-¥1.00", true)));
        // A laid-out width is needed because the right-edge position in the second half is
        // computed from it.
        int width = device.overlay().getWidth();
        assertTrue(width > 0);
        touch(MotionEvent.ACTION_DOWN, 150, 250);
        touch(MotionEvent.ACTION_MOVE, 170, 290);
        // The finger moved by (20, 40), so the window goes from (100, 200) to (120, 240).
        assertEquals(120, params().x);
        assertEquals(240, params().y);
        touch(MotionEvent.ACTION_UP, 170, 290);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        // On release, x 120 is closer to the left edge, so the window glides to a 12-pixel margin
        // within 400 ms, and y does not change.
        assertEquals(12, params().x);
        assertEquals(240, params().y);

        touch(MotionEvent.ACTION_DOWN, 50, 250);
        // A 200-pixel move takes x from 12 to 212, which is closer to the right edge, so release
        // lands at screen width minus window width minus 12.
        touch(MotionEvent.ACTION_MOVE, 250, 250);
        touch(MotionEvent.ACTION_UP, 250, 250);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        int screenWidth = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().widthPixels;
        assertEquals(screenWidth - width - 12, params().x);
        // A drag that ends away from where it started does not open the app.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void tapBringsUpMainActivity() throws Exception {
        data(device.call("startOverlay", options("LOSS", "-¥1.00", true)));
        touch(MotionEvent.ACTION_DOWN, 150, 250);
        // A move of 8 pixels in each direction is still read as a tap: the app is brought up and
        // the window stays at x 100.
        touch(MotionEvent.ACTION_MOVE, 158, 258);
        touch(MotionEvent.ACTION_UP, 158, 258);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        // Compares the whole flags value, so a new task with clear-top must be the only flags set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, intent.getFlags());
        assertEquals(100, params().x);
    }
}
