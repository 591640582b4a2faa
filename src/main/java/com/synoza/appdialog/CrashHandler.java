/*
 * Posts an error log to the same server URL as the sync request, together with the crash-log
 * action and the app id and device uuid from the settings.
 */
package com.synoza.appdialog;

import android.util.Log;

import com.synoza.util.Config;
import com.synoza.util.JSONParser;

import java.util.HashMap;

/**
 * Sends error logs to the server as crash logs.
 */
public class CrashHandler {

	final private String LOG_TAG = getClass().getName();
	private final AppdialogApplication appdialogApplication;

	public CrashHandler(AppdialogApplication appdialogApplication) {
		this.appdialogApplication = appdialogApplication;
	}

	public void sendError(String log) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put(Config.PARAM_ACTION, Config.PARAM_ACTION_CRASHLOG);
		params.put(Config.PARAM_APP, appdialogApplication.getServerXMLInfo().getAppId());
		params.put(Config.PARAM_UUID, appdialogApplication.getServerXMLInfo().getUuid());
		params.put(Config.PARAM_LOG, log);
		// Any failure to send is only logged, so sendError never throws back to its caller.
		try {
			new JSONParser().makeHttpRequest(appdialogApplication.getServerRequestUrl(), "POST", params);
		} catch (Exception e) {
			Log.w(LOG_TAG, "crash log not sent: " + e.getLocalizedMessage());
		}
	}
}
