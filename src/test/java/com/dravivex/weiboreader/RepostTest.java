/*
 * Tests the comment button on a mention in DetailActivity's list, which opens CommentEditActivity
 * for the mentioned weibo. One test fills in a repost, checks the length limit, sends it and reads
 * the new status back from the server. The other covers a status the server no longer has, then
 * the same button tapped offline.
 */
package com.dravivex.weiboreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import server.StandInServer.Status;

/** Reposting a friend's mention from the detail's panel. */
public class RepostTest extends ArticleTestBase {

	@Test
	public void repostShowsTheWeiboPrefillsAndSendsThenCloses() throws Exception {
		DetailActivity d = open("101");
		// 李四看世界's mention is a repost of status 3901 (its picture: teal)
		((ListView) d.findViewById(R.id.lv_comment)).getChildAt(1).findViewById(R.id.btn_comment).performClick();
		CommentEditActivity c = Robolectric.buildActivity(CommentEditActivity.class, shadowOf(d).getNextStartedActivity()).setup().get();
		ImageView picture = (ImageView) c.findViewById(R.id.iv_share_img);
		// The picture loads asynchronously, so the screen text is checked only once it is set.
		waitFor("the weibo", () -> picture.getDrawable() != null);
		String repost = "//@李四看世界:坐过的举手 http://news.example.com/2014/c919.html";
		assertTrue(screen(c), screen(c).startsWith("航班落地那一刻，全场鼓掌。 | " + repost + " | 108 | "));
		EditText et = (EditText) c.findViewById(R.id.et_comment);
		et.setText("长".repeat(141));
		// 141 characters against a limit of 140 leave -1 in the counter, and the send below is
		// refused with the activity left open.
		assertEquals("-1", ((TextView) c.findViewById(R.id.tv_words_count)).getText().toString());
		shadowOf(c).clickMenuItem(R.id.action_menu_send);
		assertEquals("字数超过限制!", ShadowToast.getTextOfLatestToast());
		assertFalse(c.isFinishing());
		et.setText(repost);
		shadowOf(c).clickMenuItem(R.id.action_menu_send);
		waitFor("the repost", c::isFinishing);
		assertEquals("发送成功", ShadowToast.getTextOfLatestToast());
		// The new status is looked up under id 5001. It must carry the typed text and point at
		// 3901, the weibo being reposted.
		Status status = server.statuses.get(5001L);
		assertEquals(repost + " " + 3901, status.text() + " " + status.retweeted());
	}

	@Test
	public void anUnknownWeiboClosesAndOfflineTheButtonSaysSo() throws Exception {
		DetailActivity d = open("106");
		// 周八's mention of 106 is a deleted status
		View comment = ((ListView) d.findViewById(R.id.lv_comment)).getChildAt(0).findViewById(R.id.btn_comment);
		comment.performClick();
		CommentEditActivity c = Robolectric.buildActivity(CommentEditActivity.class, shadowOf(d).getNextStartedActivity()).setup().get();
		waitFor("the 20101 answer", c::isFinishing);
		assertEquals("获取微博失败，或该微博不存在", ShadowToast.getTextOfLatestToast());
		// Cutting the network after the first round shows that the button checks connectivity
		// itself: no activity is started and the no-network toast appears.
		shadowOf((ConnectivityManager) d.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		comment.performClick();
		assertNull(shadowOf(d).getNextStartedActivity());
		assertEquals(d.getString(R.string.no_network), ShadowToast.getTextOfLatestToast());
	}
}
