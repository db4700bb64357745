/*
 * Drives the music-cut screen end to end under Robolectric. The menu opens it, and cropping with
 * no file only shows a toast. A media-store entry backed by a real 6-second AAC file comes back as
 * the picker's result. A drag on the range view moves the start to half the track. The single
 * output file is then checked for length and for its gallery entry. The file is made by ffmpeg,
 * and its duration is registered with the shadow retriever so the screen can read it.
 */
package com.syvolin.caijiandashi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.welvevia.kuaiqu.data.AllConstanceData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The music cut on a real audio file made with ffmpeg; the output checked with ffprobe. */
@RunWith(RobolectricTestRunner.class)
public class AudioTest {

	/**
	 * The cast fails with ClassCastException if the id belongs to a view that is not a TextView.
	 */
	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void cutKeepsTheChosenSpan() throws Exception {
		MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
		menu.findViewById(R.id.crop_music).performClick();
		// The crop screen is built from the exact intent the menu started, so whatever the menu
		// put on that intent reaches the activity.
		CropAudioActivity a = Robolectric.buildActivity(CropAudioActivity.class, shadowOf(menu).getNextStartedActivity()).setup().get();
		a.findViewById(R.id.audio_crop).performClick();
		assertEquals("请先选择音频，目前没有文件!", ShadowToast.getTextOfLatestToast());

		a.findViewById(R.id.audio_select).performClick();
		Intent pick = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT + " audio/*", pick.getAction() + " " + pick.getType());
		// The system picker answers a media store entry: a 6 s song the media store keeps a file for.
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, "song.m4a");
		values.put(MediaStore.MediaColumns.RELATIVE_PATH, "Music/");
		// The insert only gives back a content URI; the DATA column queried next holds the file
		// path the media store assigned to that entry.
		Uri uri = a.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
		String path;
		try (Cursor c = a.getContentResolver().query(uri, new String[] {MediaStore.MediaColumns.DATA}, null, null, null)) {
			c.moveToFirst();
			path = c.getString(0);
		}
		// The media store only records a path, so its folder has to exist before ffmpeg can write
		// the file there.
		new File(path).getParentFile().mkdirs();
		VideoTest.sh("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "sine=frequency=440:duration=6", "-c:a", "aac", path);
		// Robolectric does not decode the file, so the 6000 ms duration is registered for this
		// exact path; the screen shows it as 6 seconds.
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "6000");
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
		assertEquals(new File(path).getName(), text(a, R.id.audio_name));
		assertEquals("[当前音频6秒]", text(a, R.id.audio_duration));

		View range = a.findViewById(R.id.audio_range);
		// r is 8 dp in pixels, used as the handle inset at each end, and w is the track length
		// between the two insets; x = r is 0 s and x = r + w is 6 s.
		float r = 8 * range.getResources().getDisplayMetrics().density, w = range.getWidth() - 2 * r;
		// A press at the left inset grabs the start handle. The move to the middle then sets the
		// start to 6 × 0.5 = 3.0 s, and the end stays at 6.0 s.
		range.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, r, 10, 0));
		range.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, r + w / 2, 10, 0));
		assertEquals("裁剪保留从第3.0秒到第6.0秒", text(a, R.id.audio_range_text));

		a.findViewById(R.id.audio_crop).performClick();
		VideoTest.until(() -> "恭喜!处理音频成功!".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// The save folder must hold exactly one file after the crop; the 0.1 s tolerance on the
		// probed length allows for encoder rounding.
		File[] out = new File(AllConstanceData.getNamePath(AllConstanceData.SavePathName)).listFiles();
		assertEquals(1, out.length);
		assertEquals(3.0, Double.parseDouble(VideoTest.probe(out[0], "format=duration")), 0.1);
		// the gallery entry (the media store may add the extension its type has to the name)
		try (Cursor c = a.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
				MediaStore.MediaColumns.DISPLAY_NAME + " LIKE ?", new String[] {out[0].getName() + "%"}, null)) {
			assertEquals(1, c.getCount());
		}
	}
}
