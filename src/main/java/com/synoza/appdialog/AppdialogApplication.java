/*
 * Holds the app-wide state of the start-up sequence and the web app, and passes calls from other
 * components on to the open web view screen. onCreate builds the folder helper, the crash handler
 * and WorkManager. startup then creates the folders and reloads the settings, unzip copies the
 * bundled web content on a first start, and readSyncState posts the sync request. A sync without a
 * download path ends at once in syncDone; otherwise a LazyLoadTask thread reports back through a
 * Handler. Success leads to stateChange(17), which opens WebViewActivity from the splash screen
 * with the landing page and script kept from the answer, while the forwarding methods do nothing
 * as long as no web view screen is registered.
 */
package com.synoza.appdialog;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.webkit.ValueCallback;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.work.Configuration;
import androidx.work.WorkManager;

import com.synoza.util.Config;
import com.synoza.util.GenConfig;
import com.synoza.util.JSONParser;
import com.synoza.util.OperationFileHelper;
import com.synoza.util.ServerXMLInfo;
import com.synoza.util.SyncState;
import com.synoza.util.XMLParser;
import com.warrenstrange.googleauth.GoogleAuthenticator;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * The application: it runs the start-up sequence for the splash screen, keeps the settings, the
 * sync state and the open web app, and hands calls from services on to the web app.
 */
public class AppdialogApplication extends Application {

	/**
	 * Uses the runtime class name, so a subclass logs under its own name.
	 */
	final private String LOG_TAG = getClass().getName();

	/** @brief the storage permissions that the app asks for */
	public static final String[] RUNTIME_PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

	/** @brief sends error logs to the server */
	public CrashHandler crashHandler;

	/**
	 * Set by the splash screen; while it is null, progress, sync messages and the hand-over to the
	 * web app are all skipped.
	 */
	private SplashScreenActivity splashScreenActivity;
	/**
	 * Registered by WebViewActivity in onCreate and cleared in its onDestroy only if it is still
	 * the registered one, so a newer screen's registration survives when an older screen is
	 * destroyed.
	 */
	private WebViewActivity webViewActivity;
	private OperationFileHelper operationFileHelper;
	/**
	 * Cache of the settings, filled lazily by getServerXMLInfo and dropped by startup so that the
	 * next read reloads info.xml.
	 */
	private ServerXMLInfo serverXMLInfo;
	private GoogleAuthenticator googleAuthenticator;
	/**
	 * While this is empty, no in-app token parameter is sent with the sync request.
	 */
	private String productTokens = "";
	private String tokenFCM;
	/**
	 * Landing page and script are copied from the sync answer before any download starts, because
	 * stateChange reads them later, possibly after the download thread has reported.
	 */
	private String landingPage;
	private String script;
	/**
	 * These defaults stay in force until initTimeouts replaces them with the values from the
	 * settings.
	 */
	private long autoRefresh = Config.DEFAULT_AUTOREFRESH;
	private long wakeUpRefresh = Config.DEFAULT_WAKEUPREFRESH;

	@Override
	public void onCreate() {
		super.onCreate();
		// Created first, because getServerXMLInfo and the crash handler both reach the files
		// folder through it.
		operationFileHelper = new OperationFileHelper(this);
		crashHandler = new CrashHandler(this);
		// There is no manifest merge that starts WorkManager, so the app sets it up itself.
		if (!WorkManager.isInitialized()) {
			WorkManager.initialize(this, new Configuration.Builder().build());
		}
	}

	/**
	 * Stops at the first permission that is not granted; an empty array counts as all granted.
	 */
	public static boolean hasPermissions(Context context, String[] permissions) {
		for (String permission : permissions) {
			if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		}
		return true;
	}

	public void setSplashScreenActivity(SplashScreenActivity splashScreenActivity) {
		this.splashScreenActivity = splashScreenActivity;
	}

	public void setWebViewActivity(WebViewActivity webViewActivity) {
		this.webViewActivity = webViewActivity;
	}

	public WebViewActivity getWebViewActivity() {
		return webViewActivity;
	}

	public boolean hasWebViewActivity() {
		return webViewActivity != null;
	}

	public OperationFileHelper getOperationFileHelper() {
		return operationFileHelper;
	}

	public void setProductTokens(String productTokens) {
		this.productTokens = productTokens;
	}

	public void setTokenFCM(String tokenFCM) {
		this.tokenFCM = tokenFCM;
	}

	/**
	 * Start-up: the folders and the settings
	 */
	public void startup() {
		operationFileHelper.initFolders();
		// Dropping the cache forces getServerXMLInfo to read info.xml again, so settings written
		// to disk since the last read take effect.
		serverXMLInfo = null;
		getServerXMLInfo();
	}

	/**
	 * @return the settings of the info.xml in the files folder; the app id is GenConfig's when
	 * they name none
	 */
	public ServerXMLInfo getServerXMLInfo() {
		// When info.xml is missing or unreadable, an empty settings object is used, so callers
		// never get null. The app id fallback exists only in memory until something saves the
		// settings.
		if (serverXMLInfo == null) {
			serverXMLInfo = ServerXMLInfo.read(this, operationFileHelper.getFileFolder());
			if (serverXMLInfo == null) {
				serverXMLInfo = new ServerXMLInfo();
			}
			if (isEmpty(serverXMLInfo.getAppId())) {
				serverXMLInfo.setAppId(GenConfig.APP_ID);
			}
		}
		return serverXMLInfo;
	}

	/**
	 * @return the server URL of the settings, else GenConfig's
	 */
	public String getServerRequestUrl() {
		ServerXMLInfo info = getServerXMLInfo();
		// All four parts must be present; if any one is empty, the whole URL comes from GenConfig,
		// so settings and defaults are never mixed. Example: with protocol, name and path set but
		// the file empty, the GenConfig URL is returned.
		if (isEmpty(info.getServerProtocol()) || isEmpty(info.getServerName()) || isEmpty(info.getServerPath()) || isEmpty(info.getServerFile())) {
			return GenConfig.SERVER_PROTOCOL + GenConfig.SERVER_NAME + GenConfig.SERVER_PATH + GenConfig.SERVER_FILE;
		}
		return info.getServerProtocol() + info.getServerName() + info.getServerPath() + info.getServerFile();
	}

	/**
	 * On a first start (no index.html in the files folder) the web content shipped with the app is
	 * copied into the files folder, with progress on the splash screen.
	 */
	public void unzip() {
		File folder = operationFileHelper.getFileFolder();
		// index.html marks a finished unpack; if it is already there nothing is copied, even when
		// other files are missing.
		if (new File(folder, Config.INDEX_HTML).exists()) {
			return;
		}
		try {
			List<String> assets = new ArrayList<String>();
			listAssets(Config.TAG_APP, assets);
			for (int i = 0; i < assets.size(); i++) {
				// Strips the asset folder name and its slash, so an asset at TAG_APP +
				// "/css/a.css" lands as css/a.css in the files folder.
				File target = new File(folder, assets.get(i).substring(Config.TAG_APP.length() + 1));
				// Parent folders are created for nested assets, since FileOutputStream does not
				// create them.
				target.getParentFile().mkdirs();
				try (InputStream in = getAssets().open(assets.get(i)); OutputStream out = new FileOutputStream(target)) {
					OperationFileHelper.copy(in, out);
				}
				if (splashScreenActivity != null) {
					// Integer percentage after each file: with 3 assets the steps are 33, 66 and
					// 100.
					splashScreenActivity.showProgress((i + 1) * 100 / assets.size());
				}
			}
		} catch (IOException e) {
			Log.w(LOG_TAG, "web content not unpacked: " + e.getLocalizedMessage());
		}
	}

	/**
	 * Depth-first walk: a path whose listing is empty is taken as a file, otherwise each child is
	 * walked, so only leaf paths end up in the list.
	 */
	private void listAssets(String path, List<String> assets) throws IOException {
		String[] children = getAssets().list(path);
		if (children == null || children.length == 0) {
			assets.add(path);
			return;
		}
		for (String child : children) {
			listAssets(path + "/" + child, assets);
		}
	}

	/**
	 * Reads the refresh times of the settings, Config's defaults otherwise
	 */
	public void initTimeouts() {
		// toLong falls back to the default for a missing or non-numeric value.
		autoRefresh = toLong(getServerXMLInfo().getAutoRefresh(), Config.DEFAULT_AUTOREFRESH);
		wakeUpRefresh = toLong(getServerXMLInfo().getWakeUpRefresh(), Config.DEFAULT_WAKEUPREFRESH);
		Log.d(LOG_TAG, "autorefresh " + autoRefresh + ", wakeuprefresh " + wakeUpRefresh);
	}

	/**
	 * Posts the sync request to the server and fetches the update that the answer names. Runs on
	 * the start-up thread, whose Looper serves the handler of the download.
	 */
	public void readSyncState() {
		ServerXMLInfo info = getServerXMLInfo();
		final SharedPreferences preferences = Config.getActivityPreferences(this);
		HashMap<String, String> params = new HashMap<String, String>();
		params.put(Config.PARAM_APP, info.getAppId());
		params.put(Config.PARAM_APP_VERSION, Config.APP_VERSION);
		params.put(Config.PARAM_OS_VERSION, Config.VALUE_OS_VERSION);
		params.put(Config.PARAM_OS_LANG, Locale.getDefault().getLanguage());
		params.put(Config.PARAM_UUID, info.getUuid());
		// Sends the date of the last successful sync, or an empty string before the first one.
		params.put(Config.PARAM_LSYNC, preferences.getString(Config.PREFTAG_LASTSYNC, ""));
		if (!isEmpty(productTokens)) {
			params.put(Config.PARAM_INAPP_TOKEN, productTokens);
		}
		// The nonce is taken from the stored list before the request is made, so it is used up
		// even if the request fails.
		String nonce = useNonce();
		if (!nonce.equals("")) {
			params.put(Config.PARAM_NONCE, nonce);
		}
		if (info.getOtpKey() != null) {
			// The one-time password is computed from the stored key at the moment of the request
			// and sent as decimal text.
			params.put(Config.PARAM_OTP, "" + getGoogleAuthenticator().getTotpPassword(info.getOtpKey()));
		}
		final SyncState state = new SyncState();
		try {
			String response = new JSONParser().makeHttpRequest(getServerRequestUrl(), "POST", params);
			if (response.isEmpty()) {
				syncFailed("No answer from the server");
				return;
			}
			// The answer is parsed as XML under the server root tag into the SyncState; a parse
			// failure lands in the catch just like a connection failure.
			XMLParser.parseInfoXML(state, new ByteArrayInputStream(response.getBytes("UTF-8")), Config.TAG_SERVERROOT);
		} catch (Exception e) {
			syncFailed("No connection to the server");
			return;
		}
		if (!isEmpty(state.getError())) {
			syncFailed(state.getError());
			return;
		}
		// A new device uuid from the server replaces the stored one and is written back to
		// info.xml together with all other settings. A failed write is only logged, and the new
		// uuid stays in memory.
		if (!isEmpty(state.getUuid()) && !state.getUuid().equals(info.getUuid())) {
			info.setUuid(state.getUuid());
			try {
				info.save(operationFileHelper.getFileFolder());
			} catch (Exception e) {
				Log.w(LOG_TAG, "uuid not saved: " + e.getLocalizedMessage());
			}
		}
		landingPage = state.getLandingPage();
		script = state.getScript();
		// No download path means there is nothing to fetch, so the sync completes at once.
		if (isEmpty(state.getPath())) {
			syncDone(preferences, state.getDate());
			return;
		}
		// The Handler binds to the calling thread's Looper, so the download thread's result is
		// handled on that thread. The callback maps RESULT_OK to success and any other code to a
		// failure, with a separate message for not found.
		Handler handler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				if (msg.what == LazyLoadTask.RESULT_OK) {
					syncDone(preferences, state.getDate());
				} else if (msg.what == LazyLoadTask.RESULT_HTTP_NOT_FOUND) {
					syncFailed("The update was not found on the server");
				} else {
					syncFailed("The update could not be loaded");
				}
				return true;
			}
		});
		LazyLoadTask task = new LazyLoadTask();
		task.init(this, handler, state.getPath());
		// The download runs on its own thread, so readSyncState returns before it finishes.
		new Thread(task).start();
	}

	private void syncDone(SharedPreferences preferences, String date) {
		// Without a date in the answer, the stored last-sync value is kept, so the next request
		// sends the earlier date again.
		if (date != null) {
			preferences.edit().putString(Config.PREFTAG_LASTSYNC, date).apply();
		}
		stateChange(17);
	}

	private void syncFailed(String message) {
		Log.w(LOG_TAG, "sync failed: " + message);
		// Without a splash screen the failure is only logged; with one, the message is shown and a
		// touch can start the app anyway.
		if (splashScreenActivity != null) {
			splashScreenActivity.showMessage(message);
			splashScreenActivity.allowTouchToStart();
		}
	}

	/**
	 * State 17: the splash screen opens the web app with the landing page and script of the sync
	 * and closes.
	 */
	public void stateChange(int state) {
		// Read once into a final local so that the posted Runnable uses the same screen that
		// passed the null check.
		final SplashScreenActivity splash = splashScreenActivity;
		// Only state 17 acts; any other value, or no splash screen, returns without effect.
		if (state != 17 || splash == null) {
			return;
		}
		splash.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(splash, WebViewActivity.class);
				intent.putExtra(Config.BUNDLE_LANDINGPAGE, landingPage);
				intent.putExtra(Config.BUNDLE_SCRIPT, script);
				splash.startActivity(intent);
				// The web app is started before the splash screen stops its animation and
				// finishes.
				splash.stopAnimation();
				splash.finish();
			}
		});
	}

	/**
	 * Finishes every activity of the app
	 */
	public void finishAll() {
		// The registrations are left as they are; WebViewActivity clears its own in onDestroy.
		if (webViewActivity != null) {
			webViewActivity.finish();
		}
		if (splashScreenActivity != null) {
			splashScreenActivity.finish();
		}
	}

	/**
	 * Stores the nonces of the server, separated by commas
	 */
	public void setNonces(String nonces) {
		// Replaces the whole stored list, and useNonce then hands out its entries from the front.
		Config.getActivityPreferences(this).edit().putString(Config.PREFTAG_NONCES, nonces).apply();
	}

	/**
	 * @return a stored nonce, each only once, or "" when none is left
	 */
	public synchronized String useNonce() {
		// The method is synchronized so that two callers in this process never take the same
		// entry. Example: stored "a,b,c" returns "a" and stores "b,c"; stored "c" returns "c" and
		// stores ""; an empty list returns "" and stays empty.
		SharedPreferences preferences = Config.getActivityPreferences(this);
		String nonces = preferences.getString(Config.PREFTAG_NONCES, "");
		int comma = nonces.indexOf(',');
		preferences.edit().putString(Config.PREFTAG_NONCES, comma < 0 ? "" : nonces.substring(comma + 1)).apply();
		return comma < 0 ? nonces : nonces.substring(0, comma);
	}

	public GoogleAuthenticator getGoogleAuthenticator() {
		// Created on first use and reused after that.
		if (googleAuthenticator == null) {
			googleAuthenticator = new GoogleAuthenticator();
		}
		return googleAuthenticator;
	}

	public void evaluateJavascript(String script, ValueCallback<String> callback) {
		// This method, loadPage and showAlert all drop the call when no web view screen is
		// registered.
		if (webViewActivity != null) {
			webViewActivity.evaluateJavascript(script, callback);
		}
	}

	public void loadPage(String page) {
		if (webViewActivity != null) {
			webViewActivity.loadPage(page);
		}
	}

	public void showAlert(String message, String title) {
		if (webViewActivity != null) {
			webViewActivity.showAlert(message, title);
		}
	}

	public void showToast(String message, int duration) {
		// Uses the application context, so a toast can be shown without any activity.
		Toast.makeText(this, message, duration).show();
	}

	private static boolean isEmpty(String value) {
		return value == null || value.isEmpty();
	}

	private static long toLong(String value, long defaultValue) {
		try {
			// Catching RuntimeException covers both a null value, where trim fails, and text that
			// is not a number. Surrounding spaces are trimmed first, so " 300 " gives 300.
			return Long.parseLong(value.trim());
		} catch (RuntimeException e) {
			return defaultValue;
		}
	}
}
