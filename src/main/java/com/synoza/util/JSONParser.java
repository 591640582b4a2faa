/*
 * Sends one HTTP or HTTPS request with form-style parameters and returns the body as a string.
 * makeHttpRequest joins the map into key=value pairs and sends them as the query string for GET or
 * as the request body for POST. It opens an HttpsURLConnection or an HttpURLConnection depending
 * on the URL's scheme, and reads the body only on status 200. The URL, connection, last body and
 * last headers are kept in instance fields, so one instance should carry one request at a time.
 */
package com.synoza.util;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class JSONParser {

    private final String LOG_TAG = getClass().getName();
    private String response = "";
    private URL urlObj;
    private HttpURLConnection connHttp;
    private HttpsURLConnection connHttps;
    /**
     * This is set only when a call gets HTTP 200. After a call with another status it still holds
     * the headers from the last successful call, or null if there has been none.
     */
    private Map<String, List<String>> httpHeaders;

    /**
     * Returns the body of a 200 reply and an empty string for any other status. Every exception is
     * logged and then rethrown. params must not be null, since its keys are iterated before
     * anything else.
     */
    public String makeHttpRequest(String url, String method, HashMap<String, String> params) throws Exception {
        StringBuilder sbParams = new StringBuilder();

        int i = 0;
        // HashMap has no defined order, so the pairs can come out in any order. For example, {a=1,
        // b=x y} gives a=1&b=x+y or b=x+y&a=1. Only values are URL-encoded; keys are appended as
        // they are.
        for (String key : params.keySet()) {
            if (i != 0) {
                sbParams.append("&");
            }
            String value = params.get(key);
            // A null value still sends its key, as "key=" with nothing after it.
            if (value == null) {
                sbParams.append(key).append("=")
                        .append("");
            } else {
                sbParams.append(key).append("=")
                        .append(URLEncoder.encode(value, "UTF-8"));
            }

            i++;
        }
        Log.d(LOG_TAG, sbParams.toString());
        // an answer that is not OK gives no body, not the one of the call before
        response = "";

        try {

            // Method names are matched case-sensitively. For POST the URL is used unchanged, and
            // output is enabled so the parameters travel in the body.
            if (method != null && method.equals("POST")) {
                // request method is POST
                urlObj = new URL(url);

                // The scheme decides which of the two connection fields is filled. The same check
                // further down picks that same field again.
                if (urlObj.getProtocol().toLowerCase().equals("https")) {
                    connHttps = (HttpsURLConnection) urlObj.openConnection();

                    connHttps.setRequestMethod("POST");
                    connHttps.setDoInput(true);
                    connHttps.setDoOutput(true);
                    connHttps.setUseCaches(false);

                    connHttps.setReadTimeout(Config.DOWNLOAD_TIMEOUT);
                    connHttps.setConnectTimeout(Config.CONNECT_TIMEOUT);
                } else {
                    connHttp = (HttpURLConnection) urlObj.openConnection();

                    connHttp.setRequestMethod("POST");
                    connHttp.setDoInput(true);
                    connHttp.setDoOutput(true);
                    connHttp.setUseCaches(false);

                    connHttp.setReadTimeout(Config.DOWNLOAD_TIMEOUT);
                    connHttp.setConnectTimeout(Config.CONNECT_TIMEOUT);
                }
            } else if (method != null && method.equals("GET")) {
                // request method is GET
                if (sbParams.length() != 0) {
                    // This is appended only when there are parameters; for example, path /x with
                    // a=1 becomes /x?a=1.
                    url += "?" + sbParams.toString();
                }
                Log.d(LOG_TAG, url);
                urlObj = new URL(url);

                if (urlObj.getProtocol().toLowerCase().equals("https")) {
                    connHttps = (HttpsURLConnection) urlObj.openConnection();

                    connHttps.setRequestMethod("GET");
                    connHttps.setDoInput(true);
                    connHttps.setDoOutput(false);
                    connHttps.setUseCaches(false);

                    connHttps.setReadTimeout(Config.DOWNLOAD_TIMEOUT);
                    connHttps.setConnectTimeout(Config.CONNECT_TIMEOUT);
                } else {
                    connHttp = (HttpURLConnection) urlObj.openConnection();

                    connHttp.setRequestMethod("GET");
                    connHttp.setDoInput(true);
                    connHttp.setDoOutput(false);
                    connHttp.setUseCaches(false);

                    connHttp.setReadTimeout(Config.DOWNLOAD_TIMEOUT);
                    connHttp.setConnectTimeout(Config.CONNECT_TIMEOUT);
                }
            }
            String paramsString = sbParams.toString();

            if (urlObj.getProtocol().toLowerCase().equals("https")) {
                // a GET request has its parameters in the query string and no body
                if (connHttps.getDoOutput()) {
                    DataOutputStream wr = new DataOutputStream(connHttps.getOutputStream());
                    wr.writeBytes(paramsString);
                    wr.close();
                }

                // connect is ignored if getOutputStream has already connected for a POST.
                // getResponseCode then sends the request and waits for the status.
                connHttps.connect();
                int responseCode = connHttps.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    httpHeaders = connHttps.getHeaderFields();

                    InputStream is = connHttps.getInputStream();
                    // new String uses the default charset, so the body is decoded as UTF-8 on
                    // Android whatever charset the server declares.
                    response = new String(readInputStreamToByte(is));
                }
                connHttps.disconnect();
            } else {
                // a GET request has its parameters in the query string and no body
                if (connHttp.getDoOutput()) {
                    DataOutputStream wr = new DataOutputStream(connHttp.getOutputStream());
                    wr.writeBytes(paramsString);
                    wr.close();
                }

                connHttp.connect();
                int responseCode = connHttp.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    httpHeaders = connHttp.getHeaderFields();

                    InputStream is = connHttp.getInputStream();
                    response = new String(readInputStreamToByte(is));
                }
                connHttp.disconnect();
            }
        } catch (MalformedURLException | ProtocolException e) {
            Log.w(LOG_TAG, "URL is malformed");
            e.printStackTrace();
            throw e;
        } catch (Exception e) {
            Log.w(LOG_TAG, "Some connection problem occured");
            e.printStackTrace();
            throw e;
        }

        return response;
    }

    /**
     * Copies the stream in 1024-byte chunks until read returns -1 at the end of the stream. It
     * then closes both streams and returns the collected bytes.
     */
    private byte[] readInputStreamToByte(InputStream inStream) throws Exception {
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();

        byte[] buffer = new byte[1024];
        int len = -1;
        while ((len = inStream.read(buffer)) != -1) {
            outStream.write(buffer, 0, len);
        }

        outStream.close();
        inStream.close();
        return outStream.toByteArray();
    }

    public Map<String, List<String>> getHttpHeaders() {
        return httpHeaders;
    }
}
