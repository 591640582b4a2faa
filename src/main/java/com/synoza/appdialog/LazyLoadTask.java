/*
 * Downloads one named file from the server on a worker thread and reports the outcome to a Handler
 * as a message whose what is RESULT_OK, RESULT_HTTP_NOT_FOUND or RESULT_ERROR. init stores the
 * application, handler and file name that run reads. run posts a form-encoded request carrying the
 * app's identity, a nonce and an optional one-time password, and stores a nonces cookie from the
 * response. When the response names a file, run streams it into a part file, checks its size,
 * moves it into place and unpacks zip archives.
 */
package com.synoza.appdialog;

import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.synoza.util.Config;
import com.synoza.util.FileSizeUtil;
import com.synoza.util.OperationFileHelper;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

public class LazyLoadTask implements Runnable {

	/**
	 * Static const values
	 */
	public static final int RESULT_OK = 1;
	/**
	 * Sent only for a 404 answer; every other failure, including exceptions, is reported as
	 * RESULT_ERROR.
	 */
	public static final int RESULT_HTTP_NOT_FOUND = 98;
	public static final int RESULT_ERROR = 99;

	/**
	 * Sent as the "name" parameter; the saved file takes its name from the response header
	 * instead.
	 */
	private String file;
	final private String LOG_TAG = getClass().getName();
	private Handler mHandler;
	private AppdialogApplication appdialogApplication;


	/**
	 * Worker thread initialisation
	 *
	 * @param handler Handler for communication
	 * @param file file that we want to download from server
	 */
	public void init(AppdialogApplication mAppdialogApplication, Handler handler, String file) {
		// run reads these three fields, so init has to be called before the task is started.
		this.appdialogApplication = mAppdialogApplication;
		this.mHandler = handler;
		this.file = file;

	}

	/**
	 * Worker thread main function
	 */
	@Override
	public void run() {
		try {
			if (appdialogApplication == null) {
				Log.w(LOG_TAG,"LazyLoad with empty appdialogApplication");
			}
			// Without an application, a fixed fallback address is used.
			String serverUrl =  "";
			if (appdialogApplication != null) {
				serverUrl = appdialogApplication.getServerRequestUrl();
			} else {
				serverUrl = "https://sync.server.example/app/app.php";
			}
			URL url = new URL(serverUrl);
			HttpURLConnection conn;
			// The scheme is judged by the first eight characters of the address.
			if ( ( serverUrl != null ) && ( serverUrl.substring(0,8).equals("https://") ) ) {
				conn = (HttpsURLConnection) url.openConnection();
			} else {
				conn = (HttpURLConnection) url.openConnection();
			}
			conn.setConnectTimeout(Config.CONNECT_TIMEOUT);
			conn.setReadTimeout(Config.DOWNLOAD_TIMEOUT);
			conn.setRequestMethod("POST");
			conn.setDoInput(true);
			conn.setDoOutput(true);
			// Redirects are not followed, so a redirect answer is handled like any other answer
			// that is not a 404.
			conn.setInstanceFollowRedirects(false);
			Uri.Builder requestParameters = new Uri.Builder()
					.appendQueryParameter("action", "file");
			requestParameters.appendQueryParameter("app", appdialogApplication.getServerXMLInfo().getAppId());
			requestParameters.appendQueryParameter("uuid", appdialogApplication.getServerXMLInfo().getUuid());
			requestParameters.appendQueryParameter("app_version", Config.APP_VERSION);
			requestParameters.appendQueryParameter("os_version", Config.VALUE_OS_VERSION);
			requestParameters.appendQueryParameter("os_lang", Locale.getDefault().getLanguage());
			requestParameters.appendQueryParameter("name", file);
			String nonce = appdialogApplication.useNonce();
			// A null or empty nonce is left out of the request.
			if ( ( nonce != null ) && (!nonce.equals("")) ) {
				requestParameters.appendQueryParameter("nonce", nonce);
			}
			// The otp parameter is added only when the server info holds a key; its value is the
			// TOTP computed from that key.
			if ((appdialogApplication != null) &&
					(appdialogApplication.getServerXMLInfo() != null) &&
					(appdialogApplication.getServerXMLInfo().getOtpKey() != null)) {
				requestParameters.appendQueryParameter("otp", "" +
						appdialogApplication.getGoogleAuthenticator().getTotpPassword(appdialogApplication.getServerXMLInfo().getOtpKey()));
			}
			// The parameters are encoded as a query string and written as the POST body in UTF-8.
			String query = requestParameters.build().getEncodedQuery();
			OutputStream os = conn.getOutputStream();
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
			writer.write(query);
			writer.flush();
			writer.close();
			os.close();
			conn.connect();
			if (conn.getResponseCode() == 404) {
				conn.disconnect();
				Log.d(LOG_TAG, "got 404 from http");
				Message msg = new Message();
				msg.what = RESULT_HTTP_NOT_FOUND;
				mHandler.sendMessage(msg);
				return;
			}
			String  contentDispo = conn.getHeaderField("Content-Disposition");
			String returnedFilename = null;
			// Everything after "filename=" is taken as is, e.g. "attachment; filename=data.zip"
			// gives "data.zip". A header that starts with "filename=" gives no name, because the
			// index must be above 0.
			if ( ( contentDispo != null ) && ( contentDispo.indexOf("filename=") > 0 ) ) {
				returnedFilename = contentDispo.substring(contentDispo.indexOf("filename=")+9);
			}
			// Only a cookie starting with "nonces=" is used. Its value is cut at the first ";" and
			// URL-decoded, so "nonces=a%2Cb; Path=/" stores "a,b". A later matching cookie
			// overwrites an earlier one.
			if ( ( appdialogApplication != null ) && ( conn.getHeaderFields().containsKey("Set-Cookie") ) ) {
				for ( String cookie : conn.getHeaderFields().get("Set-Cookie") ) {
					if ( cookie.indexOf("nonces=") == 0 ) {
						String cookieVal = cookie.substring(7);
						if (cookieVal.contains(";")) {
							cookieVal = cookieVal.substring(0,cookieVal.indexOf(";"));
						}
						cookieVal = URLDecoder.decode( cookieVal, "UTF-8" );
						appdialogApplication.setNonces(cookieVal);
					}
				}
			}
			// Without a filename header nothing is saved, and the task still reports RESULT_OK.
			if (returnedFilename != null) {
				InputStream input;
				OutputStream output;
				int lengthOfFile;
				File loadedFile;
				File baseFolder;
				// A ".zip" anywhere after the first character sends the file to the cache folder.
				if (returnedFilename.indexOf(".zip") > 0) { // Zip files are downloaded to the cache folder and unpacked to the files folder
					loadedFile = new File(appdialogApplication.getOperationFileHelper().getCacheFolder(),  returnedFilename);
					baseFolder = new File(appdialogApplication.getOperationFileHelper().getCacheFolder(), ".");
				} else { // All other files are saved directly to the files folder
					loadedFile = new File(appdialogApplication.getOperationFileHelper().getFileFolder(),  returnedFilename);
					baseFolder = new File(appdialogApplication.getOperationFileHelper().getFileFolder(), ".");
				}
				// Rejects names that resolve outside the target folder, such as "../x", before
				// anything is written.
				if (!isInsideFolder(baseFolder, loadedFile)) {
					conn.disconnect();
					Log.w(LOG_TAG, "returned filename outside of target folder");
					Message msg = new Message();
					msg.what = RESULT_ERROR;
					mHandler.sendMessage(msg);
					return;
				}
				lengthOfFile = conn.getContentLength();
				input = new BufferedInputStream(conn.getInputStream(), 10240);
				// The download goes to a part file that replaces the file there only once it is complete.
				File partFile = new File(loadedFile.getPath() + ".part");
				if (!partFile.exists()) {
					partFile.createNewFile();
				}
				// Opening without append truncates any part file left by an earlier attempt.
				output = new FileOutputStream(partFile,false);
				byte[] data = new byte[4096];
				int count;
				while ((count = input.read(data)) != -1) {
					output.write(data, 0, count);
				}
				conn.disconnect();
				input.close();
				output.close();
				Log.d(LOG_TAG, "downloading finish");
				// An oversized part file is deleted, so the file already in place stays unchanged.
				if (partFile.length() > FileSizeUtil.getAvailableExternalMemorySize()) {
					partFile.delete();
					Message msg = new Message();
					msg.what = RESULT_ERROR;
					mHandler.sendMessage(msg);
					return;
				}
				// The length check is skipped when the server sends no length (-1) or 0. A header
				// of 2048 with 2000 bytes read deletes the part file and reports an error.
				if ((lengthOfFile > 0) && (partFile.length() != lengthOfFile)) {
					partFile.delete();
					Message msg = new Message();
					msg.what = RESULT_ERROR;
					mHandler.sendMessage(msg);
					return;
				}
				// A failed rename becomes an exception and is reported through the catch block.
				if (!partFile.renameTo(loadedFile)) {
					throw new FileNotFoundException(loadedFile.getPath() + " could not be replaced");
				}
				if (returnedFilename.indexOf(".zip") > 0) { // Zip files are unpacked to files
					// The archive is unpacked into the files folder and then removed from the
					// cache.
					OperationFileHelper.unzip(loadedFile, appdialogApplication.getOperationFileHelper().getFileFolder());
					loadedFile.delete(); // no longer needed
				}
			}
			Message msg = new Message();
			msg.what = RESULT_OK;
			mHandler.sendMessage(msg);
		} catch (Exception e) {
			Message msg = new Message();
			msg.what = RESULT_ERROR;
			Log.w(LOG_TAG, "got error in callserver: "+e.getLocalizedMessage());
			mHandler.sendMessage(msg);
			if (appdialogApplication != null && appdialogApplication.crashHandler != null) {
				StringWriter writer = new StringWriter();
				PrintWriter pw = new PrintWriter(writer);
				e.printStackTrace(pw);
				String stacktrace = writer.toString();
				appdialogApplication.crashHandler.sendError("XML error " + stacktrace);
			}
		}
	}

	/**
	 * Canonical paths resolve "." and "..". The appended separator stops a sibling from matching:
	 * for folder /data/files, the path /data/files2/a does not start with "/data/files/".
	 */
	private static boolean isInsideFolder(File folder, File target) throws IOException {
		String folderPath = folder.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		if (!folderPath.endsWith(File.separator)) {
			folderPath = folderPath + File.separator;
		}
		return targetPath.startsWith(folderPath);
	}

}
