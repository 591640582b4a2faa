/*
 * Holds the app-wide constants (status codes, timeouts, file and asset paths, XML tag names,
 * request parameter names, notification extras and preference keys) plus two helpers.
 * getActivityPreferences opens the one private preferences file the app shares. getServerResponse
 * turns a raw XML reply into its first ServerXMLInfo through XMLParser. Every field is public,
 * static and final, so other classes read them without an instance. Only VALUE_OS_VERSION depends
 * on the device the app runs on.
 */
package com.synoza.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.synoza.appdialog.AppdialogApplication;

import java.io.ByteArrayInputStream;
import java.util.List;

public class Config {

    public static final String APP_VERSION = "4.4";

    // Intern usage
    public static final String TAG_APP = "app";

    public static final String FILE_FOLDER = "files";
    /**
     * NON_UPDATE and TO_UPDATE form one set of codes, and SUCCESSES through HTTP_NOT_FOUND plus
     * TASK_CANCELLED form another. TO_UPDATE and SUCCESSES both equal 1, so a value only has
     * meaning when compared against the set it came from.
     */
    public static final int NON_UPDATE = 0;
    public static final int TO_UPDATE = 1;
    public static final int SUCCESSES = 1;
    public static final int ERROR = 2;

    public static final int URL_ERROR = 3;
    public static final int DOWNLOAD_NOT_COMPLETE = 4;
    public static final int NON_SPACE = 5;
    public static final int HTTP_NOT_FOUND = 6;
    public static final int TASK_CANCELLED = 120;

    public static final String DEFAULT_HTML = "file:///android_asset/app/index.html";
    public static final long DEFAULT_AUTOREFRESH = 240;
    public static final long DEFAULT_WAKEUPREFRESH = 0;

    /**
     * These are milliseconds, because JSONParser passes them to setConnectTimeout and
     * setReadTimeout: 15 s to connect and 120 s for each read.
     */
    public static final int CONNECT_TIMEOUT = 15000;
    public static final int DOWNLOAD_TIMEOUT = 120000;
    public static final int SYSTEM_SLEEP_TIME = 2000;

    public static final String DATE_FORMAT = "yyyy-MM-dd";
    public static final String DATE_FORMAT_DEBUG = "yyyy-MM-dd HH:mm:ss";
    public static final String APP_START_DATE = "app_date";

    public static final String ZIP_TEMP_FILE = "Appdialog_update.zip";
    public static final String ZIP_TEMP_FILE_FULL = "full.zip";
    public static final String ZIP_TEMP_FILE_INC = "incremental.zip";

    public static final String INDEX_HTML = "index.html";
    public static final String UNZIP_TYPE_FULL = "full";
    public static final String UNZIP_TYPE_INC = "incremental";
    public static final String UNZIP_TYPE_NON = "nop";

    /**
     * In bytes this is 1,048,576, and the _WIFI limit below is 3 × 1024 × 1024 = 3,145,728.
     */
    public static final long MAX_DOWNLOAD_SIZE = 1024 * 1024;               // 1MB
    public static final long MAX_DOWNLOAD_SIZE_WIFI = 3 * 1024 * 1024;      // 3MB
    /**
     * 5 × 1024 × 10000 = 51,200,000 bytes.
     */
    public static final long AVAILABLE_SPACE = 5 * 1024 * 10000;

    public static final String CACHE_FOLDER = "cache";
    public static final String SYNC_FOLDER = "sync";
    public static final String UPLOAD_FOLDER = "upload";
    public static final String DOWNLOAD_URL_FILE = "urlpath.xml";

    /**
     * Paths are relative to the assets root. LOCAL_VERSION_FILE is VERSION_FILE inside the same
     * app folder that DEFAULT_HTML points into.
     */
    public static final String LOCAL_VERSION_FILE = "app/info.xml";
    public static final String splashIconPNGAssetPath = "app/splash/icon.png";
    public static final String splashIconSVGAssetPath = "app/splash/icon.svg";
    public static final String splashBackgroundPNGAssetPath = "app/splash/background.png";
    public static final String splashBackgroundJPGAssetPath = "app/splash/background.jpg";
    public static final String VERSION_FILE = "info.xml";
    /**
     * TAG_SERVERROOT is the root element name that getServerResponse hands to XMLParser.getInfos.
     */
    public static final String TAG_LOCALROOT = "info";
    public static final String TAG_SERVERROOT = "response";
    public static final String TAG_SCRIPT = "script";
    public static final String TAG_LANDINGPAGE = "landingpage";
    public static final String TAG_LAZYLOAD = "lazyload";
    public static final String TAG_EXPANDSIZE = "expandsize";
    public static final String TAG_ASKWIFI = "askwifi";
    public static final String TAG_ASKUMTS = "askumts";
    public static final String TAG_HIDESOFTBUTTONS = "hidesoftbuttons";
    public static final String TAG_SERVER_PROTOCOL = "serverprotocol";
    public static final String TAG_SERVER_NAME = "servername";
    public static final String TAG_SERVER_PATH = "serverpath";
    public static final String TAG_SERVER_FILE = "serverfile";
    public static final String TAG_SOCKET_SERVER_URL = "socketserverurl";
    public static final String TAG_SOCKET_SERVER_PATH = "socketserverpath";
    public static final String TAG_FULL = "full";
    public static final String TAG_DATE = "date";
    public static final String TAG_TYPE = "type";
    public static final String TAG_PATH = "path";
    public static final String TAG_SIZE = "size";
    public static final String TAG_SHA = "sha1";
    public static final String TAG_AUTOREFRESH = "autorefresh";
    public static final String TAG_AUTOREFRESHSILENT = "autorefreshsilent";
    public static final String TAG_WAKEUPREFRESH = "wakeuprefresh";
    public static final String TAG_FORCE = "force";
    public static final String TAG_ERROR = "error";
    public static final String TAG_OTPKEY = "otpkey";
    public static final String TAG_SECRET = "secret";
    public static final String TAG_UUID = "uuid";
    public static final String TAG_GCM = "gcm";
    public static final String TAG_URL = "url";
    public static final String TAG_USER = "user";
    public static final String TAG_OFFLINERETENTION = "offlineretention";

    // Params sended to the server
    public static final String PARAM_APP = "app";
    public static final String PARAM_APP_VERSION = "app_version";
    public static final String PARAM_OS_VERSION = "os_version";
    public static final String PARAM_OS_LANG = "os_lang";
    /**
     * This is built once when the class loads, from the running device's API level. For example,
     * API 33 gives "Android SDK33", with no space before the number.
     */
    public static final String VALUE_OS_VERSION = "Android SDK" + Build.VERSION.SDK_INT;
    public static final String PARAM_LANG = "lang";
    public static final String PARAM_LINE = "line";
    public static final String PARAM_UUID = "uuid";
    public static final String PARAM_OTP = "otp";
    public static final String PARAM_NONCE = "nonce";
    public static final String PARAM_ACTION = "action";
    public static final String PARAM_SYNC_MODE = "sync_mode";
    public static final String VALUE_SYNC_MODE_WAKEUP = "wakeup";
    public static final String PARAM_PARAMS = "params";
    public static final String PARAM_LOG = "log";
    public static final String PARAM_LSYNC = "lsync";
    public static final String PARAM_LFSYNC = "lfsync";
    public static final String PARAM_LAZYLOAD = "lazy_load";
    public static final String PARAM_INAPP_TOKEN = "product";
    public static final String PARAM_FILE_NAME = "name";

    public static final String PARAM_ACTION_FILE = "file";
    public static final String PARAM_ACTION_FCM = "fcm";
    /**
     * Unlike the other PARAM_ values, these FCM method constants already carry a complete
     * key=value pair rather than a bare key or value.
     */
    public static final String PARAM_FCM_ACTION_DEACTIVATE = "method=deactivate";
    public static final String PARAM_FCM_ACTION_ACTIVATE = "method=activate";
    public static final String PARAM_FCM_ACTION_SHARE = "method=share";
    public static final String PARAM_FCM_ACTION_CHECK = "method=check";
    public static final String PARAM_FCM_TOKEN = "token";
    public static final String PARAM_ACTION_SERVERCALL = "servercall";
    public static final String PARAM_ACTION_CRASHLOG = "crashlog";

    // GCM
    public static final String EXTRA_LANDINGPAGE = "landingpage";
    /**
     * NotificationHandler.doWork reads the title, text, landing page and id from its input Data
     * under these names. Whoever builds that Data must use the same keys and store the id as a
     * long.
     */
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_TEXT = "text";
    public static final String EXTRA_ID = "id";


    public static final String BUNDLE_TITLE = "title";
    public static final String BUNDLE_MESSAGE = "message";
    /**
     * NotificationHandler puts the same landing page under both BUNDLE_LANDINGPAGE and
     * BUNDLE_LANDINGPAGE_FG on the intent that opens WebViewActivity.
     */
    public static final String BUNDLE_LANDINGPAGE = "landingPage";
    public static final String BUNDLE_LANDINGPAGE_FG = "landingPageFG";
    public static final String BUNDLE_SCRIPT = "script";
    public static final String BUNDLE_SCRIPT_FG = "scriptFG";
    public static final String BUNDLE_ALERT = "alert";
    public static final String BUNDLE_ALERT_FG = "alertFG";
    public static final String BUNDLE_SOUND = "sound";
    public static final String BUNDLE_SUPPRESSNOTIFICATION = "suppressNotification";
    // Config Parameters for SharedPreferences
    public static final String PREFTAG_LASTSYNC = "lastSync";
    /**
     * These are keys inside the file that getActivityPreferences opens. Each permission key has
     * its own allowed/denied constants, but all of them hold the same two strings.
     */
    public static final String PREFTAG_LANG = "lang";
    public static final String PREFTAG_NONCES = "nonces";
    public static final String PREFTAG_INTSTORAGE = "intStorage";
    public static final String PREFTAG_EXTPERMISSION = "extPermission";
    public static final String PREFVALUE_EXTPERMISSION_ALLOWED = "allowed";
    public static final String PREFVALUE_EXTPERMISSION_DENIED = "denied";
    public static final String PREFTAG_RECORDINGPERMISSION = "recordingPermission";
    public static final String PREFVALUE_RECORDINGPERMISSION_ALLOWED = "allowed";
    public static final String PREFVALUE_RECORDINGPERMISSION_DENIED = "denied";
    public static final String PREFTAG_LOCATIONPERMISSION = "locationPermission";
    public static final String PREFVALUE_LOCATIONPERMISSION_ALLOWED = "allowed";
    public static final String PREFVALUE_LOCATIONPERMISSION_DENIED = "denied";
    public static final String PREFTAG_FCMSTATE = "fcmState";

    public static final String CRYPTO_IV = "jKJkljdaLKJAdkla"; // 128bit

    /**
     * Every caller gets the same private file, named after the simple class name
     * AppdialogApplication. Values written through one returned instance are therefore visible
     * through the others.
     */
    public static SharedPreferences getActivityPreferences(Context context) {
        String name = AppdialogApplication.class.getSimpleName();
        SharedPreferences shared = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        return shared;
    }

    /**
     * Returns the first ServerXMLInfo parsed under the "response" root. It returns null when the
     * input is null or empty, when XMLParser returns null, or on any exception; an empty list
     * makes get(0) throw inside the try, so that case also ends as null.
     */
    public static ServerXMLInfo getServerResponse(String response) {
        ServerXMLInfo servResp = null;

        if (response != null && !response.isEmpty()) {
            // getBytes uses the platform default charset, which on Android is UTF-8.
            ByteArrayInputStream resp_byte = new ByteArrayInputStream(response.getBytes());
            Log.d("config", "Response: " + response.length() + " characters");

            try {
                List<ServerXMLInfo> xmlInfoList = XMLParser.getInfos(resp_byte, Config.TAG_SERVERROOT);

                if (xmlInfoList != null) {
                    servResp = xmlInfoList.get(0);
                }
            } catch (Exception ex) {
                // The failure is only printed and not rethrown, so callers must check the result
                // for null.
                ex.printStackTrace();
            }
        }


        return servResp;
    }
}
