/*
 * Drives DetailActivity under Robolectric against the server set up by ArticleTestBase. Opening an
 * article loads the server's page for it into the WebView, tracks load progress in a bar, reports
 * a read, and fills the count, friends and comments views. The tests also cover the read-mode menu
 * item, which swaps the WebView between the page URL and a readit URL sent with device headers.
 * They check the back key's order of shutting the sliding panel before finishing, the comments-off
 * preference, and the toast shown when no app can handle an avatar tap. Delayed behaviour is
 * reached by idling the main looper for the needed time.
 */
package com.dravivex.weiboreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dravivex.weiboreader.common.Preferences;
import com.dravivex.weiboreader.widget.HorizontalListView;
import com.dravivex.weiboreader.widget.slidinguppanel.SlidingUpPanelLayout;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import server.StandInServer;

/** The article detail. */
public class DetailTest extends ArticleTestBase {

	@Test
	public void detailShowsThePageFriendsAndMentionsAndCountsTheRead() {
		DetailActivity d = openFromHotList();
		TextView url = (TextView) d.getActionBar().getCustomView().findViewById(R.id.et_url);
		assertEquals("http://news.example.com/2014/c919.html", url.getText().toString());
		WebView web = (WebView) d.findViewById(R.id.webview);
		// The WebView loads the server's page route for article 101, not the original URL that the
		// action bar shows.
		assertEquals(server.baseUrl() + "page/news/101", shadowOf(web).getLastLoadedUrl());
		ProgressBar bar = (ProgressBar) d.findViewById(R.id.progress_bar);
		// Robolectric's WebView loads nothing, so the chrome client's progress callback is invoked
		// by hand. Idling the looper after each call lets posted UI updates run before the bar is
		// checked.
		shadowOf(web).getWebChromeClient().onProgressChanged(web, 40);
		ShadowLooper.idleMainLooper();
		assertEquals(40, bar.getProgress());
		assertEquals(View.VISIBLE, bar.getVisibility());
		// At 100 the bar must go from visible to gone.
		shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
		ShadowLooper.idleMainLooper();
		assertEquals(View.GONE, bar.getVisibility());
		// The read is reported in the background, so this polls until the server's read log holds
		// three entries and then checks the last one, at index 2.
		waitFor("the read", () -> server.reads.size() == 3);
		StandInServer.Read read = server.reads.get(2);
		assertEquals("1001 101", read.user() + " " + read.article());
		assertEquals("5", ((TextView) d.findViewById(R.id.tv_count)).getText().toString());
		assertEquals(5, ((HorizontalListView) d.findViewById(R.id.hl_friends)).getAdapter().getCount());
		assertEquals(5, ((ListView) d.findViewById(R.id.lv_comment)).getAdapter().getCount());
		// The screen's texts must run in this order: the count, the five friends, then the first
		// comment.
		String screen = screen(d);
		assertTrue(screen, screen.contains("5 | 科技张三 | 李四看世界 | 王五的书房 | 赵六 | 孙七爱旅行 | 科技张三 | 终于等到这一天！"));
		// "show comments" is on by default: the panel opens by itself after 300 ms
		SlidingUpPanelLayout panel = (SlidingUpPanelLayout) d.findViewById(R.id.sliding_layout);
		// On the paused looper clock the 300 ms delay has not yet passed, so the panel is still
		// shut.
		assertFalse(panel.isPanelExpanded());
		ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
		assertTrue(panel.isPanelExpanded());
	}

	@Test
	public void readItemTogglesTheReadingViewAndBackShutsThePanelFirstWithTheTipOnce() throws Exception {
		DetailActivity d = open("101");
		// Letting the panel open first gives the first back press below an expanded panel to shut.
		ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
		ShadowWebView web = shadowOf((WebView) d.findViewById(R.id.webview));
		shadowOf(d).clickMenuItem(R.id.menu_readit);
		// The first tap switches to reading mode.
		assertEquals(server.baseUrl() + "1.2/news/user/1001/readit/101", web.getLastLoadedUrl());
		Map<String, String> headers = web.getLastAdditionalHttpHeaders();
		// The readit request must carry the device key in a "keys" header, be one the server has
		// registered, and send "ver" 1.0.
		assertEquals(Preferences.getKey(), headers.get("keys"));
		assertTrue(server.devices.containsKey(headers.get("keys")));
		assertEquals("1.0", headers.get("ver"));
		assertEquals("阅读模式", ShadowToast.getTextOfLatestToast());
		// A second tap toggles back to the page URL.
		shadowOf(d).clickMenuItem(R.id.menu_readit);
		assertEquals(server.baseUrl() + "page/news/101", web.getLastLoadedUrl());
		assertEquals("网页模式", ShadowToast.getTextOfLatestToast());

		SlidingUpPanelLayout panel = (SlidingUpPanelLayout) d.findViewById(R.id.sliding_layout);
		// With the panel open, back only shuts the panel and shows a tip popup; the activity keeps
		// running.
		back(d);
		assertFalse(panel.isPanelExpanded());
		assertFalse(d.isFinishing());
		PopupWindow tip = shadowOf(d.getApplication()).getLatestPopupWindow();
		assertTrue(tip.isShowing());
		assertEquals("点击这里切换到阅读模式", ((TextView) tip.getContentView()).getText().toString());
		// Tapping the count reopens the panel and dismisses the tip.
		d.findViewById(R.id.tv_count).performClick();
		assertTrue(panel.isPanelExpanded());
		assertFalse(tip.isShowing());
		// The same popup is still the latest one and is hidden, so the second back press did not
		// show the tip again.
		back(d);
		assertSame(tip, shadowOf(d.getApplication()).getLatestPopupWindow());
		assertFalse(tip.isShowing());
		// With the panel already shut, back finishes the activity.
		back(d);
		assertTrue(d.isFinishing());
	}

	@Test
	public void withCommentsOffThePanelStaysShutAndAPlainArticleHasNoReadItem() throws Exception {
		// The preference is set before the activity opens so that it is read at start.
		Preferences.setShowArtComment(false);
		DetailActivity d = open("106");
		// One second is well past the 300 ms opening delay.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertFalse(((SlidingUpPanelLayout) d.findViewById(R.id.sliding_layout)).isPanelExpanded());
		assertNull(shadowOf(d).getOptionsMenu().findItem(R.id.menu_readit));
	}

	@Test
	public void tappingAFriendsAvatarWithoutTheWeiboAppSaysSo() throws Exception {
		DetailActivity d = open("101");
		// With checkActivities on, starting an intent that no activity resolves fails as it would
		// on a real device, so the app shows its not-installed toast instead.
		shadowOf(d.getApplication()).checkActivities(true);
		((ListView) d.findViewById(R.id.lv_comment)).getChildAt(0).findViewById(R.id.iv_image).performClick();
		assertEquals("未安装新浪微博客户端", ShadowToast.getTextOfLatestToast());
	}
}
