// Stand-in for the native runtime that creates each IQWebView through JNI and implements its
// eight native methods; that runtime is not in this repository and can't be had. Under
// Robolectric this shadow takes the natives' place and records each call, in order: the
// method's name, the nativeObject it was given, then each argument.
package com.evritec.IQRuntime;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(IQWebView.class)
public class ShadowIQWebView extends ShadowWebView {
	public final List<List<Object>> records = new ArrayList<List<Object>>();

	private void record(Object... call) {
		records.add(Arrays.asList(call));
	}

	@Implementation
	protected void consoleLog(long nativeObject, String s) {
		record("consoleLog", nativeObject, s);
	}

	@Implementation
	protected void javaScriptMessageCallback(long nativeObject, long runnableId, String message) {
		record("javaScriptMessageCallback", nativeObject, runnableId, message);
	}

	@Implementation
	protected void javaScriptResultCallback(long nativeObject, long runnableId, String result) {
		record("javaScriptResultCallback", nativeObject, runnableId, result);
	}

	@Implementation
	protected void pageStartedCallback(long nativeObject, String url) {
		record("pageStartedCallback", nativeObject, url);
	}

	@Implementation
	protected void pageFinishedCallback(long nativeObject, String urlString, boolean canGoForward, boolean canGoBack) {
		record("pageFinishedCallback", nativeObject, urlString, canGoForward, canGoBack);
	}

	@Implementation
	protected void receivedErrorCallback(long nativeObject, String errorCodeString, String description, String failingUrl) {
		record("receivedErrorCallback", nativeObject, errorCodeString, description, failingUrl);
	}

	@Implementation
	protected void receivedTitle(long nativeObject, String title) {
		record("receivedTitle", nativeObject, title);
	}

	@Implementation
	protected void openLocalUrl(long currentObject, String url) {
		record("openLocalUrl", currentObject, url);
	}
}
