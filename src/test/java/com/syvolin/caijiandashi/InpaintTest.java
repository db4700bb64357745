/*
 * Robolectric tests for the picture watermark-removal screen, working on PNGs drawn in this class
 * and written under external storage. The helpers idle the main looper after each click and act on
 * the dialog shown most recently. One test goes from the menu through the picture picker, paints
 * over a red square with the widest pen, repairs and saves, then checks every saved pixel. The
 * others cover how many opens show the hint, the storage-permission dialogs and system answers,
 * and the three trial saves before the comment dialog.
 */
package com.syvolin.caijiandashi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static com.syvolin.caijiandashi.VideoTest.until;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.welvevia.kuaiqu.data.AllConstanceData;
import com.welvevia.kuaiqu.utils.KuaiquConfig;
import com.welvevia.kuaiqu.utils.PermissionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/** Picture watermark removal (pick, paint a mask, pen size, repair, save). */
@RunWith(RobolectricTestRunner.class)
public class InpaintTest {
	/**
	 * Opaque ARGB colours. GREEN lies outside the painted stroke and must survive the repair; BLUE
	 * is the background that must replace the red square.
	 */
	static final int BLUE = 0xff2050c0, GREEN = 0xff00c000;
	static final String[] STORAGE = {Manifest.permission.READ_MEDIA_IMAGES,
			Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_AUDIO};
	static final String DENIED = "未授权存储权限，无法保存图片", SAVED = "保存成功！";

	/** 100 x 80 blue picture, a red 20 x 20 watermark at (30, 30) and a green mark at (75, 10). */
	static File picture(String path) throws Exception {
		// drawRect excludes its right and bottom edges, so red covers x and y from 30 to 49 and
		// green covers x 75–84, y 10–19. The PNG is lossless, so the pixels read back exactly.
		Bitmap b = Bitmap.createBitmap(100, 80, Bitmap.Config.ARGB_8888);
		b.eraseColor(BLUE);
		Canvas c = new Canvas(b);
		Paint p = new Paint();
		p.setColor(Color.RED);
		c.drawRect(30, 30, 50, 50, p);
		p.setColor(GREEN);
		c.drawRect(75, 10, 85, 20, p);
		File f = new File(Environment.getExternalStorageDirectory(), path);
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return f;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		idle();
	}

	static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	static String message() {
		// Reads the platform message view of the latest dialog; it throws if no dialog has been
		// shown yet.
		return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
	}

	/** Presses a button of the latest dialog (platform or androidx AlertDialog). */
	static void press(int which) {
		Dialog d = dialog();
		(d instanceof android.app.AlertDialog ? ((android.app.AlertDialog) d).getButton(which)
				: ((androidx.appcompat.app.AlertDialog) d).getButton(which)).performClick();
		idle();
	}

	static File[] saved() {
		File[] files = new File(AllConstanceData.getNamePath(AllConstanceData.SavePathName)).listFiles();
		// listFiles returns null while the save folder does not exist yet; an empty array keeps
		// saved().length at 0.
		return files == null ? new File[0] : files;
	}

	/** The screen opened directly, with a picture handed over the way the picker answers. */
	static InpaintActivity openWithPicture() throws Exception {
		InpaintActivity a = Robolectric.buildActivity(InpaintActivity.class).setup().get();
		click(a, R.id.select_picture_inpaint);
		Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
		// Result code 1 matches what the picker itself finishes with in the menu test, and the
		// path travels in the image_path extra.
		shadowOf(a).receiveResult(pick, 1, new Intent().putExtra("image_path", picture("DCIM/w.png").getPath()));
		return a;
	}

	/** Saves once and waits for its toast; answers the new file count. */
	static int saveAndWait(Activity a) throws Exception {
		// Clearing earlier toasts stops showedToast from matching the toast of a previous save.
		ShadowToast.reset();
		click(a, R.id.save_inpaint);
		until(() -> ShadowToast.showedToast(SAVED));
		return saved().length;
	}

	@Test
	public void pickPaintRepairAndSaveFromTheMenu() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
		// A second picture in DCIM/Camera gives the picker two folders; that folder is the one
		// listed first.
		picture("DCIM/Camera/other.png");
		File pic = picture("Pictures/w.png");
		MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
		click(menu, R.id.crop_picture);
		ActivityController<InpaintActivity> c = Robolectric.buildActivity(InpaintActivity.class,
				shadowOf(menu).getNextStartedActivity()).setup();
		InpaintActivity a = c.get();
		// The hint dialog appears once the window gains focus, so focus is given before its
		// message is read.
		c.windowFocusChanged(true);
		assertEquals(a.getString(R.string.warm_message), message());
		press(Dialog.BUTTON_NEGATIVE);

		// the picker: first folder shown, the popup switches to the other one, a tap answers
		click(a, R.id.select_picture_inpaint);
		ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
		SelectOriginalPictruesActivity s = Robolectric.buildActivity(SelectOriginalPictruesActivity.class,
				pick.intent).setup().get();
		GridView grid = s.findViewById(R.id.select_grid);
		assertTrue(((String) grid.getAdapter().getItem(0)).endsWith("DCIM/Camera/other.png"));
		click(s, R.id.select_dir);
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView dirs = popup.getContentView().findViewById(R.id.id_list_dir);
		// The two folders holding pictures: DCIM/Camera and Pictures.
		assertEquals(2, dirs.getAdapter().getCount());
		shadowOf(dirs).performItemClick(1);
		assertFalse(popup.isShowing());
		assertEquals(pic.getPath(), grid.getAdapter().getItem(0));
		shadowOf(grid).performItemClick(0);
		assertTrue(s.isFinishing());
		assertEquals(1, shadowOf(s).getResultCode());
		// Robolectric does not pass results between activities, so the picker's result intent is
		// handed to the screen by hand.
		shadowOf(a).receiveResult(pick.intent, 1, shadowOf(s).getResultIntent());
		c.windowFocusChanged(true);

		// the pen-size button shows and hides the bar; the widest pen covers the mark in one stroke
		SeekBar bar = a.findViewById(R.id.pensize_seekbar);
		click(a, R.id.penSize);
		assertEquals(View.VISIBLE, bar.getVisibility());
		// Progress 100 selects the widest pen for the stroke below.
		bar.setProgress(100);
		click(a, R.id.penSize);
		assertEquals(View.INVISIBLE, bar.getVisibility());
		View view = a.findViewById(R.id.paintMat);
		Bitmap shown = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(shown));
		// The bounding box of exact-red pixels in the drawn view locates the watermark on screen,
		// whatever scaling the view applies.
		int left = view.getWidth(), right = 0, top = view.getHeight(), bottom = 0;
		for (int y = 0; y < shown.getHeight(); y++) {
			for (int x = 0; x < shown.getWidth(); x++) {
				if (shown.getPixel(x, y) == Color.RED) {
					left = Math.min(left, x); right = Math.max(right, x);
					top = Math.min(top, y); bottom = Math.max(bottom, y);
				}
			}
		}
		// The red square spans 20 picture pixels, so a wider box shows the picture is displayed at
		// a larger scale.
		assertTrue("the picture is shown", right - left > 20);
		int y = (top + bottom) / 2;
		// The stroke starts and ends 10 px outside the square at its middle height, so its ends
		// lie beyond both edges.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, left - 10, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, right + 10, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, right + 10, y, 0));
		click(a, R.id.sure);

		assertEquals(1, saveAndWait(a));
		// The progress dialog stays the latest dialog, so its tip text can still be read after it
		// is dismissed.
		assertEquals("正在保存，请稍等!", ((TextView) dialog().findViewById(R.id.tipTextView)).getText());
		assertFalse(dialog().isShowing());
		File out = saved()[0];
		Bitmap r = BitmapFactory.decodeFile(out.getPath());
		assertEquals(100, r.getWidth());
		for (int py = 0; py < 80; py++) {
			for (int px = 0; px < 100; px++) {
				// Every pixel is checked: the green square must stay, and everything else,
				// including where the red was, must be BLUE. The hex strings and coordinates make
				// a failure readable.
				int want = px >= 75 && px < 85 && py >= 10 && py < 20 ? GREEN : BLUE;
				assertEquals(px + "," + py, Integer.toHexString(want), Integer.toHexString(r.getPixel(px, py)));
			}
		}
		GridView works = Robolectric.buildActivity(FinishDealActivity.class).setup().get().findViewById(R.id.id_gridView);
		// The finished-works grid lists the newest file first, so the saved file must be item 0.
		assertEquals(out, works.getAdapter().getItem(0));
	}

	@Test
	public void hintShowsOnTheFirstFourOpensOnly() {
		for (int open = 0; open < 5; open++) {
			Dialog before = dialog();
			Robolectric.buildActivity(InpaintActivity.class).setup();
			// The latest dialog persists across builds, so a new hint is told apart by identity.
			// Opens 0 to 3 show it and open 4 does not.
			assertEquals("open " + open, open < 4, dialog() != before && dialog().isShowing());
			if (open < 4) {
				press(Dialog.BUTTON_NEGATIVE);
			}
		}
		// The stored open counter stops at 4 and does not count the fifth open.
		assertEquals(4, KuaiquConfig.getInpaintOpenTime(RuntimeEnvironment.getApplication()));
	}

	@Test
	public void saveAsksForStoragePermissionFirst() throws Exception {
		InpaintActivity a = openWithPicture();
		// declined in the app's explanation
		click(a, R.id.save_inpaint);
		// Without permission, the first save shows the app's explanation; declining it must give
		// the denied toast.
		assertTrue(message().startsWith("保存图片需要访问您的存储空间"));
		press(Dialog.BUTTON_NEGATIVE);
		assertTrue(ShadowToast.showedToast(DENIED));
		// denied in the system request, cancelled (no results), then granted but for audio: the save goes on
		for (String p : STORAGE) {
			// With the rationale flag on, each later save shows the app's dialog and then a second
			// dialog before the system request.
			shadowOf(a.getPackageManager()).setShouldShowRequestPermissionRationale(p, true);
		}
		// Three answers: all three denied (-1 is a denial); empty, sent below as a null intent
		// like a cancel; and images and video granted (0) with audio denied.
		int[][] results = {{-1, -1, -1}, {}, {0, 0, -1}};
		for (int[] result : results) {
			ShadowToast.reset();
			click(a, R.id.save_inpaint);
			press(Dialog.BUTTON_POSITIVE);
			assertTrue(message().startsWith("软件需要访问您的媒体文件"));
			press(Dialog.BUTTON_POSITIVE);
			ShadowActivity.PermissionsRequest req = shadowOf(a).getLastRequestedPermission();
			assertEquals(PermissionManager.REQUEST_CODE_STORAGE, req.requestCode);
			// Compared by identity, so only the third array counts as the granted case.
			boolean granted = result == results[2];
			if (granted) {
				// The shadow grants images and video too, so later permission checks agree with
				// the answer sent back.
				shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE[0], STORAGE[1]);
			}
			// the system's answer, as its permission screen sends it back
			shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, result.length == 0 ? null
					: new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, req.requestedPermissions)
							.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, result));
			idle();
			// The denied toast must follow the first two answers but not the third.
			assertEquals(!granted, ShadowToast.showedToast(DENIED));
		}
		// After the partial grant, the pending save continues and writes one file.
		until(() -> ShadowToast.showedToast(SAVED));
		assertEquals(1, saved().length);
	}

	@Test
	public void threeTrialsThenTheCommentGate() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
		InpaintActivity a = openWithPicture();
		for (int i = 1; i <= 3; i++) {
			assertEquals(i, saveAndWait(a));
			// Each of the three trial saves adds one file and shows a toast numbered with that
			// try.
			assertTrue(ShadowToast.showedToast("您有3次去图片水印机会，这是第" + i + "次试用"));
		}
		click(a, R.id.save_inpaint);
		assertEquals(a.getString(R.string.comment_message), message());
		press(Dialog.BUTTON_POSITIVE); // cancel
		// Cancelling the comment dialog saves nothing, so the folder still holds three files.
		assertEquals(3, saved().length);
		// "go comment" with no market app installed still opens the gate
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		click(a, R.id.save_inpaint);
		press(Dialog.BUTTON_NEGATIVE);
		assertTrue(ShadowToast.showedToast(a.getString(R.string.no_market_installed)));
		// The gate dialog is kept so the next save can be shown to open a new dialog rather than
		// the gate again.
		Dialog gate = dialog();
		assertEquals(4, saveAndWait(a));
		assertNotSame(gate, dialog());
		assertFalse(dialog().isShowing());
	}
}
