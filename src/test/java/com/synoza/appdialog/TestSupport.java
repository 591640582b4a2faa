package com.synoza.appdialog;

import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.synoza.stubserver.SyncServer;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The host's part for the tests: settings that point the app at the stub server, free space, waiting. */
final class TestSupport {

    private TestSupport() {
    }

    /** The stub sync server on a free local port, serving a temporary folder; the app's settings point at it. */
    static class Server extends ExternalResource {
        final TemporaryFolder temp = new TemporaryFolder();
        File served;
        SyncServer server;

        @Override
        protected void before() throws Throwable {
            temp.create();
            served = temp.newFolder("served");
            server = new SyncServer(served, 0);
            server.start();
            writeSettings(server.getPort(), "");
        }

        @Override
        protected void after() {
            server.stop();
            temp.delete();
        }
    }

    static AppdialogApplication app() {
        return (AppdialogApplication) RuntimeEnvironment.getApplication();
    }

    static File filesFolder() {
        return app().getOperationFileHelper().getFileFolder();
    }

    /** Writes the app's info.xml, pointing it at the server on this machine's port; extra tags are added as they are. */
    static void writeSettings(int port, String extra) throws IOException {
        filesFolder().mkdirs();
        Files.write(new File(filesFolder(), "info.xml").toPath(), ("<info><serverprotocol>http://</serverprotocol><servername>127.0.0.1:" + port
                + "</servername><serverpath>/app/</serverpath><serverfile>app.php</serverfile>" + extra + "</info>").getBytes(StandardCharsets.UTF_8));
        // the device's free space
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
    }

    /** Writes a zip of the given name/content pairs. */
    static File zip(File zip, String... namesAndContents) throws IOException {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (int i = 0; i < namesAndContents.length; i += 2) {
                out.putNextEntry(new ZipEntry(namesAndContents[i]));
                out.write(namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return zip;
    }

    static WebView webView(WebViewActivity activity) {
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Runs the main looper until the condition holds, 20 seconds at most. */
    static boolean await(BooleanSupplier condition) throws InterruptedException {
        return await(20000, condition);
    }

    /**
     * Runs the main looper until the condition holds, millis at most. Its clock goes on with the
     * real one, which WorkManager reads.
     */
    static boolean await(long millis, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }
}
