package com.dravivex.weiboreader;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.dravivex.weiboreader.entity.Article;
import com.dravivex.widget.pulltorefresh.PullToRefreshListView;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Opens MainActivity's lists and handles them, and the other article lists, as a user does. */
public abstract class ListTestBase extends AppTest {
	MainActivity main;

	/**
	 * Opens MainActivity. The server waits meanwhile, so that, as on a device, the screen is laid out
	 * (and the spinner makes its first selection) before the first answers come.
	 */
	MainActivity open(Intent intent) {
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, intent);
		synchronized (server) {
			c.setup();
		}
		main = c.get();
		waitFor("both lists", () -> answered(page(0)) && answered(page(1)));
		return main;
	}

	/** Opens the friends list from MainActivity's menu. */
	Activity friends() {
		shadowOf(main).clickMenuItem(R.id.action_friends);
		Activity a = Robolectric.buildActivity(FriendsListActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		ListView l = (ListView) a.findViewById(R.id.lv_friends);
		waitFor("the friends", () -> l.getAdapter().getCount() > 1 || a.findViewById(R.id.nodata).isShown());
		return a;
	}

	/** Taps a friend and opens the friend's page. */
	static Activity friendPage(Activity friends, int position) {
		ListView l = (ListView) friends.findViewById(R.id.lv_friends);
		l.performItemClick(l.getChildAt(position), position, 0);
		Activity a = Robolectric.buildActivity(FriendPageActivity.class, shadowOf(friends).getNextStartedActivity()).setup().get();
		View content = a.findViewById(android.R.id.content);
		waitFor("the friend's page", () -> answered(content) && ((ImageView) a.findViewById(R.id.user_avatar)).getDrawable() != null);
		return a;
	}

	/** The hot (0) or the new (1) page. */
	View page(int i) {
		return main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + i).getView();
	}

	static PullToRefreshListView lv(View v) {
		return (PullToRefreshListView) v.findViewById(R.id.lv_article);
	}

	static boolean shows(View v, String text) {
		ArrayList<View> found = new ArrayList<View>();
		v.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		return !found.isEmpty();
	}

	/** The pull header (the list's first header view) says it is refreshing. */
	static boolean refreshing(View v) {
		ListView l = lv(v).getRefreshableView();
		return shows(l.getAdapter().getView(0, null, l), "正在刷新");
	}

	/** The list, or a panel in its place, shows and no refresh is pending. */
	static boolean answered(View v) {
		return (lv(v).isShown() || v.findViewById(R.id.nodata).isShown() || v.findViewById(R.id.nodata_201) != null
				&& v.findViewById(R.id.nodata_201).isShown()) && !refreshing(v);
	}

	static List<String> titles(View v) {
		List<String> titles = new ArrayList<String>();
		ListAdapter adapter = lv(v).getRefreshableView().getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i) instanceof Article) {
				titles.add(((Article) adapter.getItem(i)).getTitle());
			}
		}
		return titles;
	}

	/** The titles of the first page that the server answers to the path under 1.2/news/user/. */
	List<String> serverTitles(String path) throws Exception {
		String body = new String(new URL(server.baseUrl() + "1.2/news/user/" + path).openStream().readAllBytes(), UTF_8);
		JSONArray list = new JSONObject(body).getJSONObject("data").getJSONArray("list");
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < list.length(); i++) {
			titles.add(list.getJSONObject(i).getJSONObject("page").getString("title"));
		}
		return titles;
	}

	/** Pulls the list down from its top and lets go. */
	static void pull(PullToRefreshListView lv) {
		long t = SystemClock.uptimeMillis();
		int[][] moves = { { MotionEvent.ACTION_DOWN, 10 }, { MotionEvent.ACTION_MOVE, 60 }, { MotionEvent.ACTION_MOVE, 400 },
				{ MotionEvent.ACTION_UP, 400 } };
		for (int[] m : moves) {
			lv.dispatchTouchEvent(MotionEvent.obtain(t, t, m[0], 100, m[1], 0));
		}
	}

	/** Scrolls the row at that list position into view and returns it. */
	static View row(ListView l, int position) {
		l.setSelection(position);
		waitFor("the row", () -> l.getFirstVisiblePosition() <= position && l.getLastVisiblePosition() >= position);
		return l.getChildAt(position - l.getFirstVisiblePosition());
	}

	/** Long-presses the row and returns the context menu's dialog. */
	static AlertDialog longPress(ListView l, int position) {
		row(l, position).performLongClick();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	static int imageOf(View v, int id) {
		return shadowOf(((ImageView) v.findViewById(id)).getDrawable()).getCreatedFromResId();
	}
}
