/*
 * Runs a login screen offering username/password login or WeChat authorization, and both are gated
 * on an agreement checkbox whose state is persisted through KuaiquConfig. The password path salts
 * and encrypts the password into the SYWUser singleton. The WeChat path sends an authorization
 * request, and the returned code arrives either through rebackCode or through preferences checked
 * in onResume. Each network step runs on a WXLoginThread, which reports progress as message codes
 * to mHandler. The handler shows or dismisses a waiting dialog on the UI thread and finishes with
 * RESULT_OK plus a "from" extra.
 */
package com.syvolin.caijiandashi;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.syvolin.caijiandashi.wxapi.WXEntryActivity;
import com.syvolin.manager.LoginUserManager;
import com.syvolin.model.SYWUser;
import com.syvolin.model.WeixinUser;
import com.welvevia.kuaiqu.ad.MyCatchException;
import com.syvolin.utils.MyConstance;
import com.syvolin.utils.MyPreferenceUtil;
import com.syvolin.utils.SecurityUtil;
import com.welvevia.kuaiqu.utils.KuaiquConfig;
import com.welvevia.kuaiqu.utils.L;
import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.ViewHolder;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import net.sourceforge.simcpux.MD5;

/**
 * Implementing WeixinInterface lets WXEntryActivity hand the authorization code straight back
 * through rebackCode.
 */
public class LoginUserActivity extends MyCatchException implements WXEntryActivity.WeixinInterface{
	
	private EditText usernameEditText, passwordEditText;
	
	private Button returnBackButton;
	private Button weixinLoginButton, loginButton;
	private ImageButton selectedReadImageButton;
	private Button userProtocolButton, userSecretButton;
	
	/**
	 * Rebuilt by createDialog on most BEGIN_* messages and dismissed by the result messages, so
	 * each login attempt normally shows its own dialog instance.
	 */
	private DialogPlus dialog;
	
	private IWXAPI api;
	
	/**
	 * Compared against getWXAppSupportAPI; any lower reported level blocks WeChat login and shows
	 * that level in hex.
	 */
	private static final int TIMELINE_SUPPORTED_VERSION = 0x21020001;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		L.title_white(this);
		setContentView(R.layout.activity_login_user);
		
		usernameEditText = (EditText) findViewById(R.id.username);
		passwordEditText = (EditText) findViewById(R.id.password);
		selectedReadImageButton = (ImageButton) findViewById(R.id.selected_image_button);
		
		loginButton = (Button) findViewById(R.id.login);
		weixinLoginButton = (Button) findViewById(R.id.weixinlogin);
		returnBackButton = (Button) findViewById(R.id.returnback);
		userProtocolButton = (Button) findViewById(R.id.user_privacy);
		userSecretButton = (Button) findViewById(R.id.user_secret);

		// Back returns RESULT_CANCELED with an empty intent, so the caller can tell it apart from
		// a finished login.
		returnBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				LoginUserActivity.this.setResult(RESULT_CANCELED,intent);
				LoginUserActivity.this.finish();
			}
		});

		userSecretButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(LoginUserActivity.this, PersonalInfoListActivity.class);
				LoginUserActivity.this.startActivity(intent);
			}
		});
		userProtocolButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(LoginUserActivity.this, UserProtocolActivity.class);
				LoginUserActivity.this.startActivity(intent);
			}
		});
		
		// The icon is set from the persisted flag so the checkbox survives the activity being
		// recreated.
		if(!KuaiquConfig.getSelectedReadTag(LoginUserActivity.this)){
			selectedReadImageButton.setBackgroundResource(R.drawable.secret_unselected);
		}
		else{
			selectedReadImageButton.setBackgroundResource(R.drawable.secret_selected);
		}
		
		// Toggles the stored flag (1 or 0) together with the icon; both login buttons read this
		// stored flag on every click.
		selectedReadImageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				L.l("=====click===come===");
				if(!KuaiquConfig.getSelectedReadTag(LoginUserActivity.this)){
					selectedReadImageButton.setBackgroundResource(R.drawable.secret_selected);
					KuaiquConfig.setSelectedReadTag(LoginUserActivity.this, 1);
				}
				else{
					selectedReadImageButton.setBackgroundResource(R.drawable.secret_unselected);
					KuaiquConfig.setSelectedReadTag(LoginUserActivity.this, 0);
				}
			}
		});

		// The API object must be created and registered here because the WeChat button's listener
		// calls it.
		api = WXAPIFactory.createWXAPI(LoginUserActivity.this, "YOUR_WX_APP_ID", false);
		api.registerApp("YOUR_WX_APP_ID");
		
		loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(KuaiquConfig.getSelectedReadTag(LoginUserActivity.this)){
					String username = usernameEditText.getText().toString();
					String password = passwordEditText.getText().toString();
					if(username!=null&&password!=null){
						// The salt is the MD5 digest of the username, so the same password under
						// two usernames yields two different keys; only the encrypted key is
						// stored in SYWUser.
						String salt = MD5.getMessageDigest(username.getBytes());
						String key = SecurityUtil.encrypt(password, salt);
						
						SYWUser.Instance().setUserName(username).setPassword(key);
						// The login call runs off the UI thread; its outcome comes back only as
						// SYSTEM_USER_SUCCESS or SYSTEM_USER_FAIL messages.
						new WXLoginThread(SYWUser.Instance(), SYWLOGIN).start();
					}
				}else{
					Toast.makeText(LoginUserActivity.this,"先阅读勾选同意下面的协议！",Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		weixinLoginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(KuaiquConfig.getSelectedReadTag(LoginUserActivity.this)){ // 协议已勾选
					int wxSdkVersion = api.getWXAppSupportAPI();
		            if (wxSdkVersion >= TIMELINE_SUPPORTED_VERSION) {
		            	final SendAuth.Req req = new SendAuth.Req();
						req.scope = "snsapi_userinfo";
						req.state = "carjob_wx_login";
						
						// sendReq reports whether the request was handed to WeChat; only then is
						// the waiting dialog opened, and a false result shows nothing to the user.
						boolean Tag = api.sendReq(req);// 授权时
						L.l("============Tag:"+Tag);
						if(Tag){
							L.l("=======1=====Tag:"+Tag);
							sendHandlerMessage(BEGIN_WEIXIN);
						}
						else{
							L.l("======2======Tag:"+Tag);
						}
		            } else {
		    			Toast.makeText(LoginUserActivity.this, 
		        				"wxSdkVersion = " + Integer.toHexString(wxSdkVersion) + "\n微信版本过低不支持,请更新微信",Toast.LENGTH_LONG).show();
		            }
				}else{
					Toast.makeText(LoginUserActivity.this,"先阅读勾选同意下面的协议！",Toast.LENGTH_SHORT).show();
				}
				
			}
			
		});
		
		// Registering this activity lets the WeChat callback activity deliver the code to
		// rebackCode.
		WXEntryActivity.setWeixinInterface(this);
	}
	
	@Override
	public void onResume(){
		super.onResume();
		
		// Second route for the code: a success flag of 1 plus a stored code starts server
		// authorization. Both values are then reset to -1 and null so the same code is not
		// replayed on the next resume.
		if(MyPreferenceUtil.getWeixinSuccess(this) == 1 && (MyPreferenceUtil.getWeixinCode(this) != null)){
			L.l("======my code:"+MyPreferenceUtil.getWeixinCode(this));
			new WXLoginThread(MyConstance.WEB_ACCESS_URL+"code="+MyPreferenceUtil.getWeixinCode(this)+"&mt_id="+MyConstance.MT_ID, FirstShouQuan).start();
			
			MyPreferenceUtil.setWexinSuccess(this, -1); // 注意再次初始化
			MyPreferenceUtil.setWexinCode(this, null);
		}
	}

	/**
	 * Thread tags chosen by the constructor caller; run compares them with == to pick the job.
	 */
	private int FirstShouQuan = 1;
	private int YanZhengGuoQi = 2;
	private int SYWLOGIN = 3;
	/**
	 * Each constructor fills only the field its tag needs, such as the URL for FirstShouQuan or
	 * the SYWUser for SYWLOGIN. A tag matching none of the three branches makes run do nothing.
	 */
	private class WXLoginThread extends Thread{
		private String url;
		private WeixinUser user;
		private SYWUser sywUser;
		private int tag;
		public WXLoginThread(String url, int tag){
			this.url = url;
			this.tag = tag;
		}
		
		public WXLoginThread(WeixinUser user, int tag){
			this.user = user;
			this.tag = tag;
		}
		
		public WXLoginThread(SYWUser user, int tag){
			this.sywUser = user;
			this.tag = tag;
		}
		
		@Override
		public void run(){
			if(tag == FirstShouQuan){
				// Posted first so the dialog text updates before the blocking server call starts.
				sendHandlerMessage(BEGIN_SERVER);
				weixinShouQuan(this.url);
			}else if(tag == YanZhengGuoQi){
				if(LoginUserManager.isUserValid(this.user)){
					sendHandlerMessage(VALIDATE_TOKEN_SUCCESS);
				}else{
					sendHandlerMessage(VALIDATE_TOKEN_FAIL);
				}
			}else if(tag == SYWLOGIN){
				sendHandlerMessage(BEGIN_WEB); // begin log in
				systemUserLogin(sywUser);
			}
		}
		
		/**
		 * The success message is queued before the user string is saved, and both happen on this
		 * worker thread.
		 */
		private void systemUserLogin(SYWUser user){
			if(LoginUserManager.sywLogin(user)){
				sendHandlerMessage(SYSTEM_USER_SUCCESS);
				MyPreferenceUtil.setSYWUserLocal(LoginUserActivity.this, SYWUser.Instance().toString());
			}else{
				sendHandlerMessage(SYSTEM_USER_FAIL);
			}
		}
		
		/**
		 * The URL carries the WeChat code and mt_id. On success, the WeixinUser singleton filled
		 * by firstGetUserInfo is saved locally and then pushed to the server.
		 */
		private void weixinShouQuan(String url){
			if(LoginUserManager.firstGetUserInfo(url)){
				sendHandlerMessage(AUTH_SUCCESS);
				MyPreferenceUtil.setWeixinUserLocal(LoginUserActivity.this, WeixinUser.Instance().toString());
				LoginUserManager.updateWeixinUserToServer(WeixinUser.Instance());
			}else{
				sendHandlerMessage(AUTH_FAIL);
			}
		}
	}

	/**
	 * Handler message codes. They live apart from the thread tags above, so equal values such as 3
	 * never collide.
	 */
	private static final int AUTH_FAIL = 9;
	private static final int AUTH_SUCCESS = 10;
	private static final int BEGIN_SERVER = 11;
	private static final int BEGIN_WEB = 6;
	private static final int END_WEB = 5;
	private static final int SYSTEM_USER_SUCCESS = 4;
	private static final int SYSTEM_USER_FAIL = 3;
	private static final int BEGIN_WEIXIN = 2; // 开始走微信登陆
	private static final int VALIDATE_TOKEN_FAIL = 7;
	private static final int VALIDATE_TOKEN_SUCCESS = 8;
	/**
	 * Created while the activity is constructed on the main thread, so handleMessage runs there.
	 * That is why worker threads post here instead of touching views.
	 */
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message message){
			if(message.what == AUTH_SUCCESS){
				dialog.dismiss();
				finishLoginUserActivity("wx_login");		
				Toast.makeText(LoginUserActivity.this, WeixinUser.Instance().getNickname() + "授权成功登录!", Toast.LENGTH_SHORT).show();
			}else if(message.what == AUTH_FAIL){
				dialog.dismiss();
				Toast.makeText(LoginUserActivity.this, "授权登录失败!", Toast.LENGTH_SHORT).show();
			}else if(message.what == VALIDATE_TOKEN_SUCCESS){
				finishLoginUserActivity("wx_login");
			}else if(message.what == VALIDATE_TOKEN_FAIL){
				Toast.makeText(LoginUserActivity.this, WeixinUser.Instance().getNickname() + "验证刷新认证登录失败,重新授权...", Toast.LENGTH_SHORT).show();	
			}else if(message.what == BEGIN_WEIXIN){
				// A fresh dialog is created for each WeChat attempt.
				createDialog();
				((TextView) dialog.findViewById(R.id.info)).setText("启动微信授权中...");
				dialog.show();
			}else if(message.what == BEGIN_SERVER){
				// When the code came through onResume, no dialog exists yet, so one is created.
				// After BEGIN_WEIXIN, the existing dialog is only relabelled.
				if(dialog==null){
					createDialog();
					((TextView) dialog.findViewById(R.id.info)).setText("微信用户连接服务器中...");
					dialog.show();
				}else{
					((TextView) dialog.findViewById(R.id.info)).setText("微信用户连接服务器中...");
				}
			}else if(message.what == BEGIN_WEB){
				createDialog();
				((TextView) dialog.findViewById(R.id.info)).setText("系统用户登录中...");
				dialog.show(); // 开始用户登录
			}else if(message.what == END_WEB){
				dialog.dismiss();
			}else if(message.what == SYSTEM_USER_SUCCESS){
				dialog.dismiss();
				Toast.makeText(LoginUserActivity.this, SYWUser.Instance().getUsername()+" 系统用户成功登录中!", Toast.LENGTH_SHORT).show();
				finishLoginUserActivity("syw_login");
			}else if(message.what == SYSTEM_USER_FAIL){
				dialog.dismiss();
				Toast.makeText(LoginUserActivity.this, "系统用户登录失败!", Toast.LENGTH_SHORT).show();
			}
		}
	};
	
	/**
	 * Builds a centered dialog from logout_wait_layout; callers set its info TextView text before
	 * or after showing it.
	 */
	private void createDialog(){
		dialog = DialogPlus.newDialog(LoginUserActivity.this)
				.setContentHolder(new ViewHolder(R.layout.logout_wait_layout))
				.setGravity(Gravity.CENTER)
				.create();
	}
	
	/**
	 * The "from" extra ("wx_login" or "syw_login") tells the caller which login path succeeded.
	 */
	private void finishLoginUserActivity(String from){
		Intent intent = new Intent();
		int result = RESULT_OK;
		intent.putExtra("from", from);
		LoginUserActivity.this.setResult(result,intent);
		LoginUserActivity.this.finish();
	}
	
	/**
	 * A new Message is built per call and queued to the main-thread handler, so it is safe to call
	 * from worker threads.
	 */
	private void sendHandlerMessage(int channel){
		Message message = new Message();
		message.what = channel;
		mHandler.sendMessage(message);
	}
	
	@Override
	public void rebackCode(String state, String code) {
		L.l("======begin===reback===" + code);
		new WXLoginThread(MyConstance.WEB_ACCESS_URL+"code="+code+"&mt_id="+MyConstance.MT_ID, FirstShouQuan).start();
	}

}
