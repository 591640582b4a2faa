/*
 * Checks the normal start-up. The server holds update.zip with index.html and news.html, and
 * server.properties sets a landing page and a script. The splash syncs, downloads the update,
 * unpacks it into the files folder, finishes itself and starts WebViewActivity, which is then
 * built from that intent and loads news.html.
 */
package com.synoza.appdialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;


import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Rule
    public TestSupport.Server stub = new TestSupport.Server();

    @Test
    public void splashSyncsTheUpdateAndOpensTheWebAppOnItsLandingPage() throws Exception {
        TestSupport.zip(new File(stub.served, "update.zip"), "index.html", "<h1>new</h1>", "news.html", "<h1>news</h1>");
        // The server copies "landingpage" and "script" from this file into its sync answer.
        Files.write(stub.served.toPath().resolve("server.properties"), "landingpage=news.html\nscript=start()\n".getBytes());

        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        assertTrue(TestSupport.await(() -> shadowOf(splash).peekNextStartedActivity() != null));

        Intent intent = shadowOf(splash).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
        // The splash finishes once it has handed over to the web app.
        assertTrue(splash.isFinishing());
        File news = new File(TestSupport.filesFolder(), "news.html");
        assertEquals("<h1>news</h1>", new String(Files.readAllBytes(news.toPath())));
        // The requests come in order: first the sync, which carries "lsync", then the download of
        // the zip that the sync named.
        assertNotNull(stub.server.requests.get(0).get("lsync"));
        assertEquals("update.zip", stub.server.requests.get(1).get("name"));

        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        assertEquals("file://" + news.getAbsolutePath(), shadowOf(TestSupport.webView(web)).getLastLoadedUrl());
    }
}
