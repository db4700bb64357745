/*
 * Tests MainRepaintVideoActivity on real files. ffmpeg writes a test-pattern video to DCIM on
 * external storage, the media picker returns it, and the player is prepared by hand with a chosen
 * duration. Outputs in the save folder are measured with ffprobe. open() reaches the screen from
 * the menu and records the cover view's vertical offset, which drag() adds so that touches are
 * given in video-view pixels. step() and until() drive the main looper while worker threads run in
 * real time; FrameRetriever gives every video a frame, and the singleton user is cleared after
 * each test.
 */
package com.syvolin.caijiandashi;

import static android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT;
import static android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.syvolin.model.SYWUser;
import com.syvolin.utils.SecurityUtil;
import com.welvevia.kuaiqu.data.AllConstanceData;
import com.welvevia.kuaiqu.utils.KuaiquConfig;
import com.welvevia.kuaiqu.view.CoverPaintDrawView;
import com.welvevia.kuaiqu.view.MyVideoView;
import com.welvevia.kuaiqu.view.drawtool.DrawTool;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import vn.tungdx.mediapicker.activities.MediaPickerActivity;

/** The video screen on real videos made with ffmpeg; outputs checked with ffprobe. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = VideoTest.FrameRetriever.class)
public class VideoTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final File save = new File(AllConstanceData.getNamePath(AllConstanceData.SavePathName));
	/**
	 * The screen under test, set by open() and used by every helper below.
	 */
	private MainRepaintVideoActivity a;
	private int off; // the cover view draws the video's bitmap this far down

	@After
	public void tearDown() {
		SYWUser.Instance().clear(app);
	}

	static String sh(String... cmd) throws Exception {
		// Stderr is folded into stdout, so a failing command's message becomes the assertion text
		// when its exit code is not zero.
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes()).trim();
		assertEquals(out, 0, p.waitFor());
		return out;
	}

	static String probe(File f, String entries) throws Exception {
		// csv=p=0 prints the values alone, comma-separated, so width and height come back as, for
		// example, "40,120".
		return sh("ffprobe", "-v", "error", "-show_entries", entries, "-of", "csv=p=0", f.getPath());
	}

	/** A test video on shared storage; the device's retriever reads its size. */
	private File video(String name, int w, int h, int seconds, String codec) throws Exception {
		// The name may hold a subfolder and spaces; the crop test later checks that such a source
		// file still exists.
		File f = new File(Environment.getExternalStorageDirectory(), "DCIM/" + name);
		f.getParentFile().mkdirs();
		// -g 5 sets a keyframe every five frames, five a second at rate 25.
		sh("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=" + w + "x" + h + ":rate=25", "-t", "" + seconds,
				"-g", "5", "-pix_fmt", "yuv420p", "-c:v", codec, f.getPath());
		// The shadow retriever reads nothing from the file, so the size is registered under the
		// file's path.
		ShadowMediaMetadataRetriever.addMetadata(f.getPath(), METADATA_KEY_VIDEO_WIDTH, "" + w);
		ShadowMediaMetadataRetriever.addMetadata(f.getPath(), METADATA_KEY_VIDEO_HEIGHT, "" + h);
		return f;
	}

	/** Menu -> video screen, then (with a file) picker -> the file, which the player prepares. */
	private void open(File f, int ms) {
		shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO);
		MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
		menu.findViewById(R.id.crop_video).performClick();
		a = Robolectric.buildActivity(MainRepaintVideoActivity.class, shadowOf(menu).getNextStartedActivity()).setup().get();
		// With no file the test stops at the empty video screen, which the refusal checks use.
		if (f == null) {
			return;
		}
		a.findViewById(R.id.play_select).performClick();
		Intent pick = shadowOf(a).getNextStartedActivity();
		MediaPickerActivity picker = Robolectric.buildActivity(MediaPickerActivity.class, pick).setup().get();
		// the one video on the storage
		((ListView) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0)).performItemClick(null, 0, 0);
		// Robolectric does not pass the picker's result back by itself, so receiveResult hands its
		// code and intent to the screen.
		shadowOf(a).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		MyVideoView vv = a.findViewById(R.id.vv);
		// Robolectric's video view plays nothing, so the duration is set and onPrepared is called
		// directly; 0 gives a player that reports no duration.
		shadowOf(vv).setDuration(ms);
		shadowOf(vv).getOnPreparedListener().onPrepared(null);
		step(500);
		// Half the height difference: a cover view 40 pixels taller than the video view gives an
		// offset of 20.
		off = (a.findViewById(R.id.cover_paint).getHeight() - vv.getHeight()) / 2;
	}

	/** Runs the main looper for ms of its time; not idle(): the position loop posts itself again at once. */
	static void step(long ms) {
		ShadowLooper l = shadowOf(Looper.getMainLooper());
		// With ms 0 the loop runs once, and with 500 it runs 11 times; at most 200 tasks per round
		// keep a task that reposts itself from looping forever.
		for (long t = 0; t <= ms; t += 50) {
			for (int i = 0; i < 200 && !l.isIdle(); i++) {
				l.runOneTask();
			}
			// Under Robolectric this advances the simulated clock by 50 ms, so delayed posts
			// become due.
			SystemClock.sleep(50);
		}
	}

	/** Runs the main looper as time goes on until the condition holds (workers run in real time), 30 s at most. */
	static void until(BooleanSupplier done) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (!done.getAsBoolean()) {
			// The 30-second limit is wall-clock time, since the awaited workers run in real time.
			assertTrue("timed out", System.currentTimeMillis() < end);
			step(0);
			Thread.sleep(20);
		}
	}

	/** As the device's retriever, it reads a frame of any video (for the output's thumbnail). */
	@Implements(MediaMetadataRetriever.class)
	public static class FrameRetriever extends ShadowMediaMetadataRetriever {
		@Implementation
		protected Bitmap getFrameAtTime() {
			// Only the no-argument call is replaced; it returns a blank 8x8 bitmap for every file.
			return Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		}
	}

	private boolean finished() {
		// The screen starts FinishDealActivity on success, so a pending intent marks the job done;
		// peeking leaves it for the test to read.
		return shadowOf(a).peekNextStartedActivity() != null;
	}

	private File output() {
		File[] files = save.listFiles();
		// Exactly one file is allowed, which is why the two-trial test deletes each output before
		// the next.
		assertEquals(1, files.length);
		return files[0];
	}

	private static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	private void click(int id) {
		a.findViewById(id).performClick();
	}

	/** A finger from (x1, y1) to (x2, y2) in video view pixels, then the next frame draws the view. */
	private void drag(View v, float x1, float y1, float x2, float y2) {
		// Every event has time 0; off is added to y so the given coordinates are relative to the
		// video area.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x1, y1 + off, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x2, y2 + off, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x2, y2 + off, 0));
		frame(v);
	}

	/** The next frame: Robolectric draws no window, and undo/redo take effect in onDraw. */
	private static void frame(View v) {
		// A throwaway bitmap of the view's size; the view must be laid out, as a zero size would
		// fail.
		v.draw(new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	private String boxes() {
		StringBuilder b = new StringBuilder();
		for (DrawTool t : ((CoverPaintDrawView) a.findViewById(R.id.cover_paint)).getAllDrawToolsList()) {
			// Each box prints as [startX,startY endX,endY] rounded to whole pixels, all joined; an
			// empty string means no boxes.
			b.append(String.format("[%.0f,%.0f %.0f,%.0f]", t.startX, t.startY, t.endX, t.endY));
		}
		return b.toString();
	}

	@Test
	public void cropKeepsTheBoxInVideoPixels() throws Exception {
		File src = video("my videos/my clip.mp4", 640, 480, 8, "libx264");
		open(src, 8000);
		// a new video gets a default box, (100,100)-(120,160) on the 320x240 view: twice that in the video
		assertEquals("[100,100 120,160]", boxes());
		click(R.id.cropButton);
		assertEquals("您有3次试用机会，这是第1次试用，画框区域为视频裁剪保留区域及模糊水印区域。", toast());
		until(() -> ShadowDialog.getLatestDialog() != null
				&& shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString().matches("当前进度:\\d+%"));
		until(this::finished);
		assertEquals(FinishDealActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertEquals("恭喜!处理视频成功!", toast());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		File out = output();
		// The default box is 20 by 60 view pixels; doubled on the 640x480 video it gives 40 by
		// 120.
		assertEquals("40,120", probe(out, "stream=width,height"));
		String name = out.getName().replace(".mp4", "");
		// The thumbnail sits in the video folder under the output's name without .mp4; bytes 1 to
		// 3 of a PNG signature read "PNG".
		byte[] thumb = Files.readAllBytes(new File(AllConstanceData.getNamePath(AllConstanceData.VideoPathName), name).toPath());
		assertEquals("PNG", new String(thumb, 1, 3));
		// The output must be registered in MediaStore exactly once under its display name.
		try (Cursor c = app.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null,
				MediaStore.MediaColumns.DISPLAY_NAME + "=?", new String[] {out.getName()}, null)) {
			assertEquals(1, c.getCount());
		}
		assertTrue("the name with a space is restored", src.exists());
		// One finished crop raises the stored save count from 0 to 1.
		assertEquals(1, KuaiquConfig.getRepaintVideoSaveCount(app));
	}

	@Test
	public void cutKeepsTheChosenSpan() throws Exception {
		open(video("my videos/clip.mp4", 320, 240, 4, "libx264"), 4000);
		for (int trial = 1; trial <= 2; trial++) { // first the whole range the bar shows, then a moved one
			click(R.id.saveButton);
			step(100);
			View pop = shadowOf(app).getLatestPopupWindow().getContentView();
			assertEquals("[当前视频4秒]", ((TextView) pop.findViewById(R.id.video_total_duration)).getText().toString());
			TextView shown = pop.findViewById(R.id.current_video_watermark);
			assertEquals("裁剪保留从第.0秒到第4.0秒", shown.getText().toString());
			if (trial == 2) {
				View range = pop.findViewById(R.id.video_setting_range);
				// r is 8 dp in pixels, the inset at each end of the range bar, and w is the track
				// between the insets.
				float r = 8 * range.getResources().getDisplayMetrics().density, w = range.getWidth() - 2 * r;
				// The range bar is in the popup, not the cover view, so no offset applies.
				off = 0;
				// The start thumb moves a quarter in and the end thumb a quarter back, so on 4
				// seconds the span becomes 1.0 to 3.0.
				drag(range, r, 10, r + w / 4, 10);
				drag(range, r + w, 10, r + w * 3 / 4, 10);
				assertEquals("裁剪保留从第1.0秒到第3.0秒", shown.getText().toString());
			}
			pop.findViewById(R.id.beginCropVideo).performClick();
			assertEquals("您有3次裁剪机会，这是第" + trial + "次试用，画框区域为视频裁剪保留区域。", toast());
			until(this::finished);
			// Consumes the intent so that finished() is false again for the second trial.
			shadowOf(a).getNextStartedActivity();
			File out = output();
			// The whole 4 seconds, then the 1-to-3 span of 2 seconds, each within 0.3 seconds.
			assertEquals(trial == 1 ? 4.0 : 2.0, Double.parseDouble(probe(out, "format=duration")), 0.3);
			assertTrue(out.delete());
		}
	}

	@Test
	public void playPauseSeekAndBoxGestures() throws Exception {
		open(video("clip.mp4", 320, 240, 4, "libx264"), 4000);
		MyVideoView vv = a.findViewById(R.id.vv);
		assertTrue(vv.isPlaying());
		assertEquals("00:00:04", ((TextView) a.findViewById(R.id.duration)).getText().toString());
		click(R.id.play_pause);
		assertFalse(vv.isPlaying());
		click(R.id.play_pause);
		assertTrue(vv.isPlaying());
		View bar = a.findViewById(R.id.seekbar);
		// The centre of the track between the paddings; a tap there on a 4000 ms video must seek
		// to 2000.
		float mid = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) / 2f;
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, mid, 5, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, mid, 5, 0));
		// Runs the posted work that moves the player and updates the played-time text.
		step(0);
		assertEquals(2000, vv.getCurrentPosition());
		assertEquals("00:00:02", ((TextView) a.findViewById(R.id.has_played)).getText().toString());

		View cover = a.findViewById(R.id.cover_paint);
		// The point 122,102 is within reach of the default box's top-right corner at 120,100.
		drag(cover, 122, 102, 122, 102); // the default box's top-right handle deletes it
		assertEquals("", boxes());
		drag(cover, 50, 20, 150, 100);
		assertEquals("[50,20 150,100]", boxes());
		// A shift of 10,10 moves 50,20 to 150,100 onto 60,30 to 160,110.
		drag(cover, 100, 60, 110, 70); // moved by its body
		assertEquals("[60,30 160,110]", boxes());
		// The corner is at 160,110; grabbing 162,112 and moving it by 20 gives 180,130.
		drag(cover, 162, 112, 182, 132); // resized from the bottom-right handle
		assertEquals("[60,30 180,130]", boxes());
		// A drag on empty space adds a second box, which the menu buttons below then undo, redo
		// and clear.
		drag(cover, 200, 150, 250, 200);
		click(R.id.cut);
		View menu = shadowOf(app).getLatestPopupWindow().getContentView();
		// Back removes the last box, recover brings it back, and clear removes every box.
		String[] after = {"[60,30 180,130]", "[60,30 180,130][200,150 250,200]", ""};
		int[] buttons = {R.id.back_draw, R.id.recover, R.id.clear};
		for (int i = 0; i < 3; i++) {
			menu.findViewById(buttons[i]).performClick();
			frame(cover);
			assertEquals(after[i], boxes());
		}
	}

	@Test
	public void refusesWithoutVideoOrWithoutExactlyOneBox() throws Exception {
		open(null, 0);
		click(R.id.cropButton);
		assertEquals("请先选择视频，目前没有文件!", toast());
		click(R.id.saveButton);
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.beginCropVideo).performClick();
		assertEquals("请先选择视频，目前没有文件", toast());

		open(video("clip.mp4", 320, 240, 2, "libx264"), 2000);
		View cover = a.findViewById(R.id.cover_paint);
		// This box plus the default box a new video gets makes two, which the crop refuses.
		drag(cover, 10, 10, 50, 50);
		click(R.id.cropButton);
		assertEquals("裁剪视频只能画一个区域。请回首页看教程如何操作！", toast());
		click(R.id.cut);
		// Clearing removes both boxes, so the crop then has no box to use.
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.clear).performClick();
		frame(cover);
		click(R.id.cropButton);
		assertEquals("没有需要裁剪的区域,请先画框标注保留区域。请回首页看教程如何操作！", toast());
		// Neither refusal opens a progress dialog or uses a trial.
		assertNull(ShadowDialog.getLatestDialog());
		assertEquals(0, KuaiquConfig.getRepaintVideoSaveCount(app));
	}

	@Test
	public void afterThreeTrialsTheGateWantsLoginVipAndTheRight() throws Exception {
		// The count starts at the maximum, so no free trials remain and the login and VIP checks
		// apply.
		KuaiquConfig.setRepaintVideoSaveCount(app, KuaiquConfig.MAX_SAVE_VIDEO_COUNT);
		open(video("clip.mp4", 320, 240, 2, "libx264"), 0); // a player that reports no duration
		click(R.id.saveButton);
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.beginCropVideo).performClick();
		// Both the cut popup and the crop button meet the login check first.
		assertEquals(a.getString(R.string.need_to_login), toast());
		click(R.id.cropButton);
		assertEquals(a.getString(R.string.need_to_login), toast());
		SYWUser user = SYWUser.Instance();
		user.setWebToken("token1"); // logged in, not VIP: what the stand-in server gives
		click(R.id.cropButton);
		assertEquals(a.getString(R.string.need_to_vip), toast());
		user.setGroupId(9); // a paid state, set only by test code, still without the right
		click(R.id.cropButton);
		assertEquals(a.getString(R.string.need_to_vip_rules), toast());
		assertNull(ShadowDialog.getLatestDialog());
		user.setRules(SecurityUtil.encrypt("{\"vip_video_watermark\":1}", "token1"));
		click(R.id.cropButton);
		until(this::finished);
		// On a 320x240 video the default 20 by 60 box maps one to one onto the output.
		assertEquals("20,60", probe(output(), "stream=width,height"));
	}

	@Test
	public void cancelStopsFfmpeg() throws Exception {
		File src = video("long clip.mp4", 640, 480, 20, "mpeg4");
		open(src, 20000);
		// Starting at 122,162 grabs the default box's bottom-right handle, so the single box grows
		// to 218 by 138 view pixels.
		drag(a.findViewById(R.id.cover_paint), 122, 162, 318, 238); // a large box: a long job
		click(R.id.cropButton);
		until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		// A short wait so that ffmpeg is already working when cancel is pressed.
		Thread.sleep(200);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((ProgressDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		until(() -> "已取消处理任务操作!".equals(toast()));
		assertFalse(dialog.isShowing());
		// After cancelling, no next screen is started and the source file must still exist.
		assertNull(shadowOf(a).getNextStartedActivity());
		assertTrue(src.exists());
	}
}
