/*
 * Checks that, with the network gone, pulling to refresh on each list leaves its rows unchanged
 * and shows the no-network toast, and that opening the friends list shows the same toast. The
 * history and a friend's page are opened while still online, so each list already has rows before
 * the connection is cut.
 */
package com.dravivex.weiboreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class OfflineListsTest extends ListTestBase {

	@Test
	public void eachListSaysThereIsNoNetworkAndKeepsItsRows() {
		open(signIn());
		shadowOf(main).clickMenuItem(R.id.action_read_history);
		View history = Robolectric.buildActivity(HistoryActivity.class, shadowOf(main).getNextStartedActivity()).setup().get()
				.findViewById(android.R.id.content);
		waitFor("the history", () -> lv(history).isShown());
		View friendPage = friendPage(friends(), 0).findViewById(android.R.id.content);

		// Setting the active network info to null is how the shadowed connectivity service reports
		// no connection, so every step below runs offline.
		shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		String noNetwork = main.getString(R.string.no_network);
		for (View v : new View[] { page(0), page(1), history, friendPage }) {
			List<String> rows = titles(v);
			// Resetting first means the toast checked next can only come from this pull.
			ShadowToast.reset();
			pull(lv(v));
			assertEquals(noNetwork, ShadowToast.getTextOfLatestToast());
			assertEquals(rows, titles(v));
			assertTrue(!rows.isEmpty() && lv(v).isShown());
		}
		ShadowToast.reset();
		shadowOf(main).clickMenuItem(R.id.action_friends);
		Robolectric.buildActivity(FriendsListActivity.class, shadowOf(main).getNextStartedActivity()).setup();
		assertEquals(noNetwork, ShadowToast.getTextOfLatestToast());
	}
}
