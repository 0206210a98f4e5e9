/*
 * Tests the read history screen reached from the main menu. Signed out, the menu item starts
 * nothing and asks for a Weibo sign-in. Signed in, it opens HistoryActivity and lists the read
 * articles in the asserted order. The second test removes every mention of article 104 from the
 * server before opening, and still expects the same order.
 */
package com.dravivex.weiboreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class ReadingHistoryTest extends ListTestBase {

	@Test
	public void historyNeedsWeiboThenListsTheReadsNewestFirst() {
		open(new Intent());
		shadowOf(main).clickMenuItem(R.id.action_read_history);
		// Signed out, no screen is started and the toast alone answers the tap.
		assertNull(shadowOf(main).getNextStartedActivity());
		assertEquals(main.getString(R.string.pls_login_weibo), ShadowToast.getTextOfLatestToast());

		open(signIn());
		shadowOf(main).clickMenuItem(R.id.action_read_history);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(HistoryActivity.class.getName(), intent.getComponent().getClassName());
		Activity history = Robolectric.buildActivity(HistoryActivity.class, intent).setup().get();
		View content = history.findViewById(android.R.id.content);
		waitFor("the history", () -> lv(content).isShown());
		assertEquals(Arrays.asList("城市骑行指南", "年度手机横评"), titles(content));
		// The screen text is the failure message, so a missing relative read time shows what was
		// actually on screen.
		assertTrue(screen(history), screen(history).contains("在5小时前阅读"));
	}

	@Test
	public void aReadArticleWithNoMentionsLeftListsAboveOneWithMentions() {
		server.mentions.removeIf(m -> m.article().equals("104"));
		open(signIn());
		shadowOf(main).clickMenuItem(R.id.action_read_history);
		Activity history = Robolectric.buildActivity(HistoryActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		View content = history.findViewById(android.R.id.content);
		waitFor("the history", () -> lv(content).isShown());
		assertEquals(Arrays.asList("城市骑行指南", "年度手机横评"), titles(content));
	}
}
