/*
 * Shows a list of image or video paths from the launching intent in a paged viewer, with a
 * "page/total" counter. count follows the selected page through pageChangeListener, and mHandler's
 * message 1 either refreshes the counter or finishes the activity when the list is empty. In
 * normal mode the bottom button deletes the current entry, and finishing returns the remaining
 * list as the result. When the bundle's "From" is "showBaidu", that button instead downloads the
 * current item after the login, VIP and rules checks pass. The download runs on a worker thread
 * that reports back through hh.
 */
package com.syvolin.caijiandashi;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import com.syvolin.manager.LoginUserManager;
import com.syvolin.manager.RulesAccessManager;
import com.syvolin.utils.SecurityUtil;
import com.welvevia.kuaiqu.data.AllConstanceData;
import com.welvevia.kuaiqu.data.GetImageFolderSingleInstance;
import com.welvevia.kuaiqu.utils.DownloadImgUtils;
import com.welvevia.kuaiqu.utils.ImageUtils;
import com.welvevia.kuaiqu.utils.L;
import com.welvevia.kuaiqu.utils.MyTimeUtils;
import com.welvevia.kuaiqu.view.MyVideoView;
import com.welvevia.kuaiqu.view.ShowPicturePager;
import com.welvevia.kuaiqu.view.WaitingProgressDialog;

import java.io.File;
import java.util.ArrayList;

/**
 * 多照片预览界面
 */

public class MultiImagePreviewActivity extends Activity {
	/**
	 * Starts empty and is replaced by the intent's list when one is given, before the adapter is
	 * built from it.
	 */
	public ArrayList<String> bmpStr = new ArrayList<String>();
	TextView tvImageNum;
	Button btnConfirm;
	Button mDeleteButton;
	private ShowPicturePager pager;
	private ShowPicturePager.ViewPagerAdapter adapter;
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Builds a one-based counter: count 0 with 3 entries shows "1/3". An empty list, for
			// example after deleting the last entry, returns the result and closes.
			if (msg.what == 1) {
				int num = bmpStr.size();
				if(num == 0){
					finishActivity();
				}else{
					tvImageNum.setText((count + 1) + "/" + num);
				}
			}
		}
	};
	/**
	 * Zero-based index of the shown page, set to 0 in onCreate and then by onPageSelected.
	 */
	private int count;
	private Dialog waitingProgresDialog;
	/**
	 * Message codes for hh: start, success and failure of a save.
	 */
	private int Begin = 0;
	private int Success = 1;
	private int Error = 2;
	private Handler hh = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if (msg.what == Begin) {
				// A new dialog is built for each save, and Success or Error dismisses the one
				// built last.
				waitingProgresDialog = WaitingProgressDialog
						.createWaitingProgressDialog(MultiImagePreviewActivity.this,
								"正在保存，请稍等!");
				waitingProgresDialog.show();
			} else if(msg.what == Success) {
				waitingProgresDialog.dismiss();
				Toast.makeText(MultiImagePreviewActivity.this, "保存成功！", Toast.LENGTH_SHORT).show();
			} else if(msg.what == Error) {
				waitingProgresDialog.dismiss();
				Toast.makeText(MultiImagePreviewActivity.this, "保存失败！", Toast.LENGTH_SHORT).show();
			}
			super.handleMessage(msg);
		}
	};

	public void onResume() {
		super.onResume();
	}

	public void onPause() {
		super.onPause();
	}

	/**
	 * Always returns RESULT_OK, whether it is reached by the confirm button or by the list
	 * becoming empty.
	 */
	private void finishActivity() {
		Intent it = new Intent();
		Bundle bundle = new Bundle();
		bundle.putStringArrayList("Left_Select", bmpStr);
		it.putExtra("All", bundle);
		setResult(RESULT_OK, it);
		finish();
	}

	/**
	 * 方法名:onCreate 方法描述:该Activity对应的onCreate函数。 输入参数:Bundle savedInstanceState
	 * 返回类型:void 异常:
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		L.title_white(this);
		setContentView(R.layout.activity_preview);

		tvImageNum = (TextView) findViewById(R.id.tv_num_of_images);
		btnConfirm = (Button) findViewById(R.id.btn_to_confirm);
		btnConfirm.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finishActivity();
			}
		});
		mDeleteButton = (Button)findViewById(R.id.photo_bt_del);
		
		mDeleteButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Removes the entry at the current page, clears the pager's views and notifies the
				// adapter so the pages rebuild from the shorter list, then refreshes the counter
				// or finishes.
				bmpStr.remove(count);
				pager.removeAllViews();
				adapter.notifyDataSetChanged();
				mHandler.sendEmptyMessage(1);
			}
		});

		Intent it = getIntent();
		if (it != null) {
			Bundle bun = it.getBundleExtra("All_Select");
			if (bun != null) {
				ArrayList<String> sele = bun.getStringArrayList("AllSelected");
				if (sele != null) {
					bmpStr = sele;

					String from = bun.getString("From");
					// The comparison ignores case. The new listener replaces the delete listener,
					// so in this mode nothing can be deleted.
					if ("showBaidu".equalsIgnoreCase(from)) {
						mDeleteButton.setText("下载此图");

						mDeleteButton.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								if (!adjustUserRules()) {
									return;
								}

								saveBitmap();
							}
						});
					}
				}
			}
		}

		pager = (ShowPicturePager) this.findViewById(R.id.viewpager);
		pager.setOnPageChangeListener(pageChangeListener);
		// A video page's play button starts its own video view; the next tap pauses it.
		pager.setOnPlayVideoListener(new ShowPicturePager.OnPlayVideoListener() {
			// Holds the last video view passed in, so a repeated init for the same view does not
			// reset its path.
			private MyVideoView mVideoView;

			@Override
			public void initPlayView(MyVideoView videoPlayer, String path, ImageView thumbImageView, ImageButton playButton) {
				if (mVideoView != videoPlayer) {
					mVideoView = videoPlayer;
					mVideoView.setVideoPath(path);
					thumbImageView.setVisibility(View.GONE);
				}
			}

			@Override
			public void onClickPlay() {
				if (mVideoView.isPlaying()) {
					mVideoView.pause();
				} else {
					mVideoView.start();
				}
			}
		});

		// ViewPagerAdapter is an inner class of ShowPicturePager, so it is created through the
		// pager instance.
		adapter = pager.new ViewPagerAdapter(
				MultiImagePreviewActivity.this, bmpStr);
		pager.setAdapter(adapter);
		pager.setCurrentItem(0);
		count = 0;
		// Shows the first counter value, for example "1/4", before any page change event arrives.
		mHandler.sendEmptyMessage(1);
	}
	
	/**
	 * Checks login, then VIP, then the decrypted rules, in that order; the first failure shows its
	 * toast and returns false.
	 */
	private boolean adjustUserRules() {
        if(!LoginUserManager.isLogin()){
            Toast.makeText(this,R.string.need_to_login,Toast.LENGTH_SHORT).show();
            return false;
        }

        if(!LoginUserManager.isVIP()){
            Toast.makeText(this,R.string.need_to_vip,Toast.LENGTH_SHORT).show();
            return false;
        }

        // The rules string is decrypted with the user's web token as the key before
        // hasVipVideoWatermark checks it.
        String decrypt = SecurityUtil.decrypt(LoginUserManager.getLogingUser().getRules(), LoginUserManager.getLogingUser().getWebToken());
        if(!RulesAccessManager.hasVipVideoWatermark(decrypt)){
            Toast.makeText(this,R.string.need_to_vip_rules,Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

	/**
	 * 方法名:pageChangeListener 方法描述:内部类，viewPage的切换监听 输入参数: 返回类型: 异常:
	 */
	private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		// Runs when the user settles on a new page; the counter is then refreshed through
		// mHandler.
		public void onPageSelected(int position) {
			count = position;
			mHandler.sendEmptyMessage(1);
		}

		public void onPageScrollStateChanged(int arg0) {
		}
	};
	/**
	 * Name is APP_TAG plus the current date string plus the extension of the last path segment,
	 * e.g. ".jpg" from "x/a.jpg"; a last segment without a dot gives no extension.
	 */
	public String getSaveFileName(String oldpath) {
		// lastIndexOf returns -1 when there is no slash, so the whole path is used; "a.jpg" gives
		// "a.jpg", and that gives ".jpg".
		String name = oldpath.substring(oldpath.lastIndexOf("/") + 1);
		String extension = name.contains(".") ? name.substring(name.lastIndexOf(".")) : "";
		String filename = AllConstanceData.APP_TAG
				+ MyTimeUtils.getNowDateString() + extension;
		return filename;
	}
	
	private void saveBitmap() {
		// The page and its file are taken here on the main thread, which alone changes count and
		// the list.
		final String downJpgUrl = bmpStr.get(count);
		// The target folder comes from AllConstanceData; the file name comes from getSaveFileName.
		final File myCaptureFile = new File(AllConstanceData
				.getNamePath(AllConstanceData.SavePathName)
				+ File.separator
				+ getSaveFileName(downJpgUrl));
		new Thread(new Runnable() {

			@Override
			public void run() {
				// Posted from the worker thread so that hh creates and shows the dialog on the
				// main thread.
				hh.sendEmptyMessage(Begin);
				
				if(DownloadImgUtils.downloadImgByUrl(downJpgUrl, myCaptureFile)){
					hh.sendEmptyMessage(Success);
					// After a successful download, the file is scanned into the media store and
					// the image folder list is refreshed; a failure only posts Error.
					ImageUtils.fileScan(
							MultiImagePreviewActivity.this,
							myCaptureFile.getAbsolutePath());
					GetImageFolderSingleInstance.Instance(
							MultiImagePreviewActivity.this).flashInit();
				}else{
					hh.sendEmptyMessage(Error);
				}
			
			}
		}).start();

	}
}
