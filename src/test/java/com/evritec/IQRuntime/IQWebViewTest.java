/*
 * Tests IQWebView under Robolectric by reaching its engine through the ShadowIQWebView that
 * Shadow.extract returns. Client callbacks are fired by hand on the shadow's WebViewClient and
 * WebChromeClient, and what the view sent to the native side is read back from the shadow's
 * records list. Each test builds a fresh view on the Activity that setUp creates. The touch and
 * focus tests also wrap the view's provider in proxies, after the view is attached and laid out,
 * so the engine hands back a real Handler and the touches it receives can be counted.
 */
package com.evritec.IQRuntime;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.RoboCookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewProvider;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCookieManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class IQWebViewTest {
	/**
	 * Passed as nativeObject to every view made here, so each expected record has 42L as its
	 * second element; it is a long so asList compares equal to the boxed Long the shadow stores.
	 */
	private static final long NATIVE = 42;
	private Activity activity;
	/**
	 * Masked action codes of each MotionEvent the wrapped engine receives, in arrival order.
	 */
	private final List<Integer> engineTouches = new ArrayList<Integer>();

	@Before
	public void setUp() {
		activity = Robolectric.setupActivity(Activity.class);
	}

	private IQWebView create(boolean inScript, boolean avoidFocus) {
		return new IQWebView(activity, inScript, avoidFocus, NATIVE);
	}

	private static ShadowIQWebView nativeSide(IQWebView view) {
		return Shadow.extract(view);
	}

	private static List<List<Object>> records(IQWebView view) {
		return nativeSide(view).records;
	}

	@Test
	public void setUpFollowsInScriptAndAvoidFocus() {
		final Map<WebView, Boolean> thirdPartyCookies = new HashMap<WebView, Boolean>();
		// Swaps Robolectric's shared cookie manager for one that keeps the third-party setting per
		// view, so the two views' values can be checked apart; a view never given one maps to null
		// and fails the assertion.
		ReflectionHelpers.setStaticField(ShadowCookieManager.class, "cookieManager", new RoboCookieManager() {
			@Override
			public void setAcceptThirdPartyCookies(WebView webView, boolean accept) {
				thirdPartyCookies.put(webView, accept);
			}
		});
		IQWebView inScript = create(true, true);
		IQWebView page = create(false, false);

		// Only the in-script view is expected to get a transparent background.
		assertEquals(Color.TRANSPARENT, nativeSide(inScript).getBackgroundColor());
		assertEquals(false, thirdPartyCookies.get(inScript));
		assertEquals(true, thirdPartyCookies.get(page));
		assertFalse(inScript.isFocusable());
		assertTrue(page.isFocusable());
		WebSettings settings = page.getSettings();
		assertTrue(settings.getJavaScriptEnabled());
		assertTrue(settings.getAllowFileAccessFromFileURLs());
		assertFalse(settings.getMediaPlaybackRequiresUserGesture());
		assertFalse(settings.getSaveFormData());
		assertTrue(settings.getBuiltInZoomControls());
		assertFalse(settings.getDisplayZoomControls());
	}

	@Test
	public void browserUserAgentIsUsedByLaterViewsAndCookiesFollowSetAcceptCookie() {
		String userAgent = IQWebView.setupBrowserUserAgent(activity, "IQRuntime/2");

		// The suffix is appended to the platform default user agent after a single space.
		assertEquals(WebSettings.getDefaultUserAgent(activity) + " IQRuntime/2", userAgent);
		// The agent is set before this view exists, so a view built later must pick it up.
		assertEquals(userAgent, create(false, false).getSettings().getUserAgentString());
		assertTrue(CookieManager.getInstance().acceptCookie());
		// Cookie acceptance goes through CookieManager's single instance, so this turns cookies
		// off for every view.
		IQWebView.setAcceptCookie(false);
		assertFalse(CookieManager.getInstance().acceptCookie());
	}

	@Test
	public void loadHtmlStringLoadsTheHtmlWithItsBaseUrl() {
		IQWebView view = create(false, false);
		view.loadHtmlString("file:///scripts/", "<p>hi</p>");

		assertEquals("file:///scripts/", nativeSide(view).getLastLoadDataWithBaseURL().baseUrl);
		assertEquals("<p>hi</p>", nativeSide(view).getLastLoadDataWithBaseURL().data);
	}

	@Test
	public void runJavaScriptReportsTheResultUnlessItsIdIsZero() {
		IQWebView view = create(false, false);
		// Id 5 gives one result record with 5L and the value "2"; id 0 below is evaluated but its
		// result is not reported.
		view.runJavaScript("1+1", 5);
		nativeSide(view).getLastEvaluatedJavascriptCallback().onReceiveValue("2");
		view.runJavaScript("2+2", 0);
		nativeSide(view).getLastEvaluatedJavascriptCallback().onReceiveValue("4");
		// A null script with id 6 is never evaluated: the last evaluated script stays "2+2" and no
		// record is added.
		view.runJavaScript(null, 6);

		assertEquals("2+2", nativeSide(view).getLastEvaluatedJavascript());
		assertEquals(asList(asList("javaScriptResultCallback", NATIVE, 5L, "2")), records(view));
	}

	@Test
	public void userScriptsAreLoadedWhenAPageStarts() {
		IQWebView view = create(false, false);
		view.addUserScript("window.iq = 1;");
		// Starting a page loads each user script as a javascript: URL, the script text following
		// the prefix unchanged.
		nativeSide(view).getWebViewClient().onPageStarted(view, "file:///a.html", null);

		assertEquals("javascript:window.iq = 1;", nativeSide(view).getLastLoadedUrl());
	}

	@Test
	public void postMessageReachesTheNativeSide() {
		IQWebView view = create(false, false);
		view.addScriptMessageHandler("iq", 9);
		Object handler = nativeSide(view).getJavascriptInterface("iq");
		// Called by reflection the way the page's JavaScript bridge would call it, giving one
		// message record with the handler's id 9.
		ReflectionHelpers.callInstanceMethod(handler, "postMessage", ClassParameter.from(String.class, "done"));

		assertEquals(asList(asList("javaScriptMessageCallback", NATIVE, 9L, "done")), records(view));
	}

	@Test
	public void pageEventsReachTheNativeSide() {
		IQWebView view = create(false, false);
		WebViewClient client = nativeSide(view).getWebViewClient();
		// canGoForward stays false, so the finished record lists forward then back as false, true.
		nativeSide(view).setCanGoBack(true);
		client.onPageStarted(view, "http://a/", null);
		client.onPageFinished(view, "http://a/");
		client.onReceivedError(view, WebViewClient.ERROR_TIMEOUT, "slow", "http://b/");
		// An error code the view does not know is reported as "Unknown error code " followed by
		// the number, here -99.
		client.onReceivedError(view, -99, "odd", "http://c/");

		assertEquals(asList(
				asList("pageStartedCallback", NATIVE, "http://a/"),
				asList("pageFinishedCallback", NATIVE, "http://a/", false, true),
				asList("receivedErrorCallback", NATIVE, "Connection timed out", "slow", "http://b/"),
				asList("receivedErrorCallback", NATIVE, "Unknown error code -99", "odd", "http://c/")),
				records(view));
	}

	@Test
	public void linksInTheAppSchemeGoToOpenLocalUrl() {
		IQWebView view = create(false, false);
		WebViewClient client = nativeSide(view).getWebViewClient();
		// Web, file, content and other custom-scheme links are left to the WebView and add no
		// record.
		for (String url : new String[] {"https://a/", "file:///b", "iqapp://c", "content://d/e"}) {
			assertFalse(url, client.shouldOverrideUrlLoading(view, url));
		}
		assertTrue(client.shouldOverrideUrlLoading(view, "inquisit://script/a.iqx"));
		String intent = "intent://script/b.iqx#Intent;scheme=inquisit;package=";
		assertTrue(client.shouldOverrideUrlLoading(view, intent + activity.getPackageName() + ";end"));
		// An intent link is opened only when it names this app's package and the app scheme; the
		// other package here, and the missing scheme below, are both left alone.
		assertFalse(client.shouldOverrideUrlLoading(view, intent + "com.other.app;end"));
		assertFalse(client.shouldOverrideUrlLoading(view, "intent://script/c.iqx#Intent;package=" + activity.getPackageName() + ";end"));

		assertEquals(asList(
				asList("openLocalUrl", NATIVE, "inquisit://script/a.iqx"),
				asList("openLocalUrl", NATIVE, "inquisit://script/b.iqx")),
				records(view));
	}

	@Test
	public void consoleMessagesAndTitlesReachTheNativeSide() {
		IQWebView view = create(false, false);
		nativeSide(view).getWebChromeClient().onConsoleMessage(
				new ConsoleMessage("hello", "file:///a", 3, ConsoleMessage.MessageLevel.LOG));
		nativeSide(view).getWebChromeClient().onReceivedTitle(view, "Title");

		assertEquals(asList(asList("consoleLog", NATIVE, "hello"), asList("receivedTitle", NATIVE, "Title")), records(view));
	}

	@Test
	public void aDownwardDragScrollsTheNestedScrollingParentBack() {
		IQWebView view = create(false, false);
		// A 2000-pixel page in a 500-pixel ScrollView scrolled to 300 leaves room to scroll both
		// ways.
		LinearLayout page = new LinearLayout(activity);
		page.setMinimumHeight(2000);
		page.addView(view);
		ScrollView scrollView = new ScrollView(activity);
		scrollView.addView(page);
		activity.setContentView(scrollView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 500));
		// Runs layout first; before it the ScrollView's child has no height and scrollTo would
		// clamp to 0.
		shadowOf(Looper.getMainLooper()).idle();
		scrollView.scrollTo(0, 300);
		engineHandsOnItsHandlerAndTakesTouches(view);

		// Touching down starts a nested scroll with the ScrollView as parent.
		view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 100, 0));
		assertTrue(view.hasNestedScrollingParent());
		// Dragging 80 pixels down, from y 100 to 180, scrolls the parent back from 300 to 220.
		view.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 10, 180, 0));
		assertEquals(220, scrollView.getScrollY());
		view.onTouchEvent(MotionEvent.obtain(0, 15, MotionEvent.ACTION_POINTER_UP, 10, 180, 0));
		view.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 10, 180, 0));
		assertFalse(view.hasNestedScrollingParent());
		// Every event, the pointer-up included, still reaches the engine after the view has
		// handled it.
		assertEquals(asList(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_POINTER_UP, MotionEvent.ACTION_UP), engineTouches);
	}

	// Robolectric's WebView engine ignores requestFocus and has no Handler; the real engine hands
	// focus on to View's and returns the view's own Handler. The touch events it takes are kept.
	private void engineHandsOnItsHandlerAndTakesTouches(WebView view) {
		// WebView asks its provider for the delegate on each use, so replacing mProvider redirects
		// later calls.
		final WebViewProvider provider = ReflectionHelpers.getField(view, "mProvider");
		final WebViewProvider.ViewDelegate delegate = provider.getViewDelegate();
		// The delegate proxy records each touch's masked action before forwarding it, and for
		// getHandler returns the Handler it was given instead of asking the engine.
		final Object handing = Proxy.newProxyInstance(WebViewProvider.class.getClassLoader(),
				new Class<?>[] {WebViewProvider.ViewDelegate.class},
				(proxy, method, args) -> {
					if (method.getName().equals("onTouchEvent")) {
						engineTouches.add(((MotionEvent) args[0]).getActionMasked());
					}
					return method.getName().equals("getHandler") ? args[0] : method.invoke(delegate, args);
				});
		// The outer proxy changes only getViewDelegate and forwards every other provider call
		// unchanged.
		ReflectionHelpers.setField(view, "mProvider", Proxy.newProxyInstance(WebViewProvider.class.getClassLoader(),
				new Class<?>[] {WebViewProvider.class},
				(proxy, method, args) -> method.getName().equals("getViewDelegate") ? handing : method.invoke(provider, args)));
	}

	/**
	 * Calls View's internal focus-gain step directly, so the view gains focus without going
	 * through the engine's requestFocus.
	 */
	private static void giveFocus(View view) {
		ReflectionHelpers.callInstanceMethod(View.class, view, "handleFocusGainInternal",
				ClassParameter.from(int.class, View.FOCUS_DOWN), ClassParameter.from(Rect.class, null));
	}

	@Test
	public void avoidFocusDropsFocusAfterTwoSecondsAndOnPageFinished() {
		// Avoiding focus, not in-script.
		IQWebView view = create(false, true);
		activity.setContentView(view);
		shadowOf(Looper.getMainLooper()).idle();
		engineHandsOnItsHandlerAndTakesTouches(view);
		giveFocus(view);
		// Focus is still held at 1.9 seconds and gone by 2.1, so it is dropped at two seconds.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
		assertTrue(view.hasFocus());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertFalse(view.hasFocus());
		// Dropping focus also makes the view unfocusable for a while; focusability returns within
		// the next second.
		assertFalse(view.isFocusable());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertTrue(view.isFocusable());

		giveFocus(view);
		// Finishing a page drops focus at once without waiting, and focusability again comes back
		// within a second.
		nativeSide(view).getWebViewClient().onPageFinished(view, "file:///a");
		assertFalse(view.hasFocus());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertTrue(view.isFocusable());
	}
}
