/*
 * Registers and queries the active state of this device's FCM token on a sync server, and mirrors
 * that state in local preferences. setActiveState posts an activate or deactivate request and,
 * only when the server answers "success", stores the new state through setFcmState. getActiveState
 * posts a check request and returns the server's FCM response without touching local state. Both
 * build the endpoint the same way: a default URL replaced by the ServerXMLInfo address when all
 * four parts are non-empty, plus action and method query parameters.
 */
package com.synoza.appdialog.fcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import com.synoza.appdialog.BuildConfig;
import com.synoza.util.Config;
import com.synoza.util.JSONParser;
import com.synoza.util.OperationFileHelper;
import com.synoza.util.ServerXMLInfo;

import java.util.HashMap;

public class FcmRegisterManager {

    private static final String LOG_TAG = "FcmRegisterManager";

    /**
     * enable/disable active state of uuid with ftoken
     *
     * @param state enable/disable
     * @param mContext context of the application
     */
    public static String setActiveState(boolean state, Context mContext, String uuid, String token) {
        // Returned unchanged when token is null, so callers get "" rather than null in that case.
        String status = "";
        if (token != null) {
            JSONParser jsonParser = new JSONParser();
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("token", token);
            Log.d(LOG_TAG, "regId: " + token);
            params.put("app", "demoapp");
            // attach uuid
            params.put("uuid", uuid);

            OperationFileHelper helper = new OperationFileHelper(mContext);
            String ServerRequestUrl = "https://sync.vendor.example/app/app.php";

            ServerXMLInfo xmlinfo = ServerXMLInfo.read(mContext, helper.getFileFolder());
            // Parts are joined without separators, so each must already contain its slashes and
            // scheme punctuation.
            if (xmlinfo != null && xmlinfo.getServerProtocol() != null && !xmlinfo.getServerProtocol().equals("") && xmlinfo.getServerName() != null && !xmlinfo.getServerName().equals("") && xmlinfo.getServerPath() != null && !xmlinfo.getServerPath().equals("") && xmlinfo.getServerFile() != null && !xmlinfo.getServerFile().equals("")) {
                ServerRequestUrl = xmlinfo.getServerProtocol() + xmlinfo.getServerName() + xmlinfo.getServerPath() + xmlinfo.getServerFile();
            }
            String ServerRequestActiveUrl = ServerRequestUrl + "?action=fcm";
            if (state) {
                ServerRequestActiveUrl += "&method=activate";
            } else {
                ServerRequestActiveUrl += "&method=deactivate";
            }

            String json = "";
            try {
                // A failed request leaves json as "", which is then handed to the response parser
                // below.
                json = jsonParser.makeHttpRequest(ServerRequestActiveUrl, "POST", params);
            } catch (Exception e) {
                Log.w(LOG_TAG, "The JSON call to " + (state ? "activate" : "deactivate") + " reg id failed");
                e.printStackTrace();
            }
            Log.d(LOG_TAG, "active register id and response from server: " + json.length() + " characters");

            // Local state changes only on an exact "success" reply; any other reply leaves the
            // stored flag as it was.
            ServerXMLInfo serverResponse = Config.getServerResponse(json);
            status = serverResponse.getFCMResponse();
            if (status != null && status.equals("success")) {
                setFcmState(mContext, state);
            } else {
                // The toast appears only in debug builds; release builds fail silently apart from
                // the log.
                if (BuildConfig.DEBUG) {
                    Toast.makeText(mContext, "the status is not changed", Toast.LENGTH_LONG).show();
                }
            }
        }
        return status;
    }

    /**
     * returns active state of uuid with ftoken
     *
     * @param mContext context of the application
     */
    public static String getActiveState(Context mContext, String uuid, String token) {
        if (token != null) {
            JSONParser jsonParser = new JSONParser();
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("token", token);
            params.put("app", "demoapp");
            // attach uuid
            params.put("uuid", uuid);

            OperationFileHelper helper = new OperationFileHelper(mContext);
            String ServerRequestUrl = "https://sync.vendor.example/app/app.php";
            ServerXMLInfo xmlinfo = ServerXMLInfo.read(mContext, helper.getFileFolder());
            if (xmlinfo != null && xmlinfo.getServerProtocol() != null && !xmlinfo.getServerProtocol().equals("") && xmlinfo.getServerName() != null && !xmlinfo.getServerName().equals("") && xmlinfo.getServerPath() != null && !xmlinfo.getServerPath().equals("") && xmlinfo.getServerFile() != null && !xmlinfo.getServerFile().equals("")) {
                ServerRequestUrl = xmlinfo.getServerProtocol() + xmlinfo.getServerName() + xmlinfo.getServerPath() + xmlinfo.getServerFile();
            }
            String ServerRequestActiveUrl = ServerRequestUrl + "?action=fcm";
            // The check method reads the server-side state and changes nothing.
            ServerRequestActiveUrl += "&method=check";

            String json = "";
            try {
                json = jsonParser.makeHttpRequest(ServerRequestActiveUrl, "POST", params);
            } catch (Exception e) {
                Log.w(LOG_TAG, "The JSON call to get reg state failed");
                e.printStackTrace();
            }
            Log.d(LOG_TAG, "active register id and response from server: " + json.length() + " characters");

            ServerXMLInfo serverResponse = Config.getServerResponse(json);
            return serverResponse.getFCMResponse();
        }
        // Unlike setActiveState, a null token here yields null rather than "".
        return null;
    }

    /**
     * persist fcm state
     */
    public static void setFcmState(Context mContext, boolean fcmState) {

        SharedPreferences preferences = Config.getActivityPreferences(mContext);
        SharedPreferences.Editor editor = preferences.edit();
        // Stored as "Y" or "N" so getFcmState can compare strings.
        editor.putString("fcmState", fcmState ? "Y" : "N");
        editor.apply();
    }

    /**
     * retrieve persisted fcm state
     */
    public static boolean getFcmState(Context mContext) {
        SharedPreferences preferences = Config.getActivityPreferences(mContext);
        // A missing key reads as "Y", so a fresh install counts as active; any stored value other
        // than "Y" means inactive.
        String state = preferences.getString("fcmState", "Y"); // active by default
        if (state.equals("Y")) return true;
        return false;
    }
}
