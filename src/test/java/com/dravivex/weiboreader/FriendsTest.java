/*
 * Checks the friends list opened from MainActivity's menu and a friend's page. The rows must
 * equal, in order, the names of the users that 1001 follows on the server. A friend's page pages
 * up to six articles and then toasts that there is no more; its footer row opens nothing, while an
 * article row starts DetailActivity with that article. The test then covers the no-data panels for
 * a friend who closed sharing and for one who shared nothing, and the panel shown when 1001
 * follows nobody.
 */
package com.dravivex.weiboreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dravivex.weiboreader.entity.Article;

import java.util.ArrayList;
import java.util.List;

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
		// every person 1001 follows, in order, each once
		List<String> follows = new ArrayList<String>();
		for (String uid : server.users.get("1001").follows()) {
			follows.add(server.users.get(uid).name());
		}
		ListView rows = (ListView) friends.findViewById(R.id.lv_friends);
		List<String> shown = new ArrayList<String>();
		// Footer rows are left out, so only friend rows are compared.
		for (int i = 0; i < rows.getCount() - rows.getFooterViewsCount(); i++) {
			shown.add(((TextView) row(rows, i).findViewById(R.id.tv_user_name)).getText().toString());
		}
		assertEquals(follows, shown);

		Activity page = friendPage(friends, 0);
		View content = page.findViewById(android.R.id.content);
		assertTrue(screen(page), screen(page).startsWith("下拉刷新 | 科技张三 | "));
		assertEquals(5, titles(content).size());
		ListView l = lv(content).getRefreshableView();
		l.setSelection(l.getCount() - 1);
		waitFor("the next page", () -> titles(content).size() == 6);
		l.setSelection(l.getCount() - 1);
		waitFor("the end", () -> page.getString(R.string.no_more_data_tip).equals(ShadowToast.getTextOfLatestToast()));
		// the footer row opens nothing
		l.performItemClick(row(l, l.getCount() - 1), l.getCount() - 1, 0);
		assertNull(shadowOf(page).getNextStartedActivity());
		Article first = (Article) l.getItemAtPosition(2);
		l.performItemClick(row(l, 2), 2, 2);
		Intent detail = shadowOf(page).getNextStartedActivity();
		assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(first.getId(), ((Article) detail.getSerializableExtra("article")).getId());
		// 211: the friend closed the timeline
		server.configs.computeIfAbsent("1002", k -> new StandInServer.Config()).shareDisabled = true;
		// Scrolling back to row 1 puts the list at its top, where a pull is taken as a refresh.
		row(l, 1);
		pull(lv(content));
		waitFor("211", () -> page.findViewById(R.id.nodata).isShown());
		assertEquals(R.drawable.not_open_tip, imageOf(page.findViewById(R.id.nodata), R.id.iv_error_tip));
		// 210: nothing shared
		View nothing = friendPage(friends, 1).findViewById(R.id.nodata);
		assertTrue(nothing.isShown());
		assertEquals(R.drawable.no_person_data, imageOf(nothing, R.id.iv_error_tip));

		// After clearing the follows, a newly opened friends list shows its no-data panel.
		server.users.get("1001").follows().clear();
		assertTrue(friends().findViewById(R.id.nodata).isShown());
	}
}
