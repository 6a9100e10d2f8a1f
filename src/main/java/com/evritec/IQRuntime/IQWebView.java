/*
 * Wraps a WebView so a native object, identified by the long handle given at construction, can
 * load pages and run scripts, and can hear about page starts, page ends, errors, titles, console
 * output, script results and messages posted from page scripts through native callbacks that carry
 * that handle. Vertical drags go through a nested-scrolling helper, so an enclosing parent can
 * take scroll before and after the page does. In focus-avoiding mode, two delayed runnables drop
 * focus some time after the view gains it and make it focusable again later. setupBrowserUserAgent
 * has to run before construction for its user agent to be applied.
 */
package com.evritec.IQRuntime;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.support.v4.view.ViewCompat;
import android.util.Log;
import android.view.MotionEvent;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.URISyntaxException;
import java.util.ArrayList;

public class IQWebView extends WebView implements NestedScrollingChild {
	public IQWebView(Context context, boolean inScript, boolean avoidFocus, long nativeObject) {
		super(context);
		m_inScript = inScript;
		m_avoidFocus = avoidFocus;
		m_nativeObject = nativeObject;

		// The helper has to exist before setNestedScrollingEnabled is called below, because that
		// override delegates to it.
		m_childHelper = new NestedScrollingChildHelper(this);
		if (m_inScript) {
			setBackgroundColor(Color.TRANSPARENT);
		}

		CookieManager cookieManager = CookieManager.getInstance();
		// Third-party cookies are accepted only for views not created in script mode; script-mode
		// views also get a transparent background above.
		cookieManager.setAcceptThirdPartyCookies(this, !m_inScript);

		setScrollbarFadingEnabled(true);
		setNestedScrollingEnabled(true);

		WebSettings webSettings = getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setAllowFileAccessFromFileURLs(true);
		webSettings.setMediaPlaybackRequiresUserGesture(false);
		webSettings.setSaveFormData(false);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setDisplayZoomControls(false);
		// The shared user agent stays null until setupBrowserUserAgent runs, and until then views
		// keep the WebView default.
		if (s_browserUserAgentString != null) {
			Log.d("IQWebView", "IQWebView("+nativeObject+") userAgentString="+s_browserUserAgentString);
			webSettings.setUserAgentString(s_browserUserAgentString);
		}

		setWebViewClient(new IQWebViewClient());
		setWebChromeClient(new IQWebChromeClient());
		if (m_avoidFocus) {
			// making the webview not focusable keeps any click from focusing it.  See also m_focusAvoider below.
			setFocusable(false);
		}
	}

	/**
	 * Builds the shared user agent by appending the suffix after a space, so a default agent "A"
	 * with suffix "B" becomes "A B". It also turns cookies on globally. Only views constructed
	 * afterwards use the new agent, because only the constructor reads it.
	 */
	public static String setupBrowserUserAgent(Context c, String browserUserAgentStringSuffix) {
		s_browserUserAgentString = WebSettings.getDefaultUserAgent(c)+" "+browserUserAgentStringSuffix;
		Log.d("IQWebView", "setupBrowserUserAgent("+browserUserAgentStringSuffix+") => "+s_browserUserAgentString);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		return s_browserUserAgentString;
	}
	public static void setAcceptCookie(boolean accept) {
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(accept);
	}

	public void loadHtmlString(String baseUrlString, String htmlString) {
		// The base URL lets relative links and resources in the HTML resolve against it.
		loadDataWithBaseURL(baseUrlString, htmlString, null, null, null);
	}

	/**
	 * A null script is ignored. A runnableId of 0 means the caller wants no result, so the
	 * callback drops it; any other id is returned to native code together with the result.
	 */
	public void runJavaScript(String javaScript, final long runnableId) {
		if (javaScript==null)
			return;
		evaluateJavascript(javaScript, new ValueCallback<String>() {
			@Override
			public void onReceiveValue(String result) {
				if (runnableId != 0) {
					javaScriptResultCallback(m_nativeObject, runnableId, result);
				}
			}
		});
	}

	/**
	 * The scripts are kept and injected again at every page start in onPageStarted, so a script
	 * added now applies from the next page start on.
	 */
	public void addUserScript(String javaScript) {
		m_userScripts.add(javaScript);
	}

	/**
	 * Page scripts can call name.postMessage(text), and each call is forwarded to native code
	 * tagged with this runnableId.
	 */
	public void addScriptMessageHandler(String name, long runnableId) {
		addJavascriptInterface(new JSScriptMessageHandler(runnableId), name);
	}

	private class JSScriptMessageHandler {
		JSScriptMessageHandler(long runnableId) {
			m_runnableId = runnableId;
		}

		/**
		 * WebView calls JavascriptInterface methods on its own background thread, not on the UI
		 * thread.
		 */
		@JavascriptInterface
		public void postMessage(String message) {
			Log.d("IQWebView", "postMessage("+message+") m_runnableId="+m_runnableId+")");
			javaScriptMessageCallback(m_nativeObject, m_runnableId, message);
		}

		private long m_runnableId;
	}

	/**
	 * Cancels any pending avoider so it cannot fire a second time. If the view holds focus, it
	 * becomes unfocusable, drops focus, and has its focusability restored by m_focusFixer one
	 * second later. Without focus, only the cancellation happens.
	 */
	private void dodgeFocus() {
		// Drop focus if we have it, and make the view focusable again a little later.
		Handler h = getHandler();
		Log.d("IQWebView", "dodgeFocus() h="+h+" hasFocus()="+hasFocus());
		if (h != null) {
			h.removeCallbacks(m_focusAvoider);
		}
		if (hasFocus()) {
			setFocusable(false);
			clearFocus();
			postDelayed(m_focusFixer, 1000);  // make us focusable again in a bit
		}
	}

	@Override
	public void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		Log.d("IQWebView", "onFocusChanged("+focused+", "+direction+", "+previouslyFocusedRect);
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		// In avoid mode, every gain of focus schedules dodgeFocus two seconds later, so the view
		// keeps focus for at most about that long.
		if (m_avoidFocus && focused) {
			getHandler().postDelayed(m_focusAvoider, 2000);
		}
	}

	@Override
	public void onWindowSystemUiVisibilityChanged(int visibility) {
		Log.d("IQWebView", "onWindowSystemUiVisibilityChanged("+visibility+")");
		super.onWindowSystemUiVisibilityChanged(visibility);
	}

	@Override
	protected void onSizeChanged(int w, int h, int ow, int oh) {
		Log.d("IQWebView", "onSizeChanged("+w+", "+h+", "+ow+", "+oh);
		super.onSizeChanged(w, h, ow, oh);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Changes from nested scrolling are applied to this copy, which leaves the caller's event
		// untouched; it is recycled before returning because obtain takes it from a pool.
		MotionEvent trackedEvent = MotionEvent.obtain(event);
		int action = MotionEventCompat.getActionMasked(event);

		if (action == MotionEvent.ACTION_DOWN) {
			// Reset the scroll offset
			m_nestedYOffset = 0;
		} 

		int y = (int) event.getY();
		// Shifts the event by the total amount that parents have moved this view during the
		// gesture, so the WebView sees steady coordinates.
		event.offsetLocation(0, m_nestedYOffset);

		boolean handled = false;
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			m_lastMotionY = y;
			startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL);
			handled = super.onTouchEvent(event);
			break;
		case MotionEvent.ACTION_MOVE:
			// How far have we scrolled
			int deltaY = m_lastMotionY - y;

			// Dispatch any events related to this movement so the parent view
			// can react accordingly - it may reset our scroll offset which is 
			// why we track most of this manually.  It will also know when we 
			// have reached the top of the view and can allow the page to scroll.
			if (dispatchNestedPreScroll(0, deltaY, m_scrollConsumed, m_scrollOffset)) {
				// The parent took part of the movement first; if it consumed 15 of 20, only 5 is
				// left for the page.
				deltaY -= m_scrollConsumed[1];
				// Modify the tracked event to account for their dispatch
				trackedEvent.offsetLocation(0, m_scrollOffset[1]);
				m_nestedYOffset += m_scrollOffset[1];
			}

			// Save the Y offset so we can tell how far the scroll traversed
			m_lastMotionY = y - m_scrollOffset[1];

			// Calc the old & new position so we know when we have hit the top
			// of this view.
			int oldY = getScrollY();
			// Scrolling is clamped at the top of the page. With oldY 3 and deltaY -10, newScrollY
			// is 0, dyConsumed is -3 and dyUnconsumed is -7, and that remainder is offered to the
			// parent below.
			int newScrollY = Math.max(0, oldY + deltaY);
			// How far did we actually travel
			int dyConsumed = newScrollY - oldY;
			// How far do we still have left to travel
			int dyUnconsumed = deltaY - dyConsumed;

			// Dispatch this event so the parent view can react if necessary,
			// for example the collapsing toolbar.  It will also scroll the page
			// if necessary.
			if (dispatchNestedScroll(0, dyConsumed, 0, dyUnconsumed, m_scrollOffset)) {
				// Reset the last known position to account for the internal
				// dispatch.
				m_lastMotionY -= m_scrollOffset[1];
				trackedEvent.offsetLocation(0, m_scrollOffset[1]);
				m_nestedYOffset += m_scrollOffset[1];
			}
			handled = super.onTouchEvent(trackedEvent);
			// Pass our tracked event instead of the original because
			// the tracked event has been updated with the scroll offset.
			break;
		// Any action other than down or move ends the nested scroll, including a second finger
		// going down.
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_POINTER_DOWN:
		default:
			stopNestedScroll();
			handled = super.onTouchEvent(event);
			break;
		}
		trackedEvent.recycle();

		return handled;
	}

	/**
	 * Each NestedScrollingChild method delegates to the helper, which tracks the cooperating
	 * parent and performs the dispatch.
	 */
	@Override
	public void setNestedScrollingEnabled(boolean enabled) {
		m_childHelper.setNestedScrollingEnabled(enabled);
	}

	@Override
	public boolean isNestedScrollingEnabled() {
		return m_childHelper.isNestedScrollingEnabled();
	}

	@Override
	public boolean startNestedScroll(int axes) {
		return m_childHelper.startNestedScroll(axes);
	}

	@Override
	public void stopNestedScroll() {
		m_childHelper.stopNestedScroll();
	}

	@Override
	public boolean hasNestedScrollingParent() {
		return m_childHelper.hasNestedScrollingParent();
	}

	@Override
	public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
		return m_childHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
	}

	@Override
	public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
		return m_childHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
	}

	@Override
	public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
		return m_childHelper.dispatchNestedFling(velocityX, velocityY, consumed);
	}

	@Override
	public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
		return m_childHelper.dispatchNestedPreFling(velocityX, velocityY);
	}

	/**
	 * These are implemented in native code; each takes the handle of the native object as its
	 * first argument.
	 */
	private native void consoleLog(long nativeObject, String s);
	private native void javaScriptMessageCallback(long nativeObject, long runnableId, String message);
	private native void javaScriptResultCallback(long nativeObject, long runnableId, String result);
	private native void pageStartedCallback(long nativeObject, String url);
	private native void pageFinishedCallback(long nativeObject, String urlString, boolean canGoForward, boolean canGoBack);
	private native void receivedErrorCallback(long nativeObject, String errorCodeString, String description, String failingUrl);
	private native void receivedTitle(long nativeObject, String title);
	private native void openLocalUrl(long currentObject, String url);

	/**
	 * The handle is never interpreted here; it is passed back unchanged on every native callback.
	 */
	private final long m_nativeObject;
	private ArrayList<String> m_userScripts = new ArrayList<String>();
	private int m_lastMotionY = 0;
	private int m_nestedYOffset = 0;
	private NestedScrollingChildHelper m_childHelper;
	private boolean m_inScript = false;
	private boolean m_avoidFocus = false;

	/**
	 * Reused on each move event to avoid allocation; index 1 holds the vertical value.
	 */
	private final int[] m_scrollOffset = new int[2];
	private final int[] m_scrollConsumed = new int[2];

	/**
	 * Posted from onFocusChanged and removed again at the start of dodgeFocus.
	 */
	final private Runnable m_focusAvoider = new Runnable() {
		public void run() {
			dodgeFocus();
		}
	};
	final private Runnable m_focusFixer = new Runnable() {
		public void run() {
			Handler h = getHandler();
			Log.d("IQWebView", "m_focusFixer run() h="+h+" hasFocus()="+hasFocus());
			if (h != null) {
				// Removes any other pending copies before restoring focusability, so only one
				// restore happens.
				h.removeCallbacks(m_focusFixer);
			}
			setFocusable(true);
		}
	};

	private class IQWebViewClient extends WebViewClient {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			Log.d("IQWebView", "onPageStarted("+url+")");
			super.onPageStarted(view, url, favicon);
			// A new page start makes the view focusable again, even while a dodge is pending.
			setFocusable(true);
			pageStartedCallback(m_nativeObject, url);
			// User scripts run in the order they were added, each loaded as a javascript: URL.
			for (int i = 0; i < m_userScripts.size(); ++i) {
				String u = "javascript:"+m_userScripts.get(i);
				Log.d("IQWebView", "userScript:"+i+": "+u);
				loadUrl(u);
			}
		}

		@Override
		public void onPageFinished(WebView view, String urlString) {
			Log.d("IQWebView", "onPageFinished("+urlString+") title="+view.getTitle());
			super.onPageFinished(view, urlString);
			pageFinishedCallback(m_nativeObject, urlString, view.canGoForward(), view.canGoBack());
			// After every finished load, focus is dropped in avoid mode, so a page that grabs
			// focus loses it.
			if (m_avoidFocus) {
				dodgeFocus();
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			Log.d("IQWebView", "onReceivedError("+errorCode+", "+description+", "+failingUrl+")");
			super.onReceivedError(view, errorCode, description, failingUrl);
			// The numeric code is turned into readable text before it is passed to native code.
			receivedErrorCallback(m_nativeObject, errorCodeToString(errorCode), description, failingUrl);
		}

		// Hands urls with an inquisit scheme (directly or via an intent url addressed to this app) to the native side.
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning false lets the WebView load these itself; "http" also matches https.
			if (url.startsWith("http") || url.startsWith("file:") || url.startsWith("iqapp:") || url.startsWith("content:")) {
				// give the base platform a chance to handle the url for these common types that webview likes to support
				return false;
			}
			Uri uri = Uri.parse(url);
			// URLs with the custom scheme prefix go to native code, and the WebView's own load is
			// cancelled.
			if (uri.getScheme().startsWith("inquisit")) {
				openLocalUrl(m_nativeObject, url);
				return true;
			} else if (uri.getScheme().equals("intent")) {
				// Only intents naming this app's package and an inquisit scheme are handled here.
				try {
					Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
					String intentPackage = intent.getPackage();
					String appPackageName = getContext().getPackageName();
					Log.d("IQWebView", "shouldOverrideUrlLoading("+url+") intentPackage="+intentPackage+" appPackageName="+appPackageName);
					// Comparing from the app's package name means an intent with no package simply
					// fails the test.
					if (appPackageName.equalsIgnoreCase(intentPackage)) {
						Log.d("IQWebView", "Intent scheme="+intent.getScheme()+" data="+intent.getData());
						if (intent.getScheme() != null && intent.getScheme().startsWith("inquisit")) {
							// Passes the intent's data URI, not the raw intent URL.
							openLocalUrl(m_nativeObject, intent.getDataString());
							return true;
						}
					}
				} catch (URISyntaxException e) {
					// A malformed intent URL is logged and falls through to return false.
					Log.e("IQWebView", "Failed to parse intent url="+url+" exception: "+e);
				}
			} 
			// For any other scheme, the WebView is left to handle the URL itself.
			return false;
		}

		public String errorCodeToString(int errorCode) {
			// Codes that are not listed keep this text; code 42, for example, becomes "Unknown
			// error code 42".
			String ret = "Unknown error code "+String.valueOf(errorCode);
			switch(errorCode) {
			case ERROR_AUTHENTICATION:          ret = "User Authentication failed on server"; break; // 0xfffffffc
			case ERROR_BAD_URL:                 ret = "Malformed URL"; break;                        // 0xfffffff4
			case ERROR_CONNECT:                 ret = "Failed to connect to the server"; break;      // 0xfffffffa
			case ERROR_FAILED_SSL_HANDSHAKE:    ret = "Failed to perform SSL handshake"; break;      // 0xfffffff5
			case ERROR_FILE:                    ret = "Generic file error"; break;                   // 0xfffffff3
			case ERROR_FILE_NOT_FOUND:          ret = "File not found"; break;                       // 0xfffffff2
			case ERROR_HOST_LOOKUP:             ret = "Server or proxy hostname lookup failed"; break; // 0xfffffffe
			case ERROR_IO:                      ret = "Failed to read or write to the server"; break;  // 0xfffffff9
			case ERROR_PROXY_AUTHENTICATION:    ret = "User authentication failed on proxy"; break; // 0xfffffffb
			case ERROR_REDIRECT_LOOP:           ret = "Too many redirects"; break;                   // 0xfffffff7
			case ERROR_TIMEOUT:                 ret = "Connection timed out"; break;                 // 0xfffffff8
			case ERROR_TOO_MANY_REQUESTS:       ret = "Too many requests during this load"; break;   // 0xfffffff1
			case ERROR_UNKNOWN:                 ret = "Unknown Generic Error"; break;                // 0xffffffff
			case ERROR_UNSUPPORTED_AUTH_SCHEME: ret = "Unsupported authentication scheme (not basic or digest)"; break; // 0xfffffffd
			case ERROR_UNSUPPORTED_SCHEME:      ret = "Unsupported URI scheme"; break;               // 0xfffffff6
			case ERROR_UNSAFE_RESOURCE:         ret = "Resource load was canceled by Safe Browsing"; break; // 0xfffffff0
			}
			return ret;
		}
	}

	private class IQWebChromeClient extends WebChromeClient {
		@Override
		public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
			// Only the message text reaches native code; the source and line number are dropped.
			consoleLog(m_nativeObject, consoleMessage.message());
			return super.onConsoleMessage(consoleMessage);
		}

		@Override
		public void onReceivedTitle(WebView view, String title) {
			Log.d("IQWebView", "onReceivedTitle("+title+")");
			super.onReceivedTitle(view, title);
			receivedTitle(m_nativeObject, title);
		}
	}

	/**
	 * Shared by all instances and written only by setupBrowserUserAgent.
	 */
	private static String s_browserUserAgentString;
}
