/*
 * Robolectric tests for the finished-works grid, run over real files that ffmpeg writes into the
 * save folder. The setup creates the files and pins their modification times so the sort order is
 * known. open builds the screen with or without the media permissions. The helpers find grid cells
 * by their name label and idle the main looper after each click, so selection state is up to date
 * before the next assertion. The tests cover ordering and thumbnails, single taps and select-all,
 * deletion, share intents for each media kind, and the empty grid when permission is missing.
 */
package com.syvolin.caijiandashi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.syvolin.caijiandashi.VideoTest.until;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvevia.kuaiqu.data.AllConstanceData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The finished works over files made with ffmpeg in the save folder. */
@RunWith(RobolectricTestRunner.class)
public class FinishDealTest {
	/**
	 * save, act and grid are set by files() and open(); every test calls open once before it
	 * touches act or grid.
	 */
	File save;
	FinishDealActivity act;
	GridView grid;

	static void ffmpeg(String... args) throws Exception {
		// Every call reads a lavfi source, so the first argument must be the source spec; -y
		// overwrites existing outputs and only errors are logged.
		ArrayList<String> cmd = new ArrayList<>(List.of("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i"));
		cmd.addAll(List.of(args));
		// inheritIO sends ffmpeg's errors to the test output, and a non-zero exit fails the setup
		// at once.
		assertEquals(0, new ProcessBuilder(cmd).inheritIO().start().waitFor());
	}

	/** a.jpg (oldest), c.mp3, b.mp4 (newest, its thumbnail in the video folder), d.png, e.mp4. */
	@Before
	public void files() throws Exception {
		TestServer.get();
		save = new File(AllConstanceData.getNamePath(AllConstanceData.SavePathName));
		File thumbs = new File(AllConstanceData.getNamePath(AllConstanceData.VideoPathName));
		save.mkdirs();
		thumbs.mkdirs();
		ffmpeg("testsrc=size=320x240", "-frames:v", "1", new File(save, "a.jpg").getPath());
		ffmpeg("sine=d=1", new File(save, "c.mp3").getPath());
		ffmpeg("testsrc=size=320x240:rate=25", "-t", "1", new File(save, "b.mp4").getPath());
		// -f image2 is needed because the name "b" has no extension for ffmpeg to infer a format
		// from. Its 160-pixel width lets a test tell this thumbnail apart from a 320-pixel frame
		// of the video.
		ffmpeg("testsrc=size=160x120", "-frames:v", "1", "-f", "image2", new File(thumbs, "b").getPath());
		String[] order = {"a.jpg", "c.mp3", "b.mp4"};
		for (int i = 0; i < order.length; i++) {
			// Times of 1,000,000, 2,000,000 and 3,000,000 ms for a, c and b make newest-first
			// order b.mp4, c.mp3, a.jpg.
			new File(save, order[i]).setLastModified(1000000L * (i + 1));
		}
	}

	void open(boolean granted) {
		if (granted) {
			// The READ_MEDIA permissions are granted before the screen is built, so the grid can
			// load at creation.
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES,
					Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_AUDIO);
		}
		act = Robolectric.buildActivity(FinishDealActivity.class).setup().get();
		// Runs the posted work that fills the grid.
		shadowOf(Looper.getMainLooper()).idle();
		grid = act.findViewById(R.id.id_gridView);
	}

	View item(String name) {
		// Only the child views on screen are searched, so the name must be visible; an
		// AssertionError carrying the missing name is thrown otherwise.
		for (int i = 0; i < grid.getChildCount(); i++) {
			if (name.equals(((TextView) grid.getChildAt(i).findViewById(R.id.item_name)).getText().toString())) {
				return grid.getChildAt(i);
			}
		}
		throw new AssertionError(name);
	}

	void tap(String... names) {
		for (String name : names) {
			item(name).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	void click(int id) {
		act.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	String text(int id) {
		return ((TextView) act.findViewById(id)).getText().toString();
	}

	@Test
	public void listsNewestFirstWithThumbnailsSelectsPreviewsAndShowsThePath() throws Exception {
		open(true);
		String[] names = new String[grid.getChildCount()];
		for (int i = 0; i < names.length; i++) {
			names[i] = ((TextView) grid.getChildAt(i).findViewById(R.id.item_name)).getText().toString();
		}
		assertArrayEquals(new String[] {"b.mp4", "c.mp3", "a.jpg"}, names);
		ImageView video = item("b.mp4").findViewById(R.id.item_image);
		// The video thumbnail arrives asynchronously. A width of 160 proves it came from the
		// thumbnail file and not from a 320-wide frame of the video.
		until(() -> video.getDrawable() != null && video.getDrawable().getIntrinsicWidth() == 160);
		// An audio file gets no image at all.
		assertNull(((ImageView) item("c.mp3").findViewById(R.id.item_image)).getDrawable());
		assertEquals(320, ((ImageView) item("a.jpg").findViewById(R.id.item_image)).getDrawable().getIntrinsicWidth());

		// b.mp4 is tapped twice, so it ends up unselected and only a.jpg counts: one of three, and
		// the preview receives just that absolute path.
		tap("b.mp4", "a.jpg", "b.mp4");
		assertEquals("已完成作品(1/3)", text(R.id.picture_title));
		click(R.id.img_yulan);
		Intent preview = shadowOf(act).getNextStartedActivity();
		assertEquals(MultiImagePreviewActivity.class.getName(), preview.getComponent().getClassName());
		assertEquals(List.of(new File(save, "a.jpg").getAbsolutePath()),
				preview.getBundleExtra("All_Select").getStringArrayList("AllSelected"));

		// A long press shows the file's absolute path as the dialog message.
		item("c.mp3").performLongClick();
		assertEquals(new File(save, "c.mp3").getAbsolutePath(), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void selectAllTogglesAndTracksSingleTaps() throws Exception {
		open(true);
		tap("c.mp3");
		// One item is already selected, and select-all still selects all three; the button then
		// shows the count 3.
		click(R.id.img_all);
		assertEquals("已完成作品(3/3)", text(R.id.picture_title));
		assertEquals("全选(3)", text(R.id.img_all));
		// Deselecting one item drops the count to 2 and removes the count from the select-all
		// label.
		tap("a.jpg");
		assertEquals("已完成作品(2/3)", text(R.id.picture_title));
		assertEquals("全选", text(R.id.img_all));
		tap("a.jpg");
		// a.jpg has been reselected, so all three are selected again and select-all now clears
		// everything; the title loses its count.
		click(R.id.img_all);
		assertEquals("已完成作品", text(R.id.picture_title));
		assertFalse(((android.widget.CheckBox) item("b.mp4").findViewById(R.id.item_select)).isChecked());
	}

	@Test
	public void deleteRemovesTheChosenFilesWithProgressAndRefreshes() throws Exception {
		open(true);
		// With nothing selected, delete only shows the toast.
		click(R.id.img_delete);
		assertEquals("请先选择要删除的作品", ShadowToast.getTextOfLatestToast());
		tap("b.mp4", "a.jpg");
		click(R.id.img_delete);
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		until(() -> "删除成功".equals(ShadowToast.getTextOfLatestToast()));
		// Only c.mp3 remains on disk; the thumbnail lives in a separate folder, so it does not
		// appear here.
		assertArrayEquals(new String[] {"c.mp3"}, save.list());
		assertEquals(1, grid.getAdapter().getCount());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("已完成作品", text(R.id.picture_title));
		assertEquals("全选", text(R.id.img_all));
	}

	Intent share() {
		click(R.id.share_imgs);
		Intent chooser = shadowOf(act).getNextStartedActivity();
		// Returns null when the screen started nothing; otherwise it unwraps the share intent
		// placed inside the chooser intent.
		return chooser == null ? null : (Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	static Uri uri(String name) {
		// The expected file-provider URI for a file in the save folder: the authority, the
		// "external" path name, then the root and save folder names.
		return Uri.parse("content://com.syvolin.caijiandashi.fileProvider/external/" + AllConstanceData.RootPathName
				+ "/" + AllConstanceData.SavePathName + "/" + name);
	}

	@Test
	public void shareBuildsTheChooserForOneKindAtATime() throws Exception {
		ffmpeg("testsrc=size=64x48", "-frames:v", "1", new File(save, "d.png").getPath());
		// A second image and a second video, so that the two-image and two-video share rules can
		// be checked.
		Files.copy(new File(save, "b.mp4").toPath(), new File(save, "e.mp4").toPath());
		// the device's system chooser
		ComponentName chooser = new ComponentName("android", "com.android.internal.app.ChooserActivity");
		IntentFilter filter = new IntentFilter(Intent.ACTION_CHOOSER);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		org.robolectric.shadows.ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		// Registering an activity with an ACTION_CHOOSER filter lets the shadow package manager
		// resolve the chooser intent the screen starts.
		pm.addActivityIfNotPresent(chooser);
		pm.addIntentFilterForActivity(chooser, filter);
		open(true);
		assertNull(share());
		assertEquals("请先选择要分享的作品", ShadowToast.getTextOfLatestToast());

		String[][] kinds = {{"a.jpg", "image/*"}, {"b.mp4", "video/*"}, {"c.mp3", "audio/*"}};
		for (String[] kind : kinds) {
			// Each kind is selected alone. It must give ACTION_SEND with that kind's wildcard
			// type, the URI in both EXTRA_STREAM and ClipData, and a read grant. The second tap
			// deselects it before the next kind.
			tap(kind[0]);
			Intent send = share();
			assertEquals(Intent.ACTION_SEND, send.getAction());
			assertEquals(kind[1], send.getType());
			assertEquals(uri(kind[0]), send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
			assertEquals(uri(kind[0]), send.getClipData().getItemAt(0).getUri());
			assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
			tap(kind[0]);
		}
		tap("a.jpg", "d.png");
		Intent send = share();
		assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
		// Two images give ACTION_SEND_MULTIPLE. The URI lists are compared as strings, so the
		// order must be a.jpg then d.png.
		assertEquals(List.of(uri("a.jpg"), uri("d.png")).toString(),
				send.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri.class).toString());

		// Adding a video to the two selected images mixes kinds, so nothing is started.
		tap("b.mp4");
		assertNull(share());
		assertEquals("图片、视频和音频不能一起分享，请只选择同一类作品", ShadowToast.getTextOfLatestToast());
		// These taps deselect both images and select e.mp4, which leaves two videos and triggers
		// the one-video limit.
		tap("a.jpg", "d.png", "e.mp4");
		assertNull(share());
		assertEquals("每次只能分享1个视频！", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void withoutStoragePermissionTheGridIsEmpty() {
		open(false);
		assertEquals(0, grid.getAdapter().getCount());
		// Without the grant, the screen asks for permission with request code 1002 and leaves the
		// grid empty.
		assertEquals(1002, shadowOf(act).getLastRequestedPermission().requestCode);
	}
}
