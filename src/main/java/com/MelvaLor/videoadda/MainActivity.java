/*
 * Runs a WebView browser that opens on a fixed home page, shows a splash for 1800 ms, and offers
 * back, forward, refresh, home and an address bar. Whenever a page or navigation URL carries a
 * uc_param_str query value, overrideUrlWithParams reads it as a list of two-letter keys, appends
 * the values that are missing (device id, version, screen size, network, locale) and reloads.
 * UCParamBridge hands page script the same values, but only while pageUrl is on the home host. A
 * connectivity receiver keeps networkType and mobileType current for both paths.
 */
package com.MelvaLor.videoadda;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;
import java.util.Set;

public class MainActivity extends Activity implements
		View.OnClickListener {

	private static final String TAG = "uc.MainActivity";

	/**
	 * Network codes sent as nt and nw; updateNetworkType resets them to these same defaults
	 * whenever no connected wifi or mobile network is found.
	 */
	private String networkType = "99";
	private String mobileType = "0";

	/**
	 * Start page: its uc_param_str value is the key list that gets expanded, and its host is the
	 * one isHomeHost compares against.
	 */
	private static final String HOME = "http://videoadda.ucweb.com?entry=app&uc_param_str=dnfrpfbivesvchmtsscpgimibtbmntnnlautnwkt";

	private FrameLayout videoContainer;
	private AdvancedWebView webView;
	private ProgressBar progressBar;
	private ImageView backButton;
	private ImageView forwardButton;
	private ImageView refreshButton;
	private ImageView homeButton;
	private EditText addressInput;
	private Button loadUrlButton;
	private RelativeLayout addressBar;
	/**
	 * Time in ms of the last back press that showed the exit toast; starting at 0 makes the first
	 * press always show it.
	 */
	private long lastBackPressTime = 0;
	/**
	 * Written on the UI thread in onPageStarted and read from UCParamBridge, which the WebView
	 * calls on its own JavaScript thread, hence volatile.
	 */
	private volatile String pageUrl = HOME;

	private ConnectivityManager connectivityManager;
	private BroadcastReceiver connectivityReceiver;

	private RelativeLayout splashLayout = null;
	/**
	 * Cache for getAppVersion; empty means not yet looked up.
	 */
	private String appVersion = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// initViews must run first, because showSplash uses splashLayout and initWebView uses
		// webView and the progress bar that it looks up.
		initViews();
		showSplash();
		registerConnectivityReceiver();
		initWebView();
	}

	private void initViews() {
		splashLayout = (RelativeLayout) findViewById(R.id.main_sprash_fl);
		backButton = (ImageView) findViewById(R.id.back_iv);
		backButton.setOnClickListener(this);

		forwardButton = (ImageView) findViewById(R.id.forward_iv);
		forwardButton.setOnClickListener(this);

		refreshButton = (ImageView) findViewById(R.id.refresh_iv);
		refreshButton.setOnClickListener(this);

		homeButton = (ImageView) findViewById(R.id.home_iv);
		homeButton.setOnClickListener(this);

		addressBar = (RelativeLayout) findViewById(R.id.addressbar_rl);

		addressInput = (EditText) findViewById(R.id.address_et);

		loadUrlButton = (Button) findViewById(R.id.loadurl_btn);
		loadUrlButton.setOnClickListener(this);

		// Enter submits the address on key-down only, but both the down and up events are
		// consumed, so the key never reaches the EditText.
		addressInput.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean consume = false;
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					if (event.getAction() == KeyEvent.ACTION_DOWN) {
						loadAddressInput();
					}
					consume = true;
				}
				return consume;
			}
		});

		videoContainer = (FrameLayout) findViewById(R.id.videoContainerFL);
		progressBar = (ProgressBar) findViewById(R.id.loadingProgressBar);
		// The maximum of 100 matches the 0 to 100 range that onProgressChanged reports.
		progressBar.setVisibility(View.VISIBLE);
		progressBar.setMax(100);

		webView = (AdvancedWebView) findViewById(R.id.webview);
	}

	private void initWebView() {
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				Log.d(TAG, "onPageStarted " + url);
				// Recorded before any rewrite, so the bridge checks the host of the page now
				// loading.
				pageUrl = url;
				// When parameters were appended, a load of the rewritten URL is already under way,
				// so the base callback is skipped for this one.
				if (!overrideUrlWithParams(view, url)) {
					super.onPageStarted(view, url, favicon);
				}
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Log.d(TAG, "shouldOverrideUrlLoading " + url);

				if (overrideUrlWithParams(view, url)) {
					return true;
				}
				return super.shouldOverrideUrlLoading(view, url);
			}

			@Override
			@SuppressLint("NewApi")
			public boolean shouldOverrideUrlLoading(WebView view,
					WebResourceRequest request) {
				// This overload is only used from N on; older versions go through the string
				// overload above.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					if (request != null) {
						Log.d(TAG,
								"shouldOverrideUrlLoading "
										+ request.getUrl().toString());
						if (overrideUrlWithParams(view, request.getUrl()
								.toString())) {
							return true;
						}
					}
				}
				return super.shouldOverrideUrlLoading(view, request);
			}

		});

		WebChromeClient chromeClient = new WebChromeClient() {
			@Override
			public void onReceivedTitle(WebView view, String title) {
				Log.d(TAG, "onReceivedTitle " + title);
				super.onReceivedTitle(view, title);
				// Back and forward enabled state is refreshed each time a page reports its title.
				updateNavButtons();
			}

			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// 100 hides the bar; any lower value shows it again, for example when a new
				// navigation starts after a finished one.
				if (newProgress >= 100) {
					progressBar.setVisibility(View.GONE);
				} else {
					if (progressBar.getVisibility() == View.GONE) {
						progressBar.setVisibility(View.VISIBLE);
					}
				}
				progressBar.setProgress(newProgress);
				super.onProgressChanged(view, newProgress);
			}

			public void openFileChooser(ValueCallback<Uri> uploadMsg,
					String acceptType) {
				// The two-argument form forwards here, and the capture value is not used.
				openFileChooser(uploadMsg, acceptType, null);
			}

			public void openFileChooser(ValueCallback<Uri> uploadMsg,
					String acceptType, String capture) {
				webView.a(uploadMsg, null, false);
			}

			@Override
			public boolean onShowFileChooser(WebView webView,
					ValueCallback<Uri[]> filePathCallback,
					FileChooserParams fileChooserParams) {
				boolean allowMultiple = false;

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					// allowMultiple is true only when the page asked for several files; returning
					// true tells the WebView its callback will be answered later.
					allowMultiple = fileChooserParams.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE;
					MainActivity.this.webView.a(null, filePathCallback,
							allowMultiple);
					return true;
				}

				return false;
			}
		};

		webView.setWebChromeClient(chromeClient);
		// Page script reaches UCParamBridge as the global object UCParamObj.
		webView.addJavascriptInterface(new UCParamBridge(), "UCParamObj");
		// With a versionName of 1.2, the string passed is "VideoAdda/1.2 ".
		webView.setUserAgent("VideoAdda/" + this.getAppVersion() + " ");
		// This load reaches onPageStarted, which appends the home page's parameters and loads the
		// longer URL.
		webView.loadUrl(HOME);
	}

	/**
	 * Returns true only when at least one key was appended; in that case the rewritten URL is
	 * already loading in view.
	 */
	private boolean overrideUrlWithParams(WebView view, String url) {
		boolean paramsAppended = false;

		if (!TextUtils.isEmpty(url) && url.contains("uc_param_str=")) {
			Uri uri = Uri.parse(url);
			String needParams = uri.getQueryParameter("uc_param_str");

			if (!TextUtils.isEmpty(needParams)) {
				String paramsTemp = needParams.trim();
				// Keys are consecutive two-character chunks: "dnfrve" yields dn, fr and ve. An odd
				// length drops the last character, and a single character yields no keys.
				int paramCount = paramsTemp.length() / 2;
				if (paramCount > 0) {
					Uri.Builder builder = uri.buildUpon();
					// A key already present in the URL is never added again, and that is what ends
					// the reload loop. The rewritten URL comes back through onPageStarted carrying
					// every appended key, so nothing more is added and false is returned.
					Set<String> oldParams = uri.getQueryParameterNames();

					// Unrecognised keys are skipped without effect.
					for (int i = 0; i < paramCount; i++) {
						String paramKey = paramsTemp.substring(i * 2,
								(i + 1) * 2);
						if (paramKey.equalsIgnoreCase("dn")) {
							// The device id goes only to the home host; for other hosts dn is not
							// added.
							if (!oldParams.contains("dn") && isHomeHost(url)) {
								String deviceId = UuidStore
										.getOrCreateUuid(MainActivity.this);

								builder.appendQueryParameter(
										"dn",
										emptyIfNull(deviceId));
								paramsAppended = true;
							}
						} else if (paramKey.equalsIgnoreCase("fr")) {
							if (!oldParams.contains("fr")) {
								builder.appendQueryParameter(
										"fr",
										"android");
								paramsAppended = true;
							}
						} else if (paramKey.equalsIgnoreCase("ve")) {
							if (!oldParams.contains("ve")) {
								builder.appendQueryParameter(
										"ve",
										getAppVersion());
								paramsAppended = true;
							}
						} else if (paramKey.equalsIgnoreCase("ss")) {
							if (!oldParams.contains("ss")) {
								builder.appendQueryParameter(
										"ss",
										getScreenSize(true));
								paramsAppended = true;
							}
						} else if (paramKey.equalsIgnoreCase("pi")) {
							if (!oldParams.contains("pi")) {
								builder.appendQueryParameter(
										"pi",
										getScreenSize(false));
								paramsAppended = true;
							}
						} else if (paramKey.equalsIgnoreCase("nt")) {
							if (!oldParams.contains("nt")) {
								builder.appendQueryParameter(
										"nt", networkType);
								paramsAppended = true;
							}
						} else if (paramKey.equalsIgnoreCase("nw")) {
							if (!oldParams.contains("nw")) {
								builder.appendQueryParameter(
										"nw", mobileType);
								paramsAppended = true;
							}
						} else if (paramKey.equalsIgnoreCase("la")) {
							if (!oldParams.contains("la")) {
								builder.appendQueryParameter(
										"la", Locale
												.getDefault().toString());
								paramsAppended = true;
							}
						} else if (paramKey.equalsIgnoreCase("kt")) {
							// kt is always "1", both here and in the bridge.
							if (!oldParams.contains("kt")) {
								builder.appendQueryParameter(
										"kt", "1");
								paramsAppended = true;
							}
						}
					}
					if (paramsAppended){
						Log.d(TAG, "overrideUrl new url = " + builder.toString());
						// Loading the new URL starts the WebViewClient callbacks over for it.
						view.loadUrl(builder.toString());
					}
				}
			}
		}

		return paramsAppended;
	}

	@Override
	@SuppressLint("NewApi")
	protected void onResume() {
		super.onResume();
		webView.onResume();
	}

	@Override
	@SuppressLint("NewApi")
	protected void onPause() {
		webView.onPause();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		webView.b();
		// Undoes the registration made in registerConnectivityReceiver during onCreate.
		unregisterReceiver(connectivityReceiver);
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		webView.a(requestCode, resultCode, data);
	}

	class UCParamBridge {
		@JavascriptInterface
		public String getUCParamByKey(String key) {
			String paramValue = null;

			if (!TextUtils.isEmpty(key) && isHomeHost(pageUrl)) {
				if (key.equalsIgnoreCase("dn")) {
					String deviceId = UuidStore
							.getOrCreateUuid(MainActivity.this);
					paramValue = emptyIfNull(deviceId);
				} else if (key.equalsIgnoreCase("fr")) {
					paramValue = "android";
				} else if (key.equalsIgnoreCase("ve")) {
					paramValue = MainActivity.this.getAppVersion();
				} else if (key.equalsIgnoreCase("ss")) {
					paramValue = getScreenSize(true);
				} else if (key.equalsIgnoreCase("pi")) {
					paramValue = getScreenSize(false);
				} else if (key.equalsIgnoreCase("nt")) {
					paramValue = networkType;
				} else if (key.equalsIgnoreCase("nw")) {
					paramValue = mobileType;
				} else if (key.equalsIgnoreCase("la")) {
					paramValue = Locale.getDefault().toString();
				} else if (key.equalsIgnoreCase("kt")) {
					paramValue = "1";
				}
			}
			return paramValue;
		}
	}

	private boolean isHomeHost(String url) {
		// Only hosts are compared, ignoring case, so a different scheme, port or path on the same
		// host still counts.
		return Uri.parse(HOME).getHost().equalsIgnoreCase(
				Uri.parse(url).getHost());
	}

	private String emptyIfNull(String str) {
		return str == null ? "" : str;
	}

	@Override
	public void onBackPressed() {

		// Back counts as a request to leave on the home page, or when webView.c() returns true.
		boolean mayExit = true;

		if (isHomePage()) {
			Log.d(TAG, "onBackPressed current is in homepage");
		} else {
			mayExit = webView.c();
		}
		if (mayExit) {
			// Two presses within 2500 ms leave: presses at 0 and 2000 ms go to the launcher, while
			// presses 3000 ms apart only show the toast again.
			if (System.currentTimeMillis() - lastBackPressTime > 2500) {
				Toast.makeText(this, "Press again to exit VideoAdda",
						Toast.LENGTH_SHORT).show();
				lastBackPressTime = System.currentTimeMillis();
			} else {
				// Sends the user to the launcher instead of finishing, so the activity and its
				// page stay alive.
				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.addCategory(Intent.CATEGORY_HOME);
				startActivity(intent);
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.back_iv) {
			Log.d(TAG, "click goBack");
			if (webView.canGoBack()) {
				this.webView.goBack();
			}
		} else if (v.getId() == R.id.forward_iv) {
			Log.d(TAG, "click goForward");
			if (webView.canGoForward()) {
				webView.goForward();
			}
		} else if (v.getId() == R.id.refresh_iv) {
			Log.d(TAG, "click refresh");
			webView.reload();
		} else if (v.getId() == R.id.home_iv) {
			Log.d(TAG, "click home");
			webView.loadUrl(HOME);
		} else if (v.getId() == R.id.loadurl_btn) {
			loadAddressInput();
		}
	}

	private void loadAddressInput() {
		String url = addressInput.getText().toString().trim();
		if (!TextUtils.isEmpty(url)) {
			try {
				new URL(url);
			} catch (MalformedURLException e) {
				if (!url.startsWith("http://") && !url.startsWith("https://"))
					url = "http://" + url;
			}
			webView.loadUrl(url);
		}
	}

	private boolean isHomePage() {
		boolean result = false;
		String currentUrl = webView.getUrl();
		if (currentUrl != null
				&& (currentUrl.equals(HOME) || currentUrl.equals(HOME + "/"))) {
			result = true;
		}
		return result;
	}

	private void updateNavButtons() {
		if (this.webView.canGoBack()) {
			backButton.setEnabled(true);
		} else {
			backButton.setEnabled(false);
		}

		if (this.webView.canGoForward()) {
			forwardButton.setEnabled(true);
		} else {
			forwardButton.setEnabled(false);
		}
	}

	// check network change

	private void registerConnectivityReceiver() {

		// Sets the network values before initWebView's first load reads them.
		updateNetworkType(this);
		connectivityReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent == null || intent.getAction() == null) {
					return;
				}

				if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent
						.getAction())) {
					// The manager is fetched again from the receiving context on each broadcast.
					connectivityManager = (ConnectivityManager) context
							.getSystemService(Context.CONNECTIVITY_SERVICE);
					MainActivity.this.updateNetworkType(context);
					Log.i(TAG, "onReceive CONNECTIVITY_ACTION, networkType="
							+ networkType + ", MobileTypeStr=" + mobileType);
				}
			}

		};

		final IntentFilter connectivityFilter = new IntentFilter();
		connectivityFilter
				.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(connectivityReceiver, connectivityFilter);
	}

	private void showSplash() {
		setFullscreen(true);

		// After 1800 ms the splash is hidden and fullscreen ends, unless the activity is already
		// finishing.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (!isFinishing()) {
					setFullscreen(false);
					splashLayout.setVisibility(View.GONE);

				}
			}
		}, 1800);

	}

	/**
	 * Enables or disables fullscreen by adding/clearing the
	 * WindowManager.LayoutParams.FLAG_FULLSCREEN windows flag.
	 * 
	 * @param enabled true to enter fullscreen, false to leave it
	 */
	private void setFullscreen(boolean enabled) {
		if (enabled) {
			WindowManager.LayoutParams params = getWindow().getAttributes();
			params.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
			getWindow().setAttributes(params);
			getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		} else {
			WindowManager.LayoutParams params = getWindow().getAttributes();
			params.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().setAttributes(params);
			getWindow().clearFlags(
					WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		}
	}

	private String getAppVersion() {

		// The result is cached after the first lookup that succeeds; if the package lookup fails,
		// appVersion stays empty and the lookup is repeated on every call.
		if (!TextUtils.isEmpty(appVersion)) {
			return appVersion;
		}

		PackageManager packageManager = getPackageManager();
		PackageInfo packageInfo;

		try {
			packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
			appVersion = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return appVersion;
	}

	private String getScreenSize(boolean applyDpi) {

		DisplayMetrics dm = getResources().getDisplayMetrics();
		// With applyDpi the size is in density-independent units, truncated by the casts:
		// 1080x1920 pixels at density 2.625 gives "411x731", and without applyDpi gives
		// "1080x1920".
		if (applyDpi) {
			return (int) (dm.widthPixels / dm.density) + "x"
					+ (int) (dm.heightPixels / dm.density);
		}
		return dm.widthPixels + "x" + dm.heightPixels;
	}

	private void updateNetworkType(Context context) {
		if (connectivityManager == null) {
			connectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
		}

		if (connectivityManager == null) {
			return;
		}

		// These are reset first, so a disconnected network, or one that is neither wifi nor
		// mobile, reports "99" and "0".
		networkType = "99";
		mobileType = "0";

		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		if (networkInfo != null && networkInfo.isConnected()) {
			if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
				networkType = "2";
				mobileType = "WIFI";
			} else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
				networkType = "1";

				// Extra info containing "wap", in any case, lowers nt to "0".
				if (networkInfo.getExtraInfo() != null
						&& networkInfo.getExtraInfo().toLowerCase()
								.contains("wap")) {
					networkType = "0";
				}

				String mobileTypeStr = networkInfo.getSubtypeName();
				// 19 is LTE carrier aggregation, which has no public name
				switch (networkInfo.getSubtype()) {
				case TelephonyManager.NETWORK_TYPE_GPRS:
				case TelephonyManager.NETWORK_TYPE_EDGE:
				case TelephonyManager.NETWORK_TYPE_CDMA:
				case TelephonyManager.NETWORK_TYPE_1xRTT:
				case TelephonyManager.NETWORK_TYPE_IDEN:
				case TelephonyManager.NETWORK_TYPE_GSM:
					mobileType = "2G";
					break;
				case TelephonyManager.NETWORK_TYPE_UMTS:
				case TelephonyManager.NETWORK_TYPE_EVDO_0:
				case TelephonyManager.NETWORK_TYPE_EVDO_A:
				case TelephonyManager.NETWORK_TYPE_HSDPA:
				case TelephonyManager.NETWORK_TYPE_HSUPA:
				case TelephonyManager.NETWORK_TYPE_HSPA:
				case TelephonyManager.NETWORK_TYPE_EVDO_B:
				case TelephonyManager.NETWORK_TYPE_EHRPD:
				case TelephonyManager.NETWORK_TYPE_HSPAP:
				case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
					mobileType = "3G";
					break;
				case TelephonyManager.NETWORK_TYPE_LTE:
				case TelephonyManager.NETWORK_TYPE_IWLAN:
				case 19:
					mobileType = "4G";
					break;
				default:
					break;
				}

				// These three subtype names force "3G" whatever the numeric mapping gave; a
				// subtype matched by neither keeps mobileType at "0".
				if (mobileTypeStr.equalsIgnoreCase("TD-SCDMA")
						|| mobileTypeStr.equalsIgnoreCase("WCDMA")
						|| mobileTypeStr.equalsIgnoreCase("CDMA2000")) {
					mobileType = "3G";
				}
			}
		}
	}

}
