/*
 * Tracks the login state of two singleton accounts, a WeixinUser and an SYWUser, and talks to the
 * account server through MyHttpHelper. A non-null web token on either singleton marks a login, and
 * the WeixinUser wins when both are set. Server replies are JSON with a numeric status. The login
 * methods copy token, group id and rules from successful replies into the singletons, and
 * updateUserRules refreshes these in the background and saves them through MyPreferenceUtil. It
 * also fetches and parses the VIP user list.
 */
package com.syvolin.manager;

import android.content.Context;

import com.syvolin.https.MyHttpHelper;
import com.syvolin.https.MyWeixinHtppUtil;
import com.syvolin.model.SYWUser;
import com.syvolin.model.VipUser;
import com.syvolin.model.WeixinUser;
import com.welvevia.kuaiqu.utils.L;
import com.syvolin.utils.MyConstance;
import com.syvolin.utils.MyPreferenceUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginUserManager {


    /*用户是否登录（微信登录和系统登录*/
    public static boolean isLogin() {
        if (WeixinUser.Instance().getWebToken() != null || SYWUser.Instance().getWebToken() != null) {
            return true;
        }
        return false;
    }

    /*是否是VIP*/
    public static boolean isVIP() {
        // Group id 9 on either singleton counts, checked apart from which user is logged in.
        if (WeixinUser.Instance().getGroupId() == 9 || SYWUser.Instance().getGroupId() == 9) {
            return true;
        }
        return false;
    }

    /*登录的用户*/
    public static SYWUser getLogingUser() {
        if (WeixinUser.Instance().getWebToken() != null) {
            // Returning WeixinUser.Instance() as an SYWUser means WeixinUser extends SYWUser, so
            // callers get one type for both login paths.
            return WeixinUser.Instance();
        } else if (SYWUser.Instance().getWebToken() != null) {
            return SYWUser.Instance();
        } else {
            return null;
        }
    }

    /*更新用户信息*/
    public static String updateUserInfo(String username, String webToken) {
        return updateUserGroupRules(username, webToken);
    }

    public static void updateUserRules(final Context context) {
        // Runs the network call on a new thread. The in-memory fields are updated before toString
        // is saved, so the stored copy carries the new group id and rules. With no web token on
        // either singleton, nothing happens.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (WeixinUser.Instance().getWebToken() != null) {
                    String value = updateUserGroupRules(WeixinUser.Instance().getUsername(), WeixinUser.Instance().getWebToken());
                    updateInfoNow(WeixinUser.Instance(), value);
                    MyPreferenceUtil.setWeixinUserLocal(context, WeixinUser.Instance().toString());
                } else if (SYWUser.Instance().getWebToken() != null) {
                    String value = updateUserGroupRules(SYWUser.Instance().getUsername(), SYWUser.Instance().getWebToken());
                    updateInfoNow(SYWUser.Instance(), value);
                    MyPreferenceUtil.setSYWUserLocal(context, SYWUser.Instance().toString());
                }
            }
        }).start();
    }

    /**
     * Changes the user only when status is 1, group_id is above 0 and rules is present. For
     * example {"status":1,"group_id":9,"rules":"r"} sets both fields, while group_id 0 leaves them
     * untouched. A failed request gives an empty string, which fails JSON parsing and is only
     * logged.
     */
    public static void updateInfoNow(SYWUser user, String value) {
        if (value != null) {
            try {
                JSONObject json = new JSONObject(value);
                int ret = json.getInt("status");
                if (ret == 1) {
                    int groupId = json.getInt("group_id");
                    String rules = json.getString("rules");
                    if (groupId > 0 && rules != null) {
                        user.setGroupId(groupId);
                        user.setRules(rules);
                    }
                }
            } catch (JSONException e) {
                L.l("====json==e:" + e.toString());
            }
        }
    }

    /*从服务端更新用户信息*/
    public static String updateUserGroupRules(String username, String webToken) {
        // Returns the raw reply, or an empty string when the request fails.
        return MyHttpHelper.sendPost(MyConstance.SYSTEMUSER_UPDATE_INFO_URL, "username=" + encodeParam(username) + "&web_token=" + encodeParam(webToken));
    }

    /**
     * String.valueOf turns null into the text 'null', so a missing value is sent as that word.
     * UTF-8 is a charset every Java platform must support, so the raw-text fallback is not
     * reached.
     */
    private static String encodeParam(Object value) {
        String text = String.valueOf(value);
        try {
            return URLEncoder.encode(text, "utf-8");
        } catch (UnsupportedEncodingException e) {
            return text;
        }
    }

    public static boolean sywLogin(SYWUser mSYWUser) {
        return loginWebApi(MyConstance.SYSTEMUSER_LOGIN_URL, mSYWUser.getUsername(), mSYWUser.getPassword());
    }

    /*退出登陆*/
    public static boolean loginOut(String web_token) {
        return loginOutApi(MyConstance.SYSTEMUSER_LOGOUT_URL, web_token);
    }

    /*weixin用户是否有效*/
    public static boolean isUserValid(WeixinUser mUser) {
        if (mUser == null) return false;
        // When isAccessTokenIsInvalid reports false, the result is whatever isRefreshAccessToken
        // returns. When it reports true, the user counts as valid with no refresh.
        if (!MyWeixinHtppUtil.isAccessTokenIsInvalid(mUser.getAccess_token(), mUser.getOpenid())) { //微信通行证access_token
            return MyWeixinHtppUtil.isRefreshAccessToken(mUser.getOpenid(), mUser.getRefresh_token());//更新微信access_token
        }
        return true;
    }

    /*退出登陆*/
    public static boolean loginOutApi(String url, String web_token) {
        // sendGet adds no separator, so the token text is appended directly after url.
        String mReturnString = MyHttpHelper.sendGet(url, "web_token=" + encodeParam(web_token));
        if (mReturnString != "") {
            JSONObject json = null;
            try {
                json = new JSONObject(mReturnString);
                int ret = json.getInt("status");
                // Any status of 0 or more is accepted; a reply that is not JSON or lacks status
                // gives false.
                if (ret >= 0) {
                    return true;
                } else {
                    return false;
                }
            } catch (JSONException e) {
                return false;
            }

        }
        return false;
    }

    /*微信用户更新到服务端*/
    public static boolean updateWeixinUserToServer(WeixinUser mWeixinUser) {
        String url = MyConstance.UPDATE_WEIXIN_USER_TO_SERVER_URL;
        // Nine fields go out as one URL-encoded form body; the country value is sent under the key
        // county.
        String sb = "openid=" + encodeParam(mWeixinUser.getOpenid()) + "&nickname=" + encodeParam(mWeixinUser.getNickname())
                + "&sex=" + encodeParam(mWeixinUser.getSex(true)) + "&language="
                + encodeParam(mWeixinUser.getLanguage()) + "&city="
                + encodeParam(mWeixinUser.getCity()) + "&province="
                + encodeParam(mWeixinUser.getProvince()) + "&county=" + encodeParam(mWeixinUser
                .getCountry()) + "&headimgurl="
                + encodeParam(mWeixinUser.getHeadimgurl())
                + "&unionid=" + encodeParam(mWeixinUser.getUnionid());
        try {
            // As at login and logout, a status below 0 is a refusal; no answer is a failure.
            return new JSONObject(MyHttpHelper.sendPost(url, sb)).getInt("status") >= 0;
        } catch (Exception e) {
            return false;
        }

    }

    /*登录，返回是否成功*/
    public static boolean loginWebApi(String url, String user, String pwd) {
        String mReturnString = "";
        try {
            // The password is encoded with URLEncoder directly rather than through encodeParam.
            // The checked encoding exception is logged here, and the empty reply then leads to
            // false.
            mReturnString = MyHttpHelper.sendPost(url, "username=" + encodeParam(user) + "&password="
                    + URLEncoder.encode(pwd, "utf-8"));
        } catch (UnsupportedEncodingException e) {
            L.l(e.toString());
        }
        if (mReturnString != "") {
            JSONObject json = null;
            try {
                json = new JSONObject(mReturnString);
                int ret = json.getInt("status");
                if (ret >= 0) {// 系统用户登陆成功
                    // A status of 0 or more logs the system user in: web_token, group_id and rules
                    // go into the SYWUser singleton. After that, isLogin and getLogingUser see it
                    // unless a WeixinUser token is also set.
                    String web_token = json.getString("web_token"); // 记录web_token
                    SYWUser.Instance().setWebToken(web_token);// 记录web_token，用作url认证，以及用含户服务
                    int groupId = json.getInt("group_id"); // 记录组id
                    SYWUser.Instance().setGroupId(groupId);
                    String rules = json.getString("rules"); // 记录rules
                    SYWUser.Instance().setRules(rules);
                    return true;
                } else {
                    if (ret == -2) {
                        String msg = json.getString("data");// 用户名不存在
                    }
                    return false;
                }
            } catch (JSONException e) {
                L.l(e.toString());
                return false;
            }
        }
        return false;
    }

    /*第一次请求使用的Weixin用户信息存储*/
    public static boolean firstGetUserInfo(String url) {
        L.l("========server url:" + url);
        // Fetches the URL as given, with no parameters added.
        String result = MyHttpHelper.sendGet(url); // 获取微信access_token等信息
        L.l("====result:" + result);
        JSONObject json = null;
        try {
            json = new JSONObject(result);
            // 微信授权access_token
            String access_token = json.getString("access_token");
            // 微信授权开放id
            String openid = json.getString("openid");
            // 微信授权更新
            String refresh_token = json.getString("refresh_token");
            // access_token有效期
            long expires_in = json.getLong("expires_in");
            // 记录user基本信息
            WeixinUser mWeixinUser = WeixinUser.Instance();
            // 0:微信信息，1:公众号关联信息、登陆成功，2.公众号关联信息、登陆失败
            int ret = json.getInt("status");
            // Status 1 and 2 both carry a server account, so web token, username, group id and
            // rules are stored; only status 1 also carries a password. With status 0, only the
            // WeChat tokens below are stored.
            if (ret == 1 || ret == 2) { // 有微信关注公众号信息,公众号关联登陆处理
                // 微信通行证的web_token
                String web_token = json.getString("web_token");
                mWeixinUser.setWebToken(web_token);// 记录web_token，用作url认证，以及用含户服务
                // 管理系统中用户名
                String username = json.getString("username");
                // 管理系统中 用户组id
                int group_id = json.getInt("group_id");
                // 管理系统中 用户权限字符串
                String rules = json.getString("rules");

                mWeixinUser.setUserName(username);
                if (ret == 1) {
                    // 管理系统中密码
                    String password = json.getString("password");
                    mWeixinUser.setPassword(password);
                }

                mWeixinUser.setGroupId(group_id);
                mWeixinUser.setRules(rules);
                mWeixinUser.setWebToken(web_token);
            }
            mWeixinUser.setAccess_token(access_token);
            mWeixinUser.setOpenId(openid);
            mWeixinUser.setRefresh_token(refresh_token);
            mWeixinUser.setExpires_in(expires_in);
            // 获取用户详细信息
            if (!MyWeixinHtppUtil.getUserInfo(access_token, expires_in, openid)) {
                return false;
            } else {
                return true;
            }
        } catch (JSONException e) {
            L.l(e.toString());
            return false;
        }
    }

    /*获取vip组的信息*/
    public static ArrayList<VipUser> getBefore100VIP() {
        // Sends an empty POST body; a failed request returns an empty string, which the parser
        // turns into an empty list.
        String response = MyHttpHelper.sendPost(MyConstance.GET_BEFORE_100_VIP, "");
        return parserVipUserResult(response);

    }

    /*解析vip信息*/
    private static ArrayList<VipUser> parserVipUserResult(String response) {
        // Never returns null. The data field is read as a string and parsed again as a JSON array.
        // Each entry needs end_time, username, nickname and headimgurl. The first entry missing
        // one throws and stops the loop, so three good entries followed by a bad one give three
        // users.
        ArrayList<VipUser> vipUsers = new ArrayList<VipUser>();
        if (response != null) {
            try {
                JSONObject json = new JSONObject(response);
                int status = json.getInt("return_code");
                if (status == 1) {
                    String data = json.getString("data");
                    if (data != null) {
                        JSONArray array = new JSONArray(data);
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject object = array.getJSONObject(i);
                            int end_time = object.getInt("end_time");
                            String username = object.getString("username");
                            String nickname = object.getString("nickname");
                            String headImgUrl = object.getString("headimgurl");
                            VipUser user = new VipUser(end_time, username, nickname, headImgUrl);
                            vipUsers.add(user);
                        }
                    }
                }

            } catch (JSONException e) {
                L.l("=========json exception:" + e.toString());
            }
        }
        return vipUsers;
    }

}
