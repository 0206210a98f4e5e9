/*
 * Signs in, opens MainActivity, long-presses the hot list's second visible row and follows the
 * chosen menu item into the link-report or block screen. The activity controller and the pressed
 * row's article are kept in fields for later checks. The report test requires a kind to be chosen
 * before sending. The block test blocks the article's first friend and checks that, after a pause
 * and resume, neither list still shows that friend. The last test removes two preset blocked users
 * through the account screen until the empty panel shows.
 */
package com.dravivex.weiboreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dravivex.weiboreader.entity.Article;
import com.dravivex.weiboreader.entity.Friend;
import com.dravivex.widget.pulltorefresh.PullToRefreshListView;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.StandInServer;

/** Report a broken link and block friends from the hot list's long-press menu, manage the block list. */
public class LinkReportAndBlockTest extends AppTest {
	/**
	 * Set by longPress or the test itself, and used by list() and by the block test's pause and
	 * resume.
	 */
	private ActivityController<MainActivity> main;
	/**
	 * The article under the long-pressed row, read by the tests to check what the screens show and
	 * send.
	 */
	private Article article;

	private ListView list(int page) {
		View v = ((ViewGroup) main.get().findViewById(R.id.pager)).getChildAt(page).findViewById(R.id.lv_article);
		return ((PullToRefreshListView) v).getRefreshableView();
	}

	/** Signs in, long-presses the hot list's second row and picks the menu's item; returns the screen it opens. */
	private Intent longPress(int item) {
		main = Robolectric.buildActivity(MainActivity.class, signIn()).setup();
		waitFor("the hot list", () -> main.get().findViewById(R.id.lv_article).getVisibility() == View.VISIBLE);
		ListView lv = list(0);
		View row = lv.getChildAt(1);
		// getPositionForView turns the visible child into its adapter position, which counts the
		// header row, so the right Article is read.
		article = (Article) lv.getItemAtPosition(lv.getPositionForView(row));
		row.performLongClick();
		// Idling lets the dialog show before its list is clicked.
		idle();
		shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(item);
		return shadowOf(main.get()).getNextStartedActivity();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void send(Activity a) {
		shadowOf(a).clickMenuItem(R.id.action_menu_send);
	}

	@Test
	public void reportsABrokenLinkOfTheChosenKind() {
		// Item 0 is the report-link entry.
		Activity a = Robolectric.buildActivity(ErrorLinkCommitActivity.class, longPress(0)).setup().get();
		assertEquals(article.getOriginalUrl(), ((TextView) a.findViewById(R.id.tv_error_url)).getText().toString());
		ListView kinds = (ListView) a.findViewById(R.id.lv_error_link_commit);
		// The kinds load from the server in the background; the count must equal the server's
		// number of types.
		waitFor("the kinds", () -> kinds.getCount() == server.linkErrorTypes.length());
		assertTrue(screen(a).contains("链接打不开 | 内容与标题不符 | 需要登录才能看 | 广告或垃圾信息"));

		// Sending with nothing chosen only toasts and keeps the screen open.
		send(a);
		assertEquals("请选择链接错误类型", ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());

		shadowOf(kinds).performItemClick(1);
		send(a);
		waitFor("the report", a::isFinishing);
		assertEquals("感谢您的反馈，我们会尽快处理", ShadowToast.getTextOfLatestToast());
		// Choosing list position 1 is reported as type 2.
		assertEquals("[LinkReport[user=1001, url=" + article.getOriginalUrl() + ", type=2]]", server.linkReports.toString());
	}

	@Test
	public void blockedFriendsLeaveBothListsAfterRefresh() {
		Activity a = Robolectric.buildActivity(AddUserToBlackListActivity.class, longPress(1)).setup().get();
		Friend friend = article.getFriends().get(0);
		assertTrue(screen(a).startsWith(friend.getUserName()));
		send(a);
		assertEquals("请选择要屏蔽的用户", ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());

		// The first child of the content root is the friend list; position 0 is the article's
		// first friend.
		shadowOf((ListView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0)).performItemClick(0);
		send(a);
		waitFor("the block", a::isFinishing);
		assertEquals("已加入黑名单", ShadowToast.getTextOfLatestToast());
		// The server's block map for 1001 must now hold that friend's id and nothing else.
		assertEquals("[" + friend.getUserId() + "]", server.configs.get("1001").blocked.keySet().toString());

		// back on the main screen both lists reload without the blocked friend
		main.pause().resume();
		waitFor("the lists", () -> !HotFragment.needRefresh && !NewFragment.needRefresh && list(0).getCount() > 2 && list(1).getCount() > 2);
		for (int page = 0; page < 2; page++) {
			ListView lv = list(page);
			// Skips position 0 and the last position, the header and the footer.
			for (int i = 1; i < lv.getCount() - 1; i++) {
				for (Friend f : ((Article) lv.getItemAtPosition(i)).getFriends()) {
					assertFalse(f.getUserName(), f.getUserId().equals(friend.getUserId()));
				}
			}
		}
	}

	@Test
	public void removesUsersFromTheBlockListUntilItIsEmpty() {
		StandInServer.Config config = new StandInServer.Config();
		config.blocked.put("1006", "孙七爱旅行");
		config.blocked.put("1007", "周八");
		server.configs.put("1001", config);
		main = Robolectric.buildActivity(MainActivity.class, signIn()).setup();
		shadowOf(main.get()).clickMenuItem(R.id.action_account_manage);
		Activity account = Robolectric.buildActivity(AccountActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup().get();
		account.findViewById(R.id.ll_black_user).performClick();
		Activity a = Robolectric.buildActivity(BlackUserActivity.class, shadowOf(account).getNextStartedActivity()).setup().get();
		ListView lv = (ListView) a.findViewById(R.id.lv_friends);
		waitFor("the block list", () -> lv.getCount() == 2);
		assertTrue(screen(a).startsWith("孙七爱旅行 | 周八 | "));
		ImageView avatar = (ImageView) lv.getChildAt(0).findViewById(R.id.iv_avatar);
		waitFor("the avatar", () -> avatar.getDrawable() != null);

		// left is how many users remain after each removal, 1 then 0; each round taps the first
		// row and confirms.
		for (int left = 1; left >= 0; left--) {
			shadowOf(lv).performItemClick(0);
			AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
			assertEquals(left == 1 ? "确定将孙七爱旅行移出黑名单？" : "确定将周八移出黑名单？", shadowOf(confirm).getMessage());
			confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			idle();
			// Copied into a final local so the lambda can read it.
			int n = left;
			waitFor("the reload", () -> lv.getCount() == n);
			assertEquals(n == 1 ? "[1007]" : "[]", config.blocked.keySet().toString());
			assertEquals("已移出黑名单", ShadowToast.getTextOfLatestToast());
		}
		// Once the list is empty, the no-data panel shows and the list is gone.
		assertEquals(View.VISIBLE, a.findViewById(R.id.nodata).getVisibility());
		assertEquals(View.GONE, lv.getVisibility());
	}
}
