/*
 * Drives the account screen, opened from the main menu, through a signed-in session. Both
 * checkboxes must reach the server's config for user 1001. Logout must clear the device's user and
 * the stored token, finish both activities, and return to the start screen with its login button.
 * A second test checks the person centre's title and that the home menu item finishes it.
 */
package com.dravivex.weiboreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import com.dravivex.weiboreader.common.Preferences;
import com.dravivex.weiboreader.util.AccessTokenKeeper;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The account screen from MainActivity's menu, and the person centre. */
public class AccountTest extends AppTest {

	@Test
	public void accountShowsTheUserSavesTheBoxesAndSignsOut() {
		Activity main = Robolectric.buildActivity(MainActivity.class, signIn()).setup().get();
		shadowOf(main).clickMenuItem(R.id.action_account_manage);
		Activity account = Robolectric.buildActivity(AccountActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		assertTrue(screen(account).startsWith("小王读报 | 退出登录 |"));
		ImageView avatar = account.findViewById(R.id.iv_user_icon);
		// The avatar loads off the main thread, so the test runs the looper until it arrives.
		waitFor("the avatar", () -> avatar.getDrawable() != null);

		account.findViewById(R.id.cb_video).performClick();
		waitFor("hide video saved", () -> server.configs.get("1001").hideVideo);
		account.findViewById(R.id.cb_ebussiness).performClick();
		waitFor("hide shop saved", () -> server.configs.get("1001").hideShop);
		// Checked again after the second save, to confirm the second box did not undo the first.
		assertTrue(server.configs.get("1001").hideVideo);
		assertFalse(Preferences.isShowVieoArticle() || Preferences.isShowShopArticle());

		// The device key is read before logout, because the server's record under that key must
		// lose its user id.
		String key = Preferences.getKey();
		account.findViewById(R.id.btn_logout).performClick();
		waitFor("StartActivity", () -> shadowOf(account).peekNextStartedActivity() != null);
		assertNull(server.devices.get(key).uid);
		assertFalse(AccessTokenKeeper.readAccessToken(account).isSessionValid());
		assertTrue(main.isFinishing() && account.isFinishing());
		Intent start = shadowOf(account).getNextStartedActivity();
		assertEquals(StartActivity.class.getName(), start.getComponent().getClassName());
		Activity s = Robolectric.buildActivity(StartActivity.class, start).setup().get();
		assertEquals(View.VISIBLE, s.findViewById(R.id.btn_go_login).getVisibility());
	}

	@Test
	public void personCentreShowsItsTitleAndUpClosesIt() {
		Activity preson = Robolectric.buildActivity(PresonActivity.class).setup().get();
		assertEquals("个人中心", preson.getTitle().toString());
		shadowOf(preson).clickMenuItem(android.R.id.home);
		assertTrue(preson.isFinishing());
	}
}
