/*
 * Drives the account screens with Robolectric: tests build activities, click their views and
 * follow the intents they start, while the shared test server answers the network calls. setUp
 * clears both user singletons and their stored records before every test, so no login carries
 * over. until waits for work the screens finish later, and toast idles the main looper before
 * reading the latest toast.
 */
package com.syvolin.caijiandashi;

import static org.junit.Assert.*;
import static com.syvolin.caijiandashi.VideoTest.until;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.syvolin.caijiandashi.wxapi.WXEntryActivity;
import com.syvolin.goods.Goods;
import com.syvolin.manager.PostUnpayOrderManager;
import com.syvolin.model.SYWUser;
import com.syvolin.model.VipUser;
import com.syvolin.model.WeixinUser;
import com.syvolin.server.StandInServer;
import com.syvolin.utils.MyPreferenceUtil;
import com.tencent.mm.sdk.modelbase.BaseResp;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;


/** The "me" screen, login, user info and logout, and the order calls, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	private StandInServer server;
	private Context app;
	private SYWUser syw;
	private WeixinUser wx;

	@Before
	public void setUp() throws Exception {
		server = TestServer.get();
		app = RuntimeEnvironment.getApplication();
		syw = SYWUser.Instance();
		wx = WeixinUser.Instance();
		// The singletons outlive each activity and test, so without clearing them a token left by
		// one test would start the next logged in.
		syw.clear(app);
		wx.clear(app);
		WXEntryActivity.setWeixinInterface(null);
	}

	/** Starts the screen that the activity asked for, with the intent it made. */
	static <T extends Activity> T open(Activity from, Class<T> expected) {
		// Takes the next started intent, asserts its target class and builds the activity from
		// that very intent, so extras the screen passed along reach it.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(expected, intent).setup().get();
	}

	static String started(Activity from) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		// Returns null when nothing was started, which tests use to assert a click opened no
		// screen.
		return intent == null ? null : intent.getComponent().getClassName();
	}

	static MainMenuLoginActivity me() {
		MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
		menu.findViewById(R.id.me).performClick();
		return open(menu, MainMenuLoginActivity.class);
	}

	static UserInfoActivity userInfo() {
		MainMenuLoginActivity me = me();
		me.findViewById(R.id.userinfo).performClick();
		return open(me, UserInfoActivity.class);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static String toast() {
		// Idling first lets a toast posted through the main looper appear before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowToast.getTextOfLatestToast();
	}

	private static void login(LoginUserActivity login, String user, String password) {
		((EditText) login.findViewById(R.id.username)).setText(user);
		((EditText) login.findViewById(R.id.password)).setText(password);
		login.findViewById(R.id.login).performClick();
	}

	private static LoginUserActivity loginScreen() {
		return Robolectric.buildActivity(LoginUserActivity.class).setup().get();
	}

	private void systemLogin(String user) throws Exception {
		server.addUser(user, "pw");
		LoginUserActivity login = loginScreen();
		// Ticks the agreement box first; without it the login is refused with a toast, as the
		// first test shows.
		login.findViewById(R.id.selected_image_button).performClick();
		login(login, user, "pw");
		until(login::isFinishing);
	}

	/** WeChat hands its answer to WXEntryActivity, as the WeChat app does after the user agrees. */
	private void weixinAnswers(String openid, String nickname) {
		// The server issues a code carrying this openid and profile, so the callback's login
		// yields this user.
		String code = server.issueWeixinCode(openid, nickname, "1", "广东", "深圳");
		// Delivers an error code of 0, the issued code and a fixed state as the callback's extras.
		Robolectric.buildActivity(WXEntryActivity.class, new Intent(app, WXEntryActivity.class)
				.putExtra(BaseResp.EXTRA_ERRCODE, 0).putExtra(BaseResp.EXTRA_CODE, code)
				.putExtra(BaseResp.EXTRA_STATE, "carjob_wx_login")).setup();
	}

	@Test
	public void systemUserLogsInShowsInfoAndLogsOut() throws Exception {
		server.addUser("zhang", "secret1");
		MainMenuLoginActivity me = me();
		me.findViewById(R.id.loginuser).performClick();
		LoginUserActivity login = open(me, LoginUserActivity.class);
		login.findViewById(R.id.user_privacy).performClick();
		assertEquals(UserProtocolActivity.class.getName(), started(login));
		login.findViewById(R.id.user_secret).performClick();
		assertEquals(PersonalInfoListActivity.class.getName(), started(login));
		login(login, "zhang", "secret1");
		assertEquals("先阅读勾选同意下面的协议！", toast());
		login.findViewById(R.id.selected_image_button).performClick();
		login(login, "zhang", "wrong");
		// The wrong password fails later, so the toast is polled rather than read once, and the
		// screen must stay open.
		until(() -> "系统用户登录失败!".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(login.isFinishing());
		login(login, "zhang", "secret1");
		until(login::isFinishing);
		assertEquals("syw_login", shadowOf(login).getResultIntent().getStringExtra("from"));
		// The token in memory must match the stored JSON record, which is what a later start
		// restores from.
		assertEquals(syw.getWebToken(), new JSONObject(MyPreferenceUtil.getSYWUserLocal(app)).getString("web_token"));

		me.findViewById(R.id.loginuser).performClick();
		assertNull("logged in: no login screen", started(me));
		UserInfoActivity info = userInfo();
		assertEquals("zhang", text(info, R.id.name));
		assertEquals("普通用户", text(info, R.id.user_group));
		info.findViewById(R.id.loginout).performClick();
		until(info::isFinishing);
		assertEquals("退出登录成功!", toast());
		assertNull(syw.getWebToken());
		assertNull(MyPreferenceUtil.getSYWUserLocal(app));
	}

	@Test
	public void logoutRefusedByTheServerKeepsTheUser() throws Exception {
		// A token the server never issued makes logout fail, so the user stays as set.
		syw.setUserName("li").setWebToken("not-issued");
		UserInfoActivity info = userInfo();
		info.findViewById(R.id.loginout).performClick();
		until(() -> "退出登录失败!".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(info.isFinishing());
		assertEquals("not-issued", syw.getWebToken());

		// Without a token the info screen shows its not-logged-in text and hides the logout
		// button.
		syw.setWebToken(null);
		Activity nobody = userInfo();
		assertEquals("尚未登录,没有用户信息", text(nobody, R.id.unlogin));
		assertEquals(View.INVISIBLE, nobody.findViewById(R.id.loginout).getVisibility());
	}

	@Test
	public void weixinSignInThroughTheCallback() throws Exception {
		MainMenuLoginActivity me = me();
		me.findViewById(R.id.loginuser).performClick();
		LoginUserActivity login = open(me, LoginUserActivity.class);
		login.findViewById(R.id.selected_image_button).performClick();
		login.findViewById(R.id.weixinlogin).performClick();
		// The SDK version reads 0 here, so the button only toasts; the login then goes through
		// weixinAnswers alone.
		assertEquals("wxSdkVersion = 0\n微信版本过低不支持,请更新微信", toast());

		weixinAnswers("oWx123456789", "小明");
		until(login::isFinishing);
		assertEquals("wx_login", shadowOf(login).getResultIntent().getStringExtra("from"));
		assertEquals("小明授权成功登录!", toast());
		// The code goes straight to the open login screen and is not kept in preferences, while
		// the profile record is stored.
		assertNull("handed on, not stored", MyPreferenceUtil.getWeixinCode(app));
		assertEquals("深圳", new JSONObject(MyPreferenceUtil.getWeixinUserLocal(app)).getString("city"));

		UserInfoActivity info = userInfo();
		assertEquals("小明", text(info, R.id.name));
		assertEquals("男", text(info, R.id.sex));
		assertEquals("广东", text(info, R.id.province));
		assertTrue(text(info, R.id.sywuserinfo).contains("用户名:wx_oWx123456789"));
		ImageView head = info.findViewById(R.id.titile_img);
		until(() -> head.getDrawable() instanceof BitmapDrawable); // the head image the server serves
	}

	@Test
	public void weixinCodeArrivingBeforeTheLoginScreenIsStoredForIt() throws Exception {
		// With no login screen open the callback stores the code and a success flag of 1; the
		// login screen built next uses them, logs in and clears the code.
		weixinAnswers("oWxStored9876", "小红");
		assertEquals(1, MyPreferenceUtil.getWeixinSuccess(app));
		LoginUserActivity login = loginScreen();
		until(login::isFinishing);
		assertEquals("wx_login", shadowOf(login).getResultIntent().getStringExtra("from"));
		assertEquals("小红", wx.getNickname());
		assertNull(MyPreferenceUtil.getWeixinCode(app));
	}

	@Test
	public void meRestoresTheWeixinRecordRefreshingAnExpiredToken() throws Exception {
		LoginUserActivity login = loginScreen();
		weixinAnswers("oWxRestore4321", "老王");
		until(login::isFinishing);
		// Stores the record back with an unusable access token and drops the session, so opening
		// me must restore the user from the record and fetch a new token.
		JSONObject record = new JSONObject(MyPreferenceUtil.getWeixinUserLocal(app)).put("access_token", "expired");
		String webToken = wx.getWebToken();
		wx.clear(app);
		MyPreferenceUtil.setWeixinUserLocal(app, record.toString());

		me();
		until(() -> wx.getWebToken() != null);
		assertEquals(webToken, wx.getWebToken());
		assertEquals("老王", wx.getNickname());
		assertNotEquals("expired", wx.getAccess_token());
		// the refreshed token is what is stored next
		until(() -> MyPreferenceUtil.getWeixinUserLocal(app).contains(wx.getAccess_token()));
	}

	@Test
	public void meRestoresTheSystemUserRecordEachTime() throws Exception {
		systemLogin("wu");
		// The trailing space keeps the record parsing the same while differing as a string, so a
		// rewrite by the app can be told apart.
		String record = MyPreferenceUtil.getSYWUserLocal(app) + " ";
		syw.clear(app);
		MyPreferenceUtil.setSYWUserLocal(app, record);
		me();
		assertEquals("wu", syw.getUsername());
		// the rules update stores the record anew
		until(() -> !record.equals(MyPreferenceUtil.getSYWUserLocal(app)) || MyPreferenceUtil.getWeixinUserLocal(app) != null);
		assertNull(MyPreferenceUtil.getWeixinUserLocal(app));
		// A record without the user fields fails restoration with a toast, as does a Weixin record
		// holding only a numeric openid.
		MyPreferenceUtil.setSYWUserLocal(app, "{}");
		me();
		assertEquals("系统用户登录失败", toast());
		MyPreferenceUtil.setWeixinUserLocal(app, "{\"openid\":1}");
		me();
		assertEquals("微信登录失败", toast());
	}

	@Test
	public void ordinaryVipOpensItsAgreementForGroupNineOnly() {
		MainMenuLoginActivity me = me();
		// Three cases: not logged in gives a toast, logged in outside group 9 starts nothing, and
		// group 9 opens the agreement screen.
		me.findViewById(R.id.putong_vip).performClick();
		assertEquals("请先登录,目前您不是vip!", toast());
		syw.setWebToken("t");
		me.findViewById(R.id.putong_vip).performClick();
		assertNull(started(me));
		syw.setGroupId(9);
		me.findViewById(R.id.putong_vip).performClick();
		assertEquals(VipProtocolActivity.class.getName(), started(me));
	}

	@Test
	public void vipListShowsTheServersUsersWithHeadImages() throws Exception {
		server.addUser("zhao", "pw");
		MainMenuLoginActivity me = me();
		me.findViewById(R.id.no_register).performClick();
		ListView list = open(me, AllUserActivity.class).findViewById(R.id.all_user_list);
		// The list fills later; the loop then searches for the added user, since other users may
		// come before it.
		until(() -> list.getAdapter().getCount() > 0);
		int row = 0;
		while (!((VipUser) list.getAdapter().getItem(row)).getUsername().equals("zhao")) {
			row++;
		}
		View view = list.getAdapter().getView(row, null, list);
		assertEquals("zhao", ((TextView) view.findViewById(R.id.all_user_nickname)).getText().toString());
		ImageView head = view.findViewById(R.id.all_user_head);
		until(() -> head.getDrawable() instanceof BitmapDrawable);
	}

	@Test
	public void orderIsPostedAndCancelled() throws Exception {
		systemLogin("qian");
		// Posts an unpaid order through the manager with no screen involved and reads the order id
		// from the JSON reply.
		JSONObject order = new JSONObject(PostUnpayOrderManager.PostGoodsBySYW(new Goods(1, "普通VIP", 1800), syw, "weixin"));
		int id = order.getInt("order_id");
		// Cancelling needs the owner's token: a foreign token is refused, the right one succeeds
		// once, and a second cancel fails.
		assertFalse(PostUnpayOrderManager.cancelPayOrder(id, "other"));
		assertTrue(PostUnpayOrderManager.cancelPayOrder(id, syw.getWebToken()));
		assertFalse("only once", PostUnpayOrderManager.cancelPayOrder(id, syw.getWebToken()));
	}
}
