/*
 * A picture-editing screen: the user picks an image through a selection activity, marks regions on
 * a PaintMatMaskDrawView, runs processing on the marked image, and saves the result. Saving passes
 * a storage-permission check, then a trial counter kept through KuaiquConfig, and finally a
 * background thread that reports back to the UI through mHandler messages. The permission flow
 * keeps state between calls: mPendingAction records that a save was asked for before permission
 * existed, so onPermissionGranted can resume it. A native library is loaded in a static block,
 * after OpenCV initializes and before any instance exists.
 */
package com.syvolin.caijiandashi;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.syvolin.manager.LoginUserManager;
import com.syvolin.manager.RulesAccessManager;
import com.syvolin.utils.SecurityUtil;
import com.welvevia.kuaiqu.ad.MyCatchException;
import com.welvevia.kuaiqu.data.AllConstanceData;
import com.welvevia.kuaiqu.data.GetImageFolderSingleInstance;
import com.welvevia.kuaiqu.utils.KuaiquConfig;
import com.welvevia.kuaiqu.utils.PermissionManager;
import com.welvevia.kuaiqu.view.AbstractDrawView;
import com.welvevia.kuaiqu.view.AppQuitDialog;
import com.welvevia.kuaiqu.view.PaintMatMaskDrawView;
import com.welvevia.kuaiqu.view.WaitingProgressDialog;

import java.util.List;

import org.opencv.android.OpenCVLoader;

/**
 * Implements PermissionCallback so PermissionManager can hand the outcome of storage requests back
 * to this activity through the three callbacks near the end.
 */
public class InpaintActivity extends MyCatchException
    implements PermissionManager.PermissionCallback {
	private Button    mPressDealButton;
	private Button    mBackButton;
	private Button    mSaveButton;
	private Button    mSelectPictureButton;
	private PaintMatMaskDrawView mPaintMatMaskDrawView;
	private SeekBar mPensizeSeekBar;
	private Button  mPensizeButton;
	/**
	 * Created in the Begin branch of mHandler and dismissed in the Success or Error branch, so
	 * those branches rely on Begin being handled first; messages sent from one thread to one
	 * Handler are delivered in send order.
	 */
	private Dialog waitingProgresDialog;
	
	// 保存动作管理
	private static final int ACTION_NONE = 0;
	private static final int ACTION_SAVE_BITMAP = 1;
	/**
	 * Set to ACTION_SAVE_BITMAP just before permission is requested and reset to ACTION_NONE on
	 * cancel, grant or denial; only a grant while this value is pending resumes the save.
	 */
	private int mPendingAction = ACTION_NONE;
	private String mPendingSavePath = null;
	
	//保存自定义变量
	private int Begin = 0;
	/**
	 * Together with Begin above, these are the what codes the save thread posts to mHandler: Begin
	 * first, then exactly one of Success or Error.
	 */
	private int Success = 1;
	private int Error =2;
	/**
	 * Request code for the picture selection started in onCreate; onActivityResult only acts on
	 * results carrying it.
	 */
	private int LOAD_FROM_GALLERY = 11;
	/**
	 * Holds the AppQuitDialog currently showing; the dialog button listeners dismiss it through
	 * this field and then null it.
	 */
	private Dialog dialog=null;
	
	/**
	 * Created on the thread that constructs the activity, the main thread, so handleMessage runs
	 * there and can show dialogs and toasts on behalf of the save thread.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if(msg.what==Begin){
				waitingProgresDialog = WaitingProgressDialog.createWaitingProgressDialog(InpaintActivity.this, "正在保存，请稍等!");
				waitingProgresDialog.show();
			}else if(msg.what==Success){
				waitingProgresDialog.dismiss();
				Toast.makeText(InpaintActivity.this, "保存成功！", Toast.LENGTH_SHORT).show();
                GetImageFolderSingleInstance.Instance(InpaintActivity.this).flashInit();
			}else if(msg.what==Error){
				waitingProgresDialog.dismiss();
				Toast.makeText(InpaintActivity.this, "保存失败！", Toast.LENGTH_SHORT).show();
			}
			super.handleMessage(msg);
		}
	};	
	
	/**
	 * Each progress change goes to the draw view as the pen size, so the brush follows the thumb
	 * while dragging; when the touch ends the last value is shown in a toast and set once more.
	 */
	SeekBar.OnSeekBarChangeListener osbcl = new SeekBar.OnSeekBarChangeListener() {
		// Last progress seen, kept so onStopTrackingTouch can report it without reading the bar.
		int current = 0;

		@Override
		public void onProgressChanged(SeekBar paramSeekBar, int current, boolean fromUser) {
			this.current = current;
			mPaintMatMaskDrawView.setPenSize(this.current);
		}

		@Override
		public void onStartTrackingTouch(SeekBar arg0) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar arg0) {
			Toast.makeText(getApplicationContext(), current + "", Toast.LENGTH_SHORT).show();
			mPaintMatMaskDrawView.setPenSize(current);
		}
	};	
	
	
    // 显示提示对话框
    protected void showDialog()
    {
        // One-button notice shown on the first few openings (see onCreate); its only button
        // dismisses it and clears the dialog field.
        AppQuitDialog.Builder     builder = new AppQuitDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.warm_title));
        builder.setMessage(getResources().getString(R.string.warm_message));
        // 取消按钮
        builder.setBackButton(getResources().getString(R.string.warm_cancel), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    InpaintActivity.this.dialog.dismiss();
                    InpaintActivity.this.dialog = null;
                }
            });
        dialog = builder.createQuitDialog();
        dialog.show();
    }
    
    // 显示评论对话框
    protected void showCommentDialog()
    {
        // Shown once the free saves are used up and no comment is recorded; the first button
        // stores 1 as the comment setting, which performSaveWithCheck reads back through
        // getInpaintComment, before opening the store page.
        AppQuitDialog.Builder     builder = new AppQuitDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.comment_title));
        builder.setMessage(getResources().getString(R.string.comment_message));
        // 去评论
        builder.setBackButton(getResources().getString(R.string.comment_sure), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    KuaiquConfig.setInpaintComment(InpaintActivity.this, 1);
                    InpaintActivity.this.dialog.dismiss();
                    InpaintActivity.this.dialog = null;
 
                    // 去市场评价
                    try
                    {
                        // If no app can handle the store link, startActivity throws
                        // ActivityNotFoundException and a toast appears instead; the comment
                        // setting has already been stored either way.
                        Intent    intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.welvevia.kuaiqu.ui"));
                        startActivity(intent);
                    }
                    catch (ActivityNotFoundException anfe)
                    {
                        Toast.makeText(getApplicationContext(), R.string.no_market_installed, Toast.LENGTH_SHORT).show();
                    }
                }
            });
 
        // 取消按钮
        builder.setConfirmButton(getResources().getString(R.string.comment_cancel), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    InpaintActivity.this.dialog.dismiss();
                    InpaintActivity.this.dialog = null;
                }
            });
        dialog = builder.createQuitDialog();
        dialog.show();
    }    
	
	
	/**
	 * Runs the draw view's save on a new thread so writing the file does not block the UI; the
	 * thread only sends messages, and mHandler does the dialog and toast work on the main thread.
	 */
	private void saveBitmap(final String dirpath)
	{
		{
		new Thread(new Runnable(){
			@Override
			public void run(){
				mHandler.sendEmptyMessage(Begin);
				// The boolean from pressSaveMat alone chooses between the Success and Error
				// messages.
				if(mPaintMatMaskDrawView.pressSaveMat(dirpath))
					mHandler.sendEmptyMessage(Success);
				else
					mHandler.sendEmptyMessage(Error);
			}
		}).start();
		}
	}
	
	@Override  
	public void onWindowFocusChanged(boolean hasFocus)  
	{  
	   super.onWindowFocusChanged(hasFocus);  
	   // Hands the view its laid-out size once the window gains focus, when getWidth and getHeight
	   // have been measured; during onCreate both are still zero. This repeats on every focus
	   // change.
	   mPaintMatMaskDrawView.setViewWidthHeight(mPaintMatMaskDrawView.getWidth(), 
			   mPaintMatMaskDrawView.getHeight());   
	}  	
	
	
	// OpenCV初始化成功后加载本地修复库
	static
	{
		// The native library is loaded only when OpenCV's debug initialization returns true.
		if(OpenCVLoader.initDebug())
		{
			System.loadLibrary("repaint_bitmap");
		}
	}
	
    /**
     * Native method taking two native matrix addresses as longs; the JVM binds it to the library
     * loaded above when it is first called.
     */
    public native void FindFeatures(long matAddrGr, long matAddrRgba);	
    
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);  
        setContentView(R.layout.inpaint_main_activity);
        
        mPaintMatMaskDrawView = (PaintMatMaskDrawView)findViewById(R.id.paintMat);
        mPressDealButton = (Button)findViewById(R.id.sure);
        mBackButton = (Button)findViewById(R.id.back_inpaint);
        mSaveButton = (Button)findViewById(R.id.save_inpaint);
        mSelectPictureButton = (Button)findViewById(R.id.select_picture_inpaint);
        
        mPensizeSeekBar = (SeekBar)findViewById(R.id.pensize_seekbar);
        mPensizeSeekBar.setOnSeekBarChangeListener(osbcl);
        
        mPensizeButton = (Button)findViewById(R.id.penSize);
        // If this value differs from the bar's current progress, osbcl receives onProgressChanged
        // and writes the same size back to the view.
        mPensizeSeekBar.setProgress(mPaintMatMaskDrawView.getPenSize());
        mPensizeButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				// Toggles between VISIBLE and INVISIBLE; any other state, such as GONE, counts as
				// visible and becomes INVISIBLE.
				if(mPensizeSeekBar.getVisibility() == View.INVISIBLE)
				    mPensizeSeekBar.setVisibility(View.VISIBLE);
				else
					mPensizeSeekBar.setVisibility(View.INVISIBLE);
			}
		});
        
        
        mBackButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				InpaintActivity.this.finish();
			}
		});
        
        mSaveButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				// Without storage permission the save is deferred: the dialog records the pending
				// action, and onPermissionGranted later resumes at performSaveWithCheck.
				if(!PermissionManager.hasStoragePermission(InpaintActivity.this))
				{
					showStoragePermissionDialogForSave();
					return;
				}
				performSaveWithCheck();
				
			}
		});
        
        mPressDealButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				mPaintMatMaskDrawView.pressDealMat();
			}
		});
        
        mSelectPictureButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				// The extra tells the selection screen which caller opened it; the chosen path
				// comes back in onActivityResult.
				Intent intentGallery = new Intent(InpaintActivity.this, SelectOriginalPictruesActivity.class);
				intentGallery.putExtra("actvity_tag", "inpaint_activity");
        		startActivityForResult(intentGallery, LOAD_FROM_GALLERY);
			}
		});
        
        // 前几次打开时,弹出提示窗口
        int    times = KuaiquConfig.getInpaintOpenTime(this);
        // Shown while the stored counter is 3 or less and incremented each time, so starting from
        // 0 the notice appears on four openings (0, 1, 2, 3) and stops once the counter reaches 4.
        if (times <= 3)
        {
            times++;
            KuaiquConfig.setInpaintOpenTime(this, times);
            showDialog();
        }        
    }
    
    /**
     * Checks login, then VIP status, then a rule decoded from the user's rules string with the web
     * token; the first check that fails shows its own toast and returns false.
     */
    private boolean adjustUserRules()
    {
        if (!LoginUserManager.isLogin())
        {
            Toast.makeText(this, R.string.need_to_login, Toast.LENGTH_SHORT).show();
            return false;
        }
 
        if (!LoginUserManager.isVIP())
        {
            Toast.makeText(this, R.string.need_to_vip, Toast.LENGTH_SHORT).show();
            return false;
        }
 
        if (!RulesAccessManager.hasVipVideoWatermark(SecurityUtil.decrypt(LoginUserManager.getLogingUser().getRules(),
                                                                          LoginUserManager.getLogingUser().getWebToken())))
        {
            Toast.makeText(this, R.string.need_to_vip_rules, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }	
    
    /**
     * 显示存储权限说明对话框（用于保存单张图片到相册）
     */
    private void showStoragePermissionDialogForSave() {
        // The pending save is recorded before the explanation dialog appears, so the permission
        // callbacks know what to resume or clear.
        mPendingAction = ACTION_SAVE_BITMAP;
        mPendingSavePath = AllConstanceData.getNamePath(AllConstanceData.SavePathName);
        
        // Not cancelable, so the user must press a button; the cancel button clears the pending
        // state itself because no permission callback will follow.
        new AlertDialog.Builder(this)
                .setTitle(R.string.warm_info)
                .setMessage("保存图片需要访问您的存储空间，用于将处理后的图片保存到相册。请授权存储权限。")
                .setPositiveButton("授权存储权限", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        PermissionManager.requestStoragePermission(InpaintActivity.this, InpaintActivity.this);
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        mPendingAction = ACTION_NONE;
                        mPendingSavePath = null;
                        Toast.makeText(InpaintActivity.this, "未授权存储权限，无法保存图片", Toast.LENGTH_SHORT).show();
                    }
                })
                .setCancelable(false)
                .show();
    }
    
    /**
     * 执行保存操作（带次数检查）
     */
    private void performSaveWithCheck() {
        // While the stored count is below MAX_SAVE_VIDEO_COUNT the save runs and the count rises
        // by one. For example, with a maximum of 3 and a count of 2, the toast names use 3 and the
        // count becomes 3; after that a save needs the comment setting, or the comment dialog is
        // shown.
        if (KuaiquConfig.getInpaintSaveCount(this) < KuaiquConfig.MAX_SAVE_VIDEO_COUNT) {
            int count = KuaiquConfig.getInpaintSaveCount(this) + 1;
            Toast.makeText(this, "您有" + KuaiquConfig.MAX_SAVE_VIDEO_COUNT + "次去图片水印机会，这是第" + count + "次试用",
                    Toast.LENGTH_SHORT).show();
            saveBitmap(AllConstanceData.getNamePath(AllConstanceData.SavePathName));
            // The count rises as soon as the save thread starts, not when it finishes, so a failed
            // save still uses up a trial.
            KuaiquConfig.setInpaintSaveCount(this, KuaiquConfig.getInpaintSaveCount(this) + 1);
        } else {
            if (KuaiquConfig.getInpaintComment(this)) {
                saveBitmap(AllConstanceData.getNamePath(AllConstanceData.SavePathName));
            } else {
                showCommentDialog();
            }
        }
    }
    
    @Override
    public void onPermissionGranted(int requestCode) {
        // The storage request is the one this activity answers; the save resumes only if a save
        // was pending when the dialog asked for permission.
        if (requestCode == PermissionManager.REQUEST_CODE_STORAGE && mPendingAction == ACTION_SAVE_BITMAP) {
            // Cleared before resuming, so a second grant callback cannot start another save.
            mPendingAction = ACTION_NONE;
            performSaveWithCheck();
        }
    }
    
    @Override
    public void onPermissionDenied(int requestCode, List<String> deniedPermissions) {
        // Denial clears both pending fields and tells the user; onPermissionPermanentlyDenied
        // below clears them without a toast.
        if (requestCode == PermissionManager.REQUEST_CODE_STORAGE) {
            mPendingAction = ACTION_NONE;
            mPendingSavePath = null;
            Toast.makeText(this, "未授权存储权限，无法保存图片", Toast.LENGTH_SHORT).show();
        }
    }
    
    @Override
    public void onPermissionPermanentlyDenied(int requestCode, List<String> deniedPermissions) {
        if (requestCode == PermissionManager.REQUEST_CODE_STORAGE) {
            mPendingAction = ACTION_NONE;
            mPendingSavePath = null;
        }
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passes the raw result to PermissionManager, which answers through the PermissionCallback
        // methods above with this activity as the callback.
        PermissionManager.onRequestPermissionsResult(this, requestCode, permissions, grantResults, this);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {
    	super.onActivityResult(requestCode, resultCode , result);
    	// Accepts only LOAD_FROM_GALLERY results whose resultCode is the literal 1, which differs
    	// from RESULT_OK (-1).
    	if((result != null) && (requestCode == LOAD_FROM_GALLERY) && (resultCode == 1))
    	{   		
    		String path = result.getStringExtra("image_path");
    		if(path != null)
    		{
    			// The decoded file becomes the view's background, scaled and centered;
    			// BitmapFactory.decodeFile returns null when the file cannot be decoded.
    			mPaintMatMaskDrawView.setBackgroundBitmap(BitmapFactory.decodeFile(path), 
    					   AbstractDrawView.SHOW_TYPE.SCALE, AbstractDrawView.POSITION.CENTER_CENTER);
    		}
    	}
    }	
}
