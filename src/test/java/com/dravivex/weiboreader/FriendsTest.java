package com.dravivex.weiboreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.dravivex.weiboreader.entity.Article;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import server.StandInServer;

public class FriendsTest extends ListTestBase {

	@Test
	public void friendsAndTheirPages() {
		Intent intent = signIn();
		// 李四看世界 has shared nothing
		server.mentions.removeIf(m -> m.user().equals("1003"));
		open(intent);
		Activity friends = friends();
		assertTrue(screen(friends), screen(friends).startsWith("科技张三 | 李四看世界 | 王五的书房 | 赵六 | 孙七爱旅行 | "));

		Activity page = friendPage(friends, 0);
		View content = page.findViewById(android.R.id.content);
		assertTrue(screen(page), screen(page).startsWith("下拉刷新 | 科技张三 | "));
		assertEquals(5, titles(content).size());
		ListView l = lv(content).getRefreshableView();
		l.setSelection(l.getCount() - 1);
		waitFor("the next page", () -> titles(content).size() == 6);
		l.setSelection(l.getCount() - 1);
		waitFor("the end", () -> page.getString(R.string.no_more_data_tip).equals(ShadowToast.getTextOfLatestToast()));
		Article first = (Article) l.getItemAtPosition(2);
		l.performItemClick(row(l, 2), 2, 2);
		Intent detail = shadowOf(page).getNextStartedActivity();
		assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(first.getId(), ((Article) detail.getSerializableExtra("article")).getId());
		// 211: the friend closed the timeline
		server.configs.computeIfAbsent("1002", k -> new StandInServer.Config()).shareDisabled = true;
		row(l, 1);
		pull(lv(content));
		waitFor("211", () -> page.findViewById(R.id.nodata).isShown());
		assertEquals(R.drawable.not_open_tip, imageOf(page.findViewById(R.id.nodata), R.id.iv_error_tip));
		// 210: nothing shared
		View nothing = friendPage(friends, 1).findViewById(R.id.nodata);
		assertTrue(nothing.isShown());
		assertEquals(R.drawable.no_person_data, imageOf(nothing, R.id.iv_error_tip));

		server.users.get("1001").follows().clear();
		assertTrue(friends().findViewById(R.id.nodata).isShown());
	}
}
