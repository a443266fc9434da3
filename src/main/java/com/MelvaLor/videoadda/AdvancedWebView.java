/*
 * A WebView with script turned on that can prefix its user agent, runs a page's file input through
 * the host activity and hands the picked files back, and wraps back navigation and teardown. The
 * two a overloads work as a pair. The first stores the page's callbacks and starts a chooser for a
 * result. The host activity must then pass its result to the second, which delivers the files once
 * and clears both callbacks.
 */
package com.MelvaLor.videoadda;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.ValueCallback;
import android.webkit.WebView;

public class AdvancedWebView extends WebView {

	private static final String TAG = "uc.AdvancedWebView";

	/**
	 * The second a overload ignores results with any other request code, so the host may pass it
	 * every result it gets.
	 */
	private static final int REQUEST_CODE_FILE_PICKER = 51426;

	private ValueCallback<Uri> fileUploadCallback;
	private ValueCallback<Uri[]> filePathCallback;

	public AdvancedWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		getSettings().setJavaScriptEnabled(true);
	}

	public void setUserAgent(String prefix) {
		// No separator is added, so a prefix meant to stand apart must end with its own space.
		getSettings().setUserAgentString(
				prefix + getSettings().getUserAgentString());
	}

	/** Opens a chooser for the page's file input. */
	public void a(ValueCallback<Uri> fileUploadCallback,
			ValueCallback<Uri[]> filePathCallback, boolean allowMultiple) {
		Log.d(TAG, "open file chooser, allowMultiple=" + allowMultiple);
		this.fileUploadCallback = fileUploadCallback;
		this.filePathCallback = filePathCallback;

		// The view's context must be an Activity, because the chooser is started through a cast to
		// one.
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("*/*");
		intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, allowMultiple);
		((Activity) getContext()).startActivityForResult(
				Intent.createChooser(intent, null), REQUEST_CODE_FILE_PICKER);
	}

	/** Hands the files picked in the chooser, or null, to the page. */
	public void a(int requestCode, int resultCode, Intent data) {
		if (requestCode != REQUEST_CODE_FILE_PICKER) {
			return;
		}
		if (resultCode != Activity.RESULT_OK) {
			data = null;
		}

		// Only one callback is served, and the single-Uri one wins if both are set. A cancelled
		// pick arrives here with data already set to null, so the page gets null.
		if (fileUploadCallback != null) {
			fileUploadCallback.onReceiveValue(data == null ? null : data
					.getData());
		} else if (filePathCallback != null) {
			Uri[] uris = null;
			// Clip data is used before getData. For example, two clip items give an array of two,
			// a lone data Uri gives an array of one, and no data gives null.
			if (data != null && data.getClipData() != null) {
				ClipData clipData = data.getClipData();
				uris = new Uri[clipData.getItemCount()];
				for (int i = 0; i < uris.length; i++) {
					uris[i] = clipData.getItemAt(i).getUri();
				}
			} else if (data != null && data.getData() != null) {
				uris = new Uri[] { data.getData() };
			}
			filePathCallback.onReceiveValue(uris);
		}
		// With both callbacks cleared, a later result with this code that has no new chooser
		// reaches no page.
		fileUploadCallback = null;
		filePathCallback = null;
	}

	/** Destroys the view when the activity goes. */
	public void b() {
		destroy();
	}

	/** Goes back in the page history; true where there is nothing to go back to. */
	public boolean c() {
		if (canGoBack()) {
			goBack();
			return false;
		}
		return true;
	}
}
