package com.synoza.appdialog;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command (start.sh), not a test: points the app's settings at the sync server
 * on port -Dsync.port, launches SplashScreenActivity until the web app shows, and prints what the
 * splash shows and the page that the web app loads.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        TestSupport.writeSettings(Integer.getInteger("sync.port"), "");
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        TextView info = (TextView) splash.findViewById(R.id.info);
        String[] shown = {""};
        boolean opened = TestSupport.await(() -> {
            if (!info.getText().toString().equals(shown[0])) {
                shown[0] = info.getText().toString();
                System.out.println("splash shows: " + shown[0]);
            }
            return shadowOf(splash).peekNextStartedActivity() != null;
        });
        if (!opened) {
            System.out.println("splash: touch to start");
            long now = SystemClock.uptimeMillis();
            splash.findViewById(R.id.splashscreen).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
            TestSupport.await(() -> shadowOf(splash).peekNextStartedActivity() != null);
        }
        Intent intent = shadowOf(splash).getNextStartedActivity();
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        System.out.println("web app loads: " + shadowOf(TestSupport.webView(web)).getLastLoadedUrl());
    }
}
