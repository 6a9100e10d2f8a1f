/*
 * Inflates the splash layout into a popup of a fixed 1280 by 960 pixels, shows it centred, and
 * returns it so the caller can update its message text and later dismiss it.
 */
package com.evritec.IQRuntime;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

class IQSplashWindow extends PopupWindow {
	public static IQSplashWindow show(Context context) {
		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		View layout = layoutInflater.inflate(R.layout.splashwindow, null);
		IQSplashWindow newSplashWindow = new IQSplashWindow(layout, 1280, 960);
		newSplashWindow.showAtLocation(layout, Gravity.CENTER, 0, 0);
		return newSplashWindow;
	}

	protected IQSplashWindow(View contentView, int width, int height) {
		super(contentView, width, height);
		// The child views are looked up once here, so setMessage can change the text without
		// searching the layout again.
		m_message = contentView.findViewById(R.id.messageTextView);
		m_progress = contentView.findViewById(R.id.progressBar);
	}

	public void setMessage(CharSequence message) {
		m_message.setText(message);
	}

	private TextView m_message;
	private ProgressBar m_progress;
}
