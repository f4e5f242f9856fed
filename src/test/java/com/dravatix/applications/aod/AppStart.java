/*
 * Runs one startup pass and writes screenshots. It creates the notification observer and overlay
 * services and calls their connect hooks directly, idles the main looper, opens MainActivity,
 * follows its app-list button into AppPickerActivity, and renders each window to a PNG. NATIVE
 * graphics mode makes the drawing produce real pixels.
 */
package com.dravatix.applications.aod;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start under Robolectric (README: mvn -B test -Dtest=AppStart): binds the two services
 * as Android would, opens the launcher activity and the app picker, and saves a picture of each
 * screen under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart
{
    @Test
    public void start() throws Exception
    {
        notificationobserver observer = Robolectric.buildService(notificationobserver.class).create().get();
        // The host's Do Not Disturb is off, as on a phone by default.
        observer.requestInterruptionFilter(android.app.NotificationManager.INTERRUPTION_FILTER_ALL);
        observer.onListenerConnected();
        Robolectric.buildService(overlayservice.class).create().get().onServiceConnected();
        // One second of looper time lets the work posted by the two connect hooks run before any
        // activity starts.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        save(main, "screen-main.png");
        main.findViewById(R.id.btn_select_apps).performClick();
        // The intent the button started is reused, so the picker opens with whatever extras
        // MainActivity set.
        Intent picker = org.robolectric.Shadows.shadowOf(main).getNextStartedActivity();
        Activity apps = Robolectric.buildActivity(AppPickerActivity.class, picker).setup().get();
        // The sleep gives the picker's background load time to finish before the looper delivers
        // its result.
        Thread.sleep(500);
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        save(apps, "screen-app-picker.png");
    }

    private static void save(Activity a, String name) throws Exception
    {
        ShadowLooper.idleMainLooper();
        View root = a.getWindow().getDecorView();
        // The decor view is laid out at the bitmap's 1080 by 2340 pixel size, so the picture does
        // not depend on the emulated display.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                     View.MeasureSpec.makeMeasureSpec(2340, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 2340);
        Bitmap bm = Bitmap.createBitmap(1080, 2340, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bm));
        // target must already exist, as it does after a Maven build; otherwise opening the stream
        // throws.
        File out = new File("target", name);
        try (FileOutputStream os = new FileOutputStream(out))
        {
            bm.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("saved " + out.getAbsolutePath());
    }
}
