/*
 * Runs the start flow once and prints what each screen shows. StartActivity is printed, then
 * printed again after 3 s of looper time and once the server has a device key. If its login button
 * is visible, it is clicked, and the MainActivity it starts is built and printed when the article
 * list shows.
 */
package com.dravivex.weiboreader;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * The README's start command (not part of the test run): starts the app against the stand-in server
 * as a new user does and prints what each screen shows.
 */
public class Launch extends AppTest {

	@Test
	public void run() {
		System.out.println("stand-in server at " + server.baseUrl());
		ActivityController<StartActivity> start = Robolectric.buildActivity(StartActivity.class).setup();
		System.out.println("StartActivity: " + screen(start.get()));
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		waitFor("the device key", () -> server.devices.size() > 0);
		System.out.println("StartActivity after 3 s: " + screen(start.get()));
		View login = start.get().findViewById(R.id.btn_go_login);
		// If the login button is hidden, the run ends after the second print.
		if (login.getVisibility() != View.VISIBLE) {
			return;
		}
		login.performClick();
		waitFor("MainActivity", () -> shadowOf(start.get()).peekNextStartedActivity() != null);
		Intent main = shadowOf(start.get()).getNextStartedActivity();
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, main).setup();
		waitFor("the hot list", () -> c.get().findViewById(R.id.lv_article).getVisibility() == View.VISIBLE);
		System.out.println("MainActivity: " + screen(c.get()));
	}
}
