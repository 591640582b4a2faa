/*
 * Robolectric tests of LazyLoadTask and of the app's nonce and one-time-password handling. They
 * run against the server rule from TestSupport, which serves files from stub.served and records
 * each request. Every test starts with news.html served and the app's folders and settings
 * reloaded through startup. load runs a task on the test thread and returns the code that its
 * handler received.
 */
package com.synoza.appdialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.synoza.util.Config;
import com.synoza.util.FileSizeUtil;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class LazyLoadTest {

    @Rule
    public TestSupport.Server stub = new TestSupport.Server();

    @Before
    public void startUp() throws Exception {
        // Written before startup so that the file is served in every test.
        Files.write(new File(stub.served, "news.html").toPath(), "<h1>news</h1>".getBytes());
        TestSupport.app().startup();
    }

    private int load(String name) {
        return load(TestSupport.app(), name);
    }

    /** Runs a LazyLoadTask for the name as the app does and gives the result that reached its handler. */
    private int load(AppdialogApplication app, String name) {
        // Stays 0 if the handler gets no message.
        int[] result = {0};
        LazyLoadTask task = new LazyLoadTask();
        task.init(app, new Handler(Looper.getMainLooper(), msg -> {
            result[0] = msg.what;
            return true;
        }), name);
        // run is called directly instead of on a new thread, so the task finishes before the
        // looper is idled; idle then delivers the posted result message.
        task.run();
        shadowOf(Looper.getMainLooper()).idle();
        return result[0];
    }

    @Test
    public void aPlainFileIsSavedAndAZipIsUnpackedIntoTheFilesFolder() throws Exception {
        assertEquals(LazyLoadTask.RESULT_OK, load("news.html"));
        assertEquals("<h1>news</h1>", new String(Files.readAllBytes(new File(TestSupport.filesFolder(), "news.html").toPath())));

        TestSupport.zip(new File(stub.served, "pack.zip"), "pages/a.html", "<h1>a</h1>");
        assertEquals(LazyLoadTask.RESULT_OK, load("pack.zip"));
        assertTrue(new File(TestSupport.filesFolder(), "pages/a.html").isFile());
        // After unpacking, the downloaded zip is gone from the cache folder.
        assertFalse(new File(TestSupport.app().getOperationFileHelper().getCacheFolder(), "pack.zip").exists());
    }

    @Test
    public void theNoncesOfTheAnswerAreStoredAndEachIsSentOnce() {
        load("news.html");
        String[] nonces = Config.getActivityPreferences(TestSupport.app()).getString("nonces", "").split(",");
        // The first load leaves three nonces from the server answer in the preferences. The first
        // request carried no nonce, and the second carries the first stored one.
        assertEquals(3, nonces.length);
        load("news.html");
        assertEquals(nonces[0], stub.server.requests.get(1).get("nonce"));
        assertEquals(null, stub.server.requests.get(0).get("nonce"));

        TestSupport.app().setNonces("a,b");
        assertEquals("a", TestSupport.app().useNonce());
        assertEquals("b", TestSupport.app().useNonce());
        assertEquals("", TestSupport.app().useNonce());
    }

    @Test
    public void anOtpKeyInTheSettingsAddsTheOneTimePassword() throws Exception {
        TestSupport.writeSettings(stub.server.getPort(), "<otpkey>JBFHX9CSUMMI2IFV</otpkey>");
        TestSupport.app().startup();
        // The password is read before and after the load because the time step can change while
        // the load runs, so either value is accepted.
        int before = TestSupport.app().getGoogleAuthenticator().getTotpPassword("JBFHX9CSUMMI2IFV");
        load("news.html");
        int after = TestSupport.app().getGoogleAuthenticator().getTotpPassword("JBFHX9CSUMMI2IFV");
        String otp = stub.server.requests.get(0).get("otp");
        assertTrue(otp, otp.equals("" + before) || otp.equals("" + after));
    }

    @Test
    public void unknownNamesNamesOutsideTheFolderAndFailuresAreReported() throws Exception {
        assertEquals(LazyLoadTask.RESULT_HTTP_NOT_FOUND, load("missing.html"));
        // A null application makes the task report RESULT_ERROR.
        assertEquals(LazyLoadTask.RESULT_ERROR, load(null, "news.html"));

        // no room for the new file: the one there stays
        Files.write(new File(TestSupport.filesFolder(), "news.html").toPath(), "old".getBytes());
        // Zero available blocks means no free space, so the download fails and the existing file
        // keeps its old content.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 0, 0, 0);
        assertEquals(LazyLoadTask.RESULT_ERROR, load("news.html"));
        assertEquals("old", new String(Files.readAllBytes(new File(TestSupport.filesFolder(), "news.html").toPath())));
        TestSupport.writeSettings(stub.server.getPort(), "");
        assertTrue(new File(TestSupport.filesFolder(), "news.html").delete());

        Files.write(new File(stub.temp.getRoot(), "outside.html").toPath(), "x".getBytes());
        // A name that leads out of the served folder fails and writes nothing next to the files
        // folder.
        assertEquals(LazyLoadTask.RESULT_ERROR, load("../outside.html"));
        assertFalse(new File(TestSupport.filesFolder().getParentFile(), "outside.html").exists());

        // a file that can't be written: the log goes to the server
        assertTrue(new File(TestSupport.filesFolder(), "news.html").mkdirs());
        // A folder at the target path makes writing fail, and the resulting FileNotFoundException
        // is sent once as a crash log.
        assertEquals(LazyLoadTask.RESULT_ERROR, load("news.html"));
        assertEquals(1, stub.server.crashLogs.size());
        assertTrue(stub.server.crashLogs.get(0).contains("FileNotFoundException"));

        stub.server.stop();
        // With the server stopped, the load reports RESULT_ERROR.
        assertEquals(LazyLoadTask.RESULT_ERROR, load("news.html"));
    }

    @Test
    public void freeSpaceIsTheDevicesAvailableExternalStorage() {
        // TestSupport registered 100000 available blocks of 4096 bytes
        assertEquals(100000L * 4096, FileSizeUtil.getAvailableExternalMemorySize());
    }
}
