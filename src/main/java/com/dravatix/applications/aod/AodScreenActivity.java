package com.dravatix.applications.aod;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;

/**
 * Fallback canvas: a plain black, keep-screen-on, turnScreenOn +
 * showWhenLocked Activity. It finishes itself on HIDE, when paused,
 * on a double tap (if enabled) or after a safety timeout.
 */
public class AodScreenActivity extends Activity {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private FrameLayout root;
    private long lastTap = 0;
    /**
     * Two ACTION_UP events closer together than this count as a double tap.
     */
    private static final long DOUBLE_TAP_MS = 450;

    // Safety net: finish on our own shortly after the configured
    // timeout in case no HIDE arrives.
    private final Runnable selfTimeout = () -> {
        Dbg.log("canvas", "selfTimeout -> finish");
        finish();
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Dbg.log("canvas", "onCreate");
        // Lets the window show over the keyguard and light the display; onResume sets these again.
        setShowWhenLocked(true);
        setTurnScreenOn(true);

        // keep the screen on while the canvas is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The window fills the whole display.
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT);

        buildUi();
        // appear without a transition animation.
        overridePendingTransition(0, 0);
        // Arms the safety net on first creation; onNewIntent arms it again.
        resetTimeout();
    }

    private void buildUi() {
        root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        // fullscreen, immersive: hide status and navigation bars.
        root.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        setContentView(root);

        // double-tap the black canvas to wake the real screen.
        if (Prefs.doubleTapWake(this)) {
            root.setOnTouchListener((v, e) -> {
                if (e.getAction() == MotionEvent.ACTION_UP) {
                    long now = SystemClock.elapsedRealtime();
                    // The first tap only records the time. lastTap starts at 0, so a lone first
                    // tap never wakes.
                    if (now - lastTap < DOUBLE_TAP_MS) {
                        wakeUp();
                        return true;
                    } else {
                        lastTap = now;
                    }
                }
                return true; // consume all touches so they don't leak to the lock screen
            });
        }
    }

    private void wakeUp() {
        Dbg.log("canvas", "wakeUp (double tap) -> WAKE + finish");
        // Package-scoped, so only this app receives WAKE.
        Intent wake = new Intent("com.dravatix.applications.aod.WAKE");
        wake.setPackage(getPackageName());
        sendBroadcast(wake);
        finish();
        overridePendingTransition(0, 0);
    }

    private void resetTimeout() {
        // Any pending timeout is removed first, so only one is ever queued. Example: a 30 s
        // timeout finishes the activity after 35000 ms.
        handler.removeCallbacks(selfTimeout);
        // a little past the configured AOD timeout.
        handler.postDelayed(selfTimeout,
                (Prefs.timeoutSec(this) + 5L) * 1000L);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // re-started while alive: re-arm the safety net.
        Dbg.log("canvas", "onNewIntent");
        resetTimeout();
    }

    @Override
    protected void onResume() {
        super.onResume();
        setShowWhenLocked(true);
        setTurnScreenOn(true);

        // Registers only once; onDestroy clears the flag. Not exported, so only this app's
        // broadcasts reach the receiver.
        if (!receiversRegistered) {
            IntentFilter f = new IntentFilter();
            f.addAction("com.dravatix.applications.aod.HIDE");
            ContextCompat.registerReceiver(this, receiver, f,
                    ContextCompat.RECEIVER_NOT_EXPORTED);
            receiversRegistered = true;
        }

        // report the window insets once the decor view is laid out
        View decor = getWindow().getDecorView();
        // Posted so the insets are read after layout. Any exception is swallowed.
        decor.post(() -> {
            try {
                CutoutLocator.reportInsets(this, decor.getRootWindowInsets());
            } catch (Exception ignored) {
            }
        });
        // announce that the canvas is showing.
        Dbg.log("canvas", "onResume -> AOD_SHOWN");
        sendLocal("com.dravatix.applications.aod.AOD_SHOWN");
    }

    @Override
    protected void onPause() {
        super.onPause();

        // announce that the canvas is gone, then leave completely,
        // without a transition animation.
        Dbg.log("canvas", "onPause -> AOD_GONE + finish");
        // Any pause ends the canvas, and the safety net is no longer needed once finish is
        // requested.
        sendLocal("com.dravatix.applications.aod.AOD_GONE");
        handler.removeCallbacks(selfTimeout);
        finish();
        overridePendingTransition(0, 0);
    }

    private boolean receiversRegistered = false;

    @Override
    protected void onDestroy() {
        Dbg.log("canvas", "onDestroy");
        // Unregister errors are ignored; the flag is reset, so a second call does not retry.
        if (receiversRegistered) {
            try {
                unregisterReceiver(receiver);
            } catch (Exception ignored) {
            }
            receiversRegistered = false;
        }
        // Drops every callback still pending on this handler, including the timeout.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only HIDE is registered, but the action is checked anyway.
            if ("com.dravatix.applications.aod.HIDE".equals(intent.getAction())) {
                Dbg.log("canvas", "recv HIDE -> finish");
                finish();
            }
        }
    };

    private void sendLocal(String action) {
        Intent intent = new Intent(action);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    /**
     * Example: 16 dp at density 2.0 gives 32 px.
     */
    private int dp(int v) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v,
                getResources().getDisplayMetrics()));
    }
}
