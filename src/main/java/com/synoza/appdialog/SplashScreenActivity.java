package com.synoza.appdialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.synoza.appdialog.iab.IabHelper;
import com.synoza.appdialog.iab.IabResult;
import com.synoza.util.Config;

import java.io.IOException;
import java.io.InputStream;

/**
 * Startup screen. It shows a custom or animated logo and starts the worker thread that runs the
 * application startup sequence.
 */
public class SplashScreenActivity extends Activity {

	final private String LOG_TAG = getClass().getName();

	private AnimationDrawable animation;
	private Thread mainThread;
	/** the Looper of mainThread, quit when the screen is destroyed */
	private volatile Looper mainLooper;
	private Context mContext;

	/** @brief read/write permission */
	public static final int MY_GENERAL_PERMISSIONS = 1;

	/** @brief reference to the parent application */
	private AppdialogApplication appdialogApplication;

	/** @brief textview to output progessmessages */
	private TextView mTextView;
	private IabHelper mHelper;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(LOG_TAG, "onCreate => SplashScreenActivity");
		super.onCreate(savedInstanceState);
		mContext = this;
		// A window feature must be requested before setContentView, or Android throws.
		getWindow().requestFeature(Window.FEATURE_PROGRESS);
		// Allow opening of fullscreen activity
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_splash_screen);
	}

	@Override
	public void onStart() {
		Log.d(LOG_TAG, "onStart => SplashScreenActivity");
		super.onStart();
		// The activity registers itself with the application on every start, so progress and
		// message calls from the application reach this instance.
		appdialogApplication = (AppdialogApplication) this.getApplication();
		appdialogApplication.setSplashScreenActivity(this);
		if (!showCustomSplashScreen()) {
			startAnimation(); // use default splash screen
		}
		WebViewActivity webViewActivity = appdialogApplication.getWebViewActivity();
		// If a WebViewActivity already exists, it is brought to the front and no new startup
		// thread is created.
		if (webViewActivity != null) {
			Intent intent = new Intent(mContext, WebViewActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(intent);
			return;
		}
		// A start after the first, such as a return from the background, keeps the startup thread
		// that this screen has: the startup sequence runs once.
		if (mainThread != null) {
			return;
		}
		// The thread prepares its own Looper so handlers created during startup work on it.
		// Looper.loop keeps the thread alive to process their messages until the screen is
		// destroyed. The order is startup, unzip, initTimeouts, then readSyncState.
		mainThread = new Thread() {
			@Override
			public void run() {
			Looper.prepare();
			mainLooper = Looper.myLooper();
			appdialogApplication.startup();
			appdialogApplication.unzip();
			appdialogApplication.initTimeouts();
			// the in-app billing key is empty, so billing setup is skipped
			if (!"".equals("")) {
				mHelper = new IabHelper(mContext, "");
				mHelper.enableDebugLogging(true);
				Log.d(LOG_TAG, "Starting IaB setup.");
				mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
					// readSyncState runs whether billing setup succeeds or fails; on success the
					// subscription tokens are stored first.
					public void onIabSetupFinished(IabResult result) {
						Log.d(LOG_TAG, "IaB setup finished.");
						if (!result.isSuccess()) {
							Log.w(LOG_TAG, "Problem setting up in-app billing: " + result);
							appdialogApplication.readSyncState();
							return;
						}
						if (mHelper == null) return;
						appdialogApplication.setProductTokens(mHelper.getSubscriptionTokens());
						appdialogApplication.readSyncState();
					}
				});
			} else {
				appdialogApplication.readSyncState();
			}
			Looper.loop();
			}
		};
		// The startup thread is started from the permission check. A Thread object can be started
		// only once.
		checkForGeneralPermissions();
	}

	@Override
	public void onDestroy() {
		Log.d(LOG_TAG, "onDestroy is called");
		Log.d(LOG_TAG, "thread name: "+Thread.currentThread().getName());
		if (mainLooper != null) {
			mainLooper.quitSafely();
		}
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Back finishes everything through the application instead of only this screen.
		appdialogApplication.finishAll();
	}

	@Override
	public void onPause() {
		Log.d(LOG_TAG, "onPause is called");
		super.onPause();
	}

	/**
	 * replace default splashscreen with CustomerSpecific Background
	 *
	 */
	private boolean showCustomSplashScreen() {
		// Returns true only if an icon asset was found and laid out. An exception in the icon part
		// returns early and skips the background. PNG is tried before SVG, and a missing asset
		// just leaves the default screen.
		boolean hasIcon = false;
		try {
			ImageView splash_logo = (ImageView) findViewById(R.id.splash_logo);
			InputStream is = null;
			try {
				is = appdialogApplication.getAssets().open("app/splash/icon.png");
			} catch (IOException ex1) {
				try {
				is = appdialogApplication.getAssets().open("app/splash/icon.svg");
				} catch (IOException ex) {
				}
			}
			if (is != null) {
				Display mDisplay = getWindowManager().getDefaultDisplay();
				int screenWidth = 0;
				int screenHeight = 0;
				Point size = new Point();
				mDisplay.getSize(size);
				screenWidth = size.x;
				screenHeight = size.y;
				Drawable icon = Drawable.createFromStream(is, null);
				is.close();
				splash_logo.setImageDrawable(icon);
				RelativeLayout.LayoutParams layoutparams = (RelativeLayout.LayoutParams) splash_logo.getLayoutParams();
				layoutparams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
				layoutparams.width = (int) Math.round(screenWidth / 2.2);
				splash_logo.setLayoutParams(layoutparams);
				RelativeLayout splash_logo_container = (RelativeLayout) findViewById(R.id.splash_logo_container);
				splash_logo_container.setMinimumHeight((int) Math.round(screenHeight / 1.7));
				TextView appName = (TextView) findViewById(R.id.app_name);
				appName.setVisibility(View.GONE);
				View separator = findViewById(R.id.separator);
				separator.setVisibility(View.GONE);
				ProgressBar loadingSpinner = (ProgressBar) findViewById(R.id.loadingSpinner);
				loadingSpinner.setVisibility(View.VISIBLE);
				hasIcon = true;
			}
		} catch (Exception e) {
			Log.w(LOG_TAG, e.getLocalizedMessage());
			return hasIcon;
		}
		try {
			InputStream is = null;
			try {
				is = appdialogApplication.getAssets().open("app/splash/background.png");
			} catch (IOException ex2) {
				try {
					is = appdialogApplication.getAssets().open("app/splash/background.jpg");
				} catch (IOException ex) {
				}
			}
			if (is != null) {
				ImageView splash_screen_background = (ImageView) findViewById(R.id.splashscreenBackground);
				Drawable bgImage = Drawable.createFromStream(is, null);
				is.close();
				splash_screen_background.setImageDrawable(bgImage);
				splash_screen_background.setVisibility(View.VISIBLE);
			}
		} catch (Exception e) {
			Log.w(LOG_TAG, e.getLocalizedMessage());
		}
		return hasIcon;
	}

  /**
   * show the default animated splash logo
   */
	public void startAnimation() {
		ImageView splash_logo = (ImageView) findViewById(R.id.splash_logo);
		splash_logo.setImageResource(R.drawable.animround_log);
		animation = (AnimationDrawable) splash_logo.getDrawable();
		animation.start();
	}

	/**
	 * Stop the spashscreen startup
	 */
	public void stopAnimation() {
		// This sets the transition animation for the next activity change, before the logo
		// animation stops.
		this.overridePendingTransition(R.animator.right_in, R.animator.left_out);
		if (animation != null &&  animation.isRunning()) {
			animation.stop();
		}
	}

	/**
	 * Display a progress
	 *
	 * @param percentage percent complete
	 */
	public void showProgress(final int percentage) {
		// This can be called from the worker thread, so views are only touched on the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mTextView = (TextView) findViewById(R.id.info);
				mTextView.setText(getResources().getString(R.string.update_title) + "......" + percentage + "%");
			}
		});
	}

	/**
	 * Display a message instead of default system messages
	 *
	 * @param message message what we want to output
	 */
	public void showMessage(final String message) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mTextView = (TextView) findViewById(R.id.info);
				mTextView.setText(message);
			}
		});
	}

	/**
	 * Display a message instead of default system messages
	 *
	 * @param message message what we want to output
	 */
	public void showAdditionalMessage(final String message) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				TextView mTextView = (TextView) findViewById(R.id.info2);
				mTextView.setText(message);
				mTextView.setVisibility(View.VISIBLE);
			}
		});
	}

	/**
	 * Let a touch on the splash screen change the state to 17
	 */
	public void allowTouchToStart() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				RelativeLayout splashScreen = (RelativeLayout) findViewById(R.id.splashscreen);
				splashScreen.setOnTouchListener( new View.OnTouchListener(){
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						// Returning false leaves the touch event to the view's own handling.
						appdialogApplication.stateChange(17);
						return false;
					}
				});
			}
		});
	  }

	/**
	 * Shows a Toast to the user
	 *
	 * @param message message that we want to show
	 */
	public void showToast(final String message) {
	runOnUiThread(new Runnable() {
		@Override
		public void run() {
		Toast toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT);
		toast.show();
		}
		});
	}

	/**
	 * Check for storage permission and start mainThread
	 */
	public void checkForGeneralPermissions() {
		// Where permissions are missing, storage is mounted and the user has not previously denied,
		// the "intStorage" flag is stored and the rationale is shown: the user's answer starts
		// mainThread. Every other branch starts it here.
		SharedPreferences preferences = Config.getActivityPreferences(this);
		String choiceExtPermission = preferences.getString("extPermission", "");
		if (!AppdialogApplication.hasPermissions(this, AppdialogApplication.RUNTIME_PERMISSIONS)) {
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				if (!choiceExtPermission.equals("denied")) {
					SharedPreferences.Editor editor = preferences.edit();
					editor.putBoolean("intStorage", true);
					editor.apply();
					showPermissionRationale();
				} else {
					mainThread.start();
				}
			} else {
				mainThread.start();
			}
		} else {
			mainThread.start();
		}
	}

	/**
	 * Show an explanation why the permissions are needed
	 */
	public void showPermissionRationale() {
		// No dialog is shown while the activity is finishing.
		if (!isFinishing()) {
			final AlertDialog.Builder builder  = new AlertDialog.Builder(this, R.style.myAlertDialogStyle);
			String message = getResources().getString(R.string.permission_rationale);
			builder.setTitle(R.string.title_info);
			builder.setMessage(message);
			builder.setCancelable(false);

			builder.setPositiveButton(R.string.proceed_btn,
						new android.content.DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
												int which) {
								dialog.dismiss();
								getGeneralPermissions();
							}
						});
			final Dialog noticeDialog = builder.create();
			noticeDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
			noticeDialog.show();
		}
	}

	/**
	 * Ask for the runtime permissions
	 */
	public void getGeneralPermissions() {
		ActivityCompat.requestPermissions(this, AppdialogApplication.RUNTIME_PERMISSIONS, MY_GENERAL_PERMISSIONS);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case MY_GENERAL_PERMISSIONS: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					appdialogApplication.getOperationFileHelper().initFolders();
					mainThread.start();
				} else {
					// permission was denied --> don't ask again
					SharedPreferences preferences = Config.getActivityPreferences(mContext);
					SharedPreferences.Editor editor = preferences.edit();
					// checkForGeneralPermissions reads this stored "denied" value.
					editor.putString("extPermission", "denied");
					editor.apply();
					mainThread.start();
				}
				return;
			}
			default:
				// Unknown request codes also start the startup thread.
				mainThread.start();
		}
	}

}
