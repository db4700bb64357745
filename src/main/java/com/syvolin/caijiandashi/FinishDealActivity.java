/*
 * Shows the media files found in the app's save folder in a grid, and lets the user select them to
 * preview, share or delete. InitData checks the write permission and then posts message 0 to
 * mHandler, which fills the grid through initMyData; otherwise an empty adapter is set. The
 * adapter reports selection changes through selectItem, and onClick acts on mSelectedList for each
 * button. Deletion runs in MyImgsProcessTask on a background thread, which posts message 1 with
 * the deleted batch back to mHandler; the handler removes those files from the grid list and
 * refreshes the views. The progress dialog in pdialog is created by the task and is dismissed by
 * the task, the handler and onPause.
 */
package com.syvolin.caijiandashi;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.syvolin.caijiandashi.adapter.FinishDealAdapter;
import com.welvevia.kuaiqu.crop.util.PermissionUtils;
import com.welvevia.kuaiqu.data.AllConstanceData;
import com.welvevia.kuaiqu.data.GetImageFolderSingleInstance;
import com.welvevia.kuaiqu.utils.ImageUtils;
import com.welvevia.kuaiqu.utils.L;
import com.welvevia.kuaiqu.view.AppQuitDialog;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FinishDealActivity extends CommonGridViewActivity implements FinishDealAdapter.SelectInterface {
    private FinishDealAdapter mAdapter;
    private Button mSharePicturesButton;
    private Button mBackButton;
    private TextView mPictureTitTextView;
    private TextView mDeleteButton;
    private TextView mAllImgButton;
    private TextView mYulanButton;
    /**
     * Holds the current selection. selectItem and the delete branch replace it with the adapter's
     * list, and the select-all branch refills it in place.
     */
    private List<File> mSelectedList = new ArrayList<>();
    private Dialog dialog = null;

    String weixinAppID = "YOUR_WEIXIN_APP_ID";
    String weixinAppSecret = "YOUR_WEIXIN_APP_SECRET";
    private ProgressDialog pdialog;

    AlertDialog mDlgChooseShare = null;
    /**
     * Created during activity construction on the main thread, so its messages run there. What 0
     * loads the folder and what 1 finishes a delete batch.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg){
            if(msg.what == 0){
                initMyData();
            }else if(msg.what == 1){
                // The deleted batch leaves the grid's backing list here on the main thread, even
                // the files that were already gone, so resetting the data and clearing the
                // selection shows only the remaining files.
                mGridViewDataList.removeAll((List<File>) msg.obj);
                mAdapter.setData(mGridViewDataList);
                mAdapter.clearSelectedList();
                mAdapter.notifyDataSetChanged();
                pdialog.dismiss();

                // Refreshes the shared folder data and asks ImageUtils to rescan the save path, so
                // that other screens stop listing the deleted files.
                GetImageFolderSingleInstance.Instance(FinishDealActivity.this).flashInit();
                ImageUtils.fileScan(FinishDealActivity.this, AllConstanceData.getNamePath(AllConstanceData.SavePathName));
                Toast.makeText(FinishDealActivity.this, getResources().getString(R.string.delete_success), Toast.LENGTH_SHORT).show();
            }
        }
    };



    @Override
    public List<File> getArrayListFromDirPath(String dirPath) {
        File fileAll = new File(dirPath);
        if (!fileAll.exists())
            return new ArrayList<File>();

        File[] files = fileAll.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String s) {
                if (s.endsWith(".jpg") || s.endsWith(".png") || s.endsWith(".jpeg") || s.endsWith(".gif") || s.endsWith(".mp4")
                        || s.endsWith(".mp3") || s.endsWith(".flac") || s.endsWith(".m4a")) {
                    return true;
                } else {
                    return false;
                }
            }
        });
        List<File> listFiles = Arrays.asList(files);
        return listFiles;
    }

    /**
     * Appends to mGridViewDataList without clearing it first, sorts it with collectionsSort, then
     * sets a new adapter on the grid with this activity as its selection and long-press listener.
     */
    private void initMyData() {
        List<File> mFiles = getArrayListFromDirPath(AllConstanceData.getNamePath(AllConstanceData.SavePathName));
        if (mFiles == null)
            mFiles = new ArrayList<>();
        mGridViewDataList.addAll(mFiles);
        collectionsSort(mGridViewDataList);
        mAdapter = new FinishDealAdapter(getApplicationContext(), mGridViewDataList,
                R.layout.finish_deal_item);
        mAdapter.setSelectInterface(this);
        mGridView.setAdapter(mAdapter);
    }


    /**
     * Shows the long-pressed file's absolute path. Cancel dismisses the dialog and clears the
     * field, so the field is non-null only while the dialog is shown.
     */
    protected void showDialog(File mFile) {
        AppQuitDialog.Builder builder = new AppQuitDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.save_path));
        builder.setMessage(mFile.getAbsolutePath());
        builder.setBackButton(getResources().getString(R.string.api_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                FinishDealActivity.this.dialog.dismiss();
                FinishDealActivity.this.dialog = null;
            }
        });
        dialog = builder.create();
        dialog.show();
    }

    @Override
    protected void initView() {
        L.title_white(FinishDealActivity.this);
        // The layout is set before findViewById, which would otherwise find no views.
        setContentView(R.layout.finish_main_activity);
        mGridView = (GridView) findViewById(R.id.id_gridView);
        mSharePicturesButton = (Button) findViewById(R.id.share_imgs);
        mBackButton = (Button) findViewById(R.id.back_imgs);
        mPictureTitTextView = (TextView) findViewById(R.id.picture_title);
        mDeleteButton = (TextView) findViewById(R.id.img_delete);
        mAllImgButton = (TextView) findViewById(R.id.img_all);
        mYulanButton = (TextView) findViewById(R.id.img_yulan);
        // Fills the background layout field that is shared with CommonGridViewActivity.
        myBackgroundLayout = (RelativeLayout) findViewById(R.id.finished_layout);
        mYulanButton.setOnClickListener(this);
        mSharePicturesButton.setOnClickListener(this);
        mBackButton.setOnClickListener(this);
        mDeleteButton.setOnClickListener(this);
        mAllImgButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Preview hands the selection to MultiImagePreviewActivity as absolute paths, under
        // "AllSelected" inside a Bundle stored as the "All_Select" extra.
        if (v.getId() == R.id.img_yulan) {
            if (mSelectedList.size() > 0) {
                Intent mIntent = new Intent(FinishDealActivity.this, MultiImagePreviewActivity.class);
                Bundle mBundle = new Bundle();
                mBundle.putStringArrayList("AllSelected", getArrayListFromList(mSelectedList));
                mIntent.putExtra("All_Select", mBundle);
                startActivity(mIntent);
            } else {
                Toast.makeText(FinishDealActivity.this, getResources().getString(R.string.should_select_pic_video), Toast.LENGTH_SHORT).show();
            }
        } else if (v.getId() == R.id.share_imgs) {
            // A null selection maps to -1 so that it gets its own message, apart from an empty
            // one.
            int mWaterMarkSize = mSelectedList != null?mSelectedList.size():-1;
            if (mWaterMarkSize == -1) {
                Toast.makeText(this, getResources().getString(R.string.shoudl_have_watermark), Toast.LENGTH_SHORT).show();
            } else if (mWaterMarkSize == 0) {
                Toast.makeText(this, getResources().getString(R.string.shoudl_select_to_share), Toast.LENGTH_SHORT).show();
            } else {
                // The sum picks the share path. For example, two .jpg files plus one .mp4 give 1 +
                // 2 = 3, which matches no branch and shows the mixed-selection message.
                int mShareTag = getShareTag(mSelectedList);
                if (mShareTag == 1) {
                    originalShareImage(FinishDealActivity.this, mSelectedList);
                } else if (mShareTag == 2) {
                    originalShareVideo(FinishDealActivity.this, mSelectedList);
                } else if (mShareTag == 4) {
                    shareAudioToThirdPart(this, mSelectedList);
                } else {
                    Toast.makeText(this, getResources().getString(R.string.video_picture_all_select), Toast.LENGTH_SHORT).show();
                }
            }

        } else if (v.getId() == R.id.back_imgs) {
            finish();
        } else if (v.getId() == R.id.img_delete) {
            if(mAdapter != null){
                // The selection is read from the adapter here because selectItem may not have run
                // before this click.
                mSelectedList = mAdapter.getSelectImgsList();

                if(mSelectedList == null){
                    Toast.makeText(FinishDealActivity.this,"没有内容！", Toast.LENGTH_SHORT).show();
                    return;
                }
                if( mSelectedList.size() > 0){
                    MyImgsProcessTask mDeleteImgsTask = new MyImgsProcessTask(FinishDealActivity.this);
                    // The task deletes this same list object, and the handler later removes
                    // exactly these files from the grid.
                    mDeleteImgsTask.execute(mSelectedList);
                }else{
                    Toast.makeText(FinishDealActivity.this,getResources().getString(R.string.should_select_pics), Toast.LENGTH_SHORT).show();
                }
            }else{
                Toast.makeText(FinishDealActivity.this,getResources().getString(R.string.have_none_pic), Toast.LENGTH_SHORT).show();
            }

        } else if (v.getId() == R.id.img_all) {
            if(mGridViewDataList.size() == 0){
                Toast.makeText(FinishDealActivity.this, "没有内容可选择", Toast.LENGTH_SHORT).show();
                return ;
            }
            // Toggles selection: when every item is already selected, the click clears the
            // adapter's selection and resets the label.
            if(mSelectedList.size() == mGridViewDataList.size()){
                mAllImgButton.setText(getResources().getString(R.string.select_all));
                mAdapter.setSelectedImgsList(new ArrayList<File>());
                mAdapter.notifyDataSetInvalidated();
            }else{
                // The adapter gets the grid list itself. mSelectedList gets a copy of its
                // contents, so clearing mSelectedList does not empty the grid.
                mAdapter.setSelectedImgsList(mGridViewDataList);
                mSelectedList.clear();
                mSelectedList.addAll(mGridViewDataList);
                mAdapter.notifyDataSetInvalidated();
                mAllImgButton.setText(getResources().getString(R.string.select_all) + "(" + mGridViewDataList.size() + ")");
            }
        }
        // Runs after every branch, back included, to keep the title count current. For example, 3
        // of 10 selected shows "(3/10)" after the title text.
        if (mSelectedList == null){
            Toast.makeText(this, "没有内容！", Toast.LENGTH_SHORT).show();
            return;
        }
        if (mSelectedList.size() > 0) {
            mPictureTitTextView.setText(getResources().getString(R.string.have_watermark_pic) + "(" + mSelectedList.size() + "/" + mGridViewDataList.size() + ")");
        } else {
            mPictureTitTextView.setText(getResources().getString(R.string.have_watermark_pic));
        }
    }


    /**
     * Shares one video through a chooser. Any other count, or a null list, shows a message
     * instead.
     */
    public static void originalShareVideo(final Context context, List<File> mList) {
        Intent mShareContentIntent = new Intent();
        ArrayList<Uri> mUriList = new ArrayList<>();
        if (mList != null && mList.size() == 1) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Uri imageUri = null;
                for (File mFile : mList) {
                    imageUri = FileProvider.getUriForFile(context, "com.syvolin.caijiandashi.fileProvider", mFile);
                    mShareContentIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    mUriList.add(imageUri);
                }
            }else{
                for (File mFile : mList) {
                    mUriList.add(Uri.fromFile(mFile));
                }
            }

            mShareContentIntent.setAction(Intent.ACTION_SEND);
            mShareContentIntent.setType("video/*");
            mShareContentIntent.putExtra(Intent.EXTRA_STREAM, mUriList.get(0));
            Intent chooserIntent = Intent.createChooser(mShareContentIntent, "裁剪切视频分享");
            // Checking for a receiver first avoids ActivityNotFoundException when no app can take
            // the share.
            if (chooserIntent.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(chooserIntent);
            } else {
                Toast.makeText(context, "没有找到可以分享视频的应用", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(context, "每次只能分享1个视频！", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shares one or more images through a chooser. A null or empty list returns after showing a
     * message.
     */
    public static void originalShareImage(final Context context, List<File> mList) {
        Intent mShareContentIntent = new Intent();
        ArrayList<Uri> mUriList = new ArrayList<>();
        if(mList == null || mList.isEmpty()){
            Toast.makeText(context, "没有文件可分享", Toast.LENGTH_SHORT).show();
            return;
        }

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Uri imageUri = null;
            for (File mFile : mList) {
                imageUri = FileProvider.getUriForFile(context, "com.syvolin.caijiandashi.fileProvider", mFile);
                mShareContentIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                mUriList.add(imageUri);
            }
        }else{
            for (File mFile : mList) {
                mUriList.add(Uri.fromFile(mFile));
            }
        }
        // Several images need ACTION_SEND_MULTIPLE with the stream list. A single one uses
        // ACTION_SEND with its one Uri.
        mShareContentIntent.setAction( (mList.size()>1)?Intent.ACTION_SEND_MULTIPLE:Intent.ACTION_SEND);
        mShareContentIntent.setType("image/*");
        if (mList.size() > 1) {
            mShareContentIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, mUriList);
        } else {
            mShareContentIntent.putExtra(Intent.EXTRA_STREAM, mUriList.get(0));
        }
        Intent chooserIntent = Intent.createChooser(mShareContentIntent, "动漫相机分享");
        if (chooserIntent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(chooserIntent);
        } else {
            Toast.makeText(context, "没有找到可以分享图片的应用", Toast.LENGTH_SHORT).show();
        }
    }

    // 1 = images only, 2 = videos only, 4 = audio only; mixed selections give other sums
    private int getShareTag(List<File> mList) {
        // These are flags rather than counts: two images still give mImgCount 1, so each sum names
        // the set of kinds present.
        int mVideoCount = 0;
        int mImgCount = 0;
        int mAudioCount = 0;
        for (int mI = 0; mI < mList.size(); mI++) {
            if (mList.get(mI).getAbsolutePath().endsWith(".mp4")) {
                mVideoCount = 2;
            }else if(mList.get(mI).getAbsolutePath().endsWith(".flac") || mList.get(mI).getAbsolutePath().endsWith(".mp3") || mList.get(mI).getAbsolutePath().endsWith(".m4a")){
                mAudioCount = 4;
            } else {
                mImgCount = 1;
            }
        }
        return mImgCount + mVideoCount + mAudioCount;
    }


    /**
     * Shares a single audio file the same way originalShareVideo shares a video. An empty list
     * returns without a message, and more than one file shows a message.
     */
    public void shareAudioToThirdPart(final Context context,List<File> mList){
        if(mList.size() == 0)
            return;

        Intent mShareMulImgIntent = new Intent();
        ArrayList<Uri> mMuliImgs = new ArrayList<Uri>();
        if (mList != null && mList.size() == 1) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Uri imageUri = null;
                for (File mFile : mList) {
                    imageUri = FileProvider.getUriForFile(context, "com.syvolin.caijiandashi.fileProvider", mFile);
                    mShareMulImgIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    mMuliImgs.add(imageUri);
                }
            }else{
                for (File mFile : mList) {
                    mMuliImgs.add(Uri.fromFile(mFile));
                }
            }
            mShareMulImgIntent.setAction(Intent.ACTION_SEND);
            mShareMulImgIntent.setType("audio/*");
            mShareMulImgIntent.putExtra(Intent.EXTRA_STREAM, mMuliImgs.get(0));
            Intent chooserIntent = Intent.createChooser(mShareMulImgIntent, "音频分享");
            if (chooserIntent.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(chooserIntent);
            } else {
                Toast.makeText(context, "没有找到可以分享音频的应用", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(context, "每次只能分享1个视频！", Toast.LENGTH_SHORT).show();
            return;
        }
    }


    public void shareVideoToThirdPart(List<File> mList){
        int mLen = mList.size();
        if(mLen == 0)
            return;
    }

    /**
     * Turns the files into absolute path strings so they can be put in a Bundle.
     */
    private ArrayList<String> getArrayListFromList(List<File> mList) {
        ArrayList<String> mStringList = new ArrayList<>();
        for (int i = 0; i < mList.size(); i++) {
            mStringList.add(mList.get(i).getAbsolutePath());
        }
        return mStringList;
    }

    @Override
    protected void InitData() {
        if(PermissionUtils.haveGetPermissionForWrite(FinishDealActivity.this, FinishDealActivity.this, MainMenuActivity.REQUEST_CODE_WRITE, false)){
            mHandler.sendEmptyMessage(0);
        }else{
            // Without permission an empty adapter is still set, so mAdapter is not null and the
            // grid and delete branch work on an empty list.
            List<File> mFiles = new ArrayList<>();
            mGridViewDataList.addAll(mFiles);
            mAdapter = new FinishDealAdapter(getApplicationContext(), mGridViewDataList,
                    R.layout.finish_deal_item);
            mAdapter.setSelectInterface(this);
            mGridView.setAdapter(mAdapter);
        }
    }

    @Override
    public void selectItem(List<File> mList) {
        mSelectedList = mList;
        if (mSelectedList.size() > 0) {
            mPictureTitTextView.setText(getResources().getString(R.string.have_watermark_pic) + "(" + mSelectedList.size() + "/" + mGridViewDataList.size() + ")");
        } else {
            mPictureTitTextView.setText(getResources().getString(R.string.have_watermark_pic));
        }
        if (mSelectedList.size() < mGridViewDataList.size()) {
            mAllImgButton.setText(getResources().getString(R.string.select_all));
        } else {
            mAllImgButton.setText(getResources().getString(R.string.select_all) + "(" + mGridViewDataList.size() + ")");
        }

    }


    @Override
    public void onPause() {
        super.onPause();

        if(pdialog != null && pdialog.isShowing())
            pdialog.dismiss();

    }

    @Override
    public void onStop(){
        super.onStop();
        if(mDlgChooseShare != null){
            mDlgChooseShare.dismiss();
        }
    }

    @Override
    public void onLongClickItem(File mFile) {
        showDialog(mFile);
    }

    /**
     * Deletes a batch of files off the main thread. The constructor sizes the progress bar from
     * mSelectedList, so the task must be built after the selection is set, as the delete branch
     * does. As an inner class it writes the activity's pdialog and uses mHandler directly.
     */
    class MyImgsProcessTask extends AsyncTask<List, Integer, Boolean>{
        Context mContext;
        public MyImgsProcessTask(Context context){
            this.mContext = context;
            pdialog = null;
            pdialog = new ProgressDialog(mContext);

            pdialog.setTitle(context.getString(R.string.str_processing));
            pdialog.setProgress(0);
            pdialog.setMax(mSelectedList.size());
            pdialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (null != pdialog && !pdialog.isShowing())
                pdialog.show();
        }

        @Override
        protected Boolean doInBackground(List... params) {
            // An empty batch deletes nothing and sends no message 1, so the grid stays as it is.
            // The result is always null, and onPostExecute does not read it.
            if(params[0].size() > 0){
                deleteImgsByThread(params[0]);
            }
            return null;
        }

        /**
         * Runs on the worker thread, so it touches no views. Progress goes through
         * publishProgress, and the grid update goes through the handler.
         */
        public void deleteImgsByThread(List<File> mFileList){
            for(int i = 0;i<mFileList.size();i++){
                File mFile = mFileList.get(i);
                if(mFile.exists()){
                    mFile.delete();
                }
                // Sends the number of files handled so far, which the dialog shows against its
                // max, the size of the batch.
                publishProgress(i + 1);
            }

            // The batch is handed to the main-thread handler, because mGridViewDataList and the
            // adapter must be changed there.
            mHandler.obtainMessage(1, mFileList).sendToTarget();

        }
        @Override
        protected void onProgressUpdate(Integer... values) {
            // Gets the count sent from deleteImgsByThread. For example, 2 means two of the batch's
            // files have been handled.
            pdialog.setProgress(values[0]);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // Resets the select-all label, because the handler clears the adapter's selection
            // after the delete.
            pdialog.dismiss();
            mAllImgButton.setText(getResources().getString(R.string.select_all));
        }
    }
}
