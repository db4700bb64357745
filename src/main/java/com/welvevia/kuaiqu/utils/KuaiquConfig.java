package com.welvevia.kuaiqu.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.DisplayMetrics;

/**
 * Static accessors over the app's persistent settings, all in the one CONFIG_TAG file: screen width,
 * version code, agreement tick, drawing tool settings and the free-trial counts.
 */
public class KuaiquConfig {
	/** Free tries of each save before the VIP or comment gate applies. */
	public static final int MAX_SAVE_VIDEO_COUNT = 3;

	public static final String CONFIG_TAG = "kuaiqu_config";
	private static final String SCREEN_WIDTH = "screen_width";
	private static final String NEW_VERSION = "new_version";
	private static final String SELECTED_READ = "selected_read";
	private static final String DRAW_TOOL_STYLE = "draw_tool_style";
	private static final String DRAW_TOOL_ALPHA = "draw_tool_alpha";
	private static final String DRAW_TOOL_COLOR = "draw_tool_color";
	private static final String DRAW_TOOL_PENSIZE = "draw_tool_pensize";
	private static final String INPAINT_COMMENT = "inpaint_comment";
	private static final String INPAINT_OPEN_TIME = "inpaint_open_time";
	private static final String INPAINT_SAVE_COUNT = "inpaint_save_count";
	private static final String REPAINT_VIDEO_SAVE_COUNT = "repaint_video_save_count";

	private static int getInt(Context context, String key, int def) {
		return context.getSharedPreferences(CONFIG_TAG, 0).getInt(key, def);
	}

	private static void setInt(Context context, String key, int value) {
		SharedPreferences.Editor ed = context.getSharedPreferences(CONFIG_TAG, 0).edit();
		ed.putInt(key, value);
		ed.commit();
	}

	/** Stores the display width in pixels, read later by getScreenWidth. */
	public static void initScreenWidthHeight(Activity activity, Context context) {
		DisplayMetrics dm = activity.getResources().getDisplayMetrics();
		setInt(context, SCREEN_WIDTH, dm.widthPixels);
	}

	public static int getScreenWidth(Context context) {
		return getInt(context, SCREEN_WIDTH, 0);
	}

	/** 0 until a version code has been stored. */
	public static int getNewVersionCode(Context context) {
		return getInt(context, NEW_VERSION, 0);
	}

	public static void setNewVersion(Context context, int code) {
		setInt(context, NEW_VERSION, code);
	}

	/** The agreement tick: stored as 1 (ticked) or 0. */
	public static boolean getSelectedReadTag(Context context) {
		return getInt(context, SELECTED_READ, 0) == 1;
	}

	public static void setSelectedReadTag(Context context, int tag) {
		setInt(context, SELECTED_READ, tag);
	}

	/** Style 8 is the rectangle box tool (see DrawToolFactory). */
	public static int getDrawToolStyle(Context context) {
		return getInt(context, DRAW_TOOL_STYLE, 8);
	}

	public static int getDrawToolAlpha(Context context) {
		return getInt(context, DRAW_TOOL_ALPHA, 255);
	}

	public static void setDrawToolAlpha(Context context, int alpha) {
		setInt(context, DRAW_TOOL_ALPHA, alpha);
	}

	public static void setDrawToolColor(Context context, int color) {
		setInt(context, DRAW_TOOL_COLOR, color);
	}

	public static void setDrawToolPensize(Context context, int size) {
		setInt(context, DRAW_TOOL_PENSIZE, size);
	}

	/** True once the user has been sent to comment (stored as 1). */
	public static boolean getInpaintComment(Context context) {
		return getInt(context, INPAINT_COMMENT, 0) == 1;
	}

	public static void setInpaintComment(Context context, int tag) {
		setInt(context, INPAINT_COMMENT, tag);
	}

	public static int getInpaintOpenTime(Context context) {
		return getInt(context, INPAINT_OPEN_TIME, 0);
	}

	public static void setInpaintOpenTime(Context context, int times) {
		setInt(context, INPAINT_OPEN_TIME, times);
	}

	public static int getInpaintSaveCount(Context context) {
		return getInt(context, INPAINT_SAVE_COUNT, 0);
	}

	public static void setInpaintSaveCount(Context context, int count) {
		setInt(context, INPAINT_SAVE_COUNT, count);
	}

	public static int getRepaintVideoSaveCount(Context context) {
		return getInt(context, REPAINT_VIDEO_SAVE_COUNT, 0);
	}

	public static void setRepaintVideoSaveCount(Context context, int count) {
		setInt(context, REPAINT_VIDEO_SAVE_COUNT, count);
	}
}
