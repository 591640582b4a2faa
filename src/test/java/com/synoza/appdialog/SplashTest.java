/*
 * Drives SplashScreenActivity against the local sync server that the rule sets up afresh for each
 * test, with the app's info.xml pointing at it. The tests cover failed syncs and their messages,
 * the uuid the server assigns, relaunch while the web app runs, back, splash art from assets, and
 * the storage permission rationale and answer. The helper methods launch the splash and wait with
 * TestSupport.await, which runs the main looper while the start-up works. They then read the
 * intent the splash started from its shadow, peeking while polling and taking it once it is there.
 */
package com.synoza.appdialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.synoza.util.Config;
import com.synoza.util.ServerXMLInfo;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {

    /**
     * Each test gets a new server with an empty request list and an empty served folder. The rule
     * stops the server and deletes the folder afterwards, so a test that stops the server early
     * still ends cleanly.
     */
    @Rule
    public TestSupport.Server stub = new TestSupport.Server();

    /** Launches the splash and gives the intent that it opens the web app with. */
    private Intent launchUntilWebApp() throws Exception {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // peekNextStartedActivity leaves the intent queued, so polling does not consume it before
        // the next line takes it.
        assertTrue(TestSupport.await(() -> shadowOf(splash).peekNextStartedActivity() != null));
        return shadowOf(splash).getNextStartedActivity();
    }

    /** Launches the splash, waits for the message, touches the splash and gives the started web app's URL. */
    private String failedSyncThenTouch(String message) throws Exception {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        TextView info = (TextView) splash.findViewById(R.id.info);
        // The info text is passed as the failure message, so a failing run shows what the splash
        // actually displayed.
        assertTrue(info.getText().toString(), TestSupport.await(() -> info.getText().toString().equals(message)));
        // No activity may have started yet: after a failed sync the splash waits for a touch
        // instead of opening the web app itself.
        assertTrue(shadowOf(splash).peekNextStartedActivity() == null);
        long now = SystemClock.uptimeMillis();
        // A single ACTION_DOWN at (1,1), with down time and event time equal, is the whole touch;
        // no ACTION_UP is sent.
        splash.findViewById(R.id.splashscreen).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertTrue(TestSupport.await(() -> shadowOf(splash).peekNextStartedActivity() != null));
        ActivityController<WebViewActivity> web = Robolectric.buildActivity(WebViewActivity.class, shadowOf(splash).getNextStartedActivity()).setup();
        String url = shadowOf(TestSupport.webView(web.get())).getLastLoadedUrl();
        // Ends the web activity's lifecycle so the next call within the same test starts from a
        // fresh splash.
        web.pause().stop().destroy();
        return url;
    }

    @Test
    public void failedSyncShowsTheMessageAndATouchOpensTheShippedContent() throws Exception {
        String index = "file://" + new File(TestSupport.filesFolder(), "index.html").getAbsolutePath();
        // With "apps=other" the server knows only the app id "other", so sync answers with the
        // error "Unknown app " followed by the app's id, here digiproof.
        Files.write(stub.served.toPath().resolve("server.properties"), "apps=other\n".getBytes());
        assertEquals(index, failedSyncThenTouch("Unknown app digiproof"));
        // The files folder still holds the content shipped with the app, so the failed sync
        // changed nothing there.
        assertTrue(new String(Files.readAllBytes(new File(TestSupport.filesFolder(), "index.html").toPath())).contains("shipped with the app"));

        // With server.properties gone, every app id is accepted. A directory whose name ends in
        // ".zip" counts as the newest update and is named in "path", but the file request for it
        // gets a 404 because it is not a regular file.
        Files.delete(stub.served.toPath().resolve("server.properties"));
        assertTrue(new File(stub.served, "gone.zip").mkdir()); // named by the sync, no file to send
        assertEquals(index, failedSyncThenTouch("The update was not found on the server"));

        // With the socket closed the connection is refused, which the splash reports as having no
        // connection.
        stub.server.stop();
        assertEquals(index, failedSyncThenTouch("No connection to the server"));
    }

    @Test
    public void theAssignedUuidIsSentWithEveryLaterRequestAfterARestart() throws Exception {
        TestSupport.zip(new File(stub.served, "update.zip"), "index.html", "<h1>new</h1>");
        launchUntilWebApp();
        // A random UUID has 36 characters: 32 hex digits and 4 hyphens.
        String uuid = ServerXMLInfo.read(null, TestSupport.filesFolder()).getUuid();
        assertEquals(36, uuid.length());
        // Request 0 is the first sync, sent with an empty uuid. Request 1 is the download that
        // follows it, which already carries the assigned uuid.
        assertEquals("", stub.server.requests.get(0).get("uuid"));
        assertEquals(uuid, stub.server.requests.get(1).get("uuid"));

        TestSupport.zip(new File(stub.served, "update2.zip"), "index.html", "<h1>newer</h1>");
        // Sync dates have one-second resolution (yyyy-MM-dd HH:mm:ss). Moving the modification
        // time 5 s ahead keeps update2.zip newer than a last-sync time taken in the same second,
        // and newer than update.zip.
        assertTrue(new File(stub.served, "update2.zip").setLastModified(System.currentTimeMillis() + 5000));
        launchUntilWebApp(); // a new start-up reads the settings again
        // Each start-up makes two requests, a sync and a file download, so two launches give four.
        assertEquals(4, stub.server.requests.size());
        for (Map<String, String> request : stub.server.requests.subList(2, 4)) {
            assertEquals(uuid, request.get("uuid"));
        }
        assertEquals("update2.zip", stub.server.requests.get(3).get("name"));
    }

    @Test
    public void relaunchBringsTheWebAppToTheFrontWithoutASecondStartup() throws Exception {
        ActivityController<SplashScreenActivity> splash = Robolectric.buildActivity(SplashScreenActivity.class).setup();
        // Stopping and starting the splash before the web app is up must not begin a second
        // start-up.
        splash.stop().start(); // back from the background before the web app is there
        assertTrue(TestSupport.await(() -> shadowOf(splash.get()).peekNextStartedActivity() != null));
        Robolectric.buildActivity(WebViewActivity.class, shadowOf(splash.get()).getNextStartedActivity()).setup();
        int requests = stub.server.requests.size();
        // No update zip is served, so one start-up makes just its sync request. More than one
        // request within 500 ms would mean the restart synced again.
        assertFalse(TestSupport.await(500, () -> stub.server.requests.size() > 1));

        SplashScreenActivity again = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // The intent is read right after setup without waiting: when the web app already exists,
        // the splash starts it at once.
        Intent front = shadowOf(again).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), front.getComponent().getClassName());
        assertTrue((front.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
        // Time for any late background request to arrive before the count is compared.
        Thread.sleep(500);
        assertEquals(requests, stub.server.requests.size());
    }

    @Test
    public void backFinishesEveryActivity() throws Exception {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class).setup().get();
        // The web activity was built without an intent, so back on the splash alone has to finish
        // both activities.
        splash.onBackPressed();
        assertTrue(splash.isFinishing());
        assertTrue(web.isFinishing());
    }

    /** The app with assets of its own, for the custom splash art. */
    public static class ArtApplication extends AppdialogApplication {
        /**
         * Each call rewrites a small zip in the cache folder holding the launcher icon twice, as
         * the splash icon and the splash background, and returns an AssetManager reading from it.
         * The icon path is relative, so the test must run from the module's folder. The
         * AssetManager constructor and addAssetPath are reached by reflection.
         */
        @Override
        public AssetManager getAssets() {
            try {
                File apk = new File(getCacheDir(), "art.apk");
                byte[] png = Files.readAllBytes(Paths.get("src/main/res/mipmap/icon.png"));
                try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(apk))) {
                    for (String name : new String[] {"assets/app/splash/icon.png", "assets/app/splash/background.png"}) {
                        out.putNextEntry(new ZipEntry(name));
                        out.write(png);
                    }
                }
                AssetManager assets = AssetManager.class.getConstructor().newInstance();
                AssetManager.class.getMethod("addAssetPath", String.class).invoke(assets, apk.getPath());
                return assets;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @Test
    @org.robolectric.annotation.Config(application = ArtApplication.class)
    public void customSplashArtReplacesTheAnimatedLogo() {
        // With the server stopped the start-up cannot sync, so only the views set up right after
        // launch are checked.
        stub.server.stop();
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // The custom icon is a still BitmapDrawable, unlike the AnimationDrawable of the default
        // logo.
        assertTrue(((ImageView) splash.findViewById(R.id.splash_logo)).getDrawable() instanceof BitmapDrawable);
        assertEquals(View.VISIBLE, splash.findViewById(R.id.splashscreenBackground).getVisibility());
        assertEquals(View.GONE, splash.findViewById(R.id.app_name).getVisibility());
        assertEquals(View.GONE, splash.findViewById(R.id.separator).getVisibility());
        assertEquals(View.VISIBLE, splash.findViewById(R.id.loadingSpinner).getVisibility());
    }

    @Test
    public void withoutSplashArtTheDefaultLogoIsAnimated() {
        stub.server.stop();
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        assertTrue(((AnimationDrawable) ((ImageView) splash.findViewById(R.id.splash_logo)).getDrawable()).isRunning());
        assertEquals(View.VISIBLE, splash.findViewById(R.id.app_name).getVisibility());
        assertEquals(View.GONE, splash.findViewById(R.id.splashscreenBackground).getVisibility());
    }

    /** Launches the splash with storage mounted and no permission; the rationale shows by itself, Proceed asks. */
    private SplashScreenActivity launchAndProceed() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // The "intStorage" flag is set during start-up when external storage is mounted.
        assertTrue(Config.getActivityPreferences(splash).getBoolean("intStorage", false));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The rationale dialog shows without any user action; its message must be the
        // permission_rationale string.
        assertEquals(splash.getString(R.string.permission_rationale), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(TestSupport.await(() -> shadowOf(splash).getLastRequestedPermission() != null));
        assertEquals(AppdialogApplication.RUNTIME_PERMISSIONS, shadowOf(splash).getLastRequestedPermission().requestedPermissions);
        // Robolectric records the permission request as a started activity with this action.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(splash).getNextStartedActivity().getAction());
        // the start-up waits for the answer
        assertFalse(TestSupport.await(500, () -> !stub.server.requests.isEmpty()));
        return splash;
    }

    /** After the answer, the start-up syncs with the server and opens the web app. */
    private void assertStartupOpensTheWebApp(SplashScreenActivity splash) throws Exception {
        assertTrue(TestSupport.await(() -> shadowOf(splash).peekNextStartedActivity() != null));
        assertEquals(WebViewActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        // Only the first request, the sync, is checked for "lsync". The key must be present, but
        // an empty value would pass.
        assertNotNull(stub.server.requests.get(0).get("lsync"));
    }

    @Test
    public void aRefusedStoragePermissionIsKeptAndTheStartupRunsWithoutAskingAgain() throws Exception {
        SplashScreenActivity splash = launchAndProceed();
        // Delivers a denial for the requested permissions directly, as the system would after the
        // dialog.
        splash.onRequestPermissionsResult(SplashScreenActivity.MY_GENERAL_PERMISSIONS, AppdialogApplication.RUNTIME_PERMISSIONS, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("denied", Config.getActivityPreferences(splash).getString("extPermission", ""));
        assertStartupOpensTheWebApp(splash);

        launchUntilWebApp();
        // Shown dialogs add up over the test, so a count of one means the second launch showed no
        // rationale.
        assertEquals(1, ShadowDialog.getShownDialogs().size()); // not asked again
    }

    @Test
    public void aGrantedStoragePermissionCreatesTheFoldersAndTheStartupRuns() throws Exception {
        SplashScreenActivity splash = launchAndProceed();
        File cache = TestSupport.app().getOperationFileHelper().getCacheFolder();
        // Deleting the cache folder first lets the directory check after the grant prove that the
        // grant created it.
        cache.delete();
        // Both permissions are granted in the application's shadow before the answer is delivered,
        // so the app's permission state matches the GRANTED result.
        shadowOf(TestSupport.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        splash.onRequestPermissionsResult(SplashScreenActivity.MY_GENERAL_PERMISSIONS, AppdialogApplication.RUNTIME_PERMISSIONS, new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(cache.isDirectory());
        assertStartupOpensTheWebApp(splash);
    }
}
