/*
 * Tests the share popup on article 101's detail screen. The first test goes through the Weibo
 * editor: the picture, the length counter, the clear-text confirmation, the length limit, and the
 * status and upload that reach the server. The second installs two more apps so all six entries
 * show. It then checks each entry's intent, the copied link, and which taps the server counts.
 */
package com.dravivex.weiboreader;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravivex.weiboreader.share.ShareEditActivity;

import java.io.ByteArrayInputStream;
import java.util.HashSet;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import server.StandInServer.Share;
import server.StandInServer.Status;

/** Sharing an article from the detail's share popup. */
public class ShareArticleTest extends ArticleTestBase {

	@Test
	public void weiboShareEditsThenPostsCommentTitleLinkAndPicture() throws Exception {
		DetailActivity d = open("101");
		d.findViewById(R.id.btn_share).performClick();
		assertEquals(asList("新浪微博", "浏览器中打开", "复制链接"), shareNames(d));
		tapShare(d, "新浪微博");
		ShareEditActivity s = Robolectric.buildActivity(ShareEditActivity.class, shadowOf(d).getNextStartedActivity()).setup().get();
		ImageView picture = (ImageView) s.findViewById(R.id.iv_share_img);
		// The picture arrives asynchronously, so the screen text is checked only once it is set.
		waitFor("the picture", () -> picture.getDrawable() != null);
		assertTrue(screen(s), screen(s).startsWith("【国产大飞机完成首次商业航班】 | 80 | "));
		EditText et = (EditText) s.findViewById(R.id.et_comment);
		TextView count = (TextView) s.findViewById(R.id.tv_words_count);
		et.setText("这篇值得一读");
		// The counter shows what is left of 80: six typed characters leave 74.
		assertEquals("74", count.getText().toString());
		// The clear button asks for confirmation. After the positive click, the main looper is
		// idled so the text is emptied before the check.
		s.findViewById(R.id.ib_cancel_words).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("", et.getText().toString());
		// 81 characters is one over the limit, so sending is refused and the editor stays open.
		et.setText("长".repeat(81));
		shadowOf(s).clickMenuItem(R.id.action_menu_send);
		assertEquals("字数超过限制!", ShadowToast.getTextOfLatestToast());
		assertFalse(s.isFinishing());
		et.setText("好文");
		shadowOf(s).clickMenuItem(R.id.action_menu_send);
		waitFor("the share count", () -> server.shares.size() == 1);
		assertEquals(new Share("1001", "101", "sinaweibo"), server.shares.get(0));
		Status status = server.statuses.get(5001L);
		// The posted text is the comment, then //, the bracketed title, the article's page link
		// and the app's signature, with no spaces between them.
		assertEquals("好文//【国产大飞机完成首次商业航班】" + server.baseUrl() + "page/news/101分享自@易博阅读", status.text());
		// the picture shown, read back from the image loader's disc cache (blue.png is 48 px wide)
		assertEquals(48, ImageIO.read(new ByteArrayInputStream(status.upload())).getWidth());
		assertTrue(s.isFinishing());
	}

	@Test
	public void wechatMomentsPocketBrowserAndCopyLink() throws Exception {
		install("com.tencent.mm");
		install("com.pocket.cn");
		// as on a device, a file that isn't there decodes to no bitmap (the thumbnail isn't cached yet)
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		DetailActivity d = open("101");
		View share = d.findViewById(R.id.btn_share);
		share.performClick();
		assertEquals(asList("微信", "微信朋友圈", "新浪微博", "Pocket", "浏览器中打开", "复制链接"), shareNames(d));
		String link = server.baseUrl() + "page/news/101";
		tapShare(d, "微信");
		Intent wx = shadowOf(d).getNextStartedActivity();
		assertEquals("com.tencent.mm", wx.getPackage());
		// The first chat entry sends a fixed title, the article title as description, the page
		// link and scene 0.
		assertEquals("微览|国产大飞机完成首次商业航班|" + link + "|0", wx.getStringExtra("title") + "|"
				+ wx.getStringExtra("description") + "|" + wx.getStringExtra("webpageUrl") + "|" + wx.getIntExtra("scene", -1));
		share.performClick();
		tapShare(d, "微信朋友圈");
		wx = shadowOf(d).getNextStartedActivity();
		// The second chat entry puts the article title itself in title, with scene 1.
		assertEquals("国产大飞机完成首次商业航班|" + link + "|1",
				wx.getStringExtra("title") + "|" + wx.getStringExtra("webpageUrl") + "|" + wx.getIntExtra("scene", -1));
		share.performClick();
		tapShare(d, "Pocket");
		Intent pocket = shadowOf(d).getNextStartedActivity();
		assertEquals("com.pocket.cn", pocket.getComponent().getPackageName());
		// This entry receives the article's source URL, not the page link the other entries use.
		assertEquals("http://news.example.com/2014/c919.html", pocket.getStringExtra(Intent.EXTRA_TEXT));
		share.performClick();
		tapShare(d, "浏览器中打开");
		Intent view = shadowOf(d).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW + " " + link, view.getAction() + " " + view.getDataString());
		share.performClick();
		tapShare(d, "复制链接");
		ClipboardManager cm = (ClipboardManager) d.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(link, cm.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals("链接已复制", ShadowToast.getTextOfLatestToast());
		// Only these three taps reach the server as shares; opening in a browser and copying the
		// link are not among them.
		waitFor("the share counts", () -> server.shares.size() == 3);
		assertEquals(new HashSet<Share>(asList(new Share("1001", "101", "weixin"), new Share("1001", "101", "weixintimeline"),
				new Share("1001", "101", "pocket"))), new HashSet<Share>(server.shares));
	}
}
