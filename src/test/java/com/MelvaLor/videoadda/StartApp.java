package com.MelvaLor.videoadda;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.WebView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWebView;

/**
 * The start: plays the host's part, as Android starts the app, under
 * Robolectric, and prints each URL that the app loads. Run it with
 * {@code mvn -q test -Dtest=StartApp}.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// a connected Wi-Fi network, as a phone has one
		shadowOf((ConnectivityManager) app
				.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
						NetworkInfo.DetailedState.CONNECTED,
						ConnectivityManager.TYPE_WIFI, 0, true,
						NetworkInfo.State.CONNECTED));

		Intent launch = app.getPackageManager().getLaunchIntentForPackage(
				app.getPackageName());
		Activity activity = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName())
						.asSubclass(Activity.class), launch).setup().get();
		shadowMainLooper().idleFor(Duration.ofMillis(1800));

		WebView webView = (WebView) activity.findViewById(R.id.webview);
		ShadowWebView engine = shadowOf(webView);
		String home = engine.getLastLoadedUrl();
		System.out.println("loaded " + home);
		// the engine starts the page that the app loaded
		engine.getWebViewClient().onPageStarted(webView, home, null);
		System.out.println("loaded " + engine.getLastLoadedUrl());
	}
}
