/*
 * Holds the values of one sync answer as strings, set by XMLParser.parseInfoXML and read by
 * AppdialogApplication.readSyncState. Every field starts as null and stays null for any tag the
 * answer lacks.
 */
package com.synoza.util;

/**
 * The values of a sync answer, as XMLParser.parseInfoXML reads them.
 */
public class SyncState {

    private String size;
    /**
     * A null or empty path makes readSyncState complete without a download; otherwise this is the
     * name handed to LazyLoadTask.
     */
    private String path;
    private String uuid;
    /**
     * Stored as the last-sync value after a successful sync; null leaves the earlier value in
     * place.
     */
    private String date;
    private String sha1;
    private String type;
    private String lfsync;
    private String appId;
    private String url;
    private String expandSize;
    private String landingPage;
    private String script;
    private String force;
    /**
     * A non-empty error ends the sync with this text as the shown message, before any uuid or page
     * is taken from the answer.
     */
    private String error;
    private String secret;

    public void setSize(String size) {
        this.size = size;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setSha1(String sha1) {
        this.sha1 = sha1;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setLfsync(String lfsync) {
        this.lfsync = lfsync;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setExpandSize(String expandSize) {
        this.expandSize = expandSize;
    }

    public void setLandingPage(String landingPage) {
        this.landingPage = landingPage;
    }

    public void setScript(String script) {
        this.script = script;
    }

    public void setForce(String force) {
        this.force = force;
    }

    public void setError(String error) {
        this.error = error;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    public String getPath() {
        return path;
    }

    public String getUuid() {
        return uuid;
    }

    public String getDate() {
        return date;
    }

    public String getLandingPage() {
        return landingPage;
    }

    public String getScript() {
        return script;
    }

    public String getError() {
        return error;
    }
}
