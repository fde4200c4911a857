/*
 * Runs a foreground service that shows a small draggable floating window over other apps, with a
 * coloured status dot and a value text, and mirrors that value in its ongoing notification.
 * Commands arrive as intents with the action START, UPDATE or STOP, and onStartCommand sends each
 * to startOverlay, updateOverlay or stopOverlay. startOverlay inflates the view, fills it through
 * updateOverlayContent, adds it to the WindowManager and starts the dot's breathing animation. The
 * touch listener then moves the window by editing the shared params, and on release it either
 * opens MainActivity or animates the window to the nearest side edge.
 */
package com.example.timeval;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;

public class OverlayService extends Service {
    private static final String CHANNEL_ID = "TimeValChannel";
    private static final int NOTIFICATION_ID = 1;
    private WindowManager windowManager;
    /**
     * Set when startOverlay inflates the view and cleared by stopOverlay; startOverlay,
     * updateOverlay and snapToEdge test it to decide whether a window exists.
     */
    private View overlayView;
    private TextView valueView;
    private View statusDot;
    /**
     * Kept so stopOverlay can cancel the endlessly repeating alpha animation.
     */
    private ObjectAnimator breathingAnimator;
    private NotificationManager notificationManager;
    
    // 拖拽相关变量
    private WindowManager.LayoutParams params;
    /**
     * Window position and raw finger position captured on ACTION_DOWN; each ACTION_MOVE adds the
     * finger's total offset from initialTouchX/Y to initialX/Y, so the window stays under the same
     * point of the finger.
     */
    private int initialX, initialY;
    private float initialTouchX, initialTouchY;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("OverlayService", "OverlayService onCreate called");
        
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel must exist before startForeground posts a notification on it, and
        // startForeground runs here, before any command, because the plugin starts this service
        // with startForegroundService on Android O and later, which expects the service to enter
        // the foreground promptly.
        createNotificationChannel();
        startForeground(NOTIFICATION_ID, createNotification());
        
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * With START_STICKY the system may recreate a killed service and call this with a null intent;
     * the null checks make that call a no-op, so no window appears until a new START arrives.
     * Unknown actions are ignored too.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("OverlayService", "onStartCommand called, action: " + (intent != null ? intent.getAction() : "null"));
        
        if (intent != null && intent.getAction() != null) {
            String action = intent.getAction();
            Log.d("OverlayService", "Processing action: " + action);
            switch (action) {
                case "START":
                    startOverlay(intent);
                    break;
                case "UPDATE":
                    updateOverlay(intent);
                    break;
                case "STOP":
                    Log.d("OverlayService", "Stopping overlay");
                    stopOverlay();
                    break;
                default:
                    break;
            }
        }
        return START_STICKY;
    }

    private void startOverlay(Intent intent) {
        Log.d("OverlayService", "startOverlay called");
        
        // A repeated START only refreshes the content, so no second window or animator is created.
        if (overlayView != null) {
            Log.d("OverlayService", "Overlay already exists, updating...");
            updateOverlay(intent);
            return;
        }

        // 创建悬浮窗布局
        overlayView = LayoutInflater.from(this).inflate(R.layout.overlay_view, null);
        Log.d("OverlayService", "Overlay view inflated successfully");

        // updateOverlayContent and startBreathingAnimation check these views for null before using
        // them.
        valueView = overlayView.findViewById(R.id.overlay_value);
        statusDot = overlayView.findViewById(R.id.overlay_status_dot);

        // 设置初始状态
        if (intent != null) {
            String text = intent.getStringExtra("text");
            String value = intent.getStringExtra("value");
            // isLoss defaults to true, so a missing extra shows the loss colour.
            boolean isLoss = intent.getBooleanExtra("isLoss", true);
            updateOverlayContent(text, value, isLoss);
        }

        // 配置窗口参数
        params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT
        );

        // TOP|START makes x and y offsets from the top-left corner, which the drag code and
        // snapToEdge rely on when they compare params.x with the screen width; the window first
        // appears 100 px right and 200 px down. FLAG_NOT_FOCUSABLE above keeps key input with the
        // app underneath.
        params.gravity = Gravity.TOP | Gravity.START;
        params.x = 100;
        params.y = 200;
        
        Log.d("OverlayService", "WindowManager params configured");

        // 添加拖拽和点击事件
        overlayView.setOnTouchListener(new View.OnTouchListener() {
            // These hold the same raw point as initialTouchX/Y and are used only for the
            // click-versus-drag threshold test.
            private float startX, startY;
            // Set once the finger leaves the threshold box and stays true until the next
            // ACTION_DOWN, even if the finger comes back, so the release snaps instead of
            // clicking.
            private boolean isDragging = false;
            // Pixels per axis, not dp. Example: down at rawX 500, a move to 508 changes nothing,
            // while a move to 520 sets isDragging and shifts params.x by the full 20 px.
            private int CLICK_ACTION_THRESHOLD = 10; // 点击阈值

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        startX = event.getRawX();
                        startY = event.getRawY();
                        initialX = params.x;
                        initialY = params.y;
                        initialTouchX = event.getRawX();
                        initialTouchY = event.getRawY();
                        isDragging = false;
                        
                        // 按下时的视觉反馈
                        overlayView.animate()
                            .scaleX(1.05f)
                            .scaleY(1.05f)
                            .setDuration(150)
                            .start();
                        // Returning true on ACTION_DOWN is what makes the view receive the
                        // following MOVE and UP events.
                        return true;
                        
                    case MotionEvent.ACTION_MOVE:
                        float deltaX = Math.abs(event.getRawX() - startX);
                        float deltaY = Math.abs(event.getRawY() - startY);
                        
                        // 判断是否开始拖拽
                        if (deltaX > CLICK_ACTION_THRESHOLD || deltaY > CLICK_ACTION_THRESHOLD) {
                            isDragging = true;
                            params.x = initialX + (int) (event.getRawX() - initialTouchX);
                            params.y = initialY + (int) (event.getRawY() - initialTouchY);
                            windowManager.updateViewLayout(overlayView, params);
                        }
                        return true;
                        
                    case MotionEvent.ACTION_UP:
                        // 恢复缩放
                        overlayView.animate()
                            .scaleX(1.0f)
                            .scaleY(1.0f)
                            .setDuration(150)
                            .start();
                        
                        // A release that never crossed the threshold counts as a tap.
                        if (!isDragging) {
                            // 点击事件：跳转到主页
                            launchMainActivity();
                        } else {
                            // 拖拽结束：吸附到最近边缘
                            snapToEdge();
                        }
                        return true;
                }
                return false;
            }
        });

        // Adding a TYPE_APPLICATION_OVERLAY window needs the draw-over-other-apps permission that
        // the plugin's checkPermissions reports.
        windowManager.addView(overlayView, params);
        Log.d("OverlayService", "Overlay added to WindowManager successfully");
        
        // 启动呼吸灯动画
        startBreathingAnimation();
    }

    /**
     * Does nothing when no window exists, so an UPDATE before START neither creates the window nor
     * refreshes the notification.
     */
    private void updateOverlay(Intent intent) {
        if (intent != null && overlayView != null) {
            String text = intent.getStringExtra("text");
            String value = intent.getStringExtra("value");
            boolean isLoss = intent.getBooleanExtra("isLoss", true);
            updateOverlayContent(text, value, isLoss);
        }
    }

    /**
     * A null value falls back to a zero amount and a null text to the label LOSS; isLoss alone
     * picks rose for a loss and lime otherwise, for both the dot and the value text.
     */
    private void updateOverlayContent(String text, String value, boolean isLoss) {
        // 定义颜色
        final String LIME_COLOR = "#B1EB71";
        final String ROSE_COLOR = "#FF4B4B";
        
        int primaryColor = isLoss ? Color.parseColor(ROSE_COLOR) : Color.parseColor(LIME_COLOR);
        int secondaryColor = isLoss ? Color.parseColor(ROSE_COLOR) : Color.parseColor(LIME_COLOR);
        
        // 更新状态点颜色
        if (statusDot != null && statusDot.getBackground() instanceof GradientDrawable) {
            GradientDrawable dotBg = (GradientDrawable) statusDot.getBackground();
            // mutate() gives this view its own copy of the drawable state, so recolouring does not
            // change other views that load the same drawable.
            dotBg.mutate();
            dotBg.setColor(primaryColor);
        }
        
        // 更新数值文本和颜色
        if (valueView != null) {
            valueView.setText(value != null ? value : "-¥ 0.00");
            valueView.setTextColor(secondaryColor);
        }

        // 更新通知
        updateNotification(text != null ? text : "LOSS", value != null ? value : "-¥0.00");
    }

    private void stopOverlay() {
        if (overlayView != null && windowManager != null) {
            // Clearing the field lets a later START build a fresh window. The guard also makes a
            // second call, such as onDestroy after STOP, skip removeView. The breathing animator
            // would otherwise repeat forever and hold the removed view.
            if (breathingAnimator != null) {
                breathingAnimator.cancel();
                breathingAnimator = null;
            }
            windowManager.removeView(overlayView);
            overlayView = null;
        }
        // Runs even when no window exists, so a STOP sent to a freshly created service still
        // removes its notification and ends the service.
        stopForeground(true);
        stopSelf();
    }

    private void launchMainActivity() {
        Log.d("OverlayService", "Overlay clicked, launching main activity");
        
        Intent intent = new Intent(this, MainActivity.class);
        // NEW_TASK is needed to start an activity from a service context; CLEAR_TOP brings an
        // existing MainActivity forward by closing activities above it instead of stacking
        // another.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    private void startBreathingAnimation() {
        if (statusDot != null) {
            // 创建呼吸灯动画
            ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(statusDot, "alpha", 0.4f, 1.0f);
            alphaAnimator.setDuration(1000); // 每次渐变1秒
            alphaAnimator.setRepeatCount(ObjectAnimator.INFINITE);
            alphaAnimator.setRepeatMode(ObjectAnimator.REVERSE); // 反向播放，实现呼吸效果
            alphaAnimator.start();
            breathingAnimator = alphaAnimator;
            
            Log.d("OverlayService", "Breathing animation started for status dot");
        }
    }

    private void snapToEdge() {
        // Only x changes; the vertical position left by the drag is kept.
        if (overlayView == null || windowManager == null) {
            return;
        }

        // 获取屏幕尺寸
        DisplayMetrics displayMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        int screenWidth = displayMetrics.widthPixels;
        
        // 获取悬浮窗尺寸
        int viewWidth = overlayView.getWidth();
        // Converts dp to px with rounding: at density 2.75, 12 × 2.75 + 0.5 = 33.5, cast to 33 px.
        int edgeMargin = (int) (12 * displayMetrics.density + 0.5f); // 12dp转换为px
        
        // 计算目标位置
        int targetX;
        int currentX = params.x;
        int centerX = currentX + viewWidth / 2;
        
        // Example: screen 1080 px, view 200 px wide, params.x 600 gives centerX 700 > 540, so
        // targetX = 1080 − 200 − 33 = 847; params.x 300 gives centerX 400 and targetX 33.
        if (centerX > screenWidth / 2) {
            // 吸附到右边缘
            targetX = screenWidth - viewWidth - edgeMargin;
            Log.d("OverlayService", "Snapping to right edge: " + targetX);
        } else {
            // 吸附到左边缘，保持12dp边距
            targetX = edgeMargin;
            Log.d("OverlayService", "Snapping to left edge: " + targetX);
        }
        
        // 创建平滑动画
        ValueAnimator animator = ValueAnimator.ofInt(currentX, targetX);
        animator.setDuration(300); // 300ms动画时长
        // Each frame writes into the shared params and lays the window out again; the null check
        // skips frames after stopOverlay has cleared the view mid-animation.
        animator.addUpdateListener(animation -> {
            int animatedX = (int) animation.getAnimatedValue();
            params.x = animatedX;
            if (overlayView != null && windowManager != null) {
                windowManager.updateViewLayout(overlayView, params);
            }
        });
        animator.start();
        
        Log.d("OverlayService", "Edge snap animation completed");
    }

    private void createNotificationChannel() {
        // Channels exist only from Android O, so older versions skip this; IMPORTANCE_LOW shows
        // the notification without sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    "TimeVal Service",
                    NotificationManager.IMPORTANCE_LOW
            );
            channel.setDescription("Keeps TimeVal running in the background");
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(channel);
        }
    }

    private Notification createNotification() {
        return createNotification("Tracking time value...");
    }
    
    /**
     * Ongoing, so the user cannot swipe it away while the service is in the foreground.
     */
    private Notification createNotification(String contentText) {
        Log.d("OverlayService", "Creating foreground service notification: " + contentText);
        
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("TimeVal Running")
                .setContentText(contentText)
                .setSmallIcon(android.R.drawable.ic_menu_info_details)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setOngoing(true)
                .build();
    }

    /**
     * Reuses NOTIFICATION_ID from startForeground, so notify replaces the foreground notification
     * in place instead of adding a second one.
     */
    private void updateNotification(String label, String value) {
        if (notificationManager != null) {
            String contentText = label + ": " + value;
            Notification notification = createNotification(contentText);
            Log.d("OverlayService", "Updating notification: " + contentText);
            notificationManager.notify(NOTIFICATION_ID, notification);
        }
    }

    /**
     * Returning null means clients can only start this service, not bind to it.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("OverlayService", "OverlayService onDestroy called");
        // Removes a window that is still shown when the service is destroyed without a STOP.
        stopOverlay();
    }
}
