package com.dravivex.weiboreader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dravivex.weiboreader.base.MApplication;
import com.dravivex.weiboreader.common.HttpRequestHelper;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import server.StandInServer;

/**
 * Starts the stand-in server for each test and points the app at it, as the launch does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected StandInServer server;

	@Before
	public void startServer() throws Exception {
		server = StandInServer.start(0);
		pointAppAt(server);
		// Robolectric keeps one class loader for all tests, so the app's statics outlive a test
		Field api = HttpRequestHelper.class.getDeclaredField("instance");
		api.setAccessible(true);
		api.set(null, null);
		Field uid = HttpRequestHelper.class.getDeclaredField("userId");
		uid.setAccessible(true);
		uid.set(null, "");
		MApplication.needCheckUpdate = false;
		HotFragment.needRefresh = NewFragment.needRefresh = HistoryFragment.needRefresh = false;
	}

	@After
	public void stopServer() {
		server.stop();
	}

	static void pointAppAt(StandInServer s) {
		HttpRequestHelper.API_BASE_URL = s.baseUrl();
		HttpRequestHelper.BASE_URL = HttpRequestHelper.BASE_URL_LIST = s.baseUrl() + "1.2/";
		HttpRequestHelper.BASE_WEIBO_URL = s.baseUrl() + "2/";
		System.setProperty("weibo.api", s.baseUrl());
	}

	/** Runs the main looper until the condition holds: answers arrive from other threads. */
	static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Signs in as a new user does it: StartActivity's login button, until MainActivity is asked for. */
	protected Intent signIn() {
		Intent start = new Intent().putExtra("fromAccount", true);
		ActivityController<StartActivity> c = Robolectric.buildActivity(StartActivity.class, start).setup();
		waitFor("the device key", () -> !"none".equals(com.dravivex.weiboreader.common.Preferences.getKey()));
		c.get().findViewById(R.id.btn_go_login).performClick();
		waitFor("MainActivity", () -> shadowOf(c.get()).peekNextStartedActivity() != null);
		return shadowOf(c.get()).getNextStartedActivity();
	}

	/** The texts a user sees on a screen, in order. */
	static String screen(Activity activity) {
		StringBuilder sb = new StringBuilder();
		collect(activity.getWindow().getDecorView(), sb);
		return sb.toString();
	}

	private static void collect(View v, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			sb.append(((TextView) v).getText()).append(" | ");
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), sb);
			}
		}
	}
}
