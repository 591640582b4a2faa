package com.synoza.appdialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.synoza.util.Config;

import java.io.File;

/**
 * The main screen: a web view on the app's web content in the files folder. It registers with the
 * application while it lives.
 */
public class WebViewActivity extends Activity {

	private AppdialogApplication appdialogApplication;
	private WebView webView;
	/** @brief script of the intent, run when its page has loaded */
	private String pendingScript;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appdialogApplication = (AppdialogApplication) getApplication();
		webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setAllowFileAccess(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				if (pendingScript != null) {
					view.evaluateJavascript(pendingScript, null);
					pendingScript = null;
				}
			}
		});
		setContentView(webView);
		appdialogApplication.setWebViewActivity(this);
		handleIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// a relaunch only brings the web app to the front
		if (intent.getExtras() != null) {
			setIntent(intent);
			handleIntent(intent);
		}
	}

	@Override
	public void onDestroy() {
		if (appdialogApplication.getWebViewActivity() == this) {
			appdialogApplication.setWebViewActivity(null);
		}
		super.onDestroy();
	}

	/**
	 * Loads the intent's landing page (else index.html), runs its script and shows its message
	 */
	private void handleIntent(Intent intent) {
		String landingPage = intent.getStringExtra(Config.BUNDLE_LANDINGPAGE);
		pendingScript = intent.getStringExtra(Config.BUNDLE_SCRIPT);
		File index = new File(appdialogApplication.getOperationFileHelper().getFileFolder(), Config.INDEX_HTML);
		if (landingPage != null && !landingPage.equals("")) {
			loadPage(landingPage);
		} else if (index.exists()) {
			loadPage(Config.INDEX_HTML);
		} else {
			webView.loadUrl(Config.DEFAULT_HTML);
		}
		String message = intent.getStringExtra(Config.BUNDLE_MESSAGE);
		if (message != null && !message.equals("")) {
			String title = intent.getStringExtra(Config.BUNDLE_TITLE);
			String alert = intent.getStringExtra(Config.BUNDLE_ALERT);
			if (alert == null || alert.equals("alert")) {
				showAlert(message, title);
			} else if (alert.equals("toast")) {
				appdialogApplication.showToast(title + "\n" + message, Toast.LENGTH_LONG);
			}
		}
	}

	/**
	 * @param page a page name in the files folder or a full URL
	 */
	public void loadPage(String page) {
		if (page.contains("://")) {
			webView.loadUrl(page);
		} else {
			webView.loadUrl("file://" + new File(appdialogApplication.getOperationFileHelper().getFileFolder(), page).getAbsolutePath());
		}
	}

	public void evaluateJavascript(String script, ValueCallback<String> callback) {
		webView.evaluateJavascript(script, callback);
	}

	public void showAlert(String message, String title) {
		new AlertDialog.Builder(this).setTitle(title).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
	}
}
