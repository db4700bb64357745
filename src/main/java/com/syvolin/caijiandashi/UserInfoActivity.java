/*
 * Shows the current account's profile and lets the user log out. The "from" extra picks the
 * source: "wx_login" fills the fields from WeixinUser, "syw_login" from SYWUser, and anything else
 * shows a not-logged-in message. Logout runs LoginUserManager.loginOut on a worker thread, which
 * posts BEGIN, then SUCCESS or FAIL, then END to mHandler. The handler runs these in that order on
 * the main thread. It shows a wait dialog, then either clears the stored user and finishes on
 * success or shows a toast on failure, and finally dismisses the dialog.
 */
package com.syvolin.caijiandashi;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.syvolin.manager.LoginUserManager;
import com.syvolin.model.GroupName;
import com.syvolin.model.SYWUser;
import com.syvolin.model.WeixinUser;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.ViewHolder;

public class UserInfoActivity extends Activity {
	/**
	 * Message codes sent from the logout thread to mHandler.
	 */
	private static final int BEGIN_LOGINOUT = 1;
	private static final int END_LOGINOUT = 2;
	private static final int SUCCESS_LOGOUT = 3;
	private static final int FAIL_LOGOUT = 4;

	private RelativeLayout bottomLayout;
	private ImageView titleImage;
	private TextView nameTextView;
	private TextView sexTextView;
	private TextView provinceTextView;
	private TextView cityTextView;
	private TextView countyTextView;
	private Button returnBackButton;
	private TextView unloginTextView;
	private ScrollView infoScrollView;
	private Button logoutButton;
	private TextView userGroupTextView;
	private DialogPlus dialog;
	private TextView sywUserInfoTextView;

	private String fromActivity = "";
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == BEGIN_LOGINOUT) {
				// A second tap's dialog replaces the first, which goes away rather than stay.
				if (dialog != null) {
					dialog.dismiss();
				}
				createDialog();
				dialog.show();
			} else if (msg.what == END_LOGINOUT) {
				// The same thread always queues BEGIN before END, so dialog is set by the time
				// this runs.
				dialog.dismiss();
			} else if (msg.what == SUCCESS_LOGOUT) {
				clearUserInfo();
				Toast.makeText(UserInfoActivity.this, "退出登录成功!", Toast.LENGTH_SHORT).show();
			} else if (msg.what == FAIL_LOGOUT) {
				Toast.makeText(UserInfoActivity.this, "退出登录失败!", Toast.LENGTH_LONG).show();
			}
		}
	};

	/**
	 * Builds a centered DialogPlus showing the logout wait layout and replaces the previous
	 * reference.
	 */
	private void createDialog() {
		dialog = DialogPlus.newDialog(UserInfoActivity.this)
				.setContentHolder(new ViewHolder(com.syvolin.R.layout.logout_wait_layout)).setGravity(Gravity.CENTER).create();
	}

	/**
	 * Only "wx_login" clears WeixinUser; any other source clears SYWUser, and then the screen
	 * finishes.
	 */
	private void clearUserInfo() {
		if (fromActivity.equalsIgnoreCase("wx_login")) {
			WeixinUser.Instance().clear(this);
		} else {
			SYWUser.Instance().clear(this);
		}

		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(com.syvolin.R.layout.activity_user_info);
		titleImage = (ImageView) findViewById(com.syvolin.R.id.titile_img);
		nameTextView = (TextView) findViewById(com.syvolin.R.id.name);
		sexTextView = (TextView) findViewById(com.syvolin.R.id.sex);
		countyTextView = (TextView) findViewById(com.syvolin.R.id.county);
		provinceTextView = (TextView) findViewById(com.syvolin.R.id.province);
		cityTextView = (TextView) findViewById(com.syvolin.R.id.city);
		unloginTextView = (TextView) findViewById(com.syvolin.R.id.unlogin);
		infoScrollView = (ScrollView) findViewById(com.syvolin.R.id.scrollInfo);
		sywUserInfoTextView = (TextView) findViewById(com.syvolin.R.id.sywuserinfo);
		bottomLayout = (RelativeLayout) findViewById(com.syvolin.R.id.bottom_layout);
		userGroupTextView = (TextView) findViewById(com.syvolin.R.id.user_group);
		returnBackButton = (Button) findViewById(com.syvolin.R.id.returnback);
		logoutButton = (Button) findViewById(com.syvolin.R.id.loginout);
		returnBackButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				finish();
			}
		});
		logoutButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				startLogoutThread();
			}
		});
		// The constant goes first in each comparison, so a missing extra falls through to the
		// not-logged-in branch.
		fromActivity = getIntent().getStringExtra("from");
		if ("wx_login".equalsIgnoreCase(fromActivity)) {
			logoutButton.setVisibility(View.VISIBLE);
			infoScrollView.setVisibility(View.VISIBLE);
			nameTextView.setText(WeixinUser.Instance().getNickname());
			sexTextView.setText(WeixinUser.Instance().getSex(false));
			countyTextView.setText(WeixinUser.Instance().getCountry());
			provinceTextView.setText(WeixinUser.Instance().getProvince());
			cityTextView.setText(WeixinUser.Instance().getCity());
			// A non-null password shows the bottom panel with the bound username and password;
			// otherwise the panel stays hidden.
			if (WeixinUser.Instance().getPassword() != null) {
				bottomLayout.setVisibility(View.VISIBLE);
				sywUserInfoTextView.setText("首次微信授权登录,请牢记绑定的系统用户(退出重新登录,不会显示下面内容)\n\n用户名:"
						+ WeixinUser.Instance().getUsername() +"\n密码:"+ WeixinUser.Instance().getPassword());
			} else {
				bottomLayout.setVisibility(View.GONE);
			}
			// The image loader is initialized with defaults before displayImage loads the avatar.
			ImageLoaderConfiguration config = ImageLoaderConfiguration.createDefault(UserInfoActivity.this);
			ImageLoader.getInstance().init(config);
			if (null != WeixinUser.Instance()) {
				// The group id is turned into a string key for maleGroupMap, so id 9 looks up "9".
				// Group 9 is shown in red and all others in black.
				userGroupTextView.setText(GroupName.maleGroupMap.get("" + WeixinUser.Instance().getGroupId()));
				userGroupTextView.setTextColor(0xffff0000);
				if (WeixinUser.Instance().getGroupId() == 9) {
					userGroupTextView.setTextColor(0xffff0000);
				} else {
					userGroupTextView.setTextColor(0xff000000);
				}
			}
			ImageLoader.getInstance().displayImage(WeixinUser.Instance().getHeadimgurl(), titleImage);
		} else if ("syw_login".equalsIgnoreCase(fromActivity)) {
			infoScrollView.setVisibility(View.VISIBLE);
			logoutButton.setVisibility(View.VISIBLE);
			// A syw_login account shows only the username; the other profile fields are left as
			// laid out.
			nameTextView.setText(SYWUser.Instance().getUsername());
			if (null != SYWUser.Instance()) {
				userGroupTextView.setText(GroupName.maleGroupMap.get("" + SYWUser.Instance().getGroupId()));
				if (SYWUser.Instance().getGroupId() == 9) {
					userGroupTextView.setTextColor(0xffff0000);
				} else {
					userGroupTextView.setTextColor(0xff000000);
				}
			}
		} else {
			// INVISIBLE hides the button and scroll view but keeps their space in the layout.
			logoutButton.setVisibility(View.INVISIBLE);
			infoScrollView.setVisibility(View.INVISIBLE);
			unloginTextView.setVisibility(View.VISIBLE);
			unloginTextView.setText("尚未登录,没有用户信息");
		}
	}

	/**
	 * Runs the logout request off the main thread and reports each stage through mHandler
	 * messages. The token comes from WeixinUser for "wx_login" and from SYWUser otherwise.
	 */
	public void startLogoutThread() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				mHandler.sendEmptyMessage(BEGIN_LOGINOUT);
				boolean success = LoginUserManager.loginOut(
						fromActivity.equalsIgnoreCase("wx_login") ? WeixinUser.Instance().getWebToken()
								: SYWUser.Instance().getWebToken());
				if (success == true) {
					mHandler.sendEmptyMessage(SUCCESS_LOGOUT);
				} else {
					mHandler.sendEmptyMessage(FAIL_LOGOUT);
				}
				// END is sent after the result, so the dialog is dismissed only after the outcome
				// has been handled.
				mHandler.sendEmptyMessage(END_LOGINOUT);
			}
		}).start();
	}
}
