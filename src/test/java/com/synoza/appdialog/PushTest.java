/*
 * Robolectric tests of the push message service AppFcmListenerService and of FcmRegisterManager,
 * run against the TestSupport server with settings that hold the uuid device-1. receive builds a
 * RemoteMessage the way Firebase delivers it and idles the main looper, so work posted by the
 * service runs before the assertions. The tests cover data handled by an open web view screen,
 * posted notifications and their tap intent, notifications that are held back, token sharing, and
 * switching push on or off.
 */
package com.synoza.appdialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;
import com.synoza.appdialog.fcm.AppFcmListenerService;
import com.synoza.appdialog.fcm.FcmRegisterManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @Rule
    public TestSupport.Server stub = new TestSupport.Server();
    private AppFcmListenerService service;

    @Before
    public void startService() throws Exception {
        // Settings are written before the service is created, so both the service and the app see
        // the server port and the uuid.
        TestSupport.writeSettings(stub.server.getPort(), "<uuid>device-1</uuid>");
        service = Robolectric.setupService(AppFcmListenerService.class);
    }

    /**
     * The gcm.n.* keys form the notification part, with title Hello and body World.
     */
    private static final String[] NOTIFICATION = {"gcm.n.e", "1", "gcm.n.title", "Hello", "gcm.n.body", "World"};

    /** Delivers a message as Firebase does: key/value pairs, gcm.n.* for the notification part. */
    private void receive(String[] notification, String... data) {
        Bundle bundle = new Bundle();
        bundle.putString("from", "sender-1");
        // Data pairs are put after the notification pairs, so a data key such as from replaces the
        // earlier value.
        for (String[] pairs : new String[][] {notification, data}) {
            for (int i = 0; i < pairs.length; i += 2) {
                bundle.putString(pairs[i], pairs[i + 1]);
            }
        }
        service.onMessageReceived(new RemoteMessage(bundle));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private NotificationManager notifications() {
        return (NotificationManager) TestSupport.app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void dataRunsInTheOpenWebApp() {
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class).setup().get();
        ShadowWebView webView = shadowOf(TestSupport.webView(web));
        // With a web view screen open, the FG keys win over the plain ones: fg() runs rather than
        // bg(), news.html from the files folder is loaded, and the message shows as an alert.
        receive(new String[0], "scriptFG", "fg()", "script", "bg()", "landingPageFG", "news.html", "message", "Hi", "title", "T");
        assertEquals("fg()", webView.getLastEvaluatedJavascript());
        assertEquals("file://" + new File(TestSupport.filesFolder(), "news.html").getAbsolutePath(), webView.getLastLoadedUrl());
        assertEquals("Hi", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // Without scriptFG the plain script runs, and alertFG set to toast shows the title and the
        // message, joined by a newline, as a toast.
        receive(new String[0], "script", "bg()", "message", "Hey", "title", "T", "alertFG", "toast");
        assertEquals("bg()", webView.getLastEvaluatedJavascript());
        assertEquals("T\nHey", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aNotificationIsPostedAndItsTapOpensTheWebApp() {
        receive(NOTIFICATION, "landingPage", "news.html", "script", "go()", "alert", "alert", "collapse_key", "k");
        Notification notification = shadowOf(notifications()).getNotification(AppFcmListenerService.notifyID_1);
        assertEquals("Hello", shadowOf(notification).getContentTitle().toString());
        assertEquals("World", shadowOf(notification).getContentText().toString());
        assertNotNull(notifications().getNotificationChannel(notification.getChannelId()));
        // The tap intent must be immutable, and the notification must use a channel that exists.
        assertTrue(shadowOf(notification.contentIntent).isImmutable());

        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, tap).setup().get();
        ShadowWebView webView = shadowOf(TestSupport.webView(web));
        assertEquals("file://" + new File(TestSupport.filesFolder(), "news.html").getAbsolutePath(), webView.getLastLoadedUrl());
        // The script of the tap intent is held until the page reports that it has finished
        // loading, so onPageFinished is called by hand to run it.
        webView.getWebViewClient().onPageFinished(TestSupport.webView(web), webView.getLastLoadedUrl());
        assertEquals("go()", webView.getLastEvaluatedJavascript());
        // The notification body becomes the alert message on the opened screen.
        assertEquals("World", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void suppressedAndTopicNotificationsAreNotPosted() {
        Robolectric.buildActivity(WebViewActivity.class).setup();
        // A message marked suppressNotification and a message sent from a topic post nothing; an
        // ordinary message then posts exactly one notification.
        receive(NOTIFICATION, "suppressNotification", "true");
        receive(NOTIFICATION, "from", "/topics/news");
        assertEquals(0, shadowOf(notifications()).size());
        receive(NOTIFICATION);
        assertEquals(1, shadowOf(notifications()).size());
    }

    @Test
    public void aNewTokenIsKeptAndSharedWithTheServer() {
        // A new token is reported to the server with method share and the uuid from the settings,
        // and the server then lists it as active.
        service.onNewToken("token-1");
        assertEquals("active", stub.server.tokens.get("token-1"));
        assertEquals("share", stub.server.requests.get(0).get("method"));
        assertEquals("device-1", stub.server.requests.get(0).get("uuid"));
    }

    @Test
    public void pushIsSwitchedOnTheServerAndTheStateKeptOnSuccess() {
        Context context = TestSupport.app();
        // Push starts switched on; after a successful switch-off the server reports the token as
        // inactive and the stored state follows.
        assertTrue(FcmRegisterManager.getFcmState(context));
        service.onNewToken("token-1");
        assertEquals("success", FcmRegisterManager.setActiveState(false, context, "device-1", "token-1"));
        assertEquals("inactive", FcmRegisterManager.getActiveState(context, "device-1", "token-1"));
        assertFalse(FcmRegisterManager.getFcmState(context));

        // A failed call, here for a token the server does not know, returns the server's answer
        // and leaves the stored state unchanged.
        assertEquals("unknown token", FcmRegisterManager.setActiveState(true, context, "device-1", "token-2"));
        assertFalse(FcmRegisterManager.getFcmState(context));
        // With no token, the active state is null.
        assertNull(FcmRegisterManager.getActiveState(context, "device-1", null));
        assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> log.msg.contains("<gcm>"))); // answers stay out of the log
    }
}
