/*
 * Restores a saved login when the menu opens and routes the menu buttons by login state. onCreate
 * binds the buttons and then calls initUserLogin, which reads the stored WeChat user JSON first
 * and turns to the stored system user JSON only if there is none. On the WeChat path it fills the
 * token fields of the WeixinUser singleton and starts a WXLoginThread. If
 * LoginUserManager.isUserValid accepts the user, that thread posts to mHandler, which on the main
 * thread reads the same stored JSON again to fill the profile, group and rules. The button
 * handlers check whether either singleton holds a web token, WeChat first.
 */
package com.syvolin.caijiandashi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.syvolin.manager.LoginUserManager;
import com.syvolin.model.SYWUser;
import com.syvolin.model.WeixinUser;
import com.syvolin.utils.MyPreferenceUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class MainMenuLoginActivity extends Activity {

    private Button userinfoButton;
    private Button alluserButton;
    private Button loginuserButton;
    private Button putongVipButton;
    private Button tongguanVipButton;
    private Button yinguanVipButton;
    /**
     * Tag handed to WXLoginThread; run checks the user's validity only when its tag equals this
     * value.
     */
    private final int YanZhengGuoQi = 2;

    /**
     * Created while the activity is constructed, so it handles messages on the main thread, where
     * fillWeixinUserData's toast can run; the message contents are ignored.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg){
            fillWeixinUserData();
        }
    };

    /**
     * Reads the stored JSON again instead of taking data from the thread. getString and getInt
     * throw JSONException on a missing key, so a missing key stops the fill part way, keeps the
     * setters already applied, skips updateUserRules and shows a toast.
     */
    private void fillWeixinUserData() {
        String weixinUserLocal = MyPreferenceUtil.getWeixinUserLocal(this);
        try {
            JSONObject object = new JSONObject(weixinUserLocal);
            WeixinUser user = WeixinUser.Instance();

            user.setNickName(object.getString("nickname"));
            user.setSex(object.getString("sex"));
            user.setLanguage(object.getString("language"));
            user.setCity(object.getString("city"));
            user.setProvince(object.getString("province"));
            user.setCountry(object.getString("county"));
            user.setHeadimgurl(object.getString("headimgurl"));
            user.setUnionid(object.getString("unionid"));
            user.setWebToken(object.getString("web_token"));
            user.setUserName(object.getString("username"));
            user.setGroupId(object.getInt("group_id"));
            user.setRules(object.getString("rules"));
            // Runs only after every field, including rules and group id, has been set without
            // error.
            LoginUserManager.updateUserRules(this);
        } catch (JSONException e) {
            Toast.makeText(this, "微信用户从本地获取数据登录失败.", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.syvolin.R.layout.activity_main2);
        userinfoButton = (Button)findViewById(com.syvolin.R.id.userinfo);
        alluserButton = (Button)findViewById(com.syvolin.R.id.no_register);
        loginuserButton = (Button)findViewById(com.syvolin.R.id.loginuser);
        putongVipButton = (Button)findViewById(com.syvolin.R.id.putong_vip);
        tongguanVipButton = (Button)findViewById(com.syvolin.R.id.tongguan_vip);
        yinguanVipButton = (Button)findViewById(com.syvolin.R.id.yinguan_vip);


        userinfoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainMenuLoginActivity.this, UserInfoActivity.class);
                // The WeChat token wins when both are set; with neither set, no "from" extra is
                // added.
                if (WeixinUser.Instance().getWebToken() != null) {
                    intent.putExtra("from", "wx_login");    //从微信登录的
                } else if (SYWUser.Instance().getWebToken() != null) {
                    intent.putExtra("from", "syw_login");   //从系统用户登录的
                }
                startActivity(intent);
            }
        });

        alluserButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainMenuLoginActivity.this, AllUserActivity.class);
                startActivity(intent);
            }
        });

        loginuserButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only when neither singleton has a web token does the button open the login
                // screen; a tap by a logged-in user does nothing.
                if (WeixinUser.Instance().getWebToken() != null) {
                } else if (SYWUser.Instance().getWebToken() != null) {
                } else {
                    startActivity(new Intent(MainMenuLoginActivity.this, LoginUserActivity.class));
                }
            }
        });

        putongVipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (WeixinUser.Instance().getWebToken() == null && SYWUser.Instance().getWebToken() == null) {
                    Toast.makeText(MainMenuLoginActivity.this, "请先登录,目前您不是vip!", Toast.LENGTH_SHORT).show();
                    return;
                }

                // Picks the WeChat user if it has a token, otherwise the system user, and opens
                // the VIP protocol only when that user's group id is 9; other groups get no
                // feedback.
                if (((WeixinUser.Instance().getWebToken() != null)?WeixinUser.Instance() : SYWUser.Instance()).getGroupId() == 9) {
                    Intent intent = new Intent(MainMenuLoginActivity.this, VipProtocolActivity.class);
                    startActivity(intent);
                }
            }
        });

        // The WeChat web token is set only later, in fillWeixinUserData, so taps made before the
        // handler fires see whatever token the singleton already held.
        initUserLogin();
    }

    /**
     * 尝试登录已保存用户
     */
    public void initUserLogin() {
        String weixinUserLocal = MyPreferenceUtil.getWeixinUserLocal(this);
        // A saved WeChat user takes precedence; the system user is looked at only when no WeChat
        // data is stored.
        if (weixinUserLocal != null) {
            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(weixinUserLocal);
                WeixinUser user = WeixinUser.Instance();
                user.setOpenId(jsonObject.getString("openid"));
                user.setAccess_token(jsonObject.getString("access_token"));
                user.setRefresh_token(jsonObject.getString("refresh_token"));
                user.setExpires_in(jsonObject.getLong("expires_in"));
                // Validation runs off the main thread; this method returns before the result is
                // known.
                new WXLoginThread(user, YanZhengGuoQi).start();
            } catch (JSONException e) {
                Toast.makeText(this,"微信登录失败", Toast.LENGTH_SHORT).show();
            }
        } else {
            // Reuses the same variable for the stored system user JSON.
            weixinUserLocal = MyPreferenceUtil.getSYWUserLocal(this);
            if (weixinUserLocal != null) {
                JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(weixinUserLocal);
                    SYWUser user = SYWUser.Instance();
                    user.setUserName(jsonObject.getString("username"));
                    user.setWebToken(jsonObject.getString("web_token"));
                    user.setRules(jsonObject.getString("rules"));
                    user.setGroupId(jsonObject.getInt("group_id"));
                    // The system user's rules are applied at once, with no validity check or
                    // thread.
                    LoginUserManager.updateUserRules(this);
                } catch (JSONException e) {
                    Toast.makeText(this,"系统用户登录失败", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Reports success only by sending an empty message to mHandler; when the user is rejected
     * nothing is shown and the profile is not filled.
     */
    private class WXLoginThread extends Thread {
        private WeixinUser user;
        private int tag;

        public WXLoginThread(WeixinUser user,int tag) {
            this.user = user;
            this.tag = tag;
        }

        @Override
        public void run() {
            if(tag == YanZhengGuoQi){
                if(LoginUserManager.isUserValid(user)){
                    mHandler.sendEmptyMessage(0);
                }
            }
        }
    }
}
