package com.syvolin.caijiandashi;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.ffmpegcmd.FFmpegCmd;
import com.welvevia.kuaiqu.crop.util.FileUtils;
import com.welvevia.kuaiqu.data.AllConstanceData;
import com.welvevia.kuaiqu.utils.L;
import com.welvevia.kuaiqu.utils.MediaSaveUtils;
import com.welvevia.kuaiqu.view.RangeSeekBar;

import java.io.File;
import java.text.DecimalFormat;

/**
 * Music cut: an audio file is picked, the kept span is chosen on the range bar, and ffmpeg copies
 * that span into the save folder, where the finished-works screen lists it.
 */
public class CropAudioActivity extends Activity {
	private static final int REQUEST_SELECT_AUDIO = 102;
	private static final int MSG_SHOW = 0;
	private static final int MSG_UPDATE = 1;
	private static final int MSG_FINISH = 2;
	private static final int MSG_ERROR = 3;

	private TextView mAudioNameTextView;
	private TextView mAudioDurationTextView;
	private TextView mAudioRangeTextView;
	private RangeSeekBar mAudioRangeSeekBar;
	private String mCurrentAudioPath;
	private int mDuration;// ms
	private double mMinPercent = 0;
	private double mMaxPercent = 100;
	private int mCutDuration;// ms of the span being cut
	private ProgressDialog mWaitingDialog = null;

	/**
	 * As on the video screen: MSG_UPDATE polls ffmpeg's output time once a second until 100%, and
	 * MSG_FINISH and MSG_ERROR drop pending polls before closing the dialog.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			if (msg.what == MSG_SHOW) {
				showWaitingDialog();
			} else if (msg.what == MSG_UPDATE) {
				removeMessages(MSG_UPDATE);
				// Percentage of the span: 15000 ms done of a 60000 ms span gives 25.
				int progress = FFmpegCmd.nativeGetCurrTime() * 100 / mCutDuration;
				if (progress < 100) {
					mWaitingDialog.setMessage("当前进度:" + progress + "%");
					sendEmptyMessageDelayed(MSG_UPDATE, 1000);
				}
			} else if (msg.what == MSG_FINISH) {
				removeMessages(MSG_UPDATE);
				mWaitingDialog.dismiss();
				Toast.makeText(CropAudioActivity.this, "恭喜!处理音频成功!", Toast.LENGTH_SHORT).show();
			} else if (msg.what == MSG_ERROR) {
				removeMessages(MSG_UPDATE);
				Toast.makeText(CropAudioActivity.this, "已取消处理任务操作!", Toast.LENGTH_SHORT).show();
				mWaitingDialog.dismiss();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		L.title_white(this);
		setContentView(R.layout.activity_crop_audio);

		mAudioNameTextView = (TextView) findViewById(R.id.audio_name);
		mAudioDurationTextView = (TextView) findViewById(R.id.audio_duration);
		mAudioRangeTextView = (TextView) findViewById(R.id.audio_range_text);
		mAudioRangeSeekBar = (RangeSeekBar) findViewById(R.id.audio_range);

		((Button) findViewById(R.id.audio_back)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		((Button) findViewById(R.id.audio_select)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("audio/*");
				startActivityForResult(intent, REQUEST_SELECT_AUDIO);
			}
		});
		((Button) findViewById(R.id.audio_crop)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mCurrentAudioPath != null && new File(mCurrentAudioPath).exists()) {
					cropAudio();
				} else {
					Toast.makeText(CropAudioActivity.this, "请先选择音频，目前没有文件!", Toast.LENGTH_LONG).show();
				}
			}
		});
		mAudioRangeSeekBar.setOnRangeChangeListener(new RangeSeekBar.OnRangeChangeListener() {
			@Override
			public void onRangeChange(double minProgress, double maxProgress) {
				// Percentages, as in the video range popup: 25 and 50 on a 120 second audio keep
				// 30.0 to 60.0 seconds.
				mMinPercent = minProgress;
				mMaxPercent = maxProgress;
				DecimalFormat format = new DecimalFormat("0.0");
				mAudioRangeTextView.setText("裁剪保留从第" + format.format(minProgress * mDuration / 100000) + "秒到第"
						+ format.format(maxProgress * mDuration / 100000) + "秒");
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_SELECT_AUDIO && resultCode == RESULT_OK) {
			String path = getPathFromUri(data.getData());
			if (!TextUtils.isEmpty(path)) {
				mCurrentAudioPath = path;
				MediaMetadataRetriever retriever = new MediaMetadataRetriever();
				retriever.setDataSource(path);
				mDuration = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
				mAudioNameTextView.setText(new File(path).getName());
				mAudioDurationTextView.setText("[当前音频" + mDuration / 1000 + "秒]");
			}
		}
	}

	/**
	 * A file Uri gives its path; a content Uri (the system picker's) the path the media store
	 * records for it, or null.
	 */
	private String getPathFromUri(Uri uri) {
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		String path = null;
		Cursor cursor = getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				path = cursor.getString(0);
			}
			cursor.close();
		}
		return path;
	}

	/**
	 * Copies the chosen span without re-encoding (so the cut lands on the nearest packets) into a
	 * new file of the same type in the save folder, then adds it to the gallery.
	 */
	private void cropAudio() {
		String fileName = FileUtils.generateFileName(FileUtils.PREFIX_AUDIO, mCurrentAudioPath.substring(mCurrentAudioPath.lastIndexOf(".")));
		final File fileRoot = new File(AllConstanceData.getNamePath(AllConstanceData.SavePathName));
		final String savePath = fileRoot + File.separator + fileName;
		long startMs = (long) (mMinPercent * mDuration / 100);
		long endMs = (long) (mMaxPercent * mDuration / 100);
		mCutDuration = Math.max((int) (endMs - startMs), 1);
		// "-vn" leaves out a cover picture; the times are seconds, e.g. 30.5.
		final String[] params = new String[]{"ffmpeg", "-y", "-i", mCurrentAudioPath, "-vn", "-acodec", "copy",
				"-ss", String.valueOf(startMs / 1000.0), "-to", String.valueOf(endMs / 1000.0), savePath};
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (!fileRoot.exists()) {
					fileRoot.mkdirs();
				}
				mHandler.sendEmptyMessage(MSG_SHOW);
				mHandler.sendEmptyMessage(MSG_UPDATE);
				// 100 is success, 1 failure or cancel.
				if (FFmpegCmd.run(params) == 100) {
					MediaSaveUtils.saveAudioToGallery(CropAudioActivity.this, savePath);
					mHandler.sendEmptyMessage(MSG_FINISH);
				} else {
					mHandler.sendEmptyMessage(MSG_ERROR);
				}
			}
		}).start();
	}

	/**
	 * One dialog is reused. Back and outside touches cannot cancel it; its cancel button asks
	 * ffmpeg to stop.
	 */
	private void showWaitingDialog() {
		if (mWaitingDialog == null) {
			mWaitingDialog = new ProgressDialog(CropAudioActivity.this);
			mWaitingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mWaitingDialog.setIndeterminate(true);
			mWaitingDialog.setCancelable(false);
			mWaitingDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.cancel_it), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Toast.makeText(CropAudioActivity.this, "取消处理任务，稍等...", Toast.LENGTH_SHORT).show();
					FFmpegCmd.nativeStopSave();
				}
			});
		}
		mWaitingDialog.setMessage("稍等,正在处理音频中...");
		mWaitingDialog.show();
	}
}
