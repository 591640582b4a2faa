/*
 * Checks end to end that a reminder scheduled with a 3000 ms delay posts a notification under the
 * id from its data (42), on channel "default", with the data's title and text and an immutable
 * content intent. It then opens that intent in WebViewActivity and expects the data's landing page
 * to load from the app's files folder.
 */
package com.synoza.appdialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import androidx.work.Data;

import com.synoza.util.NotificationHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** Runs in a JVM of its own (surefire reuseForks=false): WorkManager is set up once a process, by the app. */
@RunWith(RobolectricTestRunner.class)
public class ReminderTest {

    @Test
    public void aReminderPostsItsNotificationAfterTheDelayAndItsTapOpensTheLandingPage() throws Exception {
        Data data = new Data.Builder().putString("title", "Reminder").putString("text", "Open the app")
                .putString("landingpage", "news.html").putLong("id", 42).build();
        NotificationHandler.scheduleReminder(3000, data, "reminder");
        NotificationManager notifications = (NotificationManager) TestSupport.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Taken just after scheduling, so the measured time can only be shorter than the real
        // delay, which makes the 3000 ms lower bound a strict check.
        long scheduled = System.currentTimeMillis();
        assertTrue(TestSupport.await(() -> shadowOf(notifications).getNotification(42) != null));
        assertTrue(System.currentTimeMillis() - scheduled >= 3000);

        Notification notification = shadowOf(notifications).getNotification(42);
        assertEquals("default", notification.getChannelId());
        assertTrue(shadowOf(notification.contentIntent).isImmutable());
        assertEquals("Reminder", shadowOf(notification).getContentTitle().toString());
        assertEquals("Open the app", shadowOf(notification).getContentText().toString());
        // The saved intent is what the PendingIntent would launch, so building WebViewActivity
        // from it stands for the user's tap.
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, shadowOf(notification.contentIntent).getSavedIntent()).setup().get();
        assertEquals("file://" + new File(TestSupport.filesFolder(), "news.html").getAbsolutePath(), shadowOf(TestSupport.webView(web)).getLastLoadedUrl());
    }
}
