package vn.tungdx.mediapicker.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import vn.tungdx.mediapicker.MediaItem;
import vn.tungdx.mediapicker.MediaOptions;

/**
 * Stand-in for the media picker library's MediaPickerActivity: lists the video files found on the
 * shared storage; a tap answers RESULT_OK with the chosen file's path.
 */
public class MediaPickerActivity extends Activity {
	/** String extra of the result: the chosen file's path. */
	public static final String EXTRA_PATH = "media_path";

	private final List<String> mPaths = new ArrayList<>();

	public static void open(Activity activity, int requestCode, MediaOptions options) {
		// The options argument is ignored in this stub, so the picker always lists videos and
		// returns one; the library's picker is set up by the options it is given.
		activity.startActivityForResult(new Intent(activity, MediaPickerActivity.class), requestCode);
	}

	public static List<MediaItem> getMediaItemSelected(Intent data) {
		return Collections.singletonList(new MediaItem(data.getStringExtra(EXTRA_PATH)));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		findVideos(Environment.getExternalStorageDirectory());
		ListView listView = new ListView(this);
		listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, mPaths));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				setResult(RESULT_OK, new Intent().putExtra(EXTRA_PATH, mPaths.get(position)));
				finish();
			}
		});
		setContentView(listView);
	}

	private void findVideos(File dir) {
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (file.isDirectory()) {
				findVideos(file);
			} else if (file.getName().toLowerCase().matches(".*\\.(mp4|3gp|mkv|avi|mov|webm)")) {
				mPaths.add(file.getAbsolutePath());
			}
		}
	}
}
