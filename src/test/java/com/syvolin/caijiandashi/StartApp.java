/*
 * Runs the app from SplashActivity under Robolectric, printing every visible text and saving a PNG
 * of each screen. It adds a user and two documents to TestServer, accepts consent, then clicks
 * each main-menu button in turn and opens the activity it started. A screen that throws is printed
 * and skipped, so the rest are still shown.
 */
package com.syvolin.caijiandashi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Not a test: the README's start command. Starts the app from SplashActivity under Robolectric with
 * the stand-in server (user demo, password 123456), accepts the consent dialog and opens each screen of the main menu, printing
 * the text each screen shows and saving a PNG of it under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		// Documents added here are what the screens that load from the server can fetch.
		TestServer.get().addUser("demo", "123456");
		TestServer.get().addDocument("视频裁剪教程", "<p>选视频, 画框, 裁剪.</p>");
		TestServer.get().addDocument("图片去水印教程", "<p>选图, 涂抹水印, 去水印, 保存.</p>");

		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		show("splash", splash.getWindow().getDecorView());
		idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		show("consent_dialog", dialog.getWindow().getDecorView());
		((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();

		Activity menu = open(splash, "main_menu");
		int[] buttons = {R.id.crop_picture, R.id.crop_music, R.id.crop_video, R.id.tech, R.id.me,
				R.id.recomment_soft, R.id.finish_all};
		// Each click records an intent on the menu and open() consumes it, so clicks and opens
		// must alternate.
		for (int id : buttons) {
			menu.findViewById(id).performClick();
			try {
				open(menu, menu.getResources().getResourceEntryName(id));
			} catch (Throwable e) {
				System.out.println("!! " + menu.getResources().getResourceEntryName(id) + " failed: " + e);
			}
		}
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	/** Starts the activity the given one asked for, and shows it. */
	private static Activity open(Activity from, String name) throws Exception {
		// Null if nothing was started, which makes the next line throw; for menu buttons the loop
		// in start() catches it.
		Intent intent = shadowOf(from).getNextStartedActivity();
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(type, intent).setup().get();
		// Screens that load from the server do so on a worker thread.
		Thread.sleep(500);
		idle();
		show(name + " (" + type.getSimpleName() + ")", activity.getWindow().getDecorView());
		return activity;
	}

	private static void show(String name, View root) throws Exception {
		System.out.println("== " + name);
		printTexts(root);
		// A view that was never laid out has size zero, which createBitmap rejects, so each side
		// is at least 1 pixel.
		int width = Math.max(root.getWidth(), 1), height = Math.max(root.getHeight(), 1);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);
		root.draw(canvas);
		File dir = new File("target/screens");
		dir.mkdirs();
		// Each run of characters other than ASCII letters, digits and underscore becomes one
		// underscore, so "main_menu (MainMenuActivity)" is saved as
		// main_menu_MainMenuActivity_.png.
		File png = new File(dir, name.replaceAll("[^A-Za-z0-9_]+", "_") + ".png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("   saved " + png.getPath());
	}

	/**
	 * Walks the tree depth first; a view that is not VISIBLE skips its whole subtree, and an empty
	 * TextView prints nothing.
	 */
	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).length() > 0) {
			System.out.println("   " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				printTexts(group.getChildAt(i));
			}
		}
	}
}
