/*
 * Schedules local reminder notifications through WorkManager and shows them when the work runs.
 * The static schedule methods enqueue this Worker with a delay, a tag and input Data, to run
 * either once or every day, and cancelReminder removes all work under a tag. When WorkManager runs
 * the work, doWork reads the title, text, landing page and id from the Data. sendNotification then
 * posts a notification that opens WebViewActivity with that landing page.
 */
package com.synoza.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.synoza.appdialog.R;
import com.synoza.appdialog.WebViewActivity;

import java.util.concurrent.TimeUnit;

/**
 * Custom Class for Notification Handling.
 *
 */
@SuppressWarnings("CanBeFinal")
public class NotificationHandler extends Worker {
    /**
     * WorkManager calls this with the enqueued request's parameters; app code does not construct
     * it directly.
     */
    public NotificationHandler(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * Schedule a reminder notification.
     *
     * @param tag      Tag
     */
    public static void scheduleReminder(final long duration, final Data data, final String tag) {
        // duration is the delay in milliseconds before the single run. data must use the
        // Config.EXTRA_* keys that doWork reads.
        final OneTimeWorkRequest notificationWork =
                new OneTimeWorkRequest.Builder(NotificationHandler.class)
                        .setInitialDelay(duration, TimeUnit.MILLISECONDS)
                        .addTag(tag)       // Store the Tag
                        .setInputData(data)   // Set the input data for the notification - Title, text, landingpage
                        .build();
        final WorkManager instance = WorkManager.getInstance();
        instance.enqueue(notificationWork);
    }

    /**
     * Schedule a reminder notification.
     *
     * @param tag      Tag
     */
    public static void scheduleDailyReminder(final long duration, final Data data, final String tag) {
        // The request repeats every day after the first delay, and WorkManager keeps rescheduling
        // it until cancelReminder is called with the same tag.
        PeriodicWorkRequest mRequest = new PeriodicWorkRequest.Builder(NotificationHandler.class, 1, TimeUnit.DAYS)
                .setInitialDelay(duration, TimeUnit.MILLISECONDS)
                .addTag(tag)
                .setInputData(data)
                .build();
        WorkManager.getInstance().enqueue(mRequest);
    }

    /**
     * Cancel a sheduled reminder notification.
     *
     * @param tag Tag
     */
    public static void cancelReminder(final String tag) {
        // Cancel Alarm using Tag
        final WorkManager instance = WorkManager.getInstance();
        // This cancels one-time and daily requests alike, because both scheduling methods tag
        // their request with the tag passed in.
        instance.cancelAllWorkByTag(tag);
    }

    @Override
    public Result doWork() {

        final String title = getInputData().getString(Config.EXTRA_TITLE);
        final String text = getInputData().getString(Config.EXTRA_TEXT);
        final String landingpage = getInputData().getString(Config.EXTRA_LANDINGPAGE);
        // The id is stored as a long and cast to int. A missing id reads as 0, so all such
        // notifications share id 0 and each one replaces the one before it.
        final int id = (int) getInputData().getLong(Config.EXTRA_ID, 0);

        sendNotification(title, text, landingpage, id);

        // Success is always reported, so WorkManager never retries a run.
        return Result.success();
    }

    /**
     * Puts the message from the notification into a notification.
     *
     * @param title       Title
     * @param text        Message
     * @param landingpage Landingpage
     */
    private void sendNotification(final String title, final String text, final String landingpage, final int id) {

        final Intent intent = new Intent(getApplicationContext(), WebViewActivity.class);
        // The two flags are distinct bits, so adding them equals OR-ing them. NEW_TASK is needed
        // because the activity is started from a non-activity context. CLEAR_TOP brings an
        // existing WebViewActivity to the top and clears any activities above it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK + Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(Config.EXTRA_ID, id);
        intent.putExtra(Config.BUNDLE_LANDINGPAGE, landingpage);
        intent.putExtra(Config.BUNDLE_LANDINGPAGE_FG, landingpage);
        // RequestCodes
        final int requestcode = (int) (System.currentTimeMillis() & 0xfffffffL);
        final PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(),
                requestcode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        final NotificationManager notificationManager =
                (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

        // Create Notification Channel on Android O and higher
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // The channel id "default" must match the one passed to the builder below. Creating a
            // channel that already exists leaves it unchanged, so doing this on every run is
            // harmless.
            @SuppressWarnings("SpellCheckingInspection") final NotificationChannel channel = new NotificationChannel("default",
                    "Default", NotificationManager.IMPORTANCE_DEFAULT);

            assert notificationManager != null;
            notificationManager.createNotificationChannel(channel);
        }

        // getIdentifier returns 0 when no noti_icon mipmap exists, and then R.mipmap.icon is used
        // instead.
        final int smallIconID = getApplicationContext().getResources().getIdentifier("noti_icon", "mipmap", getApplicationContext().getPackageName());
        final int defaultIcon = R.mipmap.icon;
        final NotificationCompat.Builder notification = new NotificationCompat.Builder(getApplicationContext(), "default")
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(pendingIntent)
                .setSmallIcon(smallIconID > 0 ? smallIconID : defaultIcon)
                .setAutoCancel(true);

        // set Color on SDK 21 and higher
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            //noinspection deprecation
            notification.setColor(getApplicationContext().getResources().getColor(R.color.gray_dark));
        }

        if (notificationManager != null) {
            // Posting with an id that is already showing replaces that notification instead of
            // adding a new one.
            notificationManager.notify(id, notification.build());
        }

    }

}
