/*
 * Drives the app under Robolectric as a phone and a web page would, for both the test class and
 * the JSON-lines runner. call() sends a plugin message through the WebView's JavaScript interface,
 * runs the loopers, then feeds each service intent the plugin started into a single OverlayService
 * controller. It keeps that controller in service and the last intent in serviceIntent for the
 * tests to inspect. The static helpers read what the window manager and notification manager hold,
 * and state() turns that into one line of text.
 */
package com.example.timeval;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.List;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * The device's part around the app under Robolectric, shared by the start and the tests. It gives the
 * WebView an installed package, starts MainActivity, sends plugin calls through the bridge's
 * androidBridge interface as the web side does, idles the loopers, and runs the one OverlayService for
 * the intents that the app starts, destroying it when it stops itself.
 */
final class Device {
    /**
     * Set up fully in the constructor, so every call goes through the bridge of this one activity.
     */
    final MainActivity activity;
    /**
     * Null until the first START arrives, and set back to null once the service stops itself, so
     * the next start builds a new service.
     */
    ServiceController<OverlayService> service;
    Intent serviceIntent;
    /**
     * Incremented before each send, so the first call carries callbackId "1" and no two calls in
     * one Device share an id.
     */
    private int callbackId;

    Device() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "131.0.6778.200";
        // Has to run before the activity is built, because the bridge creates its WebView during
        // setup and looks for the installed WebView package then.
        ShadowWebView.setCurrentWebViewPackage(webView);
        // setup() takes the activity through create, start and resume, so the bridge and its
        // WebView exist once the constructor returns.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Sends one call as the web side does, and returns the bridge's reply. */
    String call(String methodName, JSONObject options) throws Exception {
        // Uses the same message shape the web side posts: callbackId, pluginId, methodName and
        // options, serialised to a JSON string.
        JSONObject message = new JSONObject()
                .put("callbackId", String.valueOf(++callbackId))
                .put("pluginId", "TimeValOverlay")
                .put("methodName", methodName)
                .put("options", options);
        WebView webView = activity.getBridge().getWebView();
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(message.toString());
        // The plugin call may run on the plugin thread and post work to the main thread, so both
        // have to be run before any started service shows up.
        idle();
        Intent intent;
        // Drains every service start the call produced, for example a START from startOverlay
        // followed by a STOP from stopOverlay.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            serviceIntent = intent;
            if (service == null) {
                service = Robolectric.buildService(OverlayService.class, intent).create();
            }
            // startId is 1 on every delivery; withIntent gives the same controller the newest
            // intent, so a second START reaches the existing service instead of a new one.
            service.withIntent(intent).startCommand(0, 1);
            // Destroying the service here runs its teardown, which removes the window, and the
            // null makes the next START create a fresh service.
            if (shadowOf(service.get()).isStoppedBySelf()) {
                service.destroy();
                service = null;
            }
            idle();
        }
        // The bridge replies by evaluating JavaScript in the WebView, so the last script evaluated
        // is the reply to this call.
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    /** Runs what the loopers hold, the plugins' thread first and then the main thread. */
    static void idle() {
        // Background loopers run first, so any reply or UI work they post to the main looper is
        // already queued when the main looper is idled after them.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper()) {
                shadowOf(looper).idle();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The views of the windows that are shown. */
    static List<View> windows() {
        WindowManager windowManager = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        // The shadow keeps every view added through the window manager and drops it when it is
        // removed, so an empty list means no window is shown.
        return ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews();
    }

    /** The overlay window's view, or null when none is shown. */
    static View overlay() {
        for (View view : windows()) {
            // The overlay window is the only view holding overlay_value, which lets it be told
            // apart from the activity's own window.
            if (view.findViewById(R.id.overlay_value) != null) {
                return view;
            }
        }
        return null;
    }

    /** The text of the foreground notification, or null when there is none. */
    CharSequence notificationText() {
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // The foreground notification is looked up under id 1; once the service has stopped in the
        // foreground, the lookup returns null.
        Notification notification = shadowOf(manager).getNotification(1);
        return notification == null ? null : notification.extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    /** What a person would see: the overlay with its value, colours and place, and the notification. */
    String state() {
        View overlay = overlay();
        String shown = "no overlay";
        if (overlay != null) {
            TextView value = overlay.findViewById(R.id.overlay_value);
            GradientDrawable dot = (GradientDrawable) overlay.findViewById(R.id.overlay_status_dot).getBackground();
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) overlay.getLayoutParams();
            // The mask drops the alpha byte so %06X prints six digits: ROSE, 0xFFFF4B4B, prints as
            // FF4B4B.
            shown = String.format("overlay \"%s\" in #%06X, dot #%06X, at x %d y %d", value.getText(),
                    value.getCurrentTextColor() & 0xFFFFFF, dot.getColor().getDefaultColor() & 0xFFFFFF, params.x, params.y);
        }
        // When there is no overlay the line begins "no overlay", and a missing notification prints
        // as "none".
        return shown + "; notification " + (notificationText() == null ? "none" : "\"" + notificationText() + "\"");
    }
}
