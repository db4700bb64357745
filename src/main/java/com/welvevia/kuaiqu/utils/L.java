package com.welvevia.kuaiqu.utils;

import android.app.Activity;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * The app's one log class, plus the status bar styles every screen sets before setContentView.
 */
public class L {
	public static final String TAG = "kuaiqu";

	public static void l(String msg) {
		Log.d(TAG, msg);
	}

	/** White status bar with dark icons. */
	public static void title_black(Activity activity) {
		setStatusBar(activity, Color.WHITE, true);
	}

	/** Black status bar with light icons. */
	public static void title_white(Activity activity) {
		setStatusBar(activity, Color.BLACK, false);
	}

	/**
	 * Works through the window's attributes only, so it may run before super.onCreate, while the
	 * window has no decor view yet.
	 */
	@SuppressWarnings("deprecation")
	private static void setStatusBar(Activity activity, int color, boolean darkIcons) {
		Window window = activity.getWindow();
		window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		window.setStatusBarColor(color);
		WindowManager.LayoutParams attrs = window.getAttributes();
		if (darkIcons) {
			attrs.systemUiVisibility |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
		} else {
			attrs.systemUiVisibility &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
		}
		window.setAttributes(attrs);
	}
}
