package com.synoza.appdialog;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;

import androidx.work.Data;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.synoza.util.NotificationHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Runs in a JVM of its own (surefire reuseForks=false): WorkManager is set up once a process, by the app. */
@RunWith(RobolectricTestRunner.class)
public class ReminderCancelTest {

    @Test
    public void aCancelledReminderPostsNothingAndTheDailyOneIsEnqueued() throws Exception {
        NotificationHandler.scheduleReminder(1000, new Data.Builder().putString("title", "Gone").putLong("id", 7).build(), "cancel-me");
        NotificationHandler.cancelReminder("cancel-me");
        assertTrue(TestSupport.await(() -> uncheckedWork("cancel-me").stream().anyMatch(work -> work.getState() == WorkInfo.State.CANCELLED)));
        NotificationManager notifications = (NotificationManager) TestSupport.app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertFalse(TestSupport.await(3000, () -> shadowOf(notifications).size() > 0));

        NotificationHandler.scheduleDailyReminder(0, null, "daily");
        assertTrue(TestSupport.await(() -> uncheckedWork(NotificationHandler.class.getName()).size() == 2));
    }

    static List<WorkInfo> uncheckedWork(String tag) {
        try {
            return WorkManager.getInstance(TestSupport.app()).getWorkInfosByTag(tag).get();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
