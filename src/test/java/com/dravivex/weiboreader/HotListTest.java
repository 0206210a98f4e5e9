/*
 * Exercises MainActivity's hot page (pager index 0) and, where a loop says so, the new page (index
 * 1) against the server. Each time-range spinner entry reloads the list with the server's own
 * first page for that range, and pulling or scrolling to the bottom pages further. Error codes and
 * empty answers show image panels that retry on a tap, and a first bind waits on code 201 and
 * posts one share when its checkbox is set. Long-press menus lead to link report and blocking.
 * Holding the server's monitor while acting delays the server's answer, so a test can see the
 * refreshing header or the loading footer before the answer arrives.
 */
package com.dravivex.weiboreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import server.StandInServer;

public class HotListTest extends ListTestBase {

	@Test
	public void eachRangeReloadsThenPullAndLoadMore() throws Exception {
		Intent intent = signIn();
		// as when a signed-in user starts the app again: the spinner's first selection loads the list
		HotFragment.needRefresh = false;
		open(intent);
		View hot = page(0);
		Spinner spinner = (Spinner) main.getActionBar().getCustomView().findViewById(R.id.action_bar_spinner);
		assertEquals("24小时内", spinner.getSelectedItem());
		assertEquals(serverTitles("1001/topforwards?when=24h"), titles(hot));
		// Entry i here must match spinner entry i; entry 0 is the default 24-hour range.
		String[] when = { "24h", "today", "yesterday", "48h", "2d", "week" };
		// from the last one back, so that each is a new selection
		for (int i = when.length - 1; i >= 0; i--) {
			// While this lock is held the server cannot answer, so the refreshing header is
			// certain to be showing when it is checked.
			synchronized (server) {
				spinner.setSelection(i);
				shadowOf(Looper.getMainLooper()).idle();
				assertTrue(spinner.getSelectedItem() + " reloads", refreshing(hot));
			}
			waitFor("the list", () -> answered(hot));
			assertEquals(serverTitles("1001/topforwards?when=" + when[i]), titles(hot));
		}
		// Adds a minute-old mention of article 115 after the last load, so its article can appear
		// only through the pull.
		server.mentions.add(new StandInServer.Mention("115", "1002", "新茶", System.currentTimeMillis() - 60000, 4999));
		pull(lv(hot));
		waitFor("the pulled list", () -> answered(hot) && titles(hot).contains("春茶上市"));
		ListView l = lv(hot).getRefreshableView();
		l.setSelection(l.getCount() - 1);
		// One more page brings the list to eight titles; the next scroll to the bottom gets the
		// no-more-data toast instead.
		waitFor("the next page", () -> titles(hot).size() == 8);
		l.setSelection(l.getCount() - 1);
		waitFor("the end", () -> main.getString(R.string.no_more_data_tip).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void codesAndEmptyShowTheirPanelsAndATapRetries() {
		open(signIn());
		// Runs the same check on both pages, 0 the hot list and 1 the new list.
		for (int i = 0; i < 2; i++) {
			View v = page(i), nodata = v.findViewById(R.id.nodata);
			// 202: the Weibo account is no longer bound
			server.devices.values().forEach(d -> d.uid = null);
			pull(lv(v));
			waitFor("202", () -> answered(v) && nodata.isShown());
			assertEquals(R.drawable.error_code_202, imageOf(v, R.id.iv_error_tip));
			// The uid is bound again before the tap, so the retry is answered with a list.
			server.devices.values().forEach(d -> d.uid = "1001");
			nodata.performClick();
			waitFor("the list", () -> answered(v) && lv(v).isShown());
		}
		// With no follows the hot list comes back empty and shows the no-data image.
		server.users.get("1001").follows().clear();
		View hot = page(0);
		pull(lv(hot));
		waitFor("an empty list", () -> answered(hot) && hot.findViewById(R.id.nodata).isShown());
		assertEquals(R.drawable.error_no_data, imageOf(hot, R.id.iv_error_tip));
	}

	@Test
	public void firstBindWaitsOn201ThenSharesOnce() {
		server.setSignedInWeiboUser("1002");
		Intent intent = signIn();
		// A user signing in for the first time gets isFirstBind in the sign-in intent.
		assertTrue(intent.getBooleanExtra("isFirstBind", false));
		open(intent);
		// the server answers 201 once, to whichever list asks first; that list retries after 5 s
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		waitFor("both lists", () -> lv(page(0)).isShown() && lv(page(1)).isShown());
		// the first articles are being prepared again: the hot list waits on them
		View hot = page(0);
		// Makes the server answer 201 for 1002 again on the next request.
		server.waiting201.add("1002");
		pull(lv(hot));
		waitFor("the waiting panel with the avatar", () -> hot.findViewById(R.id.nodata_201).isShown()
				&& ((ImageView) hot.findViewById(R.id.iv_user_icon)).getDrawable() != null);
		((CheckBox) hot.findViewById(R.id.cb_share_to_friends)).setChecked(true);
		int statuses = server.statuses.size();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		waitFor("the list and the share", () -> lv(hot).isShown() && server.statuses.size() == statuses + 1);
		StandInServer.Status share = server.statuses.get(5001L);
		assertEquals("1002", share.user());
		assertTrue(share.text().contains("易博阅读"));
		// A later refresh followed by another 5 s must not post a second status.
		pull(lv(hot));
		waitFor("the list", () -> answered(hot));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(statuses + 1, server.statuses.size());
	}

	@Test
	public void tapOpensTheDetailAndLongPressOffersReportAndBlock() {
		Intent intent = signIn();
		// an article that only the user mentioned
		server.users.get("1001").follows().add("1001");
		server.mentions.add(new StandInServer.Mention("115", "1001", "好茶", System.currentTimeMillis() - 60000, 4999));
		open(intent);
		ListView l = lv(page(0)).getRefreshableView();
		// Plus one because the list's row 0 is the pull header, which titles() skips.
		AlertDialog menu = longPress(l, titles(page(0)).indexOf("春茶上市") + 1);
		assertEquals(1, menu.getListView().getCount());
		assertEquals("反馈链接错误", menu.getListView().getItemAtPosition(0).toString());
		menu = longPress(l, 1);
		assertEquals("添加至黑名单", menu.getListView().getItemAtPosition(1).toString());
		// Item 1 opens the block screen for news 101; item 0 opens the link report with the
		// article's URL.
		shadowOf(menu.getListView()).performItemClick(1);
		Intent block = shadowOf(main).getNextStartedActivity();
		assertEquals(AddUserToBlackListActivity.class.getName(), block.getComponent().getClassName());
		assertEquals("101", block.getStringExtra("newsid"));
		shadowOf(longPress(l, 1).getListView()).performItemClick(0);
		assertEquals("http://news.example.com/2014/c919.html", shadowOf(main).getNextStartedActivity().getStringExtra("url"));

		// A tap colours the title as read and starts DetailActivity; building that activity
		// reports the read to the server.
		l.performItemClick(row(l, 1), 1, 1);
		TextView title = (TextView) row(l, 1).findViewById(R.id.tv_article_title);
		assertEquals(main.getResources().getColor(R.color.article_read), title.getCurrentTextColor());
		Intent detail = shadowOf(main).getNextStartedActivity();
		assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
		Robolectric.buildActivity(DetailActivity.class, detail).setup();
		waitFor("the read", () -> server.reads.size() == 3);
		assertEquals(Arrays.asList("1001", "101"), Arrays.asList(server.reads.get(2).user(), server.reads.get(2).article()));
	}

	@Test
	public void theLoadMoreFooterIsNoArticleOnEitherPage() {
		open(signIn());
		for (int i = 0; i < 2; i++) {
			((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(i);
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
			ListView l = lv(page(i)).getRefreshableView();
			Dialog last = ShadowDialog.getLatestDialog();
			// The adapter's last position is the load-more footer.
			int footer = l.getAdapter().getCount() - 1;
			// while the next page loads, its footer shows
			synchronized (server) {
				row(l, footer).performLongClick();
				l.performItemClick(row(l, footer), footer, footer);
			}
			assertSame(last, ShadowDialog.getLatestDialog());
			assertNull(shadowOf(main).getNextStartedActivity());
		}
	}

	@Test
	public void afterRecreationTheTabsAndSpinnerReachTheRestoredList() {
		// After recreate, the new instance's tabs and spinner must still drive the restored
		// fragment's list.
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, signIn()).setup();
		main = c.recreate().get();
		shadowOf(Looper.getMainLooper()).idle();
		main.findViewById(R.id.rb_hot).performClick();
		((Spinner) main.getActionBar().getCustomView().findViewById(R.id.action_bar_spinner)).setSelection(1);
		waitFor("the hot list", () -> lv(page(0)).isShown() && answered(page(0)));
	}
}
