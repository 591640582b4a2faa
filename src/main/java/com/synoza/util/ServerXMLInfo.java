package com.synoza.util;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlSerializer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's settings (the info.xml in the files folder, root "info") and the values of a server
 * answer, kept under their XML tag names.
 */
public class ServerXMLInfo {

    private final Map<String, String> values = new LinkedHashMap<String, String>();

    /**
     * @return the info.xml in the folder, or null when there is none or it can't be read
     */
    public static ServerXMLInfo read(Context context, File folder) {
        File file = new File(folder, Config.VERSION_FILE);
        if (!file.exists()) {
            return null;
        }
        try (InputStream in = new FileInputStream(file)) {
            List<ServerXMLInfo> infos = XMLParser.getInfos(in, Config.TAG_LOCALROOT);
            return infos == null || infos.isEmpty() ? null : infos.get(0);
        } catch (Exception e) {
            Log.w("ServerXMLInfo", "info.xml not readable: " + e.getLocalizedMessage());
            return null;
        }
    }

    /**
     * Writes these values as the info.xml in the folder.
     */
    public void save(File folder) throws Exception {
        try (OutputStream out = new FileOutputStream(new File(folder, Config.VERSION_FILE))) {
            XmlSerializer serializer = Xml.newSerializer();
            serializer.setOutput(out, "UTF-8");
            serializer.startDocument("UTF-8", null);
            serializer.startTag(null, Config.TAG_LOCALROOT);
            for (Map.Entry<String, String> entry : values.entrySet()) {
                serializer.startTag(null, entry.getKey()).text(entry.getValue()).endTag(null, entry.getKey());
            }
            serializer.endTag(null, Config.TAG_LOCALROOT);
            serializer.endDocument();
        }
    }

    public void setPath(String path) {
        values.put("path", path);
    }

    public void setUuid(String uuid) {
        values.put("uuid", uuid);
    }

    public void setDate(String date) {
        values.put("date", date);
    }

    public void setType(String type) {
        values.put("type", type);
    }

    public void setLfsync(String lfsync) {
        values.put("full", lfsync);
    }

    public void setAppId(String appId) {
        values.put("app", appId);
    }

    public void setUrl(String url) {
        values.put("url", url);
    }

    public void setFCMResponse(String fcmResponse) {
        values.put("gcm", fcmResponse);
    }

    public void setAskUmts(String askUmts) {
        values.put("askumts", askUmts);
    }

    public void setAskWifi(String askWifi) {
        values.put("askwifi", askWifi);
    }

    public void setAutoRefresh(String autoRefresh) {
        values.put("autorefresh", autoRefresh);
    }

    public void setAutoRefreshSilent(String autoRefreshSilent) {
        values.put("autorefreshsilent", autoRefreshSilent);
    }

    public void setWakeUpRefresh(String wakeUpRefresh) {
        values.put("wakeuprefresh", wakeUpRefresh);
    }

    public void setLazyLoad(String lazyLoad) {
        values.put("lazyload", lazyLoad);
    }

    public void setServerProtocol(String serverProtocol) {
        values.put("serverprotocol", serverProtocol);
    }

    public void setServerName(String serverName) {
        values.put("servername", serverName);
    }

    public void setServerPath(String serverPath) {
        values.put("serverpath", serverPath);
    }

    public void setServerFile(String serverFile) {
        values.put("serverfile", serverFile);
    }

    public void setSocketServerUrl(String socketServerUrl) {
        values.put("socketserverurl", socketServerUrl);
    }

    public void setSocketServerPath(String socketServerPath) {
        values.put("socketserverpath", socketServerPath);
    }

    public void setUser(String user) {
        values.put("user", user);
    }

    public void setOfflineRetention(String offlineRetention) {
        values.put("offlineretention", offlineRetention);
    }

    public void setOtpKey(String otpKey) {
        values.put("otpkey", otpKey);
    }

    public void setHideSoftbuttons(String hideSoftbuttons) {
        values.put("hidesoftbuttons", hideSoftbuttons);
    }

    public String getAppId() {
        return values.get("app");
    }

    public String getUuid() {
        return values.get("uuid");
    }

    public String getOtpKey() {
        return values.get("otpkey");
    }

    public String getServerProtocol() {
        return values.get("serverprotocol");
    }

    public String getServerName() {
        return values.get("servername");
    }

    public String getServerPath() {
        return values.get("serverpath");
    }

    public String getServerFile() {
        return values.get("serverfile");
    }

    public String getFCMResponse() {
        return values.get("gcm");
    }

    public String getAutoRefresh() {
        return values.get("autorefresh");
    }

    public String getWakeUpRefresh() {
        return values.get("wakeuprefresh");
    }
}
