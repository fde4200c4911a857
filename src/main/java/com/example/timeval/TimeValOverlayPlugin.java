/*
 * Exposes the floating overlay to the web layer as a Capacitor plugin named TimeValOverlay.
 * startOverlay, updateOverlay and stopOverlay each pack the call's arguments into an intent with
 * the action START, UPDATE or STOP and the extras text, value and isLoss that OverlayService
 * reads, then start that service. The permission methods report the overlay and notification
 * permissions or open the system settings screen for the overlay one, and moveTaskToBack sends the
 * app's task to the background. Calls resolve once the intent or settings screen is sent, without
 * waiting for the service or the user.
 */
package com.example.timeval;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "TimeValOverlay")
public class TimeValOverlayPlugin extends Plugin {
    private static final String TAG = "TimeValOverlayPlugin";

    @PluginMethod
    @Override
    public void checkPermissions(PluginCall call) {
        Log.d(TAG, "checkPermissions called");
        
        // 检查Android版本
        Log.d(TAG, "Android SDK: " + Build.VERSION.SDK_INT);
        
        // The result carries two booleans, overlay and notification, e.g. {overlay: false,
        // notification: true}.
        boolean hasPermission = Settings.canDrawOverlays(getContext());
        Log.d(TAG, "Is M or later: " + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M));
        Log.d(TAG, "Overlay permission granted: " + hasPermission);
        
        JSObject result = new JSObject();
        result.put("overlay", hasPermission);
        result.put("notification", NotificationManagerCompat.from(getContext()).areNotificationsEnabled());
        call.resolve(result);
    }

    @PluginMethod
    public void requestOverlayPermission(PluginCall call) {
        Log.d(TAG, "requestOverlayPermission called");
        
        boolean hasPermission = Settings.canDrawOverlays(getContext());
        Log.d(TAG, "Current overlay permission status: " + hasPermission);
        
        // When the permission is already held, nothing opens and the call simply resolves.
        if (!hasPermission) {
            Intent intent = new Intent(
                    Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getContext().getPackageName())
            );
            // NEW_TASK is needed when the context used to start the activity is not an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Log.d(TAG, "Starting overlay permission settings activity");
            try {
                getContext().startActivity(intent);
                Log.d(TAG, "Successfully started permission settings");
            } catch (Exception e) {
                Log.e(TAG, "Failed to start permission settings", e);
            }
        }
        // Resolving says nothing about the grant, which the user decides later in settings.
        call.resolve();
    }

    @PluginMethod
    public void startOverlay(PluginCall call) {
        // These defaults match the service's own fallbacks, so missing JS arguments show LOSS in
        // the loss colour.
        String text = call.getString("text", "LOSS");
        String value = call.getString("value", "-¥0.00");
        boolean isLoss = call.getBoolean("isLoss", true);
        
        Log.d(TAG, "startOverlay called: text=" + text + ", value=" + value + ", isLoss=" + isLoss);

        Intent serviceIntent = new Intent(getContext(), OverlayService.class);
        serviceIntent.setAction("START");
        serviceIntent.putExtra("text", text);
        serviceIntent.putExtra("value", value);
        serviceIntent.putExtra("isLoss", isLoss);
        
        // From Android O this uses startForegroundService; OverlayService.onCreate calls
        // startForeground to meet its requirement.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getContext().startForegroundService(serviceIntent);
        } else {
            getContext().startService(serviceIntent);
        }
        
        Log.d(TAG, "Overlay service started");
        call.resolve();
    }

    @PluginMethod
    public void updateOverlay(PluginCall call) {
        String text = call.getString("text", "LOSS");
        String value = call.getString("value", "-¥0.00");
        boolean isLoss = call.getBoolean("isLoss", true);
        
        Log.d(TAG, "updateOverlay called: text=" + text + ", value=" + value);

        Intent serviceIntent = new Intent(getContext(), OverlayService.class);
        serviceIntent.setAction("UPDATE");
        serviceIntent.putExtra("text", text);
        serviceIntent.putExtra("value", value);
        serviceIntent.putExtra("isLoss", isLoss);
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getContext().startForegroundService(serviceIntent);
        } else {
            getContext().startService(serviceIntent);
        }
        call.resolve();
    }

    @PluginMethod
    public void stopOverlay(PluginCall call) {
        Log.d(TAG, "stopOverlay called");
        
        Intent serviceIntent = new Intent(getContext(), OverlayService.class);
        serviceIntent.setAction("STOP");
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Even STOP goes through startForegroundService; if the service was not running it is
            // created, enters the foreground in onCreate, then stops itself.
            getContext().startForegroundService(serviceIntent);
        } else {
            getContext().startService(serviceIntent);
        }
        
        Log.d(TAG, "Stop command sent to overlay service");
        call.resolve();
    }

    @PluginMethod
    public void moveTaskToBack(PluginCall call) {
        Log.d(TAG, "moveTaskToBack called");
        
        try {
            // The cast throws ClassCastException if the host activity is not MainActivity, and the
            // catch turns that into a rejection.
            MainActivity activity = (MainActivity) getActivity();
            if (activity != null) {
                // true moves the task back even when this activity is not the task's root; the
                // returned flag is only logged.
                boolean result = activity.moveTaskToBack(true);
                Log.d(TAG, "Task moved to background: " + result);
                call.resolve();
            } else {
                Log.e(TAG, "MainActivity is null, cannot move task to back");
                call.reject("MainActivity not available");
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to move task to back", e);
            call.reject("Failed to move task to back: " + e.getMessage());
        }
    }
}
