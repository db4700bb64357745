/*
 * Shows the app's main menu, drawn full screen under a translucent status bar, and routes every
 * tile click through one listener that opens a feature screen or shows the version. When storage
 * permission is held, it creates the working folders and creates or refreshes the image-folder
 * singleton. It does this in both onCreate and onResume, so the setup also happens once permission
 * is granted after the first launch.
 */
package com.syvolin.caijiandashi;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowCompat;

import com.syvolin.yinquan.MainYinQuanActivity;
import com.welvevia.kuaiqu.data.AllConstanceData;
import com.welvevia.kuaiqu.data.GetImageFolderSingleInstance;
import com.welvevia.kuaiqu.utils.KuaiquConfig;
import com.welvevia.kuaiqu.utils.PermissionManager;

import java.io.File;

public class MainMenuActivity extends AppCompatActivity {
	public static final int REQUEST_CODE_CAMERA_PICTURE = 1001;
	public static final int REQUEST_CODE_WRITE = 1002;
    public static final int REQUEST_CODE_READ = 1003;

	private RelativeLayout mCropPictureButton, mCropMusicButton, mTechButton, mAboutMeButton, mCropVideoButton, mFinishAllButton, mRecomentSoftButton;
	private ImageView mLogoButton;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setupFullScreenWithStatusBar();
		setContentView(R.layout.menu_main_activity);
		
		mCropPictureButton = (RelativeLayout) findViewById(R.id.crop_picture);
		mCropMusicButton = (RelativeLayout) findViewById(R.id.crop_music);
		mCropVideoButton = (RelativeLayout) findViewById(R.id.crop_video);
		mAboutMeButton = (RelativeLayout) findViewById(R.id.me);
		mLogoButton = (ImageView) findViewById(R.id.logo_button);
		mFinishAllButton = (RelativeLayout) findViewById(R.id.finish_all);
		mRecomentSoftButton = (RelativeLayout) findViewById(R.id.recomment_soft);
		mTechButton = (RelativeLayout) findViewById(R.id.tech);
		
		
		// All eight views share one listener, which dispatches on the clicked view.
		mCropPictureButton.setOnClickListener(listener);
		mCropMusicButton.setOnClickListener(listener);
		mCropVideoButton.setOnClickListener(listener);
		mTechButton.setOnClickListener(listener);
		mAboutMeButton.setOnClickListener(listener);
		mLogoButton.setOnClickListener(listener);
		mRecomentSoftButton.setOnClickListener(listener);
		mFinishAllButton.setOnClickListener(listener);
		
		// 获取应用的宽高
		KuaiquConfig.initScreenWidthHeight(MainMenuActivity.this, MainMenuActivity.this);
		
		// Folder creation and data loading are skipped without storage permission; onResume
		// retries them.
		if(PermissionManager.hasStoragePermission(MainMenuActivity.this)) {
			prepareFolder();
			initFolderData();
		}
	}
	
	/**
	 * Five folders are each created only if missing, and mkdirs also creates any missing parent
	 * directories.
	 */
	public void prepareFolder(){
		File file = new File(AllConstanceData.getNamePath(AllConstanceData.RootPathName));
		if(!file.exists()){
			file.mkdirs();
		}
		file = new File(AllConstanceData.getNamePath(AllConstanceData.SavePathName));
		if(!file.exists()){
			file.mkdirs();
		}
		file = new File(AllConstanceData.getNamePath(AllConstanceData.VideoPathName));
		if(!file.exists()){
			file.mkdirs();
		}
		file = new File(AllConstanceData.getNamePath(AllConstanceData.ImageTempPathName));
		if(!file.exists()){
			file.mkdirs();
		}
		file = new File(AllConstanceData.getNamePath(AllConstanceData.AudioPathName));
		if(!file.exists()){
			file.mkdirs();
		}
	}
	
	/**
	 * The first call creates the singleton with the application context. Later calls only ask the
	 * existing instance to refresh through flashInit.
	 */
	public void initFolderData(){
		if(GetImageFolderSingleInstance.getInstance()==null) {
			GetImageFolderSingleInstance.Instance(getApplicationContext());
		}	
		else {
			GetImageFolderSingleInstance.Instance(this).flashInit();
		}
	}
	
	View.OnClickListener listener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			int id = v.getId();
			// Most branches match by resource id, while the last two compare the view reference
			// itself; both identify the same clicked tile.
			if(id == R.id.crop_picture){
				Intent intent = new Intent(MainMenuActivity.this, InpaintActivity.class);
				MainMenuActivity.this.startActivity(intent);
			}else if(id == R.id.crop_music){
				Intent intent = new Intent(MainMenuActivity.this, CropAudioActivity.class);
				MainMenuActivity.this.startActivity(intent);
			}else if(id == R.id.crop_video){
				Intent intent = new Intent(MainMenuActivity.this, MainRepaintVideoActivity.class);
				MainMenuActivity.this.startActivity(intent);
			}else if(id == R.id.tech){
				Intent intent = new Intent(MainMenuActivity.this, TechActivity.class);
				MainMenuActivity.this.startActivity(intent);
			}else if(id == R.id.me){
				Intent intent = new Intent(MainMenuActivity.this, MainMenuLoginActivity.class);
				MainMenuActivity.this.startActivity(intent);
			}else if(id == R.id.logo_button){
				// The version text comes from the app_version string resource rather than the
				// package info.
				Toast.makeText(MainMenuActivity.this, "当前版本:"+getResources().getString(R.string.app_version), Toast.LENGTH_SHORT).show();
			}else if(v == mRecomentSoftButton) {
				Intent intent = new Intent(MainMenuActivity.this, MainYinQuanActivity.class);
				MainMenuActivity.this.startActivity(intent);
			}else if(v == mFinishAllButton){
				Intent intent = new Intent(MainMenuActivity.this, FinishDealActivity.class);
				MainMenuActivity.this.startActivity(intent);
			}
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		// Repeated on every resume, so folders reappear if deleted and image data is refreshed
		// after returning from other screens.
		if(PermissionManager.hasStoragePermission(MainMenuActivity.this)) {
			prepareFolder();
			initFolderData();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * A translucent status bar plus setDecorFitsSystemWindows(false) lets the content draw behind
	 * the status bar.
	 */
	private void setupFullScreenWithStatusBar() {
		Window window = getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		WindowCompat.setDecorFitsSystemWindows(window, false);
		// The layout-fullscreen and stable flags are applied only on API 23 and above.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// 内容布局延伸到状态栏下方
			window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
		}
	}
}
