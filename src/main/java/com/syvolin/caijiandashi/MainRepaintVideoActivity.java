/*
 * Lets the user load a video, play it, draw boxes over it, and run ffmpeg jobs through FFmpegCmd:
 * crop to one box, delogo several boxes, or trim a chosen time span with stream copy. A prepared
 * video is fitted to the screen, and the cover paint view on top is rebuilt at that size, so box
 * coordinates can be scaled back to video pixels by the ratio of video size to view size. Jobs run
 * on a worker thread, while main-thread handlers show a waiting dialog and poll native progress.
 * On success the output, a PNG thumbnail and a gallery entry are saved before FinishDealActivity
 * opens. Crop, trim and delogo first use up a stored trial count, and once it is spent they need
 * the login, VIP and rules checks.
 */
package com.syvolin.caijiandashi;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ffmpegcmd.FFmpegCmd;
import com.syvolin.manager.LoginUserManager;
import com.syvolin.manager.RulesAccessManager;
import com.syvolin.utils.SecurityUtil;
import com.welvevia.kuaiqu.ad.MyConfig;
import com.welvevia.kuaiqu.crop.util.FileUtils;
import com.welvevia.kuaiqu.data.AllConstanceData;
import com.welvevia.kuaiqu.model.Rect;
import com.welvevia.kuaiqu.utils.KuaiquConfig;
import com.welvevia.kuaiqu.utils.L;
import com.welvevia.kuaiqu.utils.MediaSaveUtils;
import com.welvevia.kuaiqu.view.AbstractDrawView;
import com.welvevia.kuaiqu.view.CoverPaintDrawView;
import com.welvevia.kuaiqu.view.MyVideoView;
import com.welvevia.kuaiqu.view.RangeSeekBar;
import com.welvevia.kuaiqu.view.SwitchButton;
import com.welvevia.kuaiqu.view.drawtool.DrawTool;
import com.welvevia.kuaiqu.view.drawtool.DrawToolFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import vn.tungdx.mediapicker.MediaItem;
import vn.tungdx.mediapicker.MediaOptions;
import vn.tungdx.mediapicker.activities.MediaPickerActivity;

public class MainRepaintVideoActivity extends Activity {
    /**
     * Request codes matched in onActivityResult. REQUEST_MEDIA_SELECT_VIDEO is the one
     * openMediaActivity sends to the media picker. A LOAD_FROM_VIDEO result must carry the new
     * path in the KEY_PATH extra.
     */
    private static final int LOAD_FROM_VIDEO = 100;
    private static final int REQUEST_MEDIA_SELECT_VIDEO = 101;
    private TextView mCurrentVideoWatermarkTextView;
    private TextView mTotalVideoWatermarkTextView;
    private PopupWindow settingPopupWindow;
    private PopupWindow popupWindow;
    private PopupWindow hardDecodePopupWindow;
    private TextView mVideoTotalDurationTextView;
    private RangeSeekBar mVideoRangeSeekBar;
    private TextView mVideoTitleShowTextView;
    private SwitchButton mSwitchButton;

    private TextView mCurrentVideoTitleTextView;
    private Button beginCropButton;

    private Button mCropButton;
    private Button mSaveButton;
    private LinearLayout bottomSettingLayout;

    private RelativeLayout titleMenuLayout;
    private static final String TAG = "MainRepaintVideoActivity";
    private static final boolean DEBUG = true;
    private static final int TIME = 5000;
    /**
     * Screen size in pixels. getScreenSize refreshes it in every onResume, and setVideoScale reads
     * it when a video is prepared. These fields are static, so all instances of this activity
     * share them.
     */
    private static int mScreenHeight;
    private static int mScreenWidth;
    /**
     * Playback position in milliseconds. onPause stores it, onResume seeks back to it, and loading
     * a new video resets it to 0.
     */
    private int mPlayedTime = 0;
    private ImageButton mCutBtn = null;
    private ImageButton mPlayPauseBtn = null;
    private ImageButton mPlaySelectBtn = null;
    private boolean isPaused = false;
    /**
     * True until the first SHOW_COVER_PAINT reaches setCoverPaintViewAbout. After that, focus
     * changes no longer set up the cover view.
     */
    private boolean firstTimeTag = true;
    private final static int SCREEN_FULL = 0;
    private final static int SCREEN_DEFAULT = 1;
    /**
     * Path of the video being edited. It starts from the KEY_PATH intent extra and is replaced by
     * picker results. Every ffmpeg job reads it, and checkFileExist tests it before crop and trim.
     */
    private String mCurrentVideoPath;
    private ProgressDialog mWaitingDialog = null;
    /**
     * Handles only PROGRESS_BEGIN, which worker threads post so that the waiting dialog is created
     * and shown on the main thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case PROGRESS_BEGIN:
                    showWaitingDialog();
                    break;
            }
        }

    };

    int MSG_UPDATE = 1;
    int MSG_FINISH = 2;
    int MSG_ERROR = 3;
    /**
     * This handler tracks a running ffmpeg job. MSG_UPDATE polls the native position once a second
     * and posts itself again until progress reaches 100. MSG_FINISH and MSG_ERROR both cancel
     * pending polls before closing the dialog. These what values belong only to this handler, so
     * they do not collide with the ones used by myHandler.
     */
    private Handler mProcessHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            if (msg.what == MSG_UPDATE) {
                removeMessages(MSG_UPDATE);
                // The percentage below divides this value by the playing video's duration, which
                // VideoView reports in milliseconds.
                int currTime = FFmpegCmd.nativeGetCurrTime();
                // Integer percentage of the playing video's duration. For example, 15000 against a
                // duration of 60000 gives 25. A zero duration gives 0 and ends the polls below.
                int progress = mVideoView.getDuration() > 0 ? currTime * 100 / mVideoView.getDuration() : 0;
                // Polling stops once progress reaches 100 or the duration is unknown. The dialog
                // then keeps its last text until MSG_FINISH or MSG_ERROR dismisses it.
                if (progress < 100 && mVideoView.getDuration() > 0) {
                    mWaitingDialog.setMessage("当前进度:" + progress + "%");
                    sendEmptyMessageDelayed(MSG_UPDATE, 1000);
                }
            } else if (msg.what == MSG_FINISH) {
                removeMessages(MSG_UPDATE);
                hideWaitingDialog();
                Toast toast = Toast.makeText(MainRepaintVideoActivity.this, "恭喜!处理视频成功!", Toast.LENGTH_SHORT);
                toast.show();
                // Success ends on FinishDealActivity. This activity is not finished, so the back
                // key returns here.
                Intent intent = new Intent(MainRepaintVideoActivity.this, FinishDealActivity.class);
                startActivity(intent);
            } else if (msg.what == MSG_ERROR) {
                removeMessages(MSG_UPDATE);
                Toast.makeText(MainRepaintVideoActivity.this, "已取消处理任务操作!", Toast.LENGTH_SHORT).show();
                hideWaitingDialog();
            }
        }
    };

    /**
     * Dismisses the dialog without clearing the field, so showWaitingDialog reuses the same
     * ProgressDialog for the next job.
     */
    public void hideWaitingDialog() {
        if (mWaitingDialog != null) {
            mWaitingDialog.dismiss();
        }
    }

    /**
     * Keeps one ProgressDialog. An existing one is dismissed and reset to the spinner and default
     * message, which replaces any progress text left by a previous job. Because of
     * setCancelable(false) the back key cannot close it, so the negative button is the way to stop
     * a job.
     */
    public void showWaitingDialog() {
        if (mWaitingDialog == null) {
            mWaitingDialog = new ProgressDialog(MainRepaintVideoActivity.this);
        } else {
            mWaitingDialog.dismiss();
        }

        mWaitingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mWaitingDialog.setMessage("稍等,正在处理视频中...");
        mWaitingDialog.setIndeterminate(true);
        mWaitingDialog.setCancelable(false);

        mWaitingDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.cancel_it), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Toast.makeText(MainRepaintVideoActivity.this, "取消处理任务，稍等...", Toast.LENGTH_SHORT).show();
                // This only signals the native side. The result still arrives through the worker
                // thread, from the return value of FFmpegCmd.run.
                FFmpegCmd.nativeStopSave();
            }
        });
        mWaitingDialog.show();
    }

    /**
     * 处理视频途中，若有空格，请暂时去除 (only from the file name: its folder stays where it is)
     */
    private String dealVideoSpacePath(String srcFilePath, String tarFilePath) {
        // Has two uses. With a null target it strips spaces from the file name and returns the new
        // path: /sdcard/DCIM/my clip.mp4 becomes /sdcard/DCIM/myclip.mp4, while a name without
        // spaces comes back unchanged and nothing is renamed. With a target it renames the source
        // to that path, which the workers use to restore the original name. A missing target is
        // first created empty and then renameTo is tried. If the rename fails, the target path is
        // still returned, not the source.
        boolean move = false;
        String srcName = srcFilePath == null ? null : new File(srcFilePath).getName();
        if (srcName != null && (srcName.contains(" ") || srcName.contains(" "))) {
            tarFilePath = new File(new File(srcFilePath).getParent(), srcName.replaceAll(" ", "")).getPath();
        } else {
            if (tarFilePath == null) {
                return srcFilePath;
            }
        }
        File srcFile = new File(srcFilePath);
        File tarFile = new File(tarFilePath);
        if (tarFile.exists()) {
            move = srcFile.renameTo(tarFile);
        } else {
            try {
                tarFile.createNewFile();
                move = srcFile.renameTo(tarFile);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (move) {
            return tarFile.getAbsolutePath();
        } else {
            return tarFilePath;
        }
    }

    /**
     * Runs a crop or filter job on a background thread, with tempFilter as the -vf value. With
     * isHardDecode the input is decoded by h264_mediacodec and the filter is preceded by
     * format=pix_fmts=yuv420p. Otherwise the output is encoded with libx264. No trial count or
     * rules check happens in this method; saveCropVideo does that before calling it.
     */
    private void hwDealVideoRepaint(final String filePath, final String tempFilter, final boolean isHardDecode) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The output gets a freshly generated .mp4 name inside the SavePathName folder,
                // which is created if absent. The same name without its extension later names the
                // thumbnail.
                String fileName = FileUtils.generateFileName(FileUtils.PREFIX_VIDEO, ".mp4");

                String savePath = AllConstanceData.getNamePath(AllConstanceData.SavePathName) + File.separator + fileName;
                File fileRoot = new File(AllConstanceData.getNamePath(AllConstanceData.SavePathName));
                if (!fileRoot.exists()) {
                    fileRoot.mkdirs();
                }

                // The source may be renamed to a space-free name before ffmpeg runs. sourcePath is
                // where the file is now, and filePath is where it must go back.
                String sourcePath = dealVideoSpacePath(filePath, null);
                String[] params;
                if (isHardDecode) {
                    // Built directly as an argument array, so neither the paths nor the filter are
                    // split on spaces here, unlike in dealVideoRepaint.
                    params = new String[]{"ffmpeg", "-vcodec", "h264_mediacodec", "-y", "-i", sourcePath,
                            "-vf", "format=pix_fmts=yuv420p," + tempFilter, "-y", savePath};
                } else {
                    params = new String[]{"ffmpeg", "-y", "-i", sourcePath,
                            "-vf", tempFilter, "-vcodec", "libx264", "-y", savePath};
                }

                // Both handlers run on the main looper, so these two messages are handled in send
                // order. The dialog is therefore created by PROGRESS_BEGIN before the first
                // MSG_UPDATE writes its progress text.
                mHandler.sendEmptyMessage(PROGRESS_BEGIN);
                mProcessHandler.sendEmptyMessage(MSG_UPDATE);

                // Blocks until the native job ends. A return of 100 leads to the thumbnail, the
                // name restore, the gallery insert and MSG_FINISH, in that order. A return of 1
                // restores the name and posts MSG_ERROR. Any other value posts neither message.
                int eRet = FFmpegCmd.run(params);
                if (eRet == 100) {
                    saveFinishVideoThumbnail(savePath, fileName);
                    dealVideoSpacePath(sourcePath, filePath);//处理完成之后，把名字恢复原状
                    MediaSaveUtils.saveVideoToGallery(MainRepaintVideoActivity.this, savePath);
                    mProcessHandler.sendEmptyMessage(MSG_FINISH);
                } else if (eRet == 1) {
                    dealVideoSpacePath(sourcePath, filePath);//处理出错，也要把名字恢复原状
                    mProcessHandler.sendEmptyMessage(MSG_ERROR);
                }
            }
        }).start();
    }


    /**
     * Gate before any work. While the trial count is below KuaiquConfig.MAX_SAVE_VIDEO_COUNT, the
     * count goes up by one and the job runs: if the maximum were 3 and the stored count 1, the
     * toast would call this use 2 and the count would become 2. The count rises when the job
     * starts, so a cancelled or failed job still uses a trial. At the maximum, adjustUserRules
     * must pass or nothing runs.
     */
    private void dealVideoRepaint(final String filePath, final String tempFilter) {
        if (KuaiquConfig.getRepaintVideoSaveCount(MainRepaintVideoActivity.this) < KuaiquConfig.MAX_SAVE_VIDEO_COUNT) {
            Toast.makeText(MainRepaintVideoActivity.this, "您有" + KuaiquConfig.MAX_SAVE_VIDEO_COUNT + "次裁剪机会，这是第" +
                    (KuaiquConfig.getRepaintVideoSaveCount(MainRepaintVideoActivity.this) + 1) + "次试用，" +
                    "画框区域为视频裁剪保留区域。", Toast.LENGTH_LONG).show();
            KuaiquConfig.setRepaintVideoSaveCount(MainRepaintVideoActivity.this, KuaiquConfig.getRepaintVideoSaveCount(MainRepaintVideoActivity.this) + 1);

        } else {
            if (!adjustUserRules()) {
                return;
            }
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                String fileName = FileUtils.generateFileName(FileUtils.PREFIX_VIDEO, ".mp4");

                String savePath = AllConstanceData.getNamePath(AllConstanceData.SavePathName) + File.separator + fileName;
                File fileRoot = new File(AllConstanceData.getNamePath(AllConstanceData.SavePathName));
                if (!fileRoot.exists()) {
                    fileRoot.mkdirs();
                }

                // The command is built as one string and then split on single spaces, so
                // tempFilter must not contain spaces except between arguments. The two paths are
                // put into the split list whole, so a space in a folder name stays in its path.
                // tempFilter goes between input and output unchanged, so it must carry its own
                // ffmpeg options.
                String cmd = "ffmpeg -y -i %s " + tempFilter + " %s";
                String sourcePath = dealVideoSpacePath(filePath, null);
                String[] params = cmd.split(" ");
                // Index 3 is the first %s and the last element is the second, so the placeholders
                // are replaced by position, not by String.format. For the trim filter -vcodec copy
                // -acodec copy -ss 00:00:05 -to 00:00:20, the split gives 13 elements: ffmpeg, -y,
                // -i, the source, the eight filter tokens, and the output at index 12.
                params[3] = sourcePath;
                params[params.length - 1] = savePath;
                int argc = params.length;

                mHandler.sendEmptyMessage(PROGRESS_BEGIN);
                mProcessHandler.sendEmptyMessage(MSG_UPDATE);

                int eRet = FFmpegCmd.run(params);
                if (eRet == 100) {
                    saveFinishVideoThumbnail(savePath, fileName);
                    dealVideoSpacePath(sourcePath, filePath);//处理完成之后，把名字恢复原状
                    MediaSaveUtils.saveVideoToGallery(MainRepaintVideoActivity.this, savePath);
                    mProcessHandler.sendEmptyMessage(MSG_FINISH);
                } else if (eRet == 1) {
                    dealVideoSpacePath(sourcePath, filePath);//处理出错，也要把名字恢复原状
                    mProcessHandler.sendEmptyMessage(MSG_ERROR);
                }
            }
        }).start();
    }

    /**
     * Writes a PNG of one frame of the finished video into the VideoPathName folder, named like
     * the video without its extension. For example, an output named X.mp4 gives a file named X
     * with no extension. A null frame writes nothing.
     */
    private void saveFinishVideoThumbnail(String output, String fileName) {
        String thumPath = AllConstanceData.getNamePath(AllConstanceData.VideoPathName) + File.separator + fileName.substring(0, fileName.lastIndexOf("."));
        Bitmap bitmap = getVideoBitmap(output);
        saveCurrentBitmap(bitmap, thumPath);
    }

    /**
     * Returns "" when there is no bitmap or the folder cannot be created. Otherwise it returns
     * thumPath even if writing failed, since the IOException is only printed. PNG is lossless, so
     * the quality value of 100 has no effect.
     */
    public String saveCurrentBitmap(Bitmap mCurrentBitmap, String thumPath) {
        if (mCurrentBitmap == null) {
            return "";
        }
        File videoFile = new File(thumPath);
        File dir = videoFile.getParentFile();
        if (dir != null) {
            if (!dir.exists() && !dir.mkdirs()) {
                return "";
            }
        }
        try {
            videoFile.createNewFile();
            FileOutputStream fos = new FileOutputStream(videoFile);
            mCurrentBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush();
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return thumPath;
    }

    /**
     * Uses getFrameAtTime with no time, which lets the platform pick a representative frame, and
     * releases the retriever right after. A null or empty path returns null.
     */
    private Bitmap getVideoBitmap(String TargetPath) {
        if (TextUtils.isEmpty(TargetPath))
            return null;
        String videoPath = TargetPath;
        File videoFile = new File(videoPath);
        Uri videoUri = Uri.fromFile(videoFile);
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(this, videoUri);
        Bitmap mCurrentBitmap = retriever.getFrameAtTime();
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return mCurrentBitmap;
    }

    /**
     * These fields are static and shared by all instances. initViews, called from each onCreate,
     * points them at that instance's layout.
     */
    private static SeekBar mSeekBar;
    private static TextView mDurationTextView;//时间
    private static TextView mPlayedTextView;//时间
    private static MyVideoView mVideoView;
    private CoverPaintDrawView coverPaintView;

    /**
     * Last picker result. Only the loop in onActivityResult reads it.
     */
    private List<MediaItem> mMediaSelectedList;

    private SharedPreferences mSharedPreferences;
    /**
     * Name of the preferences file opened in onCreate. KEY_PATH is the extra that carries a video
     * path, both in the starting intent and in a LOAD_FROM_VIDEO result.
     */
    public static final String SHARED_PREFERENCE_NAME = "caijianqie_android";
    public static final String KEY_PATH = "file_path";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        L.title_white(this);
        setContentView(R.layout.activity_main_inpaint_video);

        titleMenuLayout = (RelativeLayout) findViewById(R.id.title_layout);
        bottomSettingLayout = (LinearLayout) findViewById(R.id.bottom_setting_layout);

        // May be null when the activity starts without a video. checkFileExist then blocks crop
        // and trim until one is picked.
        mCurrentVideoPath = getIntent().getStringExtra(KEY_PATH);
        mSharedPreferences = getSharedPreferences(SHARED_PREFERENCE_NAME, MODE_PRIVATE);

        Button backButton = (Button) findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The hint shows only while trial uses remain.
        if (KuaiquConfig.getRepaintVideoSaveCount(MainRepaintVideoActivity.this) < KuaiquConfig.MAX_SAVE_VIDEO_COUNT) {
            Toast.makeText(MainRepaintVideoActivity.this, "画面裁剪请先选择视频然后进行操作。", Toast.LENGTH_LONG).show();
        }
        initViews();
    }

    private void initViews() {
        mDurationTextView = (TextView) findViewById(R.id.duration);
        mPlayedTextView = (TextView) findViewById(R.id.has_played);

        mCutBtn = (ImageButton) findViewById(R.id.cut);
        mPlayPauseBtn = (ImageButton) findViewById(R.id.play_pause);
        mPlaySelectBtn = (ImageButton) findViewById(R.id.play_select);

        mSaveButton = (Button) findViewById(R.id.saveButton);
        mCropButton = (Button) findViewById(R.id.cropButton);

        coverPaintView = (CoverPaintDrawView) findViewById(R.id.cover_paint);

        mVideoView = (MyVideoView) findViewById(R.id.vv);

        // A path passed in the intent is loaded here. Playback itself begins in onPrepared, which
        // starts the video.
        if (!TextUtils.isEmpty(mCurrentVideoPath)) {
            if (mVideoView.getVideoHeight() == 0) {//如果视频是从其他地方传过来的，就直接播放这个视频。
                mVideoView.setVideoPath(mCurrentVideoPath);
            }
            mPlayPauseBtn.setImageResource(R.drawable.pause);
        } else {
            mPlayPauseBtn.setImageResource(R.drawable.play);
        }

        mPlaySelectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMediaActivity();
            }
        });


        // The cut button opens the drawing menu (clear, back draw, recover) centred on the window.
        // mSaveButton only supplies the window the menu is shown in.
        mCutBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMenuPopupWindow(MainRepaintVideoActivity.this, mSaveButton);
            }
        });
        // Crop needs an existing file, and saveCropVideo then needs exactly one drawn box.
        mCropButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkFileExist()) {
                    saveCropVideo();
                } else {
                    Toast.makeText(MainRepaintVideoActivity.this, "请先选择视频，目前没有文件!", Toast.LENGTH_LONG).show();
                }
            }
        });

        // mSaveButton opens the trim settings popup. The trim itself starts from that popup's
        // beginCropVideo button.
        mSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSettingPopupWindow();
            }
        });

        mPlayPauseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doPlayOrPause();
            }
        });
        mSeekBar = (SeekBar) findViewById(R.id.seekbar);

        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags by the user seek. Otherwise the setProgress calls from
                // PROGRESS_CHANGED would seek the video continuously.
                if (fromUser) {
                    mVideoView.seekTo(progress);
                }
            }
        });

        // Runs each time a video finishes preparing. The seek bar max is the duration in
        // milliseconds, so seek bar progress and seekTo share one unit. The label uses whole
        // seconds: 3725000 ms gives 3725 s, shown as 01:02:05. Playback then starts, and
        // PROGRESS_CHANGED begins refreshing the played time.
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer mp) {
                // Fits the view to the screen before the duration is read. setVideoScale also
                // posts UPDATE_COVER_PAINT.
                setVideoScale(SCREEN_DEFAULT);
                int duration = mVideoView.getDuration();
                Log.d("onCompletion", "" + duration);
                mSeekBar.setMax(duration);
                duration = duration / 1000;
                int hour = duration / 60 / 60;
                int minute = (duration / 60) % 60;
                int second = duration % 60;
                mDurationTextView.setText(String.format("%02d:%02d:%02d", hour, minute, second));
                mVideoView.start();
                mPlayPauseBtn.setImageResource(R.drawable.pause);
                myHandler.sendEmptyMessage(PROGRESS_CHANGED);
            }
        });

        // Returns true for every event, so the listener consumes all touches on the video view and
        // the view's own touch handling does not run.
        mVideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                return true;
            }
        });
    }

    /**
     * 视频文件是否存在
     *
     * @return 文件是否存在true or false
     */
    private boolean checkFileExist() {
        return (mCurrentVideoPath != null && new File(mCurrentVideoPath).exists());
    }

    /**
     * Opens the picker for a single video. The choice comes back in onActivityResult under
     * REQUEST_MEDIA_SELECT_VIDEO.
     */
    private void openMediaActivity() {
        MediaOptions options = new MediaOptions.Builder()
                .selectVideo()
                .canSelectMultiVideo(false)
                .build();
        MediaPickerActivity.open(this, REQUEST_MEDIA_SELECT_VIDEO, options);

    }

    /**
     * Truncates to whole seconds, so 59900 ms gives 59.
     */
    private int getCurrentVideoDurationSecond() {
        return mVideoView.getDuration() / 1000;
    }

    /**
     * Builds a stream-copy trim that copies audio and video without re-encoding, between the
     * whole-second bounds the range bar stored in MyConfig. With stored bounds 5 and 20 the filter
     * part is -vcodec copy -acodec copy -ss 00:00:05 -to 00:00:20. No value contains a space,
     * which the split in dealVideoRepaint needs.
     */
    private void saveCropVideoTime() {
        int videoMinSeconds = MyConfig.getCurrentVideoMin(MainRepaintVideoActivity.this);
        int videoMaxSeconds = MyConfig.getCurrentVideoMax(MainRepaintVideoActivity.this);
        String cmd = "-vcodec copy -acodec copy -ss " + getFormatVideoTime(videoMinSeconds) + " " + "-to" + " " + getFormatVideoTime(videoMaxSeconds);
        dealVideoRepaint(mCurrentVideoPath, cmd.toString());
    }

    /**
     * Splits seconds into hh:mm:ss, so 3725 gives 01:02:05. Hours do not wrap at 24, so 90000
     * gives 25:00:00.
     */
    private String getFormatVideoTime(int timeSeconds) {
        int hour = timeSeconds / 60 / 60;
        int minute = (timeSeconds / 60) % 60;
        int second = timeSeconds % 60;
        return String.format("%02d:%02d:%02d", hour, minute, second);
    }

    /**
     * A previous popup is dismissed and dropped, so each call builds fresh views and listeners
     * against the duration of the video loaded at that moment.
     */
    private void showSettingPopupWindow() {
        if (settingPopupWindow != null) {
            if (settingPopupWindow.isShowing()) {
                settingPopupWindow.dismiss();
            }
            settingPopupWindow = null;
        }
        LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
        View view = inflater.inflate(R.layout.video_setting_pupopwindow, null);
        mVideoTotalDurationTextView = (TextView) view.findViewById(R.id.video_total_duration);
        mVideoTitleShowTextView = (TextView) view.findViewById(R.id.show_hide_name);
        mCurrentVideoWatermarkTextView = (TextView) view.findViewById(R.id.current_video_watermark);
        mTotalVideoWatermarkTextView = (TextView) view.findViewById(R.id.total_video_watermark);
        mCurrentVideoTitleTextView = (TextView) view.findViewById(R.id.current_video_title);

        beginCropButton = (Button) view.findViewById(R.id.beginCropVideo);

        mTotalVideoWatermarkTextView.setVisibility(View.INVISIBLE);

        mSwitchButton = (SwitchButton) view.findViewById(R.id.sb_default);
        beginCropButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (settingPopupWindow.isShowing()) {
                    settingPopupWindow.dismiss();
                    settingPopupWindow = null;
                }
                if (checkFileExist()) {
                    saveCropVideoTime();
                } else {
                    Toast.makeText(MainRepaintVideoActivity.this, "请先选择视频，目前没有文件", Toast.LENGTH_LONG).show();
                }
            }
        });
        mVideoRangeSeekBar = (RangeSeekBar) view.findViewById(R.id.video_setting_range);
        mVideoRangeSeekBar.setCurrentVideoDuration(getCurrentVideoDurationSecond());//设置当前视频播放的总时长。
        mVideoRangeSeekBar.setOnRangeChangeListener(new RangeSeekBar.OnRangeChangeListener() {
            @Override
            public void onRangeChange(double minProgress, double maxProgress) {
                // Range bar values are percentages of the duration: for a 60 s video, 25 and 75
                // give 15.0 s and 45.0 s. The label uses DecimalFormat ".0", which prints no
                // integer digit below 1, so 0.5 shows as .5. The stored bounds are truncated to
                // whole seconds, so 15.9 becomes 15.
                double minProgressSecond = minProgress * getCurrentVideoDurationSecond() / 100;
                double maxProgressSecond = maxProgress * getCurrentVideoDurationSecond() / 100;
                String currentDuration = "裁剪保留从第" + new DecimalFormat(".0").format(minProgressSecond) + "秒到第" + new DecimalFormat(".0").format(maxProgressSecond) + "秒";
                mCurrentVideoWatermarkTextView.setText(currentDuration);
                MyConfig.setCurrentVideoMin(MainRepaintVideoActivity.this, (int) minProgressSecond);
                MyConfig.setCurrentVideoMax(MainRepaintVideoActivity.this, (int) maxProgressSecond);
            }
        });

        mSwitchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            }
        });
        mVideoTotalDurationTextView.setText("[当前视频" + getCurrentVideoDurationSecond() + "秒]");

        // A square window whose side is 70% of the screen width, such as 756 by 756 on a screen
        // 1080 pixels wide. The transparent background together with setFocusable(true) lets a
        // touch outside close it. It appears 10 pixels below the crop button.
        settingPopupWindow = new PopupWindow(findViewById(R.id.repaint_video_main), (int) (KuaiquConfig.getScreenWidth(MainRepaintVideoActivity.this) * 0.7), (int) (KuaiquConfig.getScreenWidth(MainRepaintVideoActivity.this) * 0.7));
        settingPopupWindow.setContentView(view);
        ColorDrawable dw = new ColorDrawable(0x00000000);
        settingPopupWindow.setBackgroundDrawable(dw);
        settingPopupWindow.setFocusable(true);
        settingPopupWindow.showAsDropDown(mCropButton, 0, 10);
    }


    /**
     * Turns every drawn box into an ffmpeg delogo filter and runs them all in one job through
     * dealVideoRepaint. Boxes are in view pixels and are scaled by video size over view size. With
     * a 1920x1080 video in a 960x540 view both ratios are 2.0, so a drag from (300,150) to
     * (100,50) becomes delogo=x=200:y=100:w=400:h=200. The filters are joined by commas with no
     * spaces, so the split in dealVideoRepaint keeps them as one argument.
     */
    public void saveRepaintVideo() {
        ArrayList<DrawTool> allDrawToolsList = coverPaintView.getAllDrawToolsList();
        StringBuffer filter = new StringBuffer();
        float widthRatio = (float) mVideoView.getVideoWidth() / mVideoView.getWidth();
        float heightRatio = (float) mVideoView.getVideoHeight() / mVideoView.getHeight();
        L.l("===============repaint scale width:" + widthRatio + "=====scale height:" + heightRatio);

        int drawToolsCount = allDrawToolsList.size();
        for (int i = 0; i < drawToolsCount; i++) {
            int formatX = (int) allDrawToolsList.get(i).startX;
            int formatY = (int) allDrawToolsList.get(i).startY;
            int formatStopX = (int) allDrawToolsList.get(i).endX;
            int formatStopY = (int) allDrawToolsList.get(i).endY;
            Rect rect = getRealRect(formatX, formatY, formatStopX, formatStopY);
            // x and y are raised to at least 1. Width and height are cut so that the box ends one
            // pixel inside the frame, keeping x + w and y + h below the video size.
            int realRectX = Math.max((int) (rect.x * widthRatio), 1);
            int realRectY = Math.max((int) (rect.y * heightRatio), 1);
            int realRectWidth = (int) (rect.width * widthRatio);
            int realRectHeight = (int) (rect.height * heightRatio);
            if (realRectX + realRectWidth >= mVideoView.getVideoWidth()) {
                realRectWidth = mVideoView.getVideoWidth() - realRectX - 1;
            }
            if (realRectY + realRectHeight >= mVideoView.getVideoHeight()) {
                realRectHeight = mVideoView.getVideoHeight() - realRectY - 1;
            }
            String itemFilter = "delogo=x=" + realRectX + ":y=" + realRectY + ":w=" + realRectWidth + ":h=" + realRectHeight + (i == (drawToolsCount - 1) ? "" : ",");
            if (i > 0) {
                itemFilter = "delogo=x=" + realRectX + ":y=" + realRectY + ":w=" + realRectWidth + ":h=" + realRectHeight + (i == (drawToolsCount - 1) ? "" : ",");
            }
            filter.append(itemFilter);
        }
        if (drawToolsCount > 0) {
            dealVideoRepaint(mCurrentVideoPath, "-vf " + filter.toString());
        } else {
            Toast.makeText(MainRepaintVideoActivity.this, "没有处理的地方,请先在水印上画一个标记框!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Turns a drag in any direction into a top-left corner plus a size. For example, (300,150) to
     * (100,50) gives x 100, y 50, width 200 and height 100.
     */
    public Rect getRealRect(int startX, int startY, int stopX, int stopY) {
        Rect rect = new Rect();
        int minX = Min(startX, stopX);
        int maxX = Max(startX, stopX);
        int minY = Min(startY, stopY);
        int maxY = Max(startY, stopY);
        rect.x = minX;
        rect.y = minY;
        rect.width = maxX - minX;
        rect.height = maxY - minY;
        return rect;
    }

    private int Max(int value1, int value2) {
        if (value1 <= value2) {
            return value2;
        } else {
            return value1;
        }
    }

    private int Min(int value1, int value2) {
        if (value1 > value2) {
            return value2;
        } else {
            return value1;
        }
    }

    /**
     * Crop needs exactly one box. Zero or several boxes only show a toast and leave the trial
     * count alone. The box is scaled and clamped as in saveRepaintVideo and passed as
     * crop=w:h:x:y. Example: a full-view box (0,0)-(960,540) over a 1920x1080 video gives x 1 and
     * width 1920, which the clamp cuts to 1918. The height likewise becomes 1078, so the filter is
     * crop=1918:1078:1:1.
     */
    public void saveCropVideo() {
        ArrayList<DrawTool> allDrawToolsList = coverPaintView.getAllDrawToolsList();
        StringBuffer filter = new StringBuffer();
        float widthRatio = (float) mVideoView.getVideoWidth() / mVideoView.getWidth();
        float heightRatio = (float) mVideoView.getVideoHeight() / mVideoView.getHeight();
        int drawToolsCount = allDrawToolsList.size();
        if (drawToolsCount == 1) {
            // Same trial or rules gate as in dealVideoRepaint, checked only after the box count is
            // known.
            if (KuaiquConfig.getRepaintVideoSaveCount(MainRepaintVideoActivity.this) < KuaiquConfig.MAX_SAVE_VIDEO_COUNT) {
                Toast.makeText(MainRepaintVideoActivity.this, "您有" + KuaiquConfig.MAX_SAVE_VIDEO_COUNT + "次试用机会，这是第" +
                        (KuaiquConfig.getRepaintVideoSaveCount(MainRepaintVideoActivity.this) + 1) + "次试用，" +
                        "画框区域为视频裁剪保留区域及模糊水印区域。", Toast.LENGTH_LONG).show();
                KuaiquConfig.setRepaintVideoSaveCount(MainRepaintVideoActivity.this, KuaiquConfig.getRepaintVideoSaveCount(MainRepaintVideoActivity.this) + 1);

            } else {
                if (!adjustUserRules()) {
                    return;
                }
            }

            float startX = allDrawToolsList.get(0).startX;
            float stoptX = allDrawToolsList.get(0).endX;
            float startY = allDrawToolsList.get(0).startY;
            float stoptY = allDrawToolsList.get(0).endY;
            float min_x = Math.min(startX, stoptX);
            float max_x = Math.max(startX, stoptX);
            float min_y = Math.min(startY, stoptY);
            float max_y = Math.max(startY, stoptY);
            int realRectX = Math.max((int) (min_x * widthRatio), 1);
            int realRectY = Math.max((int) (min_y * heightRatio), 1);
            int realRectWidth = (int) ((max_x - min_x) * widthRatio);
            int realRectHeight = (int) ((max_y - min_y) * heightRatio);
            if (realRectX + realRectWidth >= mVideoView.getVideoWidth()) {
                realRectWidth = mVideoView.getVideoWidth() - realRectX - 1;
            }
            if (realRectY + realRectHeight >= mVideoView.getVideoHeight()) {
                realRectHeight = mVideoView.getVideoHeight() - realRectY - 1;
            }
            // ffmpeg crop filter: crop=width:height:x:y
            String itemFilter = "crop=" + realRectWidth + ":" + realRectHeight + ":" + realRectX + ":" + realRectY;
            filter.append(itemFilter);
            // The crop here always takes the hardware decoding branch.
            hwDealVideoRepaint(mCurrentVideoPath, filter.toString(), true);
        } else if (drawToolsCount > 1) {
            Toast.makeText(this, "裁剪视频只能画一个区域。请回首页看教程如何操作！", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, "没有需要裁剪的区域,请先画框标注保留区域。请回首页看教程如何操作！", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Offers soft or hard decoding for one filter. Both buttons close the popup and pass the same
     * filter to hwDealVideoRepaint, and they differ only in isHardDecode.
     */
    public void showSaveMethodPopupWindow(Context context, View parent, final String tempFilter) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.popup_decode_menu, null);
        Button soft_button = (Button) view.findViewById(R.id.soft_decode);
        Button hard_button = (Button) view.findViewById(R.id.hard_decode);
        soft_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (hardDecodePopupWindow.isShowing() && hardDecodePopupWindow != null) {
                    hardDecodePopupWindow.dismiss();
                }
                hwDealVideoRepaint(mCurrentVideoPath, tempFilter, false);
            }
        });
        hard_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (hardDecodePopupWindow.isShowing() && hardDecodePopupWindow != null) {
                    hardDecodePopupWindow.dismiss();
                }
                hwDealVideoRepaint(mCurrentVideoPath, tempFilter, true);
            }
        });
        // -2 is ViewGroup.LayoutParams.WRAP_CONTENT for both sizes, and the last argument makes
        // the popup focusable. The interceptor returns false, so touches reach the popup's normal
        // handling.
        hardDecodePopupWindow = new PopupWindow(view, -2, -2, true);
        hardDecodePopupWindow.setTouchable(true);
        hardDecodePopupWindow.setTouchInterceptor(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });
        hardDecodePopupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.xiangce_bg));
        hardDecodePopupWindow.showAtLocation(parent, Gravity.CENTER, 0, 0);
    }

    /**
     * Menu for the drawn boxes. Clear removes them all, while back draw and recover pass true and
     * false to setRebackDraw. None of the listeners dismiss the popup, so it stays open after each
     * press.
     */
    public void showMenuPopupWindow(Context context, View parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.popup_repaint_video_menu, null);
        Button recurrenceButton = (Button) view.findViewById(R.id.clear);
        Button backDrawButton = (Button) view.findViewById(R.id.back_draw);
        Button recoverDrawButton = (Button) view.findViewById(R.id.recover);
        recurrenceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                coverPaintView.clearDrawTool();
            }
        });
        backDrawButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                coverPaintView.setRebackDraw(true);
            }
        });
        recoverDrawButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                coverPaintView.setRebackDraw(false);
            }
        });

        popupWindow = new PopupWindow(view, -2, -2, true);
        popupWindow.setTouchable(true);
        popupWindow.setTouchInterceptor(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });
        popupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.xiangce_bg));
        popupWindow.showAtLocation(parent, Gravity.CENTER, 0, 0);
    }

    /**
     * Runs three checks in order and stops at the first failure with its own toast. It checks that
     * the user is logged in, is a VIP, and has the VIP video watermark rule among their rules,
     * which are decrypted with the web token. Returns true only when all three pass.
     */
    private boolean adjustUserRules() {
        boolean access = true;
        if (!LoginUserManager.isLogin()) {
            Toast.makeText(MainRepaintVideoActivity.this, R.string.need_to_login, Toast.LENGTH_SHORT).show();
            access = false;
            return access;
        }

        if (!LoginUserManager.isVIP()) {
            Toast.makeText(MainRepaintVideoActivity.this, R.string.need_to_vip, Toast.LENGTH_SHORT).show();
            access = false;
            return access;
        }

        boolean check = RulesAccessManager.hasVipVideoWatermark(SecurityUtil.decrypt(LoginUserManager.getLogingUser().getRules(), LoginUserManager.getLogingUser().getWebToken()));
        if (!check) {
            Toast.makeText(MainRepaintVideoActivity.this, R.string.need_to_vip_rules, Toast.LENGTH_SHORT).show();
            access = false;
            return access;
        }
        return access;
    }

    /**
     * Results other than RESULT_OK are ignored. For both request codes, choosing the video already
     * loaded only resets the play icon, and an empty path is skipped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case LOAD_FROM_VIDEO:
                    L.l("=====from video======");
                    if (data == null) {
                        return;
                    }
                    String key = data.getStringExtra(KEY_PATH);

                    if (TextUtils.equals(mCurrentVideoPath, key)) {
                        mPlayPauseBtn.setImageResource(R.drawable.play);
                    } else {
                        // A different path from LOAD_FROM_VIDEO is loaded and seeks to 0. Unlike
                        // the picker branch, it keeps the drawn boxes and posts no
                        // DEFAULT_COVER_PAINT.
                        if (!TextUtils.isEmpty(key)) {
                            mCurrentVideoPath = key;
                            mVideoView.setVideoPath(key);
                            mPlayedTime = 0;
                            mVideoView.seekTo(mPlayedTime);
                            mPlayPauseBtn.setImageResource(R.drawable.play);
                        }
                    }
                    break;
                case REQUEST_MEDIA_SELECT_VIDEO:
                    L.l("=====from select video======");
                    mMediaSelectedList = MediaPickerActivity.getMediaItemSelected(data);
                    if (mMediaSelectedList != null) {
                        // canSelectMultiVideo(false) in openMediaActivity limits this list to one
                        // item. Each item whose path differs from the current one is loaded.
                        for (MediaItem media : mMediaSelectedList) {
                            String path = media.getPathOrigin(MainRepaintVideoActivity.this);
                            if (TextUtils.equals(mCurrentVideoPath, path)) {
                                mPlayPauseBtn.setImageResource(R.drawable.play);
                            } else {
                                if (!TextUtils.isEmpty(path)) {
                                    mCurrentVideoPath = path;
                                    mVideoView.setVideoPath(path);
                                    mPlayedTime = 0;
                                    // The old boxes are cleared. DEFAULT_COVER_PAINT then rebuilds
                                    // the cover view with a default crop box 200 ms later.
                                    coverPaintView.clearDrawTool();
                                    myHandler.sendEmptyMessageDelayed(DEFAULT_COVER_PAINT, 200);
                                }
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * PROGRESS_CHANGED refreshes the seek bar and played time, then posts itself again with no
     * delay. It keeps running on the main thread until onDestroy removes it. UPDATE_COVER_PAINT,
     * SHOW_COVER_PAINT and DEFAULT_COVER_PAINT set up the cover paint view for rescaling, first
     * focus and a newly picked video.
     */
    private Handler myHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case PROGRESS_CHANGED:
                    // The position in milliseconds goes straight to the seek bar, whose max is the
                    // duration in milliseconds. The label shows whole seconds, so 125400 gives
                    // 00:02:05.
                    int currentPosition = mVideoView.getCurrentPosition();
                    mSeekBar.setProgress(currentPosition);
                    currentPosition = currentPosition / 1000;
                    int hour = currentPosition / 60 / 60;
                    int minute = (currentPosition / 60) % 60;
                    int second = currentPosition % 60;
                    mPlayedTextView.setText(String.format("%02d:%02d:%02d", hour, minute, second));
                    sendEmptyMessage(PROGRESS_CHANGED);
                    break;
                case UPDATE_COVER_PAINT:
                    mPlayPauseBtn.setImageResource(R.drawable.pause);
                    updateCoverPaintView(false);
                    break;
                case SHOW_COVER_PAINT:
                    setCoverPaintViewAbout();
                    break;
                case DEFAULT_COVER_PAINT:
                    mPlayPauseBtn.setImageResource(R.drawable.pause);
                    updateCoverPaintView(true);
                    break;
            }
            super.handleMessage(msg);
        }
    };
    /**
     * The what values of myHandler and mHandler.
     */
    private static final int SHOW_COVER_PAINT = 2;
    private static final int UPDATE_COVER_PAINT = 1;
    private static final int DEFAULT_COVER_PAINT = 3;
    /**
     * PROGRESS_BEGIN is sent only to mHandler, and the other four only to myHandler.
     */
    private static final int PROGRESS_BEGIN = 19;
    private static final int PROGRESS_CHANGED = 0;

    /**
     * Resizes the cover view to the video view's current size, gives it a blank ALPHA_8 bitmap of
     * that size as its background, and sets a new draw tool from DrawToolFactory with alpha 80.
     * Bitmap.createBitmap throws IllegalArgumentException when either size is 0.
     */
    private void updateCoverPaintView(boolean isLoadAllFrame) {
        coverPaintView.setViewWidthHeight(mVideoView.getWidth(), mVideoView.getHeight());
        Bitmap backgroundBitmap = Bitmap.createBitmap(
                mVideoView.getWidth(), mVideoView.getHeight(),
                Bitmap.Config.ALPHA_8);
        coverPaintView.setBackgroundBitmap(backgroundBitmap,
                AbstractDrawView.SHOW_TYPE.SCALE, AbstractDrawView.POSITION.CENTER_CENTER);
        coverPaintView.setDrawTool(DrawToolFactory.createDrawTool(this, 8));
        coverPaintView.setDrawToolAlpha(80);
        // Only a new selection from the picker, posted as DEFAULT_COVER_PAINT, gets a default crop
        // box. UPDATE_COVER_PAINT, sent after scaling, leaves the view without one.
        if (isLoadAllFrame) {
            coverPaintView.addDefaultCropVideoDrawTool();//go 到编辑视频界面，默认加载一个裁剪框
        }
    }

    /**
     * Posts SHOW_COVER_PAINT on every focus change, but setCoverPaintViewAbout does its setup at
     * most once.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

        super.onWindowFocusChanged(hasFocus);

        L.l("=============onWindowFocus======");
        myHandler.sendEmptyMessage(SHOW_COVER_PAINT);
    }

    /**
     * Keeps the file name up to its first dot and appends start and end, so my.clip.mp4 with 3 and
     * 8 gives my-3-8. A name without a dot becomes gif-3-8. The folder is dropped.
     */
    private String generateGifName(String path, int start, int end) {
        String name = new File(path).getName();
        int indexOf = name.indexOf('.');
        if (indexOf != -1) {
            name = name.substring(0, indexOf);
        } else {
            name = "gif";
        }
        name = name + "-" + start + "-" + end;
        return name;
    }


    /**
     * isPaused is changed here, and by onResume, which plays again.
     */
    private void doPlayOrPause() {
        if (isPaused) {
            mVideoView.start();
            mPlayPauseBtn.setImageResource(R.drawable.pause);
        } else {
            mVideoView.pause();
            mPlayPauseBtn.setImageResource(R.drawable.play);
        }
        isPaused = !isPaused;
    }

    /**
     * Does the same setup as updateCoverPaintView but without the default box. firstTimeTag is
     * cleared even when the width is still 0, so a call before layout skips this setup for good,
     * and later sizing then comes only from updateCoverPaintView.
     */
    private void setCoverPaintViewAbout() {

        if (firstTimeTag) {
            if (mVideoView.getWidth() > 0) {
                coverPaintView.setViewWidthHeight(mVideoView.getWidth(), mVideoView.getHeight());
                Bitmap backgroundBitmap = Bitmap.createBitmap(
                        mVideoView.getWidth(), mVideoView.getHeight(),
                        Bitmap.Config.ALPHA_8);
                coverPaintView.setBackgroundBitmap(backgroundBitmap,
                        AbstractDrawView.SHOW_TYPE.SCALE, AbstractDrawView.POSITION.CENTER_CENTER);
                coverPaintView.setDrawTool(DrawToolFactory.createDrawTool(this, 8));
                coverPaintView.setDrawToolAlpha(80);
            }
            firstTimeTag = false;
        }
    }


    @Override
    protected void onPause() {

        // Saves the position so that onResume can seek back to it, and shows the play icon while
        // paused.
        mPlayedTime = mVideoView.getCurrentPosition();
        mVideoView.pause();
        mPlayPauseBtn.setImageResource(R.drawable.play);
        super.onPause();
    }

    @Override
    protected void onResume() {

        // Refreshes the screen size, which setVideoScale reads when onPrepared runs.
        getScreenSize();
        // Resuming restarts playback and sets isPaused to false. The pause icon is shown only once
        // the video has a known size.
        mVideoView.seekTo(mPlayedTime);
        mVideoView.start();
        isPaused = false;
        if (mVideoView.getVideoHeight() != 0) {
            mPlayPauseBtn.setImageResource(R.drawable.pause);
        }
        // Every resume removes all drawn boxes. onActivityResult runs before onResume, so for a
        // picked video this clear comes first, and the DEFAULT_COVER_PAINT posted there adds the
        // default box 200 ms later.
        coverPaintView.clearDrawTool();
        super.onResume();
    }


    @Override
    protected void onDestroy() {
        // Stops the self-posting PROGRESS_CHANGED loop, which otherwise keeps reading the static
        // views after the activity is gone.
        myHandler.removeMessages(PROGRESS_CHANGED);
        super.onDestroy();
    }


    private void getScreenSize() {
        Display display = this.getWindowManager().getDefaultDisplay();
        mScreenHeight = display.getHeight();
        mScreenWidth = display.getWidth();
    }

    /**
     * Fits the video inside the screen width and the height left between the title bar and the
     * bottom settings bar, keeping its aspect ratio by comparing cross products. Example: a
     * 1080x1920 screen with bars of 150 and 300 pixels leaves 1080x1470. A 1920x1080 video gives
     * 1920*1470 > 1080*1080, so the height becomes 1080*1080/1920 = 607. A 1080x1920 video gives a
     * width of 1470*1080/1920 = 826. An unknown video size keeps the whole area, and SCREEN_FULL
     * does nothing here.
     */
    private void setVideoScale(int flag) {
        if (flag == SCREEN_DEFAULT) {
            int videoWidth = mVideoView.getVideoWidth();
            int videoHeight = mVideoView.getVideoHeight();
            int width = mScreenWidth;
            int height = mScreenHeight - titleMenuLayout.getHeight() - bottomSettingLayout.getHeight();//减去掉title的高度跟底部视频设置界面的高度
            if (videoWidth > 0 && videoHeight > 0) {
                if (videoWidth * height > width * videoHeight) {
                    height = width * videoHeight / videoWidth;
                } else if (videoWidth * height < width * videoHeight) {
                    width = height * videoWidth / videoHeight;
                }
            }

            mVideoView.setVideoScale(width, height);
            L.l("size: [" + width + ", " + height + "]");

            // UPDATE_COVER_PAINT rebuilds the cover view at the new size, so drawing coordinates
            // follow the rescaled video view.
            myHandler.sendEmptyMessage(UPDATE_COVER_PAINT);
        }
    }

    private void logd(String str) {
        L.l(str);
    }

}
