/*
 * Robolectric tests for the document list and its detail page, the tutorial page, the two
 * agreement pages and the personal-info table. The list test puts twelve documents on the test
 * server and checks the first page of five. It then scrolls until every row has loaded, pulls to
 * refresh while holding the server's lock, and opens two rows. The tutorial and agreement tests
 * check the URL each WebView loads and the back buttons. The personal-info test renders the
 * Markwon table for a visitor and for two signed-in user kinds, and reads its cells.
 */
package com.syvolin.caijiandashi;

import static com.syvolin.caijiandashi.AccountTest.open;
import static com.syvolin.caijiandashi.VideoTest.until;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.syvolin.model.SYWUser;
import com.syvolin.model.WeixinUser;
import com.syvolin.server.StandInServer;
import com.syvolin.yinquan.DocumentDetailActivity;
import com.syvolin.yinquan.MainYinQuanActivity;

import io.noties.markwon.ext.tables.TableRowSpan;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** The documents list and detail, the tutorial, the agreements and the personal info list. */
@RunWith(RobolectricTestRunner.class)
public class DocumentTest {

	@Before
	public void setUp() throws Exception {
		// Brings up the shared test server before any screen calls it. Clearing both user
		// singletons makes every test start as a visitor.
		TestServer.get();
		SYWUser.Instance().clear(RuntimeEnvironment.getApplication());
		WeixinUser.Instance().clear(RuntimeEnvironment.getApplication());
	}

	/** A slow drag (no fling), as a finger pulls the list. */
	private static boolean drag(View view, float fromY, float toY) {
		// Every event shares down-time t. Ten moves 50 ms apart cover the distance, then a move
		// with no travel at t + 1000 brings the velocity to about zero, so the list scrolls
		// without flinging.
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, fromY, 0));
		for (int i = 1; i <= 10; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50, MotionEvent.ACTION_MOVE, 100, fromY + (toY - fromY) * i / 10, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_MOVE, 100, toY, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 100, toY, 0));
		// Always false. In an until condition such as drag(...) || count == rows, the drag runs on
		// every check and only the right-hand test decides.
		return false;
	}

	private static String row(RecyclerView list, int i) {
		// Adapter positions 0 and 1 are the two headers, so document row i sits at i + 2. The
		// result is null while that row is not laid out.
		RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i + 2);
		return holder == null ? null : ((TextView) holder.itemView).getText().toString();
	}

	@Test
	public void listLoadsRefreshesLoadsMoreToTheEndAndOpensADocument() throws Exception {
		StandInServer server = TestServer.get();
		// Thirteen slots let ids[1] to ids[12] line up with the document numbers; slot 0 stays
		// null.
		String[] ids = new String[13];
		for (int i = 1; i <= 12; i++) {
			ids[i] = server.addDocument("文档" + i, "<p>第" + i + "篇</p>");
		}
		// The last id, read as a number, is taken as the count of documents the full list should
		// hold.
		int rows = 2 + Integer.parseInt(ids[12]); // the refresh header and the added header come first
		MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
		menu.findViewById(R.id.recomment_soft).performClick();
		MainYinQuanActivity docs = open(menu, MainYinQuanActivity.class);
		RecyclerView list = docs.findViewById(R.id.document_list);
		until(() -> "文档5".equals(row(list, 4)));
		// The first load shows five documents plus the two headers, which gives 7 adapter items.
		assertEquals(2 + 5, list.getAdapter().getItemCount());
		assertEquals(View.GONE, docs.findViewById(R.id.loadView).getVisibility());
		assertEquals("文档1", row(list, 0));

		// Keeps pulling the list up by 350 px until the end-of-list loads have brought in every
		// row.
		until(() -> drag(list, 400, 50) || list.getAdapter().getItemCount() == rows);
		// Drags downward until position 0, the refresh header, is bound again, so the next pull
		// starts at the top.
		until(() -> list.findViewHolderForAdapterPosition(0) != null || drag(list, 100, 400)); // back to the top
		synchronized (server) { // holds the server's answer back: the rows stay while the refresh runs
			drag(list, 100, 400);
			// The sleep gives the refresh request time to block on the server's monitor. Idling
			// the looper for 100 ms then runs the UI work without an answer, so the full row count
			// must still be there.
			Thread.sleep(300);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			assertEquals(rows, list.getAdapter().getItemCount());
		}
		// Once the lock is released, the refresh answer replaces the list with the first page of
		// five again.
		until(() -> list.getAdapter().getItemCount() == 2 + 5 && "文档5".equals(row(list, 4)));
		for (int i = 3; i <= 4; i++) { // each tapped row opens its own document
			// Document i sits at adapter position 2 + i - 1, so document 3 is at position 4.
			list.findViewHolderForAdapterPosition(2 + i - 1).itemView.performClick();
			DocumentDetailActivity detail = open(docs, DocumentDetailActivity.class);
			String url = shadowOf((WebView) detail.findViewById(R.id.document_content)).getLastLoadedUrl();
			// The loaded URL doubles as the failure message, so a mismatch shows what was actually
			// requested.
			assertTrue(url, url.endsWith("document_factory/get_document_content/?id=" + ids[i]));
			assertEquals("文档" + i, ((TextView) detail.findViewById(R.id.document_title)).getText().toString());
			detail.findViewById(R.id.return_document_detail).performClick();
			assertTrue(detail.isFinishing());
		}
	}

	@Test
	public void tutorialAndAgreementsLoadTheirPages() {
		MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
		menu.findViewById(R.id.tech).performClick();
		TechActivity tech = open(menu, TechActivity.class);
		WebView web = tech.findViewById(R.id.document_content);
		String url = shadowOf(web).getLastLoadedUrl();
		assertEquals("https://www.vendor.example/app/public/index.php/v1/document_factory/get_document_content/?id=26", url);
		WebViewClient client = shadowOf(web).getWebViewClient();
		// The client callbacks are called by hand, because Robolectric's WebView loads nothing.
		// The start callback must show the progress bar and the finish callback must hide it.
		client.onPageStarted(web, url, null);
		assertEquals(View.VISIBLE, tech.findViewById(R.id.loading_progress).getVisibility());
		client.onPageFinished(web, url);
		assertEquals(View.GONE, tech.findViewById(R.id.loading_progress).getVisibility());
		// The open button must send the same URL to the browser as an ACTION_VIEW intent.
		tech.findViewById(R.id.openUrl).performClick();
		Intent browser = shadowOf(tech).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(url, browser.getDataString());
		tech.findViewById(R.id.return_document_detail).performClick();
		assertTrue(tech.isFinishing());

		Class<?>[] pages = {UserProtocolActivity.class, VipProtocolActivity.class};
		String[] urls = {"http://vendor.example/app/app_secret/caijianqieshipin_user.html",
				"http://vendor.example/app/app_secret/caijianqieshipin_vip.html"};
		for (int i = 0; i < 2; i++) {
			// asSubclass turns the Class<?> from the array into the Class<? extends Activity> that
			// buildActivity takes.
			Activity page = Robolectric.buildActivity(pages[i].asSubclass(Activity.class)).setup().get();
			assertEquals(urls[i], shadowOf((WebView) page.findViewById(R.id.web_info)).getLastLoadedUrl());
			page.findViewById(R.id.returnback).performClick();
			assertTrue(page.isFinishing());
		}
	}

	/** The text of every table cell, as Markwon lays them out, one row a line. */
	private static String personalInfo() {
		Activity page = Robolectric.buildActivity(PersonalInfoListActivity.class).setup().get();
		// Runs any work posted to the main thread, so the markdown is set on the view before it is
		// measured and read.
		shadowOf(Looper.getMainLooper()).idle();
		TextView view = page.findViewById(R.id.markdown_content);
		// Drawing into a bitmap the size of the view gives the table spans a draw pass in which to
		// lay out their cells.
		view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
		Spanned text = (Spanned) view.getText();
		StringBuilder cells = new StringBuilder();
		for (TableRowSpan row : text.getSpans(0, text.length(), TableRowSpan.class)) {
			// Walks the cells from x = 1 in steps of one cell width until no layout is found. With
			// two cells of width w, it reads x = 1 and x = 1 + w, then stops at 1 + 2w.
			for (int x = 1; row.findLayoutForHorizontalOffset(x) != null; x += row.cellWidth()) {
				cells.append(row.findLayoutForHorizontalOffset(x).getText()).append('|');
			}
			cells.append('\n');
		}
		return cells.toString();
	}

	@Test
	public void personalInfoListForAVisitorASystemUserAndAWeixinUser() {
		String visitor = personalInfo();
		// The whole rendered table is the failure message, so a mismatch shows every cell.
		assertTrue(visitor, visitor.contains("用户名|未登录|") && visitor.contains("账户类型|访客|"));
		assertTrue(visitor.contains("设备型号|" + Build.MODEL + "|") && visitor.contains("SDK版本|API " + Build.VERSION.SDK_INT + "|"));
		// Both the user name and the web token are set here before the table is read as a
		// signed-in system user.
		SYWUser.Instance().setUserName("zhou").setWebToken("t");
		String system = personalInfo();
		assertTrue(system, system.contains("用户名|zhou|") && system.contains("账户类型|系统用户|"));
		assertFalse(system.contains("OpenID"));
		WeixinUser wx = WeixinUser.Instance();
		wx.setWebToken("w");
		wx.setOpenId("oWx123456789");
		wx.setNickName("小明");
		wx.setProvince("广东");
		String weixin = personalInfo();
		// The OpenID is masked down to its first and last four characters: "oWx123456789" becomes
		// "oWx1****6789".
		assertTrue(weixin, weixin.contains("账户类型|微信用户|") && weixin.contains("OpenID|oWx1****6789|"));
		// Only the province is set, so the other two parts of the region show the placeholder
		// text.
		assertTrue(weixin.contains("微信昵称|小明|") && weixin.contains("地区|未设置 广东 未设置|"));
	}
}
