/*
 * Drives one IQWebView through a page's life in order: the splash window, the user agent, a view
 * with a user script and an "iq" handler, then loaded HTML. Page, title, console, result, message,
 * link and error events are then fired by hand. Each event that reaches the native side adds one
 * record to the shadow's list, and the loop at the end prints these in call order. User scripts
 * must be added before the page start that loads them, and runJavaScript must run before its
 * callback is answered.
 */
package com.evritec.IQRuntime;

import android.app.Activity;
import android.webkit.ConsoleMessage;
import android.webkit.WebViewClient;
import android.widget.TextView;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

// The start of this library: does the native runtime's part, in an Activity under Robolectric,
// and prints what reached the native side (the stand-in in stubs/). Robolectric's WebView runs
// no page, so where the browser engine would act, this calls the clients that IQWebView set.
@RunWith(RobolectricTestRunner.class)
public class IQRuntimeExample {
	@Test
	public void run() {
		Activity activity = Robolectric.setupActivity(Activity.class);
		IQSplashWindow splash = IQSplashWindow.show(activity);
		splash.setMessage("Loading the experiment...");
		System.out.println("splash message: " + ((TextView) splash.getContentView().findViewById(R.id.messageTextView)).getText());
		System.out.println("user agent: " + IQWebView.setupBrowserUserAgent(activity, "IQRuntime/1.0"));

		// Neither in-script nor avoiding focus; 1001 is the nativeObject that every record carries
		// as its second element.
		IQWebView webView = new IQWebView(activity, false, false, 1001);
		webView.addUserScript("window.started = true;");
		webView.addScriptMessageHandler("iq", 7);
		String url = "file:///data/experiment/";
		webView.loadHtmlString(url, "<html><title>Experiment</title><body>Ready</body></html>");
		ShadowIQWebView engine = Shadow.extract(webView);
		System.out.println("loaded: " + engine.getLastLoadDataWithBaseURL().data);

		WebViewClient client = engine.getWebViewClient();
		// Loads each user script added so far as a javascript: URL, so the next line prints
		// javascript:window.started = true;.
		client.onPageStarted(webView, url, null);
		System.out.println("user script loaded: " + engine.getLastLoadedUrl());
		engine.getWebChromeClient().onReceivedTitle(webView, "Experiment");
		engine.getWebChromeClient().onConsoleMessage(new ConsoleMessage("page ready", url, 1, ConsoleMessage.MessageLevel.LOG));
		client.onPageFinished(webView, url);
		webView.runJavaScript("document.title", 8);
		// Answers the callback of the runJavaScript just above, with the value JSON-quoted as
		// evaluateJavascript gives it; the non-zero id 8 makes this a javaScriptResultCallback
		// record.
		engine.getLastEvaluatedJavascriptCallback().onReceiveValue("\"Experiment\"");
		ReflectionHelpers.callInstanceMethod(engine.getJavascriptInterface("iq"), "postMessage", ClassParameter.from(String.class, "trial 1 done"));
		// Both links go to openLocalUrl: the intent one names this package and the app scheme, so
		// it is opened as a plain scheme URL with the same host and path.
		client.shouldOverrideUrlLoading(webView, "inquisit://script/next.iqx");
		client.shouldOverrideUrlLoading(webView, "intent://script/next.iqx#Intent;scheme=inquisit;package=" + activity.getPackageName() + ";end");
		client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", "https://unreachable.invalid/");

		for (List<Object> record : engine.records) {
			System.out.println("native: " + record);
		}
		splash.dismiss();
	}
}
