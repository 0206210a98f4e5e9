/*
 * Tests sharing the app itself from MainActivity's share menu, with a chat app's package installed
 * so its two entries join the Weibo one. Each chat entry starts an intent aimed at that package,
 * carrying a title, a link and a scene. The Weibo entry opens an editor prefilled with ShareUtil's
 * text and posts it.
 */
package com.dravivex.weiboreader;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.dravivex.weiboreader.share.ShareUtil;

import java.util.HashSet;

import org.junit.Test;
import org.robolectric.Robolectric;

import server.StandInServer.Share;

/** Sharing the app from MainActivity's share menu. */
public class ShareAppTest extends ArticleTestBase {

	@Test
	public void shareTheAppToWechatMomentsAndWeibo() {
		// Installing this package is what puts the two chat entries ahead of the Weibo one in the
		// list below.
		install("com.tencent.mm");
		MainActivity m = Robolectric.buildActivity(MainActivity.class, signIn()).setup().get();
		shadowOf(m).clickMenuItem(R.id.action_share);
		assertEquals(asList("微信", "微信朋友圈", "新浪微博"), shareNames(m));
		tapShare(m, "微信");
		Intent wx = shadowOf(m).getNextStartedActivity();
		assertEquals("com.tencent.mm 换个姿势看微博 http://www.app-maker.example/reader/ 0", wx.getPackage() + " "
				+ wx.getStringExtra("title") + " " + wx.getStringExtra("webpageUrl") + " " + wx.getIntExtra("scene", -1));
		shadowOf(m).clickMenuItem(R.id.action_share);
		tapShare(m, "微信朋友圈");
		wx = shadowOf(m).getNextStartedActivity();
		// Among the fields checked, only the scene tells the second chat entry apart: 1 here,
		// against 0 for the first.
		assertEquals("com.tencent.mm 1", wx.getPackage() + " " + wx.getIntExtra("scene", -1));
		shadowOf(m).clickMenuItem(R.id.action_share);
		tapShare(m, "新浪微博");
		AddFriendEditActivity a = Robolectric.buildActivity(AddFriendEditActivity.class, shadowOf(m).getNextStartedActivity()).setup().get();
		assertEquals("分享应用", a.getTitle().toString());
		assertEquals(ShareUtil.shareAppToSinaWeiboStr, ((EditText) a.findViewById(R.id.et_comment)).getText().toString());
		shadowOf(a).clickMenuItem(R.id.action_menu_send);
		waitFor("the app share counts", () -> server.shares.size() == 3);
		// The three recorded shares carry no article, since the app itself was shared. Comparing
		// them as sets ignores the order they arrived in.
		assertEquals(new HashSet<Share>(asList(new Share("1001", null, "weixin"), new Share("1001", null, "weixintimeline"),
				new Share("1001", null, "sinaweibo"))), new HashSet<Share>(server.shares));
		assertEquals(ShareUtil.shareAppToSinaWeiboStr, server.statuses.get(5001L).text());
		assertTrue(a.isFinishing());
	}
}
