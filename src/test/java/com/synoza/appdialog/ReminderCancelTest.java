/*
 * Checks that a reminder cancelled by its tag ends up CANCELLED in WorkManager and posts nothing,
 * and that a daily reminder is kept as periodic work with a one-day interval and its input data.
 * Both halves schedule through NotificationHandler and then poll WorkManager by tag through
 * uncheckedWork, while TestSupport.await runs the main looper so queued work can progress.
 */
package com.synoza.appdialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;

import androidx.work.Data;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.model.WorkSpec;

import com.synoza.util.NotificationHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** Runs in a JVM of its own (surefire reuseForks=false): WorkManager is set up once a process, by the app. */
@RunWith(RobolectricTestRunner.class)
public class ReminderCancelTest {

    @Test
    public void aCancelledReminderPostsNothingAndTheDailyOneIsEnqueued() throws Exception {
        NotificationHandler.scheduleReminder(1000, new Data.Builder().putString("title", "Gone").putLong("id", 7).build(), "cancel-me");
        NotificationHandler.cancelReminder("cancel-me");
        // The check looks for the CANCELLED state among the work for the tag rather than for no
        // work at all, because cancelled work is still listed under its tag.
        assertTrue(TestSupport.await(() -> uncheckedWork("cancel-me").stream().anyMatch(work -> work.getState() == WorkInfo.State.CANCELLED)));
        NotificationManager notifications = (NotificationManager) TestSupport.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // assertFalse on await only passes after the whole 3000 ms go by without any notification,
        // three times the 1000 ms delay the cancelled reminder had.
        assertFalse(TestSupport.await(3000, () -> shadowOf(notifications).size() > 0));

        NotificationHandler.scheduleDailyReminder(0, new Data.Builder().putString("title", "Daily").build(), "daily");
        assertTrue(TestSupport.await(() -> uncheckedWork("daily").size() == 1));
        String id = uncheckedWork("daily").get(0).getId().toString();
        // the database is read off the main thread
        WorkSpec daily = Executors.newSingleThreadExecutor().submit(() -> WorkManagerImpl.getInstance(TestSupport.app()).getWorkDatabase().workSpecDao().getWorkSpec(id)).get();
        // The interval is held in milliseconds, so one day is 86,400,000.
        assertEquals(TimeUnit.DAYS.toMillis(1), daily.intervalDuration);
        assertEquals("Daily", daily.input.getString("title"));
    }

    /**
     * Wraps the checked exceptions of the future's get in an IllegalStateException so the method
     * can be called inside BooleanSupplier lambdas, which cannot throw checked exceptions.
     */
    static List<WorkInfo> uncheckedWork(String tag) {
        try {
            return WorkManager.getInstance(TestSupport.app()).getWorkInfosByTag(tag).get();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
