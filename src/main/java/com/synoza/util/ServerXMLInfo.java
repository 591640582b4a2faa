/*
 * Holds settings as a map from XML tag name to text, filled through the setters and built by
 * XMLParser.getInfos when read. read loads the first info element of info.xml in a folder. save
 * writes every stored pair as a child element of the local root tag, so values that have no getter
 * are still kept across a read and a save. AppdialogApplication caches one instance and saves it
 * when the server sends a new uuid.
 */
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

    /**
     * LinkedHashMap keeps the order in which tags were first set, so save writes them in that
     * order. Setting a tag again changes its value but not its position. An unset tag is absent,
     * so its getter returns null and save writes nothing for it.
     */
    private final Map<String, String> values = new LinkedHashMap<String, String>();

    /**
     * @return the info.xml in the folder, or null when there is none or it can't be read
     */
    public static ServerXMLInfo read(Context context, File folder) {
        // A missing file gives null rather than an empty object, leaving the fallback to the
        // caller.
        File file = new File(folder, Config.VERSION_FILE);
        if (!file.exists()) {
            return null;
        }
        try (InputStream in = new FileInputStream(file)) {
            List<ServerXMLInfo> infos = XMLParser.getInfos(in, Config.TAG_LOCALROOT);
            // Only the first parsed element is used; an empty or null result counts as no
            // settings.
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
        // FileOutputStream truncates an existing info.xml, so the file is replaced as a whole. The
        // stream is closed by try-with-resources after endDocument has flushed the XML.
        try (OutputStream out = new FileOutputStream(new File(folder, Config.VERSION_FILE))) {
            XmlSerializer serializer = Xml.newSerializer();
            serializer.setOutput(out, "UTF-8");
            serializer.startDocument("UTF-8", null);
            serializer.startTag(null, Config.TAG_LOCALROOT);
            for (Map.Entry<String, String> entry : values.entrySet()) {
                // Each pair becomes one element named by its key, with the value as its text.
                serializer.startTag(null, entry.getKey()).text(entry.getValue()).endTag(null, entry.getKey());
            }
            serializer.endTag(null, Config.TAG_LOCALROOT);
            serializer.endDocument();
        }
    }

    public void setPath(String path) {
        values.put(Config.TAG_PATH, path);
    }

    public void setUuid(String uuid) {
        values.put(Config.TAG_UUID, uuid);
    }

    public void setDate(String date) {
        values.put(Config.TAG_DATE, date);
    }

    public void setType(String type) {
        values.put(Config.TAG_TYPE, type);
    }

    /**
     * Stored under TAG_FULL, a key that does not follow the setter's name.
     */
    public void setLfsync(String lfsync) {
        values.put(Config.TAG_FULL, lfsync);
    }

    public void setAppId(String appId) {
        values.put(Config.TAG_APP, appId);
    }

    public void setUrl(String url) {
        values.put(Config.TAG_URL, url);
    }

    /**
     * Kept under TAG_GCM, which is also the key getFCMResponse reads.
     */
    public void setFCMResponse(String fcmResponse) {
        values.put(Config.TAG_GCM, fcmResponse);
    }

    public void setAskUmts(String askUmts) {
        values.put(Config.TAG_ASKUMTS, askUmts);
    }

    public void setAskWifi(String askWifi) {
        values.put(Config.TAG_ASKWIFI, askWifi);
    }

    public void setAutoRefresh(String autoRefresh) {
        values.put(Config.TAG_AUTOREFRESH, autoRefresh);
    }

    public void setAutoRefreshSilent(String autoRefreshSilent) {
        values.put(Config.TAG_AUTOREFRESHSILENT, autoRefreshSilent);
    }

    public void setWakeUpRefresh(String wakeUpRefresh) {
        values.put(Config.TAG_WAKEUPREFRESH, wakeUpRefresh);
    }

    public void setLazyLoad(String lazyLoad) {
        values.put(Config.TAG_LAZYLOAD, lazyLoad);
    }

    public void setServerProtocol(String serverProtocol) {
        values.put(Config.TAG_SERVER_PROTOCOL, serverProtocol);
    }

    public void setServerName(String serverName) {
        values.put(Config.TAG_SERVER_NAME, serverName);
    }

    public void setServerPath(String serverPath) {
        values.put(Config.TAG_SERVER_PATH, serverPath);
    }

    public void setServerFile(String serverFile) {
        values.put(Config.TAG_SERVER_FILE, serverFile);
    }

    public void setSocketServerUrl(String socketServerUrl) {
        values.put(Config.TAG_SOCKET_SERVER_URL, socketServerUrl);
    }

    public void setSocketServerPath(String socketServerPath) {
        values.put(Config.TAG_SOCKET_SERVER_PATH, socketServerPath);
    }

    public void setUser(String user) {
        values.put(Config.TAG_USER, user);
    }

    public void setOfflineRetention(String offlineRetention) {
        values.put(Config.TAG_OFFLINERETENTION, offlineRetention);
    }

    public void setOtpKey(String otpKey) {
        values.put(Config.TAG_OTPKEY, otpKey);
    }

    public void setHideSoftbuttons(String hideSoftbuttons) {
        values.put(Config.TAG_HIDESOFTBUTTONS, hideSoftbuttons);
    }

    public String getAppId() {
        return values.get(Config.TAG_APP);
    }

    public String getUuid() {
        return values.get(Config.TAG_UUID);
    }

    /**
     * readSyncState adds a one-time password whenever this is not null, so an empty key still
     * counts as set.
     */
    public String getOtpKey() {
        return values.get(Config.TAG_OTPKEY);
    }

    /**
     * getServerRequestUrl uses these four values only if none of them is null or empty.
     */
    public String getServerProtocol() {
        return values.get(Config.TAG_SERVER_PROTOCOL);
    }

    public String getServerName() {
        return values.get(Config.TAG_SERVER_NAME);
    }

    public String getServerPath() {
        return values.get(Config.TAG_SERVER_PATH);
    }

    public String getServerFile() {
        return values.get(Config.TAG_SERVER_FILE);
    }

    public String getFCMResponse() {
        return values.get(Config.TAG_GCM);
    }

    public String getAutoRefresh() {
        return values.get(Config.TAG_AUTOREFRESH);
    }

    public String getWakeUpRefresh() {
        return values.get(Config.TAG_WAKEUPREFRESH);
    }
}
