/*
 * Checks that IQSplashWindow.show puts a popup on the Activity at once, with a progress bar, and
 * that setMessage replaces the text of its message view.
 */
package com.evritec.IQRuntime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ProgressBar;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IQSplashWindowTest {
	@Test
	public void showOpensThePopupAndSetMessageChangesItsText() {
		Activity activity = Robolectric.setupActivity(Activity.class);
		IQSplashWindow splash = IQSplashWindow.show(activity);
		splash.setMessage("Loading script");

		assertTrue(splash.isShowing());
		// Views are looked up through getContentView, so the popup's layout must keep both the
		// progressBar and the messageTextView ids.
		assertTrue(splash.getContentView().findViewById(R.id.progressBar) instanceof ProgressBar);
		TextView message = (TextView) splash.getContentView().findViewById(R.id.messageTextView);
		assertEquals("Loading script", message.getText().toString());
	}
}
