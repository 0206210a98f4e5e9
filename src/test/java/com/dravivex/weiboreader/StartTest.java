package com.dravivex.weiboreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.dravivex.weiboreader.common.Preferences;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

public class StartTest extends AppTest {

	@Test
	public void freshInstallRegistersLogsInAndShowsTheLoginButton() {
		ActivityController<StartActivity> c = Robolectric.buildActivity(StartActivity.class).setup();
		View login = c.get().findViewById(R.id.btn_go_login);
		assertEquals(View.INVISIBLE, login.getVisibility());
		waitFor("the device key", () -> server.devices.containsKey(Preferences.getKey()));
		ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
		assertEquals(View.VISIBLE, login.getVisibility());
		System.out.println(screen(c.get()));
	}
}
