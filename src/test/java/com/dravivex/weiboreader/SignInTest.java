/*
 * Tests Weibo sign-in started from three screens, and two ways it can fail. Every success path
 * ends in assertSignedIn. It checks the saved token and user, the device bound to user 1001 at the
 * server, the stored account flag, the refresh flags on both list fragments and the success toast.
 * Tests that don't start from StartActivity first call registerDevice, so the device has a server
 * key to bind.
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

import com.dravivex.weiboreader.common.HttpRequestHelper;
import com.dravivex.weiboreader.common.Preferences;
import com.dravivex.weiboreader.util.AccessTokenKeeper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Weibo sign-in from StartActivity, SplashActivity and AccountActivity. */
public class SignInTest extends AppTest {

	/** What every sign-in keeps: token, user, the binding at the server, the stored Account, lists to refresh. */
	void assertSignedIn() {
		assertEquals("1001", AccessTokenKeeper.readAccessToken(RuntimeEnvironment.getApplication()).getUid());
		assertTrue(AccessTokenKeeper.readAccessToken(RuntimeEnvironment.getApplication()).isSessionValid());
		assertEquals("小王读报", Preferences.getUserName());
		assertEquals(server.baseUrl() + "img/blue.png", Preferences.getUserAvatar());
		// The device key saved in Preferences must map, on the server, to user 1001.
		assertEquals("1001", server.devices.get(Preferences.getKey()).uid);
		assertTrue(Preferences.getHasAccount());
		assertTrue(HotFragment.needRefresh && NewFragment.needRefresh);
		assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Running StartActivity once gets a device key from the server. The wait ends when the server
	 * knows the saved key.
	 */
	void registerDevice() {
		Robolectric.buildActivity(StartActivity.class).setup();
		waitFor("the device key", () -> server.devices.containsKey(Preferences.getKey()));
	}

	@Test
	public void signInFromStartOpensMainActivity() {
		Intent main = signIn();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertSignedIn();
	}

	@Test
	public void signInFromSplashClosesIt() {
		registerDevice();
		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		splash.findViewById(R.id.btn_go_login).performClick();
		waitFor("SplashActivity to close", splash::isFinishing);
		assertSignedIn();
	}

	@Test
	public void signInFromSignedOutAccountClosesIt() {
		registerDevice();
		Activity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
		assertEquals(View.VISIBLE, account.findViewById(R.id.ll_login_tip).getVisibility());
		assertEquals(View.GONE, account.findViewById(R.id.ll_showuser).getVisibility());
		account.findViewById(R.id.btn_login).performClick();
		waitFor("AccountActivity to close", account::isFinishing);
		assertSignedIn();
	}

	@Test
	public void failedBindingClosesTheLoadingDialogAndSaysSo() {
		registerDevice();
		// Later API calls go under the server's down/ path, and the loop below expects the
		// network-error toast from the binding.
		HttpRequestHelper.API_BASE_URL = server.baseUrl() + "down/";
		Activity start = Robolectric.buildActivity(StartActivity.class, new Intent().putExtra("fromAccount", true)).setup().get();
		// The same failure is checked from StartActivity opened with fromAccount and from
		// SplashActivity. The toast is reset each round so the wait sees only that round's toast.
		for (Activity a : new Activity[] { start, Robolectric.buildActivity(SplashActivity.class).setup().get() }) {
			ShadowToast.reset();
			a.findViewById(R.id.btn_go_login).performClick();
			waitFor("the toast", () -> a.getString(R.string.network_error).equals(ShadowToast.getTextOfLatestToast()));
			// After the failure, the loading dialog must be dismissed and the screen kept open.
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
			assertFalse(a.isFinishing());
		}
	}

	@Test
	public void refusedSignInSaysSo() {
		// With no Weibo user signed in at the server, sign-in is refused: the toast shows an auth
		// exception message, no valid token is saved and no screen is started.
		server.setSignedInWeiboUser(null);
		ActivityController<StartActivity> c = Robolectric.buildActivity(StartActivity.class,
				new Intent().putExtra("fromAccount", true)).setup();
		c.get().findViewById(R.id.btn_go_login).performClick();
		waitFor("the toast", () -> ShadowToast.getLatestToast() != null);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Auth exception"));
		assertFalse(AccessTokenKeeper.readAccessToken(c.get()).isSessionValid());
		assertNull(shadowOf(c.get()).getNextStartedActivity());
	}
}
