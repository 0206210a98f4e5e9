package com.dravivex.weiboreader;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.dravivex.weiboreader.entity.Article;
import com.dravivex.weiboreader.entity.ShowShare;
import com.dravivex.widget.pulltorefresh.PullToRefreshListView;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Helpers for the article screens: the detail opened from a list, the share popup, the back key.
 */
public abstract class ArticleTestBase extends AppTest {

	/** Signs in and taps the hot list's first article (101, the most mentioned), as a user does. */
	protected DetailActivity openFromHotList() {
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, signIn()).setup();
		waitFor("the hot list", () -> c.get().findViewById(R.id.lv_article).getVisibility() == View.VISIBLE);
		ListView lv = ((PullToRefreshListView) c.get().findViewById(R.id.lv_article)).getRefreshableView();
		lv.performItemClick(null, 1, 0);
		return Robolectric.buildActivity(DetailActivity.class, shadowOf(c.get()).getNextStartedActivity()).setup().get();
	}

	/** Signs in and opens the article as the server's new list (its two pages) gives it. */
	protected DetailActivity open(String id) throws Exception {
		signIn();
		for (int p = 1; p <= 2; p++) {
			URL url = new URL(server.baseUrl() + "1.2/news/user/1001?p=" + p);
			for (Article a : Article.getPage(new String(url.openStream().readAllBytes(), UTF_8)).getList()) {
				if (a.getId().equals(id)) {
					return Robolectric.buildActivity(DetailActivity.class,
							DetailActivity.createIntent(RuntimeEnvironment.getApplication(), "", a)).setup().get();
				}
			}
		}
		throw new AssertionError("no article " + id);
	}

	static void install(String packageName) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	/** The names in the share popup shown last. */
	static List<String> shareNames(Activity a) {
		GridView gv = shareGrid(a);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < gv.getAdapter().getCount(); i++) {
			names.add(((ShowShare) gv.getAdapter().getItem(i)).getName());
		}
		return names;
	}

	static void tapShare(Activity a, String name) {
		shareGrid(a).performItemClick(null, shareNames(a).indexOf(name), 0);
	}

	private static GridView shareGrid(Activity a) {
		return (GridView) shadowOf(a.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.gv_share);
	}

	static void back(Activity a) {
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}
}
