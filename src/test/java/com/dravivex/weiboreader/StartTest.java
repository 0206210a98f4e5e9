/*
 * Tests StartActivity's startup. A fresh install registers, logs in, may offer an update, then
 * shows the login button. A saved key the server doesn't know is replaced. A signed-in start opens
 * MainActivity and leaves the update offer to it, and an expired Weibo token signs the device out.
 * updateOffered is the shared check for a showing update dialog.
 */
package com.dravivex.weiboreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;

import com.dravivex.weiboreader.base.MApplication;
import com.dravivex.weiboreader.common.Preferences;
import com.dravivex.weiboreader.entity.Account;
import com.dravivex.weiboreader.util.AccessTokenKeeper;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** StartActivity registers or logs the device in, follows the login actions, then opens MainActivity or shows the login button. */
public class StartTest extends AppTest {

	private static boolean updateOffered() {
		// Only a dialog that is still showing counts. String.valueOf turns a null title into
		// "null", so such a dialog never matches.
		return ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.isShowing() && d instanceof AlertDialog
				&& "版本更新".equals(String.valueOf(shadowOf((AlertDialog) d).getTitle())));
	}

	@Test
	public void freshInstallRegistersLogsInOffersTheUpdateThenShowsTheLoginButton() {
		server.setLatestRelease("9.9", false);
		// The carrier name is set on the shadowed telephony service so the test can see it reach
		// the server unchanged.
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setNetworkOperatorName("中国移动");
		ActivityController<StartActivity> c = Robolectric.buildActivity(StartActivity.class).setup();
		View login = c.get().findViewById(R.id.btn_go_login);
		// The login button starts invisible and appears only after the startup delay.
		assertEquals(View.INVISIBLE, login.getVisibility());
		// the update is offered only in the answer to a login with the key that registration gave
		waitFor("the update dialog", StartTest::updateOffered);
		assertTrue(server.devices.containsKey(Preferences.getKey()));
		assertEquals("the carrier reaches the server as written", "中国移动", server.devices.get(Preferences.getKey()).telco);
		// The flag is cleared once the update has been offered on this screen.
		assertFalse(MApplication.needCheckUpdate);
		// Advancing the main looper by three seconds passes the startup delay. After that no
		// activity has been started, and only the login button is shown.
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		assertEquals(View.VISIBLE, login.getVisibility());
		assertNull(shadowOf(c.get()).getNextStartedActivity());
	}

	@Test
	public void loginAnswerWithoutAUserKeepsItsSettings() throws Exception {
		// Building an Account from a login answer with no user fields still writes the session id,
		// the config version and the error-log switch to the default preferences.
		new Account(new JSONObject().put("sessionid", 42).put("config_ver", 3).put("errorlogenable", true));
		assertEquals(42, MApplication.mDefaultPref.getLong("session_id", 0));
		assertEquals(3, MApplication.mDefaultPref.getLong("config_ver", 0));
		assertTrue(MApplication.mDefaultPref.getBoolean("errorlogenable", false));
	}

	@Test
	public void unknownKeyIsClearedAndTheDeviceRegistersAgain() {
		Preferences.setKey("not-issued");
		Robolectric.buildActivity(StartActivity.class).setup();
		waitFor("a new device key", () -> server.devices.containsKey(Preferences.getKey()));
		assertNotEquals("not-issued", Preferences.getKey());
		// The replaced key leaves exactly one device on the server.
		assertEquals(1, server.devices.size());
	}

	@Test
	public void signedInStartLeavesTheUpdateToMainActivityAndOpensIt() {
		signIn();
		server.setLatestRelease("9.9", false);
		ActivityController<StartActivity> c = Robolectric.buildActivity(StartActivity.class).setup();
		// Signed in, the login answer sets needCheckUpdate instead of showing a dialog on this
		// screen.
		waitFor("the login answer", () -> MApplication.needCheckUpdate);
		assertFalse(updateOffered());
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		Intent main = shadowOf(c.get()).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertTrue(c.get().isFinishing());
		Robolectric.buildActivity(MainActivity.class, main).setup();
		waitFor("the update dialog in MainActivity", StartTest::updateOffered);
	}

	@Test
	public void expiredWeiboSignInSignsOutAndShowsTheLoginButton() {
		signIn();
		String key = Preferences.getKey();
		// Expiring user 1001's tokens at the server makes the next startup find the Weibo sign-in
		// expired.
		server.expireTokens("1001");
		ActivityController<StartActivity> c = Robolectric.buildActivity(StartActivity.class).setup();
		waitFor("the toast", () -> "您的新浪微博授权已过期，请重新登录！".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.VISIBLE, c.get().findViewById(R.id.btn_go_login).getVisibility());
		// Signing out clears the uid bound to the old key at the server and invalidates the saved
		// token.
		waitFor("the sign-out", () -> server.devices.get(key).uid == null
				&& !AccessTokenKeeper.readAccessToken(c.get()).isSessionValid());
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		assertNull(shadowOf(c.get()).getNextStartedActivity());
		assertEquals(View.VISIBLE, c.get().findViewById(R.id.btn_go_login).getVisibility());
	}
}
