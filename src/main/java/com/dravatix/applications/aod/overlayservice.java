/*
 * Runs as an accessibility service that owns one full-screen overlay window and drives a timed
 * light "burst" on it while notifications are pending. Screen broadcasts and in-package command
 * broadcasts arrive on the main thread and feed a few decision methods, which call startBurst,
 * endBurst or stopBurst. A burst arms an end timer, a burn-in drift chain and a clock chain. These
 * run either on Handler posts kept alive by a partial wake lock or on exact alarms that come back
 * as broadcasts. syncOverlay then derives window visibility, blackout, the keep-screen-on flag and
 * the CPU lock from the shared flags. bootstrap must run first, because it creates the locks, the
 * window and the receivers.
 */
package com.dravatix.applications.aod;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class overlayservice extends AccessibilityService
implements SharedPreferences.OnSharedPreferenceChangeListener
{
    private static final String TAG = "AOD-Overlay";
    /**
     * Alarm actions; each pairs with one of the request codes below. alarmIntent therefore yields
     * one PendingIntent per action, which setAlarm replaces and cancelAlarm finds again. The
     * command receiver listens for all three.
     */
    private static final String ACTION_ALARM_DRIFT = "com.dravatix.applications.aod.ALARM_DRIFT";
    private static final String ACTION_ALARM_END   = "com.dravatix.applications.aod.ALARM_END";
    private static final String ACTION_ALARM_CLOCK = "com.dravatix.applications.aod.ALARM_CLOCK";
    /**
     * Distinct request codes keep the three alarm PendingIntents apart. Setting an alarm again for
     * the same action replaces its earlier schedule instead of adding a second one.
     */
    private static final int REQ_ALARM_DRIFT = 4102;
    private static final int REQ_ALARM_END   = 4101;
    private static final int REQ_ALARM_CLOCK = 4103;

    /**
     * Minimum gap between two lockScreen calls; a second request within 1200 ms is dropped. The
     * screen-off receiver also reads lastLockAt to tell this service's own lock from a later
     * power-key press.
     */
    private static final long LOCK_GUARD_MS = 1200;
    private static final int DRAW_WAKE_LOCK_LEVEL = 128;   // PowerManager.DRAW_WAKE_LOCK (hidden API)

    /**
     * The overlay never takes focus or touches, so input goes to whatever lies below it. The
     * layout flags let it extend over the status and navigation bar areas.
     */
    private static final int OVERLAY_FLAGS =
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
            | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
            | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
            | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
            | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
            | WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
            | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION;

    /**
     * Burn-in offsets in dp, scaled by display density in applyShift; slot 0 is the unshifted
     * position and the slots are used cyclically.
     */
    private static final float[][] SHIFTS = {
            {0, 0}, {2, 1}, {-1, 2}, {-2, -1}, {1, -2}
    };

    /**
     * The single overlay view, created once by buildWindow. It is null until bootstrap has run,
     * which is why most methods check it first.
     */
    private GlowRendererView view;
    private WindowManager wm;
    /**
     * Every delayed check and timer chain is posted to this main-looper Handler, and receivers
     * registered without a scheduler also run on the main thread. The receivers and runnables
     * therefore never overlap while they share the fields below.
     */
    private final Handler h = new Handler(Looper.getMainLooper());
    private CountDownTimer timeoutTimer;
    private PowerManager.WakeLock partialLock;   // CPU alive (partial wake lock, no own screen-on)
    private PowerManager.WakeLock briefLock;     // short CPU wake for timer ticks
    private PowerManager.WakeLock drawLock;      // DRAW_WAKE_LOCK during bursts (may be unsupported)
    private PowerManager.WakeLock wakeBridge;    // ACQUIRE_CAUSES_WAKEUP lock to wake the panel
    /**
     * True only after addView succeeded. It stops a second addView and tells burst start, flag
     * updates and removal whether the window exists.
     */
    private boolean viewAdded = false;
    private SharedPreferences prefs;
    private KeyguardManager km;

    /**
     * screenOn follows SCREEN_ON/SCREEN_OFF and unlocks. canvasShown is set by AOD_SHOWN and
     * cleared by AOD_GONE. lightActive is true from startBurst until stopBurst. burstPending marks
     * a fresh notification that arrived while unlocked and waits for the next screen-off.
     */
    private boolean screenOn = true;
    private boolean canvasShown = false;
    private boolean lightActive = false;
    private boolean burstPending = false;
    /**
     * Set by the TEST command. While it is true the burst uses testColor, skips the awake-unlocked
     * refusal and unlock detection, and endBurst does not relock. Every stopBurst clears it.
     */
    private boolean testMode = false;
    /**
     * Elapsed time of the last lockScreen call; guards repeated locks and separates self-caused
     * screen-offs from power-key presses.
     */
    private long lastLockAt = 0;
    private int testColor = Prefs.DEFAULT_COLOR;

    // === CPU / alarm / draw-lock policy ===================================================
    private boolean cpuLockHeld = false;
    /**
     * Decided per burst in startBurst: only static bursts with exact-alarm permission and a
     * successfully set end alarm use alarms. Otherwise the Handler chains run under the partial
     * lock.
     */
    private boolean timersViaAlarm = false;   // true = timers ride exact alarms (CPU released)
    /**
     * Elapsed-realtime end of the current burst; syncCpuLock bounds the partial lock to the time
     * left plus slack.
     */
    private long burstEndsAt = 0;
    private boolean drawCapable = false;      // device grants the draw wake lock

    // === unlock model =====================================================================
    private long lastUserPresentAt = 0;
    private boolean lastKmLocked = true;      // last keyguard state seen by keyguardWatch
    private int kmUnlockedSeen = 0;           // consecutive unlocked polls for edge confirmation
    private long relockWatchStart = 0;        // relock confirmation watcher
    /**
     * Elapsed time of the last launchCanvas attempt. AOD_GONE within 1500 ms of it sets a 30 s
     * backoff, and a SCREEN_ON more than 3000 ms after it may clear the backoff.
     */
    private long canvasLaunchAt = 0;
    private long canvasBackoffUntil = 0;      // no canvas launch before this time

    // === awake panel ======================================================================
    private boolean awakeHeld = false;        // FLAG_KEEP_SCREEN_ON currently applied
    private boolean awakeTried = false;       // one wake request per panel session
    /**
     * When the one wake request of the current session was sent; releaseAwakePanel measures the
     * panel's lifetime from here.
     */
    private long awakeAttemptAt = 0;
    private long awakeBackoffUntil = 0;
    /**
     * Consecutive late panel-offs. The third one switches the pause from 20 s to 120 s, and an
     * unlock or an early off resets the count.
     */
    private int awakeLateOffs = 0;

    /**
     * Notification list from the last ITEMS command. Element 0 is treated as the newest and
     * supplies the burst key and color.
     */
    private List<NotificationItem> items = new ArrayList<>();
    /**
     * Key of the newest item at the last real burst start. A different newest key makes a
     * notification fresh, so updates to the same notification never relight.
     */
    private String lastBurstKey = "";
    private int shiftIndex = 0;
    /**
     * Per-package numbers from the app_numbers extra of ITEMS, handed to IconMath.shownCount for
     * the icon badges.
     */
    private HashMap<String, Integer> appNumbers = new HashMap<>();

    // === receivers ============================================================================
    private final BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Screen and clock broadcasts, delivered on the main thread. Screen-off schedules a
            // delayed evaluation, screen-on decides between the canvas, the ring on the lock
            // screen, or stopping, and USER_PRESENT goes to the single unlock handler.
            final String action = intent.getAction();
            if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                Dbg.log("overlay", "recv SCREEN_OFF " + state());
                // A SCREEN_OFF more than 2500 ms after this service's own lockScreen, while the
                // canvas is up, is taken as a power-key press rather than a self-lock. Canvas
                // launches then pause for 45 s.
                if (canvasShown && SystemClock.elapsedRealtime() - lastLockAt > 2500) {
                    // Power key pressed while the canvas is up: pause canvas launches for a while.
                    canvasBackoffUntil = SystemClock.elapsedRealtime() + 45_000;
                    Dbg.log("overlay", "power button while canvas up -> canvas paused 45s");
                }
                // releaseAwakePanel(true) counts this panel-off toward the awake-panel backoff
                // before screenOn flips.
                releaseAwakePanel(true);
                screenOn = false;
                // Keeps the CPU up for 2.5 s so the evaluation posted 450 ms later can run before
                // the device sleeps.
                briefCpu(2500);
                syncOverlay();
                // Pending relock polls and earlier evaluations are dropped. Only one evaluation
                // runs, 450 ms after the latest screen-off, so onScreenOff reads a keyguard state
                // that had time to settle.
                h.removeCallbacks(relockWatch);
                h.removeCallbacks(evaluateRunnable);
                h.postDelayed(evaluateRunnable, 450);
            } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
                Dbg.log("overlay", "recv SCREEN_ON " + state());
                screenOn = true;
                h.removeCallbacks(relockWatch);
                // Restarts the unlock poll, which goes idle while the panel is off.
                armKeyguardWatch();
                // The user woke the phone themselves -> let the canvas back in.
                if (!canvasShown && canvasBackoffUntil > 0
                        && SystemClock.elapsedRealtime() - canvasLaunchAt > 3000) {
                    // The backoff is cleared only when no canvas is up and the last launch was
                    // over 3 s ago. The screen coming on shortly after a canvas launch therefore
                    // does not end the pause.
                    canvasBackoffUntil = 0;
                    Dbg.log("overlay", "user woke the phone -> canvas allowed again");
                }
                if (canvasShown) {
                    // Canvas Activity owns the burst now; don't touch it here.
                    Dbg.log("overlay", "SCREEN_ON: canvas shown -> leave burst to canvas lifecycle");
                } else if (lockedScreenOnLightWanted()) {
                    // The ring starts over the locked screen only if no burst is running; a
                    // running one keeps its timers.
                    Dbg.log("overlay", "SCREEN_ON: locked+wanted -> keep/start ring (lightActive=" + lightActive + ")");
                    if (!lightActive) startBurst(Prefs.timeoutSec(overlayservice.this) * 1000L, false);
                } else {
                    Dbg.log("overlay", "SCREEN_ON: not wanted -> stop");
                    stopBurst(false, "screenOn-notWanted");
                }
                // Re-check the state shortly after the screen came on.
                h.removeCallbacks(screenOnRecheck);
                // A second look 400 ms later: screenOnRecheck starts or stops the ring again from
                // the keyguard state at that time.
                h.postDelayed(screenOnRecheck, 400);
                syncOverlay();
            } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
                Dbg.log("overlay", "recv USER_PRESENT (unlock) " + state());
                // Unlock handling is shared with keyguardWatch so both paths reset the same state.
                handleUnlock("USER_PRESENT");
            } else if (Intent.ACTION_TIME_CHANGED.equals(action)
                    || Intent.ACTION_TIMEZONE_CHANGED.equals(action)
                    || Intent.ACTION_LOCALE_CHANGED.equals(action)) {
                Dbg.log("overlay", "recv " + action + " -> clock refresh");
                // Time, time-zone and locale changes repaint the clock and reschedule its next
                // refresh even with no burst; armNextClock returns early then.
                if (view != null) view.refreshClock();
                armNextClock();   // a clock jump moves the next due time
            }
        }
    };

    /**
     * Command channel: this package's own broadcasts (sendLocal, canvas shown/gone notices, alarm
     * PendingIntents) all arrive here on the main thread. Actions that are not listed are ignored.
     */
    private final BroadcastReceiver commandReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) return;
            Dbg.log("overlay", "recv cmd " + action + " " + state());
            switch (action) {
                case "com.dravatix.applications.aod.ITEMS": {
                    // A missing items extra becomes an empty list, which onItemsChanged handles as
                    // "all dismissed".
                    ArrayList<NotificationItem> parcelables = intent.getParcelableArrayListExtra("items");
                    items = parcelables != null ? parcelables : new ArrayList<>();
                    appNumbers = readAppNumbers(intent);
                    onItemsChanged();
                    break;
                }
                case "com.dravatix.applications.aod.AOD_SHOWN":
                    // From here on effectiveScreenOff is true, so the overlay shows its dark
                    // backdrop and the unlock poll runs at 1 s.
                    canvasShown = true;
                    armKeyguardWatch();   // unlock model must keep running while the canvas is up
                    Dbg.log("overlay", "AOD_SHOWN: canvasShown=true lightActive=" + lightActive);
                    // Reevaluates only when no burst is lit; a running burst keeps going behind
                    // the canvas.
                    if (!lightActive) reevaluate();
                    syncOverlay();
                    break;
                case "com.dravatix.applications.aod.AOD_GONE": {
                    // A canvas that vanishes right after its launch must not cause a wake loop.
                    if (canvasShown && SystemClock.elapsedRealtime() - canvasLaunchAt < 1500) {
                        canvasBackoffUntil = SystemClock.elapsedRealtime() + 30_000;
                        Dbg.log("overlay", "canvas vanished immediately -> backoff 30s (no wake loop)");
                    }
                    canvasShown = false;
                    // The ring stays only if the screen is on over a locked keyguard with the ring
                    // wanted and the last unlock is at least 1500 ms old. Otherwise the burst
                    // stops.
                    final boolean keepOnLockScreen = screenOn
                            && lockedScreenOnLightWanted()
                            && (SystemClock.elapsedRealtime() - lastUserPresentAt) >= 1500;
                    Dbg.log("overlay", "AOD_GONE: keepOnLockScreen=" + keepOnLockScreen);
                    if (keepOnLockScreen) {
                        if (!lightActive) startBurst(Prefs.timeoutSec(overlayservice.this) * 1000L, false);
                    } else {
                        stopBurst(false, "aodGone");
                    }
                    syncOverlay();
                    break;
                }
                case "com.dravatix.applications.aod.TEST":
                    testMode = true;
                    // Without a color extra the configured color is used.
                    testColor = intent.getIntExtra("color", Prefs.color(overlayservice.this));
                    // Test demo is a finite 6 s burst.
                    startBurst(6000L, false);
                    break;
                case "com.dravatix.applications.aod.HIDE":
                    stopBurst(true, "cmdHide");   // the canvas gets this HIDE itself
                    break;
                case "com.dravatix.applications.aod.REEVAL":
                    reevaluate();
                    break;
                case "com.dravatix.applications.aod.WAKE":
                    Dbg.log("overlay", "WAKE: acquire wakeBridge 2s");
                    // A timed acquire: the bright lock wakes the panel and releases itself after 2
                    // s.
                    try { wakeBridge.acquire(2000); } catch (Exception ignored) {}
                    break;
                case ACTION_ALARM_END:
                    Dbg.log("overlay", "alarm: end of burst");
                    // Each alarm handler first holds the brief CPU lock for 2 s so the work it
                    // starts can finish before the device sleeps again.
                    briefCpu(2000);
                    endBurst("alarm");
                    break;
                case ACTION_ALARM_DRIFT:
                    Dbg.log("overlay", "alarm: burn-in move");
                    briefCpu(2000);
                    driftStep();
                    break;
                case ACTION_ALARM_CLOCK:
                    Dbg.log("overlay", "alarm: clock refresh");
                    briefCpu(2000);
                    clockStep();
                    break;
            }
        }
    };

    /**
     * Delayed screen-off evaluation; the screen-off receiver reposts it so only the latest one
     * runs.
     */
    private final Runnable evaluateRunnable = () -> onScreenOff();

    // SCREEN_ON guard: locked + wanted -> relight; otherwise stop a running ring.
    private final Runnable screenOnRecheck = () -> {
        Dbg.log("overlay", "screenOnRecheck " + state());
        // Nothing to do while the panel is off or while the canvas owns the burst.
        if (!screenOn || canvasShown) { Dbg.log("overlay", "recheck: skip (screenOff or canvas)"); return; }
        if (lockedScreenOnLightWanted()) {
            if (!lightActive) {
                Dbg.log("overlay", "recheck: locked+wanted, start ring");
                startBurst(Prefs.timeoutSec(overlayservice.this) * 1000L, false);
            }
        } else if (lightActive && !testMode) {
            Dbg.log("overlay", "recheck: not wanted, stop ring");
            stopBurst(false, "recheck-notWanted");
        }
    };

    // Polls the keyguard state while lightActive; two consecutive unlocked polls count as an unlock.
    private final Runnable keyguardWatch = new Runnable() {
        // The chain stops by itself once no burst is lit; armKeyguardWatch restarts it.
        @Override public void run() {
            if (!lightActive) return;
            // Test demos keep polling but never trigger an unlock.
            if (testMode) { h.postDelayed(this, 300); return; }
            // A missing KeyguardManager counts as locked, so no unlock is detected without it.
            boolean locked = km == null || km.isKeyguardLocked();
            if ((screenOn || canvasShown) && !locked) {
                kmUnlockedSeen++;
                // Example: polls at t=0 and t=300 ms both see the keyguard unlocked with the
                // screen on, so the count reaches 2 and handleUnlock runs. A locked poll between
                // them resets the count to 0.
                if (kmUnlockedSeen >= 2) {
                    kmUnlockedSeen = 0;
                    handleUnlock("keyguardWatch");
                    // Returning ends the chain; handleUnlock's stopBurst also clears lightActive
                    // and removes pending polls.
                    return;
                }
            } else {
                kmUnlockedSeen = 0;
            }
            // Recorded for the next poll; startBurst re-baselines it.
            lastKmLocked = locked;
            // Poll fast with the screen on, slower behind the canvas, not at all while the
            // panel is off; SCREEN_ON / AOD_SHOWN re-arm this loop.
            if (screenOn && !canvasShown) h.postDelayed(this, 300);
            else if (canvasShown) h.postDelayed(this, 1000);
            else Dbg.log("overlay", "keyguardWatch: panel off -> idle until SCREEN_ON");
        }
    };

    // Relock watcher: poll the keyguard; after 1.5 s with the screen still off,
    // start the burst even when no keyguard lock was observed.
    private final Runnable relockWatch = new Runnable() {
        @Override public void run() {
            if (screenOn || canvasShown) { Dbg.log("overlay", "relockWatch: screen awake -> abort"); return; }
            // Aborts without retrying when nothing would be shown.
            if (items.isEmpty() || !Prefs.enabled(overlayservice.this) || !Prefs.aodLight(overlayservice.this)) {
                Dbg.log("overlay", "relockWatch: nothing to show -> abort"); return;
            }
            if (km != null && !km.isKeyguardLocked()) {
                // keyguard looks unlocked: it may just be lagging behind
                if (SystemClock.elapsedRealtime() - relockWatchStart > 1500) {
                    Dbg.log("overlay", "relockWatch: screen stayed off (keyguard lag) -> startBurst");
                    startBurst(Prefs.timeoutSec(overlayservice.this) * 1000L, true);
                } else {
                    h.postDelayed(this, 300);
                }
            } else {
                Dbg.log("overlay", "relockWatch: keyguard engaged -> startBurst");
                startBurst(Prefs.timeoutSec(overlayservice.this) * 1000L, true);
            }
        }
    };


    /**
     * Debounced target of preference changes. It reapplies style, geometry and CPU policy to a
     * running burst and ignores changes that arrive after the burst ended.
     */
    private final Runnable appearanceRefresh = new Runnable() {
        @Override
        public void run() {
            if (!lightActive) return;
            applyAppearance();
            refreshGeometry();
            syncCpuLock();        // style/anim change can flip the CPU policy
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "onCreate");
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        Log.i(TAG, "onServiceConnected");
        Dbg.log("overlay", "onServiceConnected");
        Prefs.markAccessSeen(this);   // system started the service -> access is granted
        // Setup runs 600 ms later on the Handler rather than inline in the callback.
        h.postDelayed(this::bootstrap, 600);
    }

    // Everything that touches window/system services lives here, not in onCreate().
    private void bootstrap() {
        // If any step throws, the remaining steps are skipped and only a log line records it.
        // Later methods then see a null view or lock and return early.
        try {
        prefs = Prefs.get(this);
        // Registered so onSharedPreferenceChanged reacts to settings; onDestroy unregisters it.
        prefs.registerOnSharedPreferenceChangeListener(this);
        km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        // Narrow the event subscription to an unused package: no events are wanted.
        try {
            AccessibilityServiceInfo info = getServiceInfo();
            if (info != null) {
                info.eventTypes = AccessibilityEvent.TYPE_VIEW_SCROLLED;
                info.packageNames = new String[]{"invalid.aod.placeholder"};
                info.notificationTimeout = 600000L;
                setServiceInfo(info);
            }
        } catch (Exception e) {
            Log.w(TAG, "setServiceInfo: " + e);
        }

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // The locks are not reference counted, so one release drops a lock however often it was
        // acquired.
        partialLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "aod:light");
        partialLock.setReferenceCounted(false);
        briefLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "aod:tick");
        briefLock.setReferenceCounted(false);
        // A bright lock with ACQUIRE_CAUSES_WAKEUP turns the panel on when acquired. It serves the
        // WAKE command and the single wake request of an awake-panel session.
        wakeBridge = pm.newWakeLock(
                PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
                "aod:wake");
        wakeBridge.setReferenceCounted(false);
        // Must run after the PowerManager is available and before the first burst reads
        // drawCapable.
        probeDrawLock(pm);

        // The window must exist before the receivers can start bursts, and refreshGeometry needs
        // the view.
        buildWindow();
        registerReceivers();
        refreshGeometry();

        // display state is the truth on a (re-)bind
        screenOn = displayState() == Display.STATE_ON;
        Log.i(TAG, "bootstrap done, screenOn=" + screenOn + " drawCapable=" + drawCapable);
        Dbg.log("overlay", "bootstrap done drawCapable=" + drawCapable + " " + state());
        // Applies the derived overlay state, then reaches reevaluate through a REEVAL broadcast to
        // the command receiver registered just above.
        syncOverlay();
        sendLocal("com.dravatix.applications.aod.REEVAL");
        } catch (Exception e) {
            Log.e(TAG, "bootstrap failed", e);
        }
    }

    private void probeDrawLock(PowerManager pm) {
        // The draw wake lock is hidden API and may be denied: probe once at startup.
        try {
            drawLock = pm.newWakeLock(DRAW_WAKE_LOCK_LEVEL, "aod:draw");
            drawLock.setReferenceCounted(false);
            // The 100 ms acquire is the actual probe. If the level is rejected, creation or
            // acquire throws, and the draw lock stays null for the service's life.
            drawLock.acquire(100);
            drawCapable = true;
        } catch (Throwable t) {
            drawLock = null;
            drawCapable = false;
        }
        Log.i(TAG, "draw wake lock capable: " + drawCapable);
    }

    private void buildWindow() {
        // Runs once: after a successful add the same window is reused for every burst.
        if (viewAdded) return;
        view = new GlowRendererView(this);
        // A full-screen accessibility overlay window, which an accessibility service can add
        // without a separate overlay permission.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
                OVERLAY_FLAGS,
                PixelFormat.TRANSLUCENT);
        lp.gravity = Gravity.TOP | Gravity.START;
        lp.x = 0;
        lp.y = 0;
        // Short-edge cutout mode lets the window cover the cutout region that CutoutLocator
        // reports to the view.
        lp.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        // From API 30 the window fits no insets, so the system bars do not shrink it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            lp.setFitInsetsTypes(0);
            lp.setFitInsetsSides(0);
        }
        // No brightness override: screen brightness is left to the system.
        lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        // Starts hidden; syncOverlay and startBurst make it visible.
        view.setVisibility(View.GONE);
        try {
            // If this fails, viewAdded stays false and every burst is refused.
            wm.addView(view, lp);
            viewAdded = true;
        } catch (Exception e) {
            Log.e(TAG, "addView failed", e);
        }
    }

    private void registerReceivers() {
        IntentFilter sf = new IntentFilter();
        sf.addAction(Intent.ACTION_SCREEN_OFF);
        sf.addAction(Intent.ACTION_SCREEN_ON);
        sf.addAction(Intent.ACTION_USER_PRESENT);
        sf.addAction(Intent.ACTION_TIME_CHANGED);
        sf.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        sf.addAction(Intent.ACTION_LOCALE_CHANGED);
        // Not exported: system broadcasts and this package's own broadcasts are delivered,
        // broadcasts from other apps are not.
        ContextCompat.registerReceiver(this, screenReceiver, sf,
                ContextCompat.RECEIVER_NOT_EXPORTED);
        Dbg.log("overlay", "screen receiver registered (OFF/ON/USER_PRESENT)");

        IntentFilter cf = new IntentFilter();
        cf.addAction("com.dravatix.applications.aod.ITEMS");
        cf.addAction("com.dravatix.applications.aod.TEST");
        cf.addAction("com.dravatix.applications.aod.HIDE");
        cf.addAction("com.dravatix.applications.aod.REEVAL");
        cf.addAction("com.dravatix.applications.aod.AOD_SHOWN");
        cf.addAction("com.dravatix.applications.aod.AOD_GONE");
        cf.addAction("com.dravatix.applications.aod.WAKE");
        cf.addAction(ACTION_ALARM_END);
        cf.addAction(ACTION_ALARM_DRIFT);
        cf.addAction(ACTION_ALARM_CLOCK);
        // The alarm PendingIntents are sent in this package's name, so they reach this
        // non-exported receiver.
        ContextCompat.registerReceiver(this, commandReceiver, cf,
                ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rotation or size changes move the cutout and the screen size, so the geometry is
        // recomputed.
        refreshGeometry();
    }

    @Override
    public void onDestroy() {
        Dbg.log("overlay", "onDestroy " + state());
        // Drops every posted runnable first, so no chain fires during or after teardown.
        h.removeCallbacksAndMessages(null);
        try { unregisterReceiver(screenReceiver); } catch (Exception ignored) {}
        try { unregisterReceiver(commandReceiver); } catch (Exception ignored) {}
        try {
            if (prefs != null) prefs.unregisterOnSharedPreferenceChangeListener(this);
        } catch (Exception ignored) {}
        // stopBurst releases the partial and draw locks and the awake flag. The calls after it
        // cover the alarms, the brief lock and the window, which is removed last because stopBurst
        // still touches the view.
        stopBurst(false, "serviceDestroy");
        releaseAwakePanel(false);
        cancelAlarms();
        release(briefLock);
        if (viewAdded && view != null) {
            try { wm.removeViewImmediate(view); } catch (Exception ignored) {}
            viewAdded = false;
        }
        super.onDestroy();
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        // intentionally empty
    }

    @Override
    public void onInterrupt() {
        Dbg.log("overlay", "onInterrupt");
    }

    // === central decisions ====================================================================

    private String state() {
        // A diagnostic snapshot only. It reads many preferences and the display state each time it
        // is built for a log line.
        return "screenOn=" + screenOn + " canvas=" + canvasShown + " light=" + lightActive
                + " pending=" + burstPending + " items=" + items.size()
                + " kmLocked=" + (km == null ? "n/a" : km.isKeyguardLocked())
                + " disp=" + dispName(displayState())
                + " sinceUnlock=" + (lastUserPresentAt == 0 ? "never"
                        : (SystemClock.elapsedRealtime() - lastUserPresentAt) + "ms")
                + " test=" + testMode + " enabled=" + Prefs.enabled(this)
                + " aodLight=" + Prefs.aodLight(this) + " screenOnLight=" + Prefs.screenOnLight(this)
                + " relight=" + Prefs.relightRelock(this)
                + " fallbackCanvas=" + Prefs.canvasFallback(this)
                + " awakePanel=" + Prefs.awakePanel(this)
                + " visibility=" + Prefs.visibility(this) + " style=" + Prefs.style(this)
                + " blackoutFull=" + Prefs.blackoutFull(this);
    }

    /**
     * Unknown states print as "?" followed by the number.
     */
    private static String dispName(int s) {
        switch (s) {
            case Display.STATE_OFF: return "OFF";
            case Display.STATE_ON: return "ON";
            case Display.STATE_DOZE: return "DOZE";
            case Display.STATE_DOZE_SUSPEND: return "DOZE_SUSPEND";
            case Display.STATE_VR: return "VR";
            default: return "?" + s;
        }
    }

    // "the night surface is (to be) drawn" -- an awake panel IS a lit surface
    private boolean effectiveScreenOff() {
        // True when the panel is off, the canvas covers it, or the overlay holds the panel awake.
        // In all three cases syncOverlay draws the dark backdrop.
        return !screenOn || canvasShown || awakeHeld;
    }

    // Backstop: keyguard down and the panel visibly on (or on within 1500 ms of an unlock).
    private boolean awakeUnlocked() {
        // Without a KeyguardManager this returns false, so the backstop never refuses a burst
        // then.
        if (km == null || km.isKeyguardLocked()) return false;
        if (screenOn || canvasShown) return true;
        // A display that reports ON within 1500 ms of the last unlock also counts, even when
        // neither screenOn nor the canvas says so.
        return displayState() == Display.STATE_ON
                && SystemClock.elapsedRealtime() - lastUserPresentAt < 1500;
    }

    // screenOnLight: ring over the locked screen while the screen is ON.
    private boolean lockedScreenOnLightWanted() {
        // All conditions must hold. A null KeyguardManager makes this false, unlike keyguardWatch,
        // which treats null as locked.
        boolean wanted = Prefs.enabled(this) && Prefs.screenOnLight(this)
                && !items.isEmpty() && !suppressed()
                && km != null && km.isKeyguardLocked();
        Dbg.log("overlay", "lockedScreenOnLightWanted=" + wanted + " " + state());
        return wanted;
    }

    private boolean suppressed() {
        Calendar c = Calendar.getInstance();
        // Minute of day in local time, e.g. 22:30 gives 22*60+30 = 1350, which is handed to
        // Prefs.inNightWindow.
        int nowMin = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
        return Prefs.inNightWindow(this, nowMin);
    }

    private void armRelockWatch() {
        // relockWatch measures its 1500 ms grace from this start; re-arming restarts both the
        // clock and the poll.
        relockWatchStart = SystemClock.elapsedRealtime();
        h.removeCallbacks(relockWatch);
        h.postDelayed(relockWatch, 300);
    }

    /**
     * The single unlock handler (USER_PRESENT and the keyguard watch both end here).
     */
    private void handleUnlock(String via) {
        Dbg.log("overlay", "handleUnlock via=" + via + " " + state());
        // An unlock implies the screen is on, even if no SCREEN_ON was seen.
        screenOn = true;
        lastUserPresentAt = SystemClock.elapsedRealtime();
        awakeLateOffs = 0;       // user is present -> reset the awake-panel strikes
        awakeBackoffUntil = 0;   // user is present -> the awake-panel rate limit is moot
        // A waiting burst is dropped. The next screen-off lights only if relight-on-relock is on
        // or a fresh item arrives.
        burstPending = false;
        stopBurst(false, "unlock:" + via);
        // Sent whatever canvasShown says, unlike stopBurst, which sends HIDE only when it believes
        // the canvas is up.
        sendLocal("com.dravatix.applications.aod.HIDE");
        if (Prefs.clearOnUnlock(this)) {
            Dbg.log("overlay", "handleUnlock: clearOnUnlock -> CLEAR");
            sendLocal("com.dravatix.applications.aod.CLEAR");
        }
    }

    private void onItemsChanged() {
        Dbg.log("overlay", "onItemsChanged " + state());
        if (testMode) {
            // A real notification wins over the 6 s demo.
            Dbg.log("overlay", "items: real notification supersedes test mode");
            testMode = false;
        }
        if (!Prefs.enabled(this)) {
            Dbg.log("overlay", "items: disabled -> stop");
            stopBurst(false, "masterOff-items");
            return;
        }
        if (items.isEmpty()) {   // last notification dismissed
            Dbg.log("overlay", "items: empty (all dismissed)");
            burstPending = false;
            // endBurst rather than stopBurst, so a burst that ended over a dark surface also
            // closes the canvas and relocks.
            if (lightActive) endBurst("itemsEmpty");
            return;
        }
        // Freshness looks only at the newest key. Example: lastBurstKey "a" with items [a, b] is
        // not fresh; items [c, a] is fresh.
        String newestKey = items.get(0).key;
        boolean fresh = !newestKey.equals(lastBurstKey);
        Dbg.log("overlay", "items: newest=" + newestKey + " lastBurst=" + lastBurstKey
                + " fresh=" + fresh + " effScreenOff=" + effectiveScreenOff());
        if (effectiveScreenOff()) {
            // Lights for a fresh newest item, or for any item while nothing is lit. The aodLight
            // switch and night suppression block both cases.
            if (Prefs.aodLight(this) && !suppressed() && (fresh || !lightActive)) {
                Dbg.log("overlay", "items: screen-off branch -> startBurst");
                startBurst(Prefs.timeoutSec(this) * 1000L, true);
            } else {
                // Same notification updated: repaint only, never relight.
                Dbg.log("overlay", "items: screen-off branch skipped (aodLight=" + Prefs.aodLight(this)
                        + " suppressed=" + suppressed() + " fresh=" + fresh + " lightActive=" + lightActive + ")");
                if (lightActive) {
                    Dbg.log("overlay", "items: already lit -> refresh icons");
                    applyAppearance();
                }
            }
            return;
        }
        // Screen ON.
        if (fresh) {
            // Over a locked screen a fresh item lights the ring at once, without a canvas.
            if (Prefs.screenOnLight(this) && km != null && km.isKeyguardLocked() && !suppressed()) {
                // Screen-on lock model: no canvas over the lock screen.
                Dbg.log("overlay", "items: screen-on locked branch -> startBurst");
                startBurst(Prefs.timeoutSec(this) * 1000L, false);
            } else {
                // Unlocked: the note waits for the next screen-off.
                Dbg.log("overlay", "items: screen-on unlocked -> burstPending=true");
                // onScreenOff picks this flag up after the next screen-off and starts the burst.
                burstPending = true;
            }
        } else if (lightActive) {
            Dbg.log("overlay", "items: same notification updated -> refresh appearance");
            applyAppearance();   // updated icon (e.g. different counter), ring keeps running
        }
    }

    private void onScreenOff() {
        Dbg.log("overlay", "onScreenOff (delayed eval) " + state());
        if (!Prefs.enabled(this) || !Prefs.aodLight(this)) {
            Dbg.log("overlay", "onScreenOff: disabled or aodLight off");
            return;
        }
        if (items.isEmpty() || suppressed()) {
            Dbg.log("overlay", "onScreenOff: no items or night-suppressed");
            return;
        }
        // A burst starts on screen-off only if one is already lit, one is pending, or
        // relight-on-relock is enabled; items alone are not enough.
        if (lightActive || burstPending || Prefs.relightRelock(this)) {
            // Keyguard still looks unlocked shortly after an unlock: wait for the relock
            // (relockWatch decides); otherwise start the burst right away.
            boolean kmLocked = km == null || km.isKeyguardLocked();
            long sinceUnlockMs = SystemClock.elapsedRealtime() - lastUserPresentAt;
            if (!kmLocked && sinceUnlockMs < 1500) {
                Dbg.log("overlay", "onScreenOff: keyguard lagging after recent unlock -> wait for relock");
                // The pending flag is consumed here, because relockWatch does not check it.
                burstPending = false;
                armRelockWatch();
                return;
            }
            Dbg.log("overlay", "onScreenOff: -> startBurst (lightActive=" + lightActive
                    + " pending=" + burstPending + " relight=" + Prefs.relightRelock(this) + ")");
            burstPending = false;
            startBurst(Prefs.timeoutSec(this) * 1000L, true);
        } else {
            Dbg.log("overlay", "onScreenOff: no relight condition met");
        }
    }

    /** Re-checks whether a burst should run after settings, items or state changed. */
    private void reevaluate() {
        Dbg.log("overlay", "reevaluate " + state());
        // Blocked states end a running burst through endBurst, so a burst over a dark surface also
        // relocks.
        if (!Prefs.enabled(this) || suppressed() || items.isEmpty()) {
            Dbg.log("overlay", "reevaluate: blocked (enabled/suppressed/items)");
            if (lightActive) endBurst("reeval-blocked");
            return;
        }
        // Over a dark surface a burst starts only if none is lit; a running burst is left
        // untouched.
        if (effectiveScreenOff()) {
            if (Prefs.aodLight(this) && !lightActive) {
                Dbg.log("overlay", "reevaluate: screen-off -> startBurst");
                startBurst(Prefs.timeoutSec(this) * 1000L, true);
            }
        } else {
            // With the screen on, only a locked keyguard can get a ring from here.
            if (km != null && km.isKeyguardLocked()) {
                if (Prefs.screenOnLight(this)) {
                    if (!lightActive) {
                        Dbg.log("overlay", "reevaluate: screen-on locked -> startBurst");
                        startBurst(Prefs.timeoutSec(this) * 1000L, false);
                    }
                } else if (lightActive && !testMode) {
                    Dbg.log("overlay", "reevaluate: screenOnLight off -> stop");
                    stopBurst(false, "reeval-screenOnLightOff");
                }
            } else {
                Dbg.log("overlay", "reevaluate: screen-on unlocked -> no action");
            }
        }
    }

    // === burst lifecycle ======================================================================

    /**
     * @param launchCanvas only the screen-off paths may trigger the canvas
     */
    private void startBurst(long durationMs, boolean launchCanvas) {
        Dbg.log("overlay", "startBurst req dur=" + durationMs + " allowCanvas=" + launchCanvas + " " + state());
        // Every refusal returns before any state changes, so a refused call leaves a running burst
        // and its timers intact.
        if (view == null || !viewAdded) {
            Dbg.log("overlay", "startBurst REFUSED: no window");
            return;
        }
        // Backstop: real notifications never relight an awake unlocked panel.
        // Test demos stay exempt.
        if (!testMode && awakeUnlocked()) {
            Dbg.log("overlay", "startBurst REFUSED: awake+unlocked backstop");
            return;
        }
        // The light burst is portrait-only.
        try {
            // Any rotation other than ROTATION_0, e.g. ROTATION_90, refuses the burst.
            @SuppressWarnings("deprecation")
            int rot = wm.getDefaultDisplay().getRotation();
            if (rot != Surface.ROTATION_0) {
                Dbg.log("overlay", "startBurst REFUSED: landscape");
                return;
            }
        } catch (Exception ignored) {
            // No rotation info: draw instead of refusing.
        }
        // Starting again first removes the previous burst's alarms, end timer and posted chains
        // before new ones are armed.
        cancelTimers();
        awakeTried = false;   // a fresh burst earns a fresh wake attempt
        // Used only for the log line at the end; applyAppearance works out the same color itself.
        int color = testMode ? testColor : (items.isEmpty() ? Prefs.color(this) : items.get(0).color);
        // Test demos never set lastBurstKey, so the next real item still counts as fresh.
        if (!testMode && !items.isEmpty()) lastBurstKey = items.get(0).key;
        applyAppearance();
        refreshGeometry();
        view.setVisibility(View.VISIBLE);
        view.start();
        lightActive = true;
        // Re-baseline the unlock model.
        lastKmLocked = km == null || km.isKeyguardLocked();
        kmUnlockedSeen = 0;
        armKeyguardWatch();

        // Animated bursts keep the draw lock for the whole burst, static ones only briefly.
        boolean animated = animated();
        // Example: a 30000 ms animated burst holds the draw lock for 34000 ms. A static burst
        // holds it for 1500 ms, and briefDraw covers its later redraws.
        long drawLockMs = animated ? 4000L + durationMs : 1500L;
        burstEndsAt = SystemClock.elapsedRealtime() + durationMs;
        // Static bursts ride exact alarms when allowed, otherwise Handler timers with a CPU lock.
        timersViaAlarm = !animated && canExactAlarms();
        Dbg.log("overlay", "timers: path=" + (animated ? "animated" : "static")
                + " via=" + (timersViaAlarm ? "alarm" : "handler")
                + " exactAlarms=" + canExactAlarms()
                + " cpuLock=" + (needsCpuLock() ? "needed" : "none"));
        if (drawCapable && drawLock != null) {
            try { drawLock.acquire(drawLockMs); } catch (Exception ignored) {}
        }

        boolean allowCanvas = canvasWanted();
        // The canvas launches only from screen-off callers, only with the fallback toggle on, only
        // with no canvas up and only with the screen off. launchCanvas may still skip it during a
        // backoff.
        if (launchCanvas && allowCanvas && !canvasShown && !screenOn) {
            Dbg.log("overlay", "startBurst -> launchCanvas (fallback=" + Prefs.canvasFallback(this)
                    + " awakePanel=" + Prefs.awakePanel(this) + ")");
            launchCanvas();
        } else if (launchCanvas) {
            Dbg.log("overlay", "startBurst canvas skipped: wanted=" + allowCanvas
                    + " canvasShown=" + canvasShown + " screenOn=" + screenOn);
        }

        if (timersViaAlarm && !setAlarm(ACTION_ALARM_END, REQ_ALARM_END, durationMs)) {
            // Alarm failed: fall back to the CPU-held Handler path.
            timersViaAlarm = false;
        }
        // The CountDownTimer is armed in both modes. Whichever fires first ends the burst, and the
        // later one finds lightActive false or was cancelled by stopBurst.
        armEndTimer(durationMs);
        armShift();
        armNextClock();
        // syncCpuLock runs after timersViaAlarm is final, because the lock decision depends on it.
        // syncOverlay then shows the window and sets the blackout.
        syncCpuLock();
        syncOverlay();
        Dbg.log("overlay", "burst STARTED dur=" + durationMs + " canvas=" + launchCanvas
                + " color=#" + Integer.toHexString(color) + " " + state());
    }

    private void armEndTimer(long durationMs) {
        // Interval mode ticks every second to toggle the ring. Otherwise the tick period is at
        // least the whole duration, e.g. 30000 ms for a 30 s burst.
        long tickMs = Prefs.interval(this) ? 1000 : Math.max(1000, durationMs);
        timeoutTimer = new CountDownTimer(durationMs, tickMs) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Interval mode: toggle the ring on/off per on/off cycle
                if (!Prefs.interval(overlayservice.this)) return;
                long onMs = Prefs.intervalOnSec(overlayservice.this) * 1000L;
                long offMs = Prefs.intervalOffSec(overlayservice.this) * 1000L;
                long cycle = onMs + offMs;
                // With both settings at 0 the cycle is zero and the modulo below cannot run, so
                // the tick does nothing.
                if (cycle <= 0) return;
                // Example: on 5 s and off 10 s give a 15000 ms cycle. At 17000 ms elapsed, 17000 %
                // 15000 = 2000 < 5000, so the ring shows; at 22000 ms, 7000 >= 5000, so it hides.
                long elapsed = durationMs - millisUntilFinished;
                boolean shouldBeOn = (elapsed % cycle) < onMs;
                if (shouldBeOn && !view.isRunning()) {
                    Dbg.log("overlay", "interval -> visible");
                    view.setVisibility(View.VISIBLE);
                    view.start();
                } else if (!shouldBeOn && view.isRunning()) {
                    Dbg.log("overlay", "interval -> hidden");
                    view.stop();
                    view.setVisibility(View.GONE);
                }
            }
            @Override
            public void onFinish() {
                Dbg.log("overlay", "burst timeout finished");
                endBurst("timeout");
            }
        }.start();
    }

    private void endBurst(String reason) {
        if (!lightActive) {
            Dbg.log("overlay", "endBurst reason=" + reason + " ignored: no burst");
            return;
        }
        // Read before stopBurst, which releases the awake panel and so changes effectiveScreenOff.
        boolean wasOff = effectiveScreenOff();
        boolean wasTest = testMode;
        Dbg.log("overlay", "endBurst reason=" + reason + " wasOff=" + wasOff
                + " wasTest=" + wasTest + " " + state());
        stopBurst(false, "endBurst:" + reason);
        testMode = false;
        // Only a real burst that ended over a dark surface closes the canvas and relocks; a demo
        // or a burst over the lit lock screen just stops.
        if (wasOff && !wasTest) {
            Dbg.log("overlay", "endBurst -> HIDE + lockScreen");
            sendLocal("com.dravatix.applications.aod.HIDE");
            lockScreen();
        }
    }

    private void stopBurst(boolean keepCanvas, String reason) {
        Dbg.log("overlay", "stopBurst reason=" + reason + " keepCanvas=" + keepCanvas + " " + state());
        // Can be called with no burst running; each step then does nothing or releases what is not
        // held.
        h.removeCallbacks(screenOnRecheck);
        cancelTimers();
        lightActive = false;
        // testMode ends with any burst end path.
        if (testMode) {
            Dbg.log("overlay", "test mode cleared by stopBurst (" + reason + ")");
            testMode = false;
        }
        if (view != null) {
            view.stop();
            view.clearIcons();   // the next burst must never inherit stale icons
        }
        releaseAwakePanel(false);   // the awake panel must not outlive its burst
        // stop() schedules one final draw -> pair it with a short draw wake lock.
        briefDraw(800);
        // Runs after lightActive is cleared and the awake flag is gone, so the window hides unless
        // the screen is off. Its syncCpuLock releases the partial lock when it was marked held.
        syncOverlay();
        release(partialLock);
        cpuLockHeld = false;
        release(drawLock);
        // HIDE goes out only when the canvas is believed to be up and the caller did not ask to
        // keep it.
        if (!keepCanvas && canvasShown) {
            Dbg.log("overlay", "stopBurst -> send HIDE (canvas shown)");
            sendLocal("com.dravatix.applications.aod.HIDE");
        }
    }

    private void cancelTimers() {
        // Cancels all three alarms and every Handler chain, including the keyguard and relock
        // polls, so no tick from an earlier burst fires.
        cancelAlarms();
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }
        h.removeCallbacks(shiftRunnable);
        h.removeCallbacks(clockRunnable);
        h.removeCallbacks(keyguardWatch);
        h.removeCallbacks(relockWatch);
    }

    // === burn-in shift + clock ================================================================

    // Burn-in shift timer: moves the drawing to the next SHIFTS slot.
    private final Runnable shiftRunnable = new Runnable() {
        @Override public void run() { driftStep(); }
    };

    private void driftStep() {
        if (!lightActive || view == null) return;   // burst ended -> stale alarm, ignore
        if (pinned()) return;                       // fixed position, nothing to move
        // Each step moves one slot and schedules the next, forming a chain that cancelTimers or
        // armShift breaks.
        applyShift();
        armNextShift();
    }

    private void armNextShift() {
        h.removeCallbacks(shiftRunnable);
        long intervalMs = shiftIntervalMs();
        // If the alarm cannot be set, this step falls back to the Handler even in alarm mode.
        if (timersViaAlarm && setAlarm(ACTION_ALARM_DRIFT, REQ_ALARM_DRIFT, intervalMs)) return;
        h.postDelayed(shiftRunnable, intervalMs);
    }

    private long shiftIntervalMs() {
        // Minutes to milliseconds, e.g. 3 min gives 180000 ms.
        return Prefs.iconShiftMin(this) * 60000L;
    }

    private final Runnable clockRunnable = new Runnable() {
        @Override public void run() { clockStep(); }
    };

    private void clockStep() {
        if (!lightActive || view == null) return;   // burst ended -> stale alarm, ignore
        // Static bursts take a short draw lock for this single redraw.
        briefDraw(800);
        view.refreshClock();
        armNextClock();
    }

    private void armNextClock() {
        h.removeCallbacks(clockRunnable);
        cancelAlarm(ACTION_ALARM_CLOCK, REQ_ALARM_CLOCK);      // stale schedule must never fire
        if (!lightActive || view == null) return;
        if (!"icons".equals(Prefs.style(this))) return;        // clock only in the icons style
        // ClockMath.nextRefreshMs gives the delay to the next due refresh for the clock mode. Zero
        // or less schedules nothing.
        long delayMs = ClockMath.nextRefreshMs(Prefs.clockMode(this), System.currentTimeMillis());
        if (delayMs <= 0) return;
        Dbg.log("overlay", "clock: next refresh in " + delayMs / 1000 + "s");
        if (timersViaAlarm && setAlarm(ACTION_ALARM_CLOCK, REQ_ALARM_CLOCK, delayMs)) return;
        h.postDelayed(clockRunnable, delayMs);
    }

    // Fixed position: icons style with the burn-in shift turned off.
    private boolean pinned() {
        return "icons".equals(Prefs.style(this)) && !Prefs.iconShift(this);
    }

    private void applyShift() {
        // Cycles through slots 0..4, wrapping from 4 to 0. Example: slot 2 at density 2.75 gives
        // dx = -1*2.75 = -2.75 px and dy = 2*2.75 = 5.5 px.
        shiftIndex = (shiftIndex + 1) % SHIFTS.length;
        float density = getResources().getDisplayMetrics().density;
        float dx = SHIFTS[shiftIndex][0] * density;
        float dy = SHIFTS[shiftIndex][1] * density;
        if (view != null) {
            briefDraw(800);
            view.setShift(dx, dy);
        }
        Dbg.log("overlay", "burn-in shift slot=" + shiftIndex + " dx=" + (int) dx + " dy=" + (int) dy
                + " (next in " + Prefs.iconShiftMin(this) + " min)");
    }

    private void armShift() {
        h.removeCallbacks(shiftRunnable);
        cancelAlarm(ACTION_ALARM_DRIFT, REQ_ALARM_DRIFT);      // stale drift alarm must never fire
        if (pinned()) {
            shiftIndex = -1;   // applyShift pre-increments -> slot 0
            applyShift();
            return;            // no chain
        }
        // Unpinned: move to the next slot at once, then start the chain.
        applyShift();
        armNextShift();
    }

    // === display-stay / CPU ===========================================================

    /**
     * "awakePanel" mode: while a burst runs outside the canvas, keep the panel awake via
     * FLAG_KEEP_SCREEN_ON on the overlay window, with one wake request per panel session
     * and a backoff after the panel went off.
     */
    private void syncAwakePanel() {
        long nowMs = SystemClock.elapsedRealtime();
        // Also false behind the canvas and during a backoff. Because lightActive is required, the
        // panel is held only during a burst.
        boolean want = lightActive && Prefs.awakePanel(this) && !canvasShown
                && nowMs >= awakeBackoffUntil;   // burst only: never a permanent night display
        // The window flag changes only when the wanted state changes.
        if (want != awakeHeld) {
            awakeHeld = want;
            applyAwakeFlag(want);
            Dbg.log("overlay", "awake panel: " + (want ? "HOLDING display awake" : "released")
                    + " backoffLeft=" + Math.max(0, awakeBackoffUntil - nowMs) + "ms");
        }
        // awakeTried limits the wake lock to one acquire per session. startBurst and an immediate
        // release reset it.
        if (want && !awakeTried) {
            awakeTried = true;
            awakeAttemptAt = nowMs;
            try { wakeBridge.acquire(1500); } catch (Exception ignored) {}
            Dbg.log("overlay", "awake panel: one wake request sent");
        }
    }

    private void applyAwakeFlag(boolean held) {
        if (view == null || !viewAdded) return;
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) view.getLayoutParams();
        if (lp == null) return;
        int want = held
                ? (lp.flags | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                : (lp.flags & ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // updateViewLayout is skipped when the flag already has the wanted value.
        if (want == lp.flags) return;
        lp.flags = want;
        try {
            wm.updateViewLayout(view, lp);
        } catch (Exception e) {
            Log.w(TAG, "awake flag: " + e);
        }
    }

    // immediate=true: the panel just went dark. Off within 12 s of the wake request counts
    // as a ROM refusal (120 s pause); later offs count as power key presses (20 s pause,
    // 120 s from the third press on).
    private void releaseAwakePanel(boolean immediate) {
        if (immediate && awakeHeld) {
            long nowMs = SystemClock.elapsedRealtime();
            long lifeMs = nowMs - awakeAttemptAt;
            // Example: wake request at t=0 and panel off at t=5000 count as a refusal, giving a
            // 120 s pause. Late offs give 20 s the first and second time and 120 s the third time.
            boolean refused = lifeMs < 12_000;
            long backoffMs = 120_000;
            if (refused) {
                awakeLateOffs = 0;
            } else if (++awakeLateOffs < 3) {
                backoffMs = 20_000;
            }
            awakeBackoffUntil = nowMs + backoffMs;
            awakeTried = false;   // after the backoff the next burst tries again
            Dbg.log("overlay", "awake panel off after " + lifeMs + "ms -> pause "
                    + (backoffMs / 1000) + "s (" + (refused ? "ROM refused" : "power key")
                    + ", presses=" + awakeLateOffs + ")");
        }
        // Whatever the cause, the flag is cleared; only the immediate path updates the backoff.
        awakeHeld = false;
        applyAwakeFlag(false);
    }

    /**
     * This one test sets the draw-lock length, the timer path and the CPU-lock need, and decides
     * whether briefDraw does anything.
     */
    private boolean animated() {
        return Prefs.interval(this) || !"icons".equals(Prefs.style(this));
    }

    private boolean canExactAlarms() {
        // Below API 31 no permission check is made. From 31 the AlarmManager is asked, and any
        // failure counts as not allowed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true;
        try {
            AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            return am != null && am.canScheduleExactAlarms();
        } catch (Throwable t) {
            return false;
        }
    }

    private PendingIntent alarmIntent(String action, int reqCode) {
        Intent i = new Intent(action);
        // The explicit package keeps the broadcast inside this app. The same action and request
        // code give a matching PendingIntent, which is how cancelAlarm finds the one that setAlarm
        // used.
        i.setPackage(getPackageName());
        return PendingIntent.getBroadcast(this, reqCode, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private boolean setAlarm(String action, int reqCode, long delayMs) {
        try {
            AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            // The delay is relative to elapsed realtime, so wall-clock changes do not move these
            // alarms. A false return sends callers to the Handler path.
            if (am == null) return false;
            // Allow-while-idle: the alarm also fires in Doze.
            am.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + delayMs, alarmIntent(action, reqCode));
            return true;
        } catch (Exception e) {
            Log.w(TAG, "alarm " + action + ": " + e);
            return false;
        }
    }

    private void cancelAlarm(String action, int reqCode) {
        try {
            AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            if (am != null) am.cancel(alarmIntent(action, reqCode));
        } catch (Exception ignored) {}
    }

    private void cancelAlarms() {
        cancelAlarm(ACTION_ALARM_END, REQ_ALARM_END);
        cancelAlarm(ACTION_ALARM_DRIFT, REQ_ALARM_DRIFT);
        cancelAlarm(ACTION_ALARM_CLOCK, REQ_ALARM_CLOCK);
    }

    // Short CPU wake for a tick handler.
    private void briefCpu(long ms) {
        try {
            // A timed acquire, so the lock releases itself after ms without an explicit release.
            if (briefLock != null) briefLock.acquire(ms);
        } catch (Exception ignored) {}
    }

    // Short draw wake lock around a static redraw; animated bursts hold it for the whole burst.
    private void briefDraw(long ms) {
        if (animated()) return;   // burst lock covers the whole burst already
        try {
            // Does nothing on devices where the startup probe failed.
            if (drawCapable && drawLock != null) drawLock.acquire(ms);
        } catch (Exception ignored) {}
    }

    // 300 ms keyguard poll while a burst is up.
    private void armKeyguardWatch() {
        // With no burst there is no poll, because keyguardWatch would stop on its first run
        // anyway.
        if (!lightActive) return;
        h.removeCallbacks(keyguardWatch);
        h.postDelayed(keyguardWatch, 300);
    }

    private void syncCpuLock() {
        boolean shouldHold = lightActive && needsCpuLock();
        // Acts when the wanted state changes, and while held a call stretches the lock to the
        // current burst end; it is not reference counted, so acquiring again only resets it.
        if (!shouldHold && !cpuLockHeld) return;
        cpuLockHeld = shouldHold;
        if (shouldHold) {
            // Upper bound = rest of the burst + slack.
            long remaining = Math.max(2000, burstEndsAt - SystemClock.elapsedRealtime() + 4000);
            try { partialLock.acquire(remaining); } catch (Exception ignored) {}
        } else {
            release(partialLock);
        }
        Dbg.log("overlay", "cpu lock " + (shouldHold ? "HELD" : "released")
                + " animated=" + animated() + " dark=" + effectiveScreenOff()
                + " alarms=" + timersViaAlarm);
    }

    private boolean needsCpuLock() {
        if (animated()) return true;              // animation ticks on a Handler: CPU must stay alive
        if (!effectiveScreenOff()) return false;  // screen on -> no lock needed
        return !timersViaAlarm;                   // static dark burst: lock only without alarms
    }

    private void syncOverlay() {
        if (view == null || !viewAdded) return;
        syncAwakePanel();   // panel on/off co-determines the backdrop below
        view.setBlackoutFull(Prefs.blackoutFull(this));
        // Three outcomes. A dark surface gets a visible black backdrop, with the ring drawn only
        // during a burst. A lit screen without a burst gets a hidden, cleared window. A lit screen
        // with a burst gets the visible ring.
        boolean off = effectiveScreenOff();
        Dbg.log("overlay", "syncOverlay blackout=" + off + " lightActive=" + lightActive);
        view.setBlackout(off);
        if (off) {
            view.setVisibility(View.VISIBLE);       // must be visible to fill the panel black
            if (!lightActive) {
                view.stop();
                view.clearIcons();
            }
        } else if (!lightActive) {
            view.stop();
            view.clearIcons();
            view.setVisibility(View.GONE);
        } else {
            view.setVisibility(View.VISIBLE);
        }
        // Runs last, because the visibility and awake state just applied feed needsCpuLock.
        syncCpuLock();
    }

    private void applyAppearance() {
        if (view == null) return;
        // The same color rule as startBurst: the test color, else the newest item's color, else
        // the configured default.
        int color = testMode ? testColor : (items.isEmpty() ? Prefs.color(this) : items.get(0).color);
        // The stroke setting is in dp, e.g. 3 dp at density 2.0 gives 6 px.
        float strokePx = Prefs.strokeDp(this) * getResources().getDisplayMetrics().density;
        briefDraw(800);
        view.configure(Prefs.style(this), Prefs.anim(this), color,
                Prefs.eco(this),
                Prefs.speedMs(this), strokePx, Prefs.dotX(this));
        // Visibility is stored as a percentage, e.g. 40 becomes 0.4.
        view.setElementVisibility(Prefs.visibility(this) / 100f);
        syncIcons();
    }

    @SuppressWarnings("unchecked")
    private static HashMap<String, Integer> readAppNumbers(Intent intent) {
        // Any other type, or a read failure, gives an empty map. The unchecked cast does not
        // verify the key or value types.
        try {
            Object obj = intent.getSerializableExtra("app_numbers");
            if (obj instanceof HashMap) return (HashMap<String, Integer>) obj;
        } catch (Exception ignored) {}
        return new HashMap<>();
    }

    // Per-app icons: the first item per package supplies the icon; counts are summed per package.
    private void syncIcons() {
        if (view == null) return;
        view.setClock(ClockLayout.from(this));
        // Other styles and an empty real list draw no icons, while a test demo draws one sample
        // entry.
        if (!"icons".equals(Prefs.style(this)) || (!testMode && items.isEmpty())) {
            view.clearIcons();
            return;
        }
        IconLayout layout = IconLayout.from(this);
        layout.overUi = testMode;
        LinkedHashMap<String, Integer> order = new LinkedHashMap<>();        // pkg -> notification count
        LinkedHashMap<String, Integer> seen = new LinkedHashMap<>();         // pkg -> own number
        LinkedHashMap<String, NotificationItem> first = new LinkedHashMap<>();
        boolean fromApp = Prefs.iconCountFromApp(this);
        boolean addMode = Prefs.iconCountAdd(this);
        if (testMode) {
            // The demo shows this app's icon with 2 notifications and an own number of 0. first
            // stays empty, so the app icon fallback is used.
            order.put(getPackageName(), 2);
            seen.put(getPackageName(), 0);
        } else for (NotificationItem it : items) {
            // Battery events and items without a package produce no icon and no count.
            if (it.batteryEvent || it.pkg == null || it.pkg.isEmpty()) continue;
            // LinkedHashMap keeps first-appearance order, so icon order follows the items list and
            // the earliest item of a package supplies its icon.
            if (!first.containsKey(it.pkg)) first.put(it.pkg, it);
            Integer total = order.get(it.pkg);
            // Example: items from packages a, b, a give order {a=2, b=1}.
            order.put(it.pkg, (total == null ? 0 : total) + 1);
            // Notification's own number, merged per package (sum or max).
            Integer mergedOwn = seen.get(it.pkg);
            // Negative numbers count as 0. IconMath.mergeOwn combines them per package according
            // to the sum-or-max setting.
            int own = Math.max(0, it.number);
            if (mergedOwn == null) seen.put(it.pkg, own);
            else seen.put(it.pkg, IconMath.mergeOwn(mergedOwn, own, addMode));
        }
        String tint = Prefs.iconTint(this);
        boolean fromNotification = Prefs.iconFromNotification(this);
        ArrayList<Bitmap> bitmaps = new ArrayList<>();
        ArrayList<Integer> counts = new ArrayList<>();
        StringBuilder logCounts = new StringBuilder();
        // which package got which symbol color, for the log
        StringBuilder logColors = new StringBuilder();
        for (Map.Entry<String, Integer> e : order.entrySet()) {
            String pkg = e.getKey();
            NotificationItem it = first.get(pkg);
            Bitmap bmp = null;
            if (fromNotification && it != null && it.iconRes != 0) {
                int color = iconColorFor(pkg, it);
                bmp = AppIconCache.getNotificationIcon(this, pkg, it.iconRes,
                        tint, layout.sizePx, color);
                if (bmp != null) {
                    if (logColors.length() > 0) logColors.append(',');
                    logColors.append(pkg).append('=')
                            .append(String.format("#%08X", color));
                }
            }
            // no notification icon -> the app icon as fallback
            if (bmp == null) bmp = AppIconCache.get(this, pkg, tint, layout.sizePx);
            if (bmp == null) continue;   // no icon -> no item, no count
            bitmaps.add(bmp);
            // Counts and bitmaps are added together, after packages with no icon were skipped, so
            // the two lists stay aligned by index.
            counts.add(shownCount(pkg, e.getValue(), seen.get(pkg), fromApp));
            if (logCounts.length() > 0) logCounts.append(',');
            logCounts.append(e.getValue()).append('/').append(seen.get(pkg));   // notifications / own
            // Stops at layout.maxIcons; later packages are neither drawn nor counted.
            if (bitmaps.size() >= layout.maxIcons) break;
        }
        int[] countArr = new int[counts.size()];
        for (int i = 0; i < countArr.length; i++) countArr[i] = counts.get(i);
        briefDraw(1200);
        view.setIcons(bitmaps, countArr, layout);
        Dbg.log("overlay", "icons: apps=" + order.size() + " drawn=" + bitmaps.size()
                + " tint=" + tint + " iconSrc=" + (fromNotification ? "notification" : "app")
                + " px=" + layout.sizePx + " plate=" + layout.plate + " shift=" + Prefs.iconShift(this)
                + " counts=" + counts + " src=" + (fromApp ? "app" : "notifications")
                + (addMode ? "+sum" : "+max") + " notif/own=[" + logCounts + "]"
                + " summary=" + appNumbers
                + (logColors.length() > 0 ? " symbolColors=[" + logColors + "]" : "")
                + " layout[" + layout + "]");
    }

    /**
     * Symbol color for one app icon: the per-app setting wins, then a usable
     * notification accent, then the notification color (or the default color).
     */
    private int iconColorFor(String pkg, NotificationItem item) {
        int override = Prefs.appColor(this, pkg);
        // A stored 0 means no per-app color is set.
        if (override != 0) return override;
        if (item != null && usableAccent(item.accent)) return item.accent;
        return item != null ? item.color : Prefs.color(this);
    }

    private static boolean usableAccent(int argb) {
        // Accepts only nearly opaque colors (alpha 250 or more) with saturation at least 0.15 and
        // value at least 0.12. Example: an opaque color with saturation 0.1 is rejected and the
        // notification color is used.
        if (Color.alpha(argb) < 250) return false;
        float[] hsv = new float[3];
        Color.colorToHSV(argb, hsv);
        return hsv[1] >= 0.15f && hsv[2] >= 0.12f;
    }

    private int shownCount(String pkg, int total, Integer ownRaw, boolean fromApp) {
        Integer appN = appNumbers.get(pkg);
        // Passes the notification total, the merged own number and the app-supplied number, each
        // defaulting to 0, to IconMath.shownCount, which decides the displayed count.
        return IconMath.shownCount(total, ownRaw == null ? 0 : ownRaw,
                appN != null ? appN : 0, fromApp);
    }

    private void refreshGeometry() {
        if (view == null) return;
        // The camera cutout rectangle and the real screen size from CutoutLocator are handed to
        // the view together.
        Rect rect = CutoutLocator.cameraRect(this);
        Point size = CutoutLocator.realSize(this);
        briefDraw(800);
        view.setGeometry(rect, size);
        view.setBlackoutFull(Prefs.blackoutFull(this));
    }

    private int displayState() {
        int state = Display.STATE_ON;   // fail safe = assume lit
        try {
            Display d = ((DisplayManager) getSystemService(Context.DISPLAY_SERVICE)).getDisplay(Display.DEFAULT_DISPLAY);
            if (d != null) state = d.getState();
        } catch (Exception ignored) {}
        return state;
    }

    // The fallback canvas only exists while its toggle is on.
    private boolean canvasWanted() {
        return Prefs.canvasFallback(this);
    }

    private void launchCanvas() {
        long nowMs = SystemClock.elapsedRealtime();
        // During a backoff nothing is sent and canvasLaunchAt keeps its old value.
        if (nowMs < canvasBackoffUntil) {
            Dbg.log("overlay", "launchCanvas skipped: backoff " + (canvasBackoffUntil - nowMs) + "ms");
            return;
        }
        // Recorded before sending, so AOD_GONE and SCREEN_ON can measure the time since this
        // launch.
        canvasLaunchAt = nowMs;
        try {
            Intent intent = new Intent(this, AodScreenActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            // Fixed request code 1, so each launch updates and reuses the same PendingIntent.
            PendingIntent pi = PendingIntent.getActivity(
                    this, 1, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            pi.send();
            Dbg.log("overlay", "launchCanvas: PendingIntent.send()");
        } catch (Exception e) {
            Log.w(TAG, "canvas launch failed: " + e);
        }
    }

    private void lockScreen() {
        long nowMs = SystemClock.elapsedRealtime();
        // Example: a lock at t=5000 ms blocks any other until t=6200 ms.
        if (nowMs - lastLockAt < LOCK_GUARD_MS) {
            Dbg.log("overlay", "lockScreen: guarded (too soon)");
            return;
        }
        // lastLockAt also feeds the power-key check in the screen-off receiver.
        lastLockAt = nowMs;
        Dbg.log("overlay", "lockScreen: GLOBAL_ACTION_LOCK_SCREEN");
        try {
            // An accessibility global action that locks the device as the power key does.
            performGlobalAction(GLOBAL_ACTION_LOCK_SCREEN);
        } catch (Exception e) {
            Log.w(TAG, "lockScreen: " + e);
        }
    }

    private void sendLocal(String action) {
        Intent i = new Intent(action);
        // A package-restricted broadcast reaches this app's receivers, including this service's
        // own command receiver, e.g. REEVAL from bootstrap.
        i.setPackage(getPackageName());
        sendBroadcast(i);
    }

    private static void release(PowerManager.WakeLock wl) {
        try {
            // Releases only a held lock, so an already released or timed-out lock is left alone.
            if (wl != null && wl.isHeld()) wl.release();
        } catch (Exception ignored) {}
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Dbg.log("overlay", "pref changed: " + key);
        // Turning the master switch off stops the burst, closes the canvas and has the service
        // disable itself. Turning it on needs no action here.
        if ("enabled".equals(key)) {
            if (!Prefs.enabled(this)) {
                stopBurst(false, "masterOff-pref");
                sendLocal("com.dravatix.applications.aod.HIDE");
                try { disableSelf(); } catch (Exception ignored) {}
            }
            return;
        }
        if ("night".equals(key)
                || "night_start".equals(key)
                || "night_end".equals(key)) {
            // Night-window edits go through REEVAL, which ends or starts bursts for the new
            // window.
            sendLocal("com.dravatix.applications.aod.REEVAL");
        }
        if ("aod_visibility".equals(key) && view != null) {
            view.setElementVisibility(Prefs.visibility(this) / 100f);
        }
        if ("awake_panel".equals(key) && canvasWanted() && !screenOn && !canvasShown && lightActive) {
            // A burst is running behind a dark panel: bring the canvas up for it.
            Dbg.log("overlay", "awake panel wanted -> canvas needed now");
            launchCanvas();
        }

        if ("blackout_full".equals(key)) {
            Dbg.log("overlay", "blackout extent changed: full=" + Prefs.blackoutFull(this));
            refreshGeometry();   // also calls setBlackoutFull
            syncOverlay();
        }
        // Style and icon_ keys rebuild the appearance at once. A running burst also restarts its
        // drift chain, which in pinned mode resets to slot 0 and stops.
        if ("style".equals(key) || (key != null && key.startsWith("icon_"))) {
            applyAppearance();
            refreshGeometry();
            if (lightActive) armShift();   // pinned mode: drop a running drift chain too
        }
        // clock_ keys lay out the clock again and reschedule its refresh.
        if (key != null && key.startsWith("clock_")) {
            if (view != null) view.setClock(ClockLayout.from(this));
            if (lightActive) armNextClock();
        }
        if (("canvas_fallback".equals(key) || "awake_panel".equals(key)) && !canvasWanted() && canvasShown) {
            // Mode turned off -> canvas closes immediately
            Dbg.log("overlay", "awake canvas no longer wanted -> HIDE (panel may doze)");
            sendLocal("com.dravatix.applications.aod.HIDE");
        }
        // Debounced appearance refresh for a running burst; cutout keys go through geometryRefresh.
        if (lightActive && key != null && !key.startsWith("cutout_")) {
            h.removeCallbacks(appearanceRefresh);
            // 60 ms debounce: several preference writes within that time collapse into one
            // refresh.
            h.postDelayed(appearanceRefresh, 60);
        }
        // Debounced geometry refresh for cutout keys.
        if (key != null && key.startsWith("cutout_")) {
            h.removeCallbacks(geometryRefresh);
            h.postDelayed(geometryRefresh, 60);
        }
    }

    /**
     * Debounced target for cutout_ keys. Unlike appearanceRefresh it runs even when no burst is
     * active.
     */
    private final Runnable geometryRefresh = new Runnable() {
        @Override public void run() { refreshGeometry(); }
    };
}
