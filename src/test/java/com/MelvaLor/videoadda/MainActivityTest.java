/*
 * Robolectric tests that build the app's launcher activity as a MainActivity and drive it through
 * the shadow of its AdvancedWebView. They check the URLs it loads, the parameters it answers to
 * scripts, and how its widgets respond. start runs before each test. It sets a connected Wi-Fi
 * network, clears UuidStore's cached id, builds the activity and keeps the view and its shadow in
 * fields that all tests share. Most tests feed events straight into the WebViewClient or
 * WebChromeClient that the activity registered, then read the result back from the shadow.
 */
package com.MelvaLor.videoadda;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * This is the expected start URL, compared as a whole string.
	 * pageStartAppendsEachMissingParameter feeds it to onPageStarted and reads each appended
	 * parameter back.
	 */
	private static final String HOME = "http://videoadda.ucweb.com?entry=app&uc_param_str=dnfrpfbivesvchmtsscpgimibtbmntnnlautnwkt";

	private final Context app = RuntimeEnvironment.getApplication();
	private ActivityController<? extends Activity> controller;
	private MainActivity activity;
	private AdvancedWebView webView;
	private ShadowWebView engine;

	@Before
	public void start() throws Exception {
		// The network is set before the activity is built, so its first reading sees connected
		// Wi-Fi. The later checks for nt 2 and nw WIFI rely on this.
		setNetwork(network(ConnectivityManager.TYPE_WIFI, 0, "", null));
		// each test is a new process: UuidStore keeps no id in memory yet
		Field cachedUuid = UuidStore.class.getDeclaredField("sUuid");
		cachedUuid.setAccessible(true);
		cachedUuid.set(null, null);

		// The class comes from the manifest's launch intent, so the cast to MainActivity below
		// fails if the launcher is some other activity.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(
				app.getPackageName());
		// setup runs create, start, postCreate, resume and visible, so the web view has already
		// been resumed when a test begins.
		controller = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName())
						.asSubclass(Activity.class), launch).setup();
		activity = (MainActivity) controller.get();
		webView = (AdvancedWebView) activity.findViewById(R.id.webview);
		// The shadow records loads, history, invocation counts and the registered clients, which
		// the tests read instead of a real engine.
		engine = shadowOf(webView);
	}

	@Test
	public void startShowsSplashFullScreenThenLoadsHome() {
		View splash = activity.findViewById(R.id.main_sprash_fl);
		assertEquals(View.VISIBLE, splash.getVisibility());
		assertTrue(fullScreen());
		assertEquals(HOME, engine.getLastLoadedUrl());

		// 1800 ms of main looper time must be enough for the activity's delayed task that hides
		// the splash and leaves full screen.
		shadowMainLooper().idleFor(Duration.ofMillis(1800));
		assertEquals(View.GONE, splash.getVisibility());
		assertFalse(fullScreen());
	}

	@Test
	@Config(qualifiers = "w320dp-h470dp-xhdpi")
	public void pageStartAppendsEachMissingParameter() {
		WebViewClient client = engine.getWebViewClient();
		// A page start on the home URL makes the activity load it again with the missing
		// parameters appended, which shows as the shadow's new last loaded URL.
		client.onPageStarted(webView, HOME, null);

		Uri loaded = Uri.parse(engine.getLastLoadedUrl());
		assertEquals(UuidStore.getOrCreateUuid(activity),
				loaded.getQueryParameter("dn"));
		assertEquals("android", loaded.getQueryParameter("fr"));
		assertEquals("1.0", loaded.getQueryParameter("ve"));
		assertEquals("320x470", loaded.getQueryParameter("ss"));
		assertEquals("2", loaded.getQueryParameter("nt"));
		assertEquals("WIFI", loaded.getQueryParameter("nw"));
		assertEquals(Locale.getDefault().toString(),
				loaded.getQueryParameter("la"));
		assertEquals("1", loaded.getQueryParameter("kt"));
		assertNull(loaded.getQueryParameter("pi"));

		// A true result means the activity loaded the URL itself with parameters added. This holds
		// for both the String and the WebResourceRequest forms. An nt already in the URL is kept,
		// and only nw is appended.
		assertTrue(client.shouldOverrideUrlLoading(webView,
				"http://a.test/v?uc_param_str=pi"));
		assertEquals("http://a.test/v?uc_param_str=pi&pi=640x940",
				engine.getLastLoadedUrl());
		assertTrue(client.shouldOverrideUrlLoading(webView,
				request("http://a.test/w?uc_param_str=ntnw&nt=2")));
		assertEquals("http://a.test/w?uc_param_str=ntnw&nt=2&nw=WIFI",
				engine.getLastLoadedUrl());
		// the device id goes to the home page's host alone
		assertTrue(client.shouldOverrideUrlLoading(webView,
				"http://a.test/x?uc_param_str=dnfr"));
		assertEquals("http://a.test/x?uc_param_str=dnfr&fr=android",
				engine.getLastLoadedUrl());

		// left alone: all present, or no uc_param_str
		assertFalse(client.shouldOverrideUrlLoading(webView, loaded.toString()));
		assertFalse(client.shouldOverrideUrlLoading(webView,
				request("http://a.test/v?pi=1")));
	}

	@Test
	public void deviceIdIsKeptInFilesAcrossRestarts() throws Exception {
		String id = bridge().getUCParamByKey("dn");
		// UUID.fromString throws unless the id parses as a UUID, and that is the check made here.
		UUID.fromString(id);
		File file = new File(activity.getFilesDir(), "UUID_FILE");
		// The file must hold exactly the id in UTF-8 with nothing else, or the comparison fails.
		assertEquals(id, new String(Files.readAllBytes(file.toPath()), "UTF-8"));

		// Calling start again clears the cached id, so the same id can only come back from the
		// file.
		controller.pause().stop().destroy();
		start();
		assertEquals(id, bridge().getUCParamByKey("dn"));
	}

	@Test
	public void scriptBridgeAnswersParameters() {
		assertTrue(webView.getSettings().getJavaScriptEnabled());
		MainActivity.UCParamBridge bridge = bridge();
		assertEquals("android", bridge.getUCParamByKey("fr"));
		// Upper-case VE must answer like ve. Unknown and empty keys give null.
		assertEquals("1.0", bridge.getUCParamByKey("VE"));
		assertEquals("WIFI", bridge.getUCParamByKey("nw"));
		assertEquals("1", bridge.getUCParamByKey("kt"));
		assertNull(bridge.getUCParamByKey("xx"));
		assertNull(bridge.getUCParamByKey(""));

		// a page on another host gets nothing
		engine.getWebViewClient().onPageStarted(webView, "http://a.test/", null);
		assertNull(bridge.getUCParamByKey("dn"));
		assertNull(bridge.getUCParamByKey("fr"));
	}

	@Test
	public void networkTypeFollowsConnectivityBroadcasts() {
		assertNetwork("2", "WIFI");

		// The expected pairs are as follows. LTE with subtype 13 gives 1 and 4G. EDGE with cmwap
		// gives 0 and 2G. Subtype name WCDMA gives 1 and 3G. No active network gives 99 and 0.
		setNetwork(network(ConnectivityManager.TYPE_MOBILE, 13, "LTE",
				"internet"));
		assertNetwork("1", "4G");
		setNetwork(network(ConnectivityManager.TYPE_MOBILE, 2, "EDGE", "cmwap"));
		assertNetwork("0", "2G");
		setNetwork(network(ConnectivityManager.TYPE_MOBILE, 0, "WCDMA", null));
		assertNetwork("1", "3G");
		setNetwork(null);
		assertNetwork("99", "0");
	}

	@Test
	public void addressBarLoadsTypedAddress() {
		EditText address = (EditText) activity.findViewById(R.id.address_et);
		View load = activity.findViewById(R.id.loadurl_btn);

		address.setText(" example.com ");
		load.performClick();
		assertEquals("http://example.com", engine.getLastLoadedUrl());

		address.setText("https://example.org/a");
		// Enter in the field must load just like the button.
		address.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN,
				KeyEvent.KEYCODE_ENTER));
		assertEquals("https://example.org/a", engine.getLastLoadedUrl());

		address.setText("  ");
		load.performClick();
		assertEquals("https://example.org/a", engine.getLastLoadedUrl());
	}

	@Test
	public void navigationButtonsFollowHistory() {
		ImageView back = (ImageView) activity.findViewById(R.id.back_iv);
		ImageView forward = (ImageView) activity.findViewById(R.id.forward_iv);
		WebChromeClient chrome = engine.getWebChromeClient();
		// Two entries leave the shadow at the second, so back is possible and forward is not.
		// onReceivedTitle is the event that refreshes the buttons.
		engine.pushEntryToHistory("http://a.test/1");
		engine.pushEntryToHistory("http://a.test/2");

		chrome.onReceivedTitle(webView, "2");
		assertTrue(back.isEnabled());
		assertFalse(forward.isEnabled());
		// Button state is checked by colour as well: colorOf reads the fill of the drawable's
		// current state.
		assertEquals(activity.getColor(R.color.back), colorOf(back));
		assertEquals(activity.getColor(R.color.disabled), colorOf(forward));

		// Each button only forwards to the web view, which the shadow counts. Home must load HOME
		// exactly.
		back.performClick();
		assertEquals(1, engine.getGoBackInvocations());
		chrome.onReceivedTitle(webView, "1");
		forward.performClick();
		assertEquals(1, engine.getGoForwardInvocations());

		activity.findViewById(R.id.refresh_iv).performClick();
		assertEquals(1, engine.getReloadInvocations());
		activity.findViewById(R.id.home_iv).performClick();
		assertEquals(HOME, engine.getLastLoadedUrl());
	}

	@Test
	public void progressBarShowsWhileLoading() {
		ProgressBar bar = (ProgressBar) activity
				.findViewById(R.id.loadingProgressBar);
		WebChromeClient chrome = engine.getWebChromeClient();

		// At 100 the bar hides. Any lower value shows it with that progress, for example 40.
		chrome.onProgressChanged(webView, 100);
		assertEquals(View.GONE, bar.getVisibility());
		chrome.onProgressChanged(webView, 40);
		assertEquals(View.VISIBLE, bar.getVisibility());
		assertEquals(40, bar.getProgress());
		chrome.onProgressChanged(webView, 100);
		assertEquals(View.GONE, bar.getVisibility());
	}

	@Test
	public void backKeyGoesBackOrAsksTwiceBeforeHomeScreen() {
		engine.pushEntryToHistory("http://a.test/1");
		engine.pushEntryToHistory("http://a.test/2");
		// With history, the first press goes back and shows no toast. The second press is expected
		// to find no history left, so it shows the toast and starts nothing. The third starts the
		// home screen.
		pressBack();
		assertEquals(1, engine.getGoBackInvocations());
		assertEquals(0, ShadowToast.shownToastCount());

		pressBack();
		assertEquals("Press again to exit VideoAdda",
				ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());
		pressBack();
		assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(
				Intent.CATEGORY_HOME));
	}

	@Test
	public void fileInputHandsPickedFilesToPage() {
		Uri a = Uri.parse("content://files/a");
		Uri b = Uri.parse("content://files/b");
		List<Uri[]> picked = new ArrayList<Uri[]>();

		// The page's callback goes through the activity's chrome client. receiveResult routes the
		// result back into the activity as a real result would arrive.
		engine.getWebChromeClient().onShowFileChooser(webView, picked::add,
				params(WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE));
		Intent chooser = pick(true);
		Intent result = new Intent();
		// Two picks given as clip data must reach the page as one array, in order.
		result.setClipData(ClipData.newRawUri(null, a));
		result.getClipData().addItem(new ClipData.Item(b));
		shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, result);
		assertArrayEquals(new Uri[] { a, b }, picked.get(0));
	}

	@Test
	public void fileInputSingleOldFormAndCancel() throws Exception {
		Uri a = Uri.parse("content://files/a");
		WebChromeClient chrome = engine.getWebChromeClient();
		List<Uri> oldForm = new ArrayList<Uri>();
		List<Uri[]> picked = new ArrayList<Uri[]>();

		// The two-argument openFileChooser is found on the client's runtime class and called by
		// reflection. The single Uri must reach that older callback form.
		chrome.getClass().getMethod("openFileChooser", ValueCallback.class,
				String.class).invoke(chrome, (ValueCallback<Uri>) oldForm::add,
				"image/*");
		shadowOf(activity).receiveResult(pick(false), Activity.RESULT_OK,
				new Intent().setData(a));
		assertEquals(a, oldForm.get(0));

		chrome.onShowFileChooser(webView, picked::add,
				params(WebChromeClient.FileChooserParams.MODE_OPEN));
		shadowOf(activity).receiveResult(pick(false), Activity.RESULT_OK,
				new Intent().setData(a));
		// This second chooser is cancelled with no data, and the page must still be answered, with
		// null.
		chrome.onShowFileChooser(webView, picked::add,
				params(WebChromeClient.FileChooserParams.MODE_OPEN));
		shadowOf(activity).receiveResult(pick(false), Activity.RESULT_CANCELED,
				null);
		assertArrayEquals(new Uri[] { a }, picked.get(0));
		assertNull(picked.get(1));
	}

	@Test
	public void userAgentStartsWithAppNameAndVersion() {
		// A fresh WebView gives the default user agent. The app's agent must be that string with
		// the name, version and a space in front.
		String own = new WebView(activity).getSettings().getUserAgentString();
		assertEquals("VideoAdda/1.0 " + own, webView.getSettings()
				.getUserAgentString());
	}

	@Test
	public void webViewFollowsLifeCycle() {
		Intent connectivity = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
		// The connectivity receiver must be registered by resume and gone after destroy. The web
		// view's pause and destroy must follow the activity's.
		assertTrue(engine.wasOnResumeCalled());
		assertTrue(shadowOf(RuntimeEnvironment.getApplication())
				.hasReceiverForIntent(connectivity));

		controller.pause();
		assertTrue(engine.wasOnPauseCalled());
		controller.stop().destroy();
		assertTrue(engine.wasDestroyCalled());
		assertFalse(shadowOf(RuntimeEnvironment.getApplication())
				.hasReceiverForIntent(connectivity));
	}

	private MainActivity.UCParamBridge bridge() {
		// The bridge is fetched from the shadow by the script name under which the activity
		// registered it.
		return (MainActivity.UCParamBridge) engine
				.getJavascriptInterface("UCParamObj");
	}

	private void assertNetwork(String networkType, String mobileType) {
		// The looper is idled after the broadcast so the activity's receiver has run before the
		// bridge is asked.
		activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowMainLooper().idle();
		assertEquals(networkType, bridge().getUCParamByKey("nt"));
		assertEquals(mobileType, bridge().getUCParamByKey("nw"));
	}

	private void setNetwork(NetworkInfo info) {
		shadowOf((ConnectivityManager) app
				.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(info);
	}

	/** A connected network as a phone reports it. */
	private static NetworkInfo network(int type, int subtype,
			String subtypeName, String extraInfo) {
		// The info is built as connected and available. setSubtype also adds the subtype name,
		// which the network checks vary along with the extra info.
		NetworkInfo info = ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, type, subtype, true,
				NetworkInfo.State.CONNECTED);
		info.setSubtype(subtype, subtypeName);
		info.setExtraInfo(extraInfo);
		return info;
	}

	private boolean fullScreen() {
		return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
	}

	private static int colorOf(ImageView button) {
		return ((GradientDrawable) button.getDrawable().getCurrent())
				.getColor().getDefaultColor();
	}

	private void pressBack() {
		// Both down and up are sent, as a real key press would send them.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN,
				KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP,
				KeyEvent.KEYCODE_BACK));
	}

	/** The chooser that the file input opened: any openable file. */
	private Intent pick(boolean allowMultiple) {
		// The next activity started for result is the chooser wrapper, and the picking intent sits
		// inside it under EXTRA_INTENT. The wrapper itself is returned, since receiveResult is
		// matched against the intent that was started.
		ShadowActivity.IntentForResult started = shadowOf(activity)
				.getNextStartedActivityForResult();
		Intent pick = started.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		assertEquals("*/*", pick.getType());
		assertTrue(pick.hasCategory(Intent.CATEGORY_OPENABLE));
		assertEquals(allowMultiple,
				pick.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
		return started.intent;
	}

	private static WebChromeClient.FileChooserParams params(final int mode) {
		// Only the mode varies. createIntent returns null, so the code under test has to build its
		// own picking intent.
		return new WebChromeClient.FileChooserParams() {
			@Override
			public int getMode() {
				return mode;
			}

			@Override
			public String[] getAcceptTypes() {
				return new String[] { "*/*" };
			}

			@Override
			public boolean isCaptureEnabled() {
				return false;
			}

			@Override
			public CharSequence getTitle() {
				return null;
			}

			@Override
			public String getFilenameHint() {
				return null;
			}

			@Override
			public Intent createIntent() {
				return null;
			}
		};
	}

	private static WebResourceRequest request(final String url) {
		// A main-frame GET request with a gesture, used to reach the WebResourceRequest overload
		// of shouldOverrideUrlLoading.
		return new WebResourceRequest() {
			@Override
			public Uri getUrl() {
				return Uri.parse(url);
			}

			@Override
			public boolean isForMainFrame() {
				return true;
			}

			@Override
			public boolean isRedirect() {
				return false;
			}

			@Override
			public boolean hasGesture() {
				return true;
			}

			@Override
			public String getMethod() {
				return "GET";
			}

			@Override
			public Map<String, String> getRequestHeaders() {
				return null;
			}
		};
	}
}
