/*
 * Fixed per-build settings for one app: its identity, build number and environment, the parts of
 * the server address, the socket endpoint, the offline and push landing pages, and the upload
 * limit. Config holds the generic constants, while these carry the values specific to this app.
 */
package com.synoza.util;

public class GenConfig {

    public static final String APP_ID = "digiproof";
    public static final String APP_NAME = "3G Nachweis";
    public static final String APP_VERSION = "1";
    public static final String APP_BUILD = "32";
    public static final String APP_ENV = "PROD";

    public static final String SERVER_NAME = "sync-host.example";
    /**
     * SERVER_PROTOCOL already ends in "://". Joining it with SERVER_NAME, SERVER_PATH and
     * SERVER_FILE in that order gives a full URL without adding separators.
     */
    public static final String SERVER_PROTOCOL = "https://";

    public static final String SERVER_PATH = "/app/";
    public static final String SERVER_FILE = "app.php";
    public static final String SOCKET_SERVER_URL = "https://socket-host.example";
    public static final String SOCKET_SERVER_PATH = "/chat";

    public static final String OFFLINE_PAGE = "force-sync.html";
    public static final String APP_FOLDER_NAME = "de.appdialog.digiproof";

    /**
     * 5 × 1024 × 1024 = 5,242,880 bytes.
     */
    public static final long MAX_UPLOAD_SIZE = 5 * 1024 * 1024; // 5MB

    // GCM
    public static final String APP_GCM_PROJECT = "YOUR_GCM_PROJECT_ID";
    public static final String APP_PUSH_LANDING = "digiproof-app-news.html";

    public static final String IAB_KEY = "";
}
