/*
 * Checks that opening MainActivity with the sign-in Intent pulls the user's server-side config
 * into the Preferences, after the server's stored config for user 1001 changes between sign-in and
 * opening.
 */
package com.dravivex.weiboreader;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.dravivex.weiboreader.common.Preferences;

import org.junit.Test;

import server.StandInServer;

public class UserConfigTest extends ListTestBase {

	@Test
	public void mainActivityTakesTheUsersConfigIntoThePreferences() {
		Intent intent = signIn();
		assertTrue(Preferences.isShowVieoArticle() && !Preferences.isCloseMyTimeline());
		// changed on another device meanwhile
		StandInServer.Config config = server.configs.get("1001");
		// The final wait shows the mapping: hideVideo turns isShowVieoArticle off, and
		// shareDisabled turns isCloseMyTimeline on.
		config.hideVideo = config.shareDisabled = true;
		open(intent);
		// open waits only for both lists, so the test keeps polling until the config answer has
		// been applied.
		waitFor("the config", () -> !Preferences.isShowVieoArticle() && Preferences.isCloseMyTimeline());
	}
}
