/*
 * Handles Firebase Cloud Messaging traffic: incoming messages are applied to the running app first
 * and may then become a system notification, and refreshed tokens are stored in the application
 * and posted to a sync server. onMessageReceived reads the data payload once and queues script
 * runs, page loads and alerts onto the UI thread through the AppdialogApplication instance. It
 * then decides whether the notification payload is shown, passing it to sendNotification. The
 * server URL in onNewToken defaults to a fixed address and is replaced by the one in ServerXMLInfo
 * when all four parts of that address are non-empty.
 */
package com.synoza.appdialog.fcm;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.synoza.appdialog.AppdialogApplication;
import com.synoza.appdialog.R;
import com.synoza.appdialog.WebViewActivity;
import com.synoza.util.JSONParser;
import com.synoza.util.NotificationID;
import com.synoza.util.OperationFileHelper;
import com.synoza.util.ServerXMLInfo;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.mozilla.gecko.util.ThreadUtils;

public class AppFcmListenerService extends FirebaseMessagingService  {
    /**
     * Built from the runtime class name, so a subclass logs under its own name.
     */
    private final String LOG_TAG = getClass().getName();

    /**
     * Fixed notification IDs; notifyID_1 is the one used for collapsible messages, so each such
     * message replaces the previous one instead of stacking.
     */
    public final static int notifyID_0 = 9005;
    public final static int notifyID_1 = 9001;
    public final static int notifyID_2 = 9002;
    public final static int notifyID_3 = 9003;
    public final static int notifyID_4 = 9004;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        String from = remoteMessage.getFrom();
        Map<String, String> data = remoteMessage.getData();
        RemoteMessage.Notification notification = remoteMessage.getNotification();

        // Every key is read up front with a null guard so later code can test the strings alone;
        // absent keys give null.
        String landingPage = data != null ? data.get("landingPage") : null;
        String landingPageFG = data != null ? data.get("landingPageFG") : null;
        String script = data != null ? data.get("script") : null;
        String scriptFG = data != null ? data.get("scriptFG") : null;
        String alertType = data != null ? data.get("alert") : null;
        String alertTypeFG = data != null ? data.get("alertFG") : null;
        String sound = data != null ? data.get("sound") : null;
        String dataMessage = data != null ? data.get("message") : null;
        String dataTitle = data != null ? data.get("title") : null;
        String suppressNotification = data != null ? data.get("suppressNotification") : null;


        if(data!=null) {
            // The cast assumes the manifest declares AppdialogApplication; each UI action below is
            // skipped if it returns null.
            final AppdialogApplication appdialogApplication = (AppdialogApplication) getApplication();
            if (appdialogApplication != null) {
                // A foreground script wins over the plain one: at most one of the two is
                // evaluated, and an empty string counts as absent.
                if (scriptFG!=null && !scriptFG.equals("")) {
                    ThreadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            appdialogApplication.evaluateJavascript(scriptFG, null);
                        }
                    });

                } else if (script!=null && !script.equals("")) {
                    ThreadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            appdialogApplication.evaluateJavascript(script, null);
                        }
                    });

                }
                // Only the foreground landing page is loaded in-app; the plain landingPage is kept
                // solely for the notification's tap intent.
                if (landingPageFG!=null && !landingPageFG.equals("")) {
                    ThreadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            appdialogApplication.loadPage(landingPageFG);
                        }
                    });

                }
                if (dataMessage != null && !dataMessage.equals("")) {
                    // The message is shown in-app only while a WebViewActivity exists; otherwise
                    // the suppress flag is cleared so the system notification below is posted
                    // instead.
                    if (appdialogApplication.hasWebViewActivity()) {
                        // alertFG takes priority over alert; a null type or "alert" opens a
                        // dialog, "toast" shows a long toast of title and message, and any other
                        // value shows nothing in-app.
                        String alertTypeFinal = alertTypeFG!=null?alertTypeFG:alertType;
                        if (alertTypeFinal==null || (alertTypeFinal!=null && alertTypeFinal.equals("alert")) ) {
                            ThreadUtils.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    appdialogApplication.showAlert(dataMessage, dataTitle);
                                }
                            });
                        } else if (alertTypeFinal!=null && alertTypeFinal.equals("toast")) {
                            ThreadUtils.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    appdialogApplication.showToast(dataTitle+"\n"+dataMessage, Toast.LENGTH_LONG);
                                }
                            });
                        }
                    } else {
                        // Clearing the flag overrides a sender's "true", so a message the app
                        // cannot display is never silently dropped.
                        suppressNotification = "";
                    }
                }
            }
        }

        // Only a payload that carries a notification part is posted, and only when
        // suppressNotification is not exactly "true".
        if(notification!=null &&
                (suppressNotification==null || (suppressNotification!=null && !suppressNotification.equals("true"))) ) {
            String title = notification.getTitle();
            String message = notification.getBody();
            String collapseKey = remoteMessage.getCollapseKey();

            Log.d(LOG_TAG, "From: " + from);
            Log.d(LOG_TAG, "Message: " + message);
            Log.d(LOG_TAG, "title: " + title);
            Log.d(LOG_TAG, "collapseKey: " + collapseKey);
            Log.d(LOG_TAG, "landingPage: " + landingPage);

            // Topic messages post nothing here; only direct messages reach sendNotification.
            if (from.startsWith("/topics/")) {
                // message received from some topic.
            } else {
                // normal downstream message.
                sendNotification(message, title, collapseKey != null ? notifyID_1 : NotificationID.getID(), landingPage, script, alertType, sound);
            }
        }

    }

    /**
     * Builds a notification whose tap opens WebViewActivity with the message fields as extras;
     * sound is not passed as an extra and only selects the default sound.
     */
    private void sendNotification(String msg, String title, int notifyID, String landingPage, String script, String alertType, String sound) {

        Intent resultIntent = new Intent(this, WebViewActivity.class);

        Bundle bundle = new Bundle();
        bundle.putString("message", msg);
        bundle.putString("title", title);
        bundle.putString("landingPage", landingPage);
        bundle.putString("script", script);
        bundle.putString("alert", alertType);

        // NEW_TASK is required to start an activity from a service context; CLEAR_TOP reuses an
        // existing WebViewActivity and drops activities above it.
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // a unique action keeps each notification's PendingIntent distinct
        resultIntent.setAction(Long.toString(System.currentTimeMillis()));
        resultIntent.putExtras(bundle);

        // Masking with 0xfffffff keeps the low 28 bits, giving a non-negative request code from 0
        // to 268435455 that differs between notifications posted at different milliseconds.
        int requestcode = (int) (System.currentTimeMillis() & 0xfffffff);

        // FLAG_IMMUTABLE is required for PendingIntents on recent Android versions; UPDATE_CURRENT
        // refreshes extras if a matching intent already exists.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(this, requestcode,
                resultIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Android 8 and later show a notification only on a channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists is a no-op for its importance, so calling
            // this for every notification is harmless.
            mNotificationManager.createNotificationChannel(new NotificationChannel("default", "Default", NotificationManager.IMPORTANCE_DEFAULT));
        }
        int defaults = 0;
        // Lights and vibration are always on; sound is added only for the exact value "default",
        // so any other sound value gives a silent notification.
        defaults = defaults | Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE;
        if(sound!=null && sound.equals("default")) defaults = defaults | Notification.DEFAULT_SOUND;

        NotificationCompat.Builder mNotifyBuilder = new NotificationCompat.Builder(this, "default")
                .setContentTitle(title).setContentText(msg).setDefaults(defaults) // requires VIBRATE permission
                .setAutoCancel(true)
                .setSmallIcon(getNotificationSmallIcon());

        mNotifyBuilder.setContentIntent(resultPendingIntent);

        mNotificationManager.notify(notifyID, mNotifyBuilder.build());
    }


    /**
     * The small icon is resolved by resource name so an app can supply its own "noti_icon" mipmap
     * without code changes.
     */
    private int getNotificationSmallIcon() {

        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int iconLoliPop = getApplicationContext().getResources().getIdentifier("noti_icon", "mipmap", getApplicationContext().getPackageName());
            int icon = R.mipmap.icon;

            // getIdentifier returns 0 when no such resource exists, which falls back to the
            // bundled R.mipmap.icon.
            return iconLoliPop>0 ? iconLoliPop : icon;

        } else {
            return R.drawable.ic_noti_circle_lollipop;
        }
    }

    /**
     * True only when a process named after this package runs with foreground importance; a null
     * process list is treated as background.
     */
    public boolean isAppOnForeground() {
        ActivityManager activityManager = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        String packageName = getApplicationContext().getPackageName();
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses == null) {
            Log.d(LOG_TAG, "app runs in background");
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess != null && appProcess.processName != null
                    && appProcess.processName.equals(packageName) && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                Log.d(LOG_TAG, "app runs in foreground");
                return true;
            }
        }
        return false;
    }

    /**
     * Called when FCM issues a new token; the token is stored before any network call so the app
     * has it even if registration fails.
     */
    @Override
    public void onNewToken(String token) {
        Log.d(LOG_TAG, "Refreshed FCM token: " + token);
        final AppdialogApplication appdialogApplication = (AppdialogApplication) getApplication();
        if (appdialogApplication != null) {

            // Save the token in the application
            appdialogApplication.setTokenFCM(token);

            // Register the token with the app server
            JSONParser jsonParser = new JSONParser();
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("token", token);
            Log.d(LOG_TAG, "regId: " + token);
            // The app identifier sent to the server is fixed to "demoapp" for every request.
            params.put("app", "demoapp");
            OperationFileHelper helper = new OperationFileHelper(AppFcmListenerService.this);
            String ServerRequestUrl = "https://sync.vendor.example/app/app.php";
            ServerXMLInfo xmlinfo = ServerXMLInfo.read(AppFcmListenerService.this, helper.getFileFolder());
            if (xmlinfo != null && xmlinfo.getServerProtocol() != null && !xmlinfo.getServerProtocol().equals("") && xmlinfo.getServerName() != null && !xmlinfo.getServerName().equals("") && xmlinfo.getServerPath() != null && !xmlinfo.getServerPath().equals("") && xmlinfo.getServerFile() != null && !xmlinfo.getServerFile().equals("")) {
                ServerRequestUrl = xmlinfo.getServerProtocol() + xmlinfo.getServerName() + xmlinfo.getServerPath() + xmlinfo.getServerFile();
            }
            String ServerShareUrl = ServerRequestUrl+"?action=fcm&method=share";
            // attach uuid
            if(xmlinfo!=null && xmlinfo.getUuid()!=null) params.put("uuid", xmlinfo.getUuid());

            String json = "";
            try {
                // On failure json stays "", so the log below reports 0 characters instead of
                // throwing.
                json = jsonParser.makeHttpRequest(ServerShareUrl, "POST", params);
            } catch (Exception e) {
                Log.w(LOG_TAG, "The JSON call to store reg id failed");
                e.printStackTrace();
            }
            Log.d(LOG_TAG, "response from server: " + json.length() + " characters");
        }
    }

}
