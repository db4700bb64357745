/*
 * Tests MultiImagePreviewActivity reached two ways: directly with an "All_Select" bundle of paths,
 * and through ShowBaiduImageActivity's grid, whose tapped item opens the same preview. Pictures
 * and videos are made with ffmpeg in the save folder, and grid images are fetched from TestServer
 * at the "syvolin.server" base URL. Two accounts are added before each test, and the singleton
 * user is cleared after each one so that login and VIP state do not carry over. Helpers build
 * multi-touch events, read an image's matrix and find pager pages by tag.
 */
package com.syvolin.caijiandashi;

import static com.syvolin.caijiandashi.FinishDealTest.ffmpeg;
import static com.syvolin.caijiandashi.VideoTest.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvolin.manager.LoginUserManager;
import com.syvolin.model.SYWUser;
import com.syvolin.utils.SecurityUtil;
import com.welvevia.kuaiqu.data.AllConstanceData;
import com.welvevia.kuaiqu.model.BaiduImageInfo;
import com.welvevia.kuaiqu.view.MatrixImageView;
import com.welvevia.kuaiqu.view.ShowPicturePager;

import net.sourceforge.simcpux.MD5;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/** The preview pager, and the image results grid with its download behind the VIP gate. */
@RunWith(RobolectricTestRunner.class)
public class PreviewTest {
	/**
	 * The app's save folder: the media for the pager test is written here, and saved() lists what
	 * the preview downloads.
	 */
	File save;

	@Before
	public void folder() throws Exception {
		// Runs before every test, on the one server object that TestServer.get() shares across
		// tests.
		TestServer.get().addUser("pic1", "pw1");
		TestServer.get().addUser("pic2", "pw2");
		save = new File(AllConstanceData.getNamePath(AllConstanceData.SavePathName));
		save.mkdirs();
	}

	@After
	public void logout() {
		// SYWUser is one process-wide instance, so a login or VIP setting made in one test would
		// otherwise be seen by the next.
		SYWUser.Instance().clear(RuntimeEnvironment.getApplication());
	}

	MultiImagePreviewActivity preview(Intent intent) {
		MultiImagePreviewActivity act = Robolectric.buildActivity(MultiImagePreviewActivity.class, intent).setup().get();
		// Idling runs posted work so that the pager has created its pages before a test looks them
		// up.
		shadowOf(Looper.getMainLooper()).idle();
		return act;
	}

	MultiImagePreviewActivity preview(String... paths) {
		Bundle bundle = new Bundle();
		bundle.putStringArrayList("AllSelected", new ArrayList<>(List.of(paths)));
		return preview(new Intent(RuntimeEnvironment.getApplication(), MultiImagePreviewActivity.class).putExtra("All_Select", bundle));
	}

	static String text(Activity act, int id) {
		return ((TextView) act.findViewById(id)).getText().toString();
	}

	static void click(Activity act, int id) {
		act.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Pages are matched by their tag, which must equal the item's path; a missing page fails with
	 * that path as the message.
	 */
	static View page(ShowPicturePager pager, String path) {
		for (int i = 0; i < pager.getChildCount(); i++) {
			if (path.equals(pager.getChildAt(i).getTag())) {
				return pager.getChildAt(i);
			}
		}
		throw new AssertionError(path);
	}

	/**
	 * xy holds x,y pairs, so four floats make two pointers with ids 0 and 1, and an odd last value
	 * is dropped by the integer division.
	 */
	static MotionEvent touch(int action, float... xy) {
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		long now = SystemClock.uptimeMillis();
		// Down time and event time are both now, with no meta or button state and precision 1 on
		// both axes.
		return MotionEvent.obtain(now, now, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	/**
	 * The values follow Matrix's 3x3 row order, so MSCALE_X is index 0 and MTRANS_X is index 2.
	 */
	static float[] matrix(ImageView view) {
		float[] values = new float[9];
		view.getImageMatrix().getValues(values);
		return values;
	}

	@Test
	public void pagerShowsPicturesZoomsAndPlaysVideos() throws Exception {
		String pic = new File(save, "a.jpg").getPath(), video = new File(save, "b.mp4").getPath();
		String frame = new File(save, "frame.png").getPath();
		ffmpeg("testsrc=size=320x240", "-frames:v", "1", pic);
		ffmpeg("testsrc=size=320x240:rate=25", "-t", "1", video);
		ffmpeg("testsrc=size=320x240", "-frames:v", "1", frame);
		// what the device's retriever reads from the video
		ShadowMediaMetadataRetriever.addFrame(video, 1, BitmapFactory.decodeFile(frame));
		ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
		ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
		MultiImagePreviewActivity act = preview(pic, video, frame);
		assertEquals("1/3", text(act, R.id.tv_num_of_images));
		ShowPicturePager pager = act.findViewById(R.id.viewpager);
		MatrixImageView image = page(pager, pic).findViewById(R.id.image);
		// until() runs the looper while the image loads in real time; waiting for width 320 means
		// the decoded picture is shown, not just any drawable.
		until(() -> image.getDrawable() != null && image.getDrawable().getIntrinsicWidth() == 320);

		// The scale that fits the 320-pixel picture to the page, used as the baseline for the zoom
		// check.
		float fit = matrix(image)[Matrix.MSCALE_X];
		pager.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 110, 200));
		// The second finger goes down with pointer index 1 in the action's index bits; the fingers
		// start 100 pixels apart, at x 110 and 210.
		pager.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 110, 200, 210, 200));
		// Each step moves both fingers 20 pixels outward, so after five steps they are 300 apart,
		// three times the starting distance; the check only asks for more than 1.5 times the fit
		// scale.
		for (int step = 1; step <= 5; step++) {
			pager.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 110 - 20 * step, 200, 210 + 20 * step, 200));
		}
		pager.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10, 200, 310, 200));
		pager.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 10, 200));
		assertTrue(matrix(image)[Matrix.MSCALE_X] > 1.5f * fit);
		// The translation after zooming; a one-finger drag 100 pixels to the left must lower it.
		float x = matrix(image)[Matrix.MTRANS_X];
		pager.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 200, 200));
		for (int step = 1; step <= 5; step++) {
			pager.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 200 - 20 * step, 200));
		}
		pager.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 100, 200));
		assertTrue("a zoomed picture is dragged, the page stays", matrix(image)[Matrix.MTRANS_X] < x);
		// Item 0 still being current shows that the zoomed image, not the pager, took the drag.
		assertEquals(0, pager.getCurrentItem());

		// The page change is delivered through the looper, so the counter shows 2/3 only after
		// idling.
		pager.setCurrentItem(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("2/3", text(act, R.id.tv_num_of_images));
		View videoPage = page(pager, video);
		// The video page's background shows the frame registered with addFrame, which is 320 wide.
		assertEquals(320, ((ImageView) videoPage.findViewById(R.id.img_view_background)).getDrawable().getIntrinsicWidth());
		ShadowVideoView player = shadowOf((android.widget.VideoView) videoPage.findViewById(R.id.video_layout));
		// The play button toggles: the first click sets the path, starts playback and hides the
		// background, and the second click pauses.
		videoPage.findViewById(R.id.button_play).performClick();
		assertEquals(video, player.getVideoPath());
		assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
		assertEquals(View.GONE, videoPage.findViewById(R.id.img_view_background).getVisibility());
		videoPage.findViewById(R.id.button_play).performClick();
		assertEquals(ShadowVideoView.PAUSE, player.getCurrentVideoState());
	}

	/**
	 * Requires RESULT_OK, then reads the remaining paths from the "Left_Select" list in the
	 * result's "All" bundle.
	 */
	static String[] left(Activity act) {
		assertEquals(Activity.RESULT_OK, shadowOf(act).getResultCode());
		return shadowOf(act).getResultIntent().getBundleExtra("All").getStringArrayList("Left_Select").toArray(new String[0]);
	}

	@Test
	public void deleteTakesTheCurrentItemOutAndConfirmOrTheLastDeleteReturnsTheRest() {
		MultiImagePreviewActivity act = preview("/x/1.jpg", "/x/2.jpg", "/x/3.jpg");
		((ShowPicturePager) act.findViewById(R.id.viewpager)).setCurrentItem(2);
		shadowOf(Looper.getMainLooper()).idle();
		// Deleting the third of three items leaves two, and the counter then shows 2/2.
		click(act, R.id.photo_bt_del);
		assertEquals("2/2", text(act, R.id.tv_num_of_images));
		click(act, R.id.btn_to_confirm);
		assertArrayEquals(new String[] {"/x/1.jpg", "/x/2.jpg"}, left(act));

		// With a single item, deleting it finishes the activity and returns an empty list without
		// a confirm tap.
		act = preview("/x/1.jpg");
		click(act, R.id.photo_bt_del);
		assertTrue(act.isFinishing());
		assertArrayEquals(new String[0], left(act));
	}

	/**
	 * Builds a head-image URL for a name on the test server; the failed-save test uses a name with
	 * no account, so the fetch fails.
	 */
	static String head(String name) {
		return System.getProperty("syvolin.server") + "/head/" + name + ".png";
	}

	/** The results grid of pic1's head image and the tapped one, whose preview opens. */
	MultiImagePreviewActivity openResult(String tapped) throws Exception {
		// Index 0 is always pic1's image and index 1 the tapped one, so performItemClick(1) opens
		// the tapped image.
		ArrayList<BaiduImageInfo> found = new ArrayList<>();
		for (String name : new String[] {"pic1", tapped}) {
			BaiduImageInfo info = new BaiduImageInfo();
			info.objURL = head(name);
			found.add(info);
		}
		Bundle data = new Bundle();
		data.putParcelableArrayList("all_find", found);
		ShowBaiduImageActivity grid = Robolectric.buildActivity(ShowBaiduImageActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), ShowBaiduImageActivity.class).putExtra("DATA", data)).setup().get();
		GridView view = grid.findViewById(R.id.common_gridview);
		ImageView first = (ImageView) view.getChildAt(0);
		// Waits for the first cell to show the fetched image, which must be 64 pixels wide.
		until(() -> first.getDrawable() != null && first.getDrawable().getIntrinsicWidth() == 64);
		shadowOf(view).performItemClick(1);
		// The grid starts the preview for a result, and its intent must carry only the tapped URL;
		// that intent is then used to build the preview.
		Intent intent = shadowOf(grid).getNextStartedActivityForResult().intent;
		assertEquals(List.of(head(tapped)), intent.getBundleExtra("All_Select").getStringArrayList("AllSelected"));
		MultiImagePreviewActivity act = preview(intent);
		// Opened from the grid, the preview's delete button carries a download label, and the
		// tests press it by the same id.
		assertEquals("下载此图", text(act, R.id.photo_bt_del));
		return act;
	}

	/**
	 * Only names starting with APP_TAG count, so other files in the save folder are ignored.
	 */
	String[] saved() {
		return save.list((dir, name) -> name.startsWith(AllConstanceData.APP_TAG));
	}

	@Test
	public void resultsGridOpensThePreviewWhoseButtonDownloadsForAPaidUser() throws Exception {
		MultiImagePreviewActivity act = openResult("pic2");
		SYWUser user = SYWUser.Instance();
		// A token, a VIP group and rules encrypted with that same token are set together, the full
		// state the download needs.
		user.setWebToken("t0k3n");
		user.setGroupId(9);
		user.setRules(SecurityUtil.encrypt("{\"vip_video_watermark\":1}", "t0k3n"));
		click(act, R.id.photo_bt_del);
		until(() -> "保存成功！".equals(ShadowToast.getTextOfLatestToast()));
		String[] names = saved();
		assertTrue(names.length == 1 && names[0].endsWith(".png"));
		// The saved file must be byte for byte what the server serves at that URL.
		try (InputStream in = new URL(head("pic2")).openStream()) {
			assertArrayEquals(in.readAllBytes(), java.nio.file.Files.readAllBytes(new File(save, names[0]).toPath()));
		}
	}

	@Test
	public void downloadIsRefusedUntilLoggedInVipWithTheRightAndReportsAFailedFetch() throws Exception {
		// No image exists on the server for this name, so the last download attempt must fail.
		MultiImagePreviewActivity act = openResult("nobody");
		click(act, R.id.photo_bt_del);
		assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
		// Each following click meets the next gate in turn: not logged in, logged in but not VIP,
		// VIP without the rule, and finally the fetch itself.
		SYWUser user = SYWUser.Instance().setUserName("pic1");
		// The password is encrypted with the MD5 digest of the user name as its key, and sywLogin
		// must succeed with it.
		user.setPassword(SecurityUtil.encrypt("pw1", MD5.getMessageDigest("pic1".getBytes())));
		assertTrue(LoginUserManager.sywLogin(user));
		click(act, R.id.photo_bt_del);
		assertEquals("此功能仅对VIP用户开放，请先开通VIP", ShadowToast.getTextOfLatestToast());
		user.setGroupId(9);
		click(act, R.id.photo_bt_del);
		assertEquals("您的VIP权限不包含去水印功能", ShadowToast.getTextOfLatestToast());
		assertEquals(0, saved().length);

		// The rules are keyed with the web token that the login set on the user.
		user.setRules(SecurityUtil.encrypt("{\"vip_video_watermark\":1}", user.getWebToken()));
		click(act, R.id.photo_bt_del);
		until(() -> "保存失败！".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, saved().length);
	}
}
