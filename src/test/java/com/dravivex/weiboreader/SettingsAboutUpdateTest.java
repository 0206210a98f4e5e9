/*
 * Drives settings, the about screen and the update download through the signed-in MainActivity's
 * menu. Each test asserts on what reaches the server, the stored preferences, toasts, dialogs and
 * started intents. Before each test, signInWithStorage mounts external storage and opens the
 * MainActivity that open clicks through. dialogAfter and friendPageTip turn an asynchronous server
 * answer into something a test can assert on. The last two tests run DownloadAppService by hand:
 * once against the server, and once against a local socket that cuts the download short.
 */
package com.dravivex.weiboreader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravivex.weiboreader.common.Preferences;
import com.dravivex.weiboreader.entity.Friend;
import com.dravivex.weiboreader.util.DirUtil;
import com.dravivex.weiboreader.util.DownloadAppService;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import server.StandInServer;

/** Settings, about (pages, rate, feedback, check for update) and the update download. */
public class SettingsAboutUpdateTest extends AppTest {
	/**
	 * Set before every test, and used by open to click menu items and collect the activity each
	 * one starts.
	 */
	private MainActivity main;

	@Before
	public void signInWithStorage() {
		// Mounting external storage first lets the tests write files under DirUtil's storage
		// paths.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		main = Robolectric.buildActivity(MainActivity.class, signIn()).setup().get();
	}

	/** Picks the main menu's item and shows the screen it asks for. */
	private <T extends Activity> T open(int item, Class<T> screen) {
		// The started intent is taken from the shadow, so each call consumes it. The activity is
		// then built and run through setup with that intent.
		shadowOf(main).clickMenuItem(item);
		return Robolectric.buildActivity(screen, shadowOf(main).getNextStartedActivity()).setup().get();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Clicks the view and waits for the dialog that the server's answer brings up. */
	private static AlertDialog dialogAfter(View v) {
		// The dialog shown before the click is kept so the wait ends only when a different dialog
		// becomes the latest; the same dialog shown again would not count.
		Dialog before = ShadowDialog.getLatestDialog();
		v.performClick();
		waitFor("the dialog", () -> ShadowDialog.getLatestDialog() != before);
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** The tip a friend's page shows for user 1001: its image, or 0 when the list shows. */
	private int friendPageTip() throws Exception {
		// The friend is user 1001, the signed-in user, built from JSON with an empty avatar.
		Friend f = new Friend(new JSONObject().put("user_id", "1001").put("user_name", "小王读报").put("user_avatar", ""));
		Activity page = Robolectric.buildActivity(FriendPageActivity.class, new Intent().putExtra("friend", f)).setup().get();
		// The page counts as settled once exactly one of the no-data view and the article list
		// shows: either the list has loaded or the tip has taken its place.
		waitFor("the friend's page", () -> !page.findViewById(R.id.nodata).isShown() == page.findViewById(R.id.lv_article).isShown());
		ImageView tip = (ImageView) page.findViewById(R.id.iv_error_tip);
		// The tip's drawable is identified by the resource id it was created from, for example
		// R.drawable.not_open_tip once sharing is disabled.
		return page.findViewById(R.id.nodata).isShown() ? shadowOf(tip.getDrawable()).getCreatedFromResId() : 0;
	}

	@Test
	public void switchesAreKeptAndClosingTheTimelineHidesIt() throws Exception {
		SettingActivity s = open(R.id.action_setting, SettingActivity.class);
		View comments = s.findViewById(R.id.sw_show_comment), timeline = s.findViewById(R.id.sw_close_mytimeline);
		comments.performClick();
		timeline.performClick();
		// One click flips each switch: the first turns article comments off, the second closes the
		// timeline.
		assertFalse(Preferences.isShowArtComment());
		assertTrue(Preferences.isCloseMyTimeline());
		// Closing the timeline also reaches the server, which marks user 1001's config as
		// shareDisabled; the friend's page then shows the not-open tip.
		waitFor("share_disable", () -> server.configs.containsKey("1001") && server.configs.get("1001").shareDisabled);
		assertEquals(R.drawable.not_open_tip, friendPageTip());

		s = Robolectric.buildActivity(SettingActivity.class).setup().get();
		assertFalse(((android.widget.Switch) s.findViewById(R.id.sw_show_comment)).isChecked());
		android.widget.Switch reopened = (android.widget.Switch) s.findViewById(R.id.sw_close_mytimeline);
		assertTrue(reopened.isChecked());
		// Clicking the timeline switch again reopens the timeline, and the server's flag goes back
		// to false.
		reopened.performClick();
		waitFor("share_enable", () -> !server.configs.get("1001").shareDisabled);
		assertNotEquals(R.drawable.not_open_tip, friendPageTip());
	}

	@Test
	public void clearingTheCacheEmptiesItsFolders() throws Exception {
		File cached = new File(DirUtil.getStoragePath("/dravivex/wbr/cache/"), "img.png");
		File article = new File(DirUtil.getStoragePath("/dravivex/wbr/article/"), "105.html");
		File own = new File(main.getCacheDir(), "web.tmp");
		// The two storage files total 1536 + 512 = 2048 bytes, which the settings screen shows as
		// 2.00K.
		Files.write(cached.toPath(), new byte[1536]);
		Files.write(article.toPath(), new byte[512]);
		Files.write(own.toPath(), new byte[10]);
		SettingActivity s = open(R.id.action_setting, SettingActivity.class);
		TextView size = (TextView) s.findViewById(R.id.tv_cache_size);
		assertEquals("2.00K", size.getText().toString());

		s.findViewById(R.id.ll_clear_cache).performClick();
		// Clearing asks for confirmation first. The positive button is clicked, and idle runs the
		// work that click posts before the test waits for the done toast.
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("您需要清理缓存吗？", shadowOf(confirm).getMessage());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		waitFor("the clearing", () -> "清理完成".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(cached.exists() || article.exists() || own.exists());
		assertEquals("", size.getText().toString());
	}

	@Test
	public void aboutShowsVersionPagesAndRating() {
		AboutActivity a = open(R.id.action_about, AboutActivity.class);
		assertEquals("版本号:1.0", ((TextView) a.findViewById(R.id.tv_version)).getText().toString());
		// Each row pairs the page key used in the URL with the title BrowserActivity must show;
		// the key also chooses which row is clicked.
		String[][] pages = { { "about", "关于" }, { "help", "帮助" } };
		for (String[] p : pages) {
			a.findViewById(p[0].equals("about") ? R.id.ll_about : R.id.ll_help).performClick();
			Activity b = Robolectric.buildActivity(BrowserActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
			assertEquals(p[1], b.getTitle());
			// The WebView is the first child of the content frame. Its last loaded URL must be the
			// server's page path for that key.
			WebView web = (WebView) ((ViewGroup) b.findViewById(android.R.id.content)).getChildAt(0);
			assertEquals(server.baseUrl() + "page/other/" + p[0], shadowOf(web).getLastLoadedUrl());
		}
		a.findViewById(R.id.ll_rate).performClick();
		Intent rate = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		assertEquals("market://details?id=com.dravivex.weiboreader", rate.getDataString());
	}

	@Test
	public void feedbackReachesTheServerAndEmptyIsRefused() {
		AboutActivity a = open(R.id.action_about, AboutActivity.class);
		a.findViewById(R.id.ll_feedback).performClick();
		FeedbackActivity f = Robolectric.buildActivity(FeedbackActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
		// Sending with nothing typed is refused with a toast, and the screen stays open.
		shadowOf(f).clickMenuItem(R.id.action_menu_send);
		assertEquals("请输入反馈内容", ShadowToast.getTextOfLatestToast());
		assertFalse(f.isFinishing());

		((EditText) f.findViewById(R.id.et_content)).setText("能按时间 排序吗？#1");
		((EditText) f.findViewById(R.id.et_contact)).setText("qq 123");
		shadowOf(f).clickMenuItem(R.id.action_menu_send);
		waitFor("the feedback", f::isFinishing);
		assertEquals("感谢您的反馈！", ShadowToast.getTextOfLatestToast());
		// The server keeps each feedback as a record whose toString shows the user, content and
		// contact exactly as typed.
		assertEquals("[Feedback[user=1001, content=能按时间 排序吗？#1, contact=qq 123]]", server.feedback.toString());
	}

	@Test
	public void checkUpdateOffersWhatTheServerSays() {
		AboutActivity a = open(R.id.action_about, AboutActivity.class);
		a.findViewById(R.id.ll_checkupdate).performClick();
		// With no newer release set, the check ends in a toast instead of a dialog.
		waitFor("the answer", () -> "已是最新版本".equals(ShadowToast.getTextOfLatestToast()));

		// A forced release brings a dialog that cannot be cancelled and that hides its negative
		// button, so the update cannot be put off.
		server.setLatestRelease("1.1", true);
		AlertDialog forced = dialogAfter(a.findViewById(R.id.ll_checkupdate));
		assertEquals(server.releaseMessage, shadowOf(forced).getMessage());
		assertFalse(shadowOf(forced).isCancelable());
		assertEquals(View.GONE, forced.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());

		server.setLatestRelease("1.2", false);
		AlertDialog optional = dialogAfter(a.findViewById(R.id.ll_checkupdate));
		assertTrue(shadowOf(optional).isCancelable());
		assertEquals("以后再说", optional.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
	}

	@Test
	public void updateDownloadsTheNewReleaseAndInstallsIt() throws Exception {
		File apk = new File(DirUtil.getStoragePath(DirUtil.CACHE_PATH), "app_update.apk");
		// A leftover APK in the cache path must already be deleted by the time the update dialog
		// appears.
		Files.write(apk.toPath(), "an old download".getBytes());
		server.setLatestRelease("1.1", false);
		AboutActivity a = open(R.id.action_about, AboutActivity.class);
		AlertDialog offer = dialogAfter(a.findViewById(R.id.ll_checkupdate));
		assertFalse("the stale download is gone", apk.exists());
		offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The positive button's work is posted, so the looper is idled before looking for the
		// started service.
		idle();

		Application app = RuntimeEnvironment.getApplication();
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(server.baseUrl() + "download/app_update.apk", start.getStringExtra("apkUrl"));
		// The service is built by hand from the started intent, because the shadowed application
		// only records the start.
		DownloadAppService service = Robolectric.buildService(DownloadAppService.class, start).create().startCommand(0, 1).get();
		assertEquals("正在后台下载更新包..", ShadowToast.getTextOfLatestToast());
		// While the download is under way the service must not have stopped itself; the install
		// activity appearing marks the end of the download.
		assertFalse("the service runs while it downloads", shadowOf(service).isStoppedBySelf());
		waitFor("the install", () -> shadowOf(app).peekNextStartedActivity() != null);
		assertTrue(shadowOf(service).isStoppedBySelf());
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(apk.getPath(), install.getData().getPath());
		assertArrayEquals(Files.readAllBytes(Paths.get(StandInServer.DIR + "app_update.apk")), Files.readAllBytes(apk.toPath()));
		assertEquals("下载完成,请安装!", ShadowToast.getTextOfLatestToast());

		// started again with the APK there: installed at once, nothing downloaded
		ShadowToast.reset();
		// A second start with the same intent finds the complete APK and starts the install at
		// once, with no toast.
		Robolectric.buildService(DownloadAppService.class, start).create().startCommand(0, 2);
		assertEquals(apk.getPath(), shadowOf(app).getNextStartedActivity().getData().getPath());
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	public void aDownloadBrokenOffLeavesNoFileToInstall() throws Exception {
		File apk = new File(DirUtil.getStoragePath(DirUtil.CACHE_PATH), "app_update.apk");
		// the server sends the first kilobyte and breaks off
		ServerSocket broken = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		Thread sender = new Thread(() -> {
			try (Socket s = broken.accept()) {
				s.getInputStream().read(new byte[8192]);
				// After reading the request, the sender sends one chunk of 0x400 = 1024 bytes. The
				// socket then closes without the final zero-length chunk, so the body ends early.
				s.getOutputStream().write(("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n400\r\n" + "x".repeat(1024) + "\r\n").getBytes());
			} catch (IOException e) {
			}
		});
		sender.start();
		Intent start = new Intent().putExtra("apkUrl", "http://127.0.0.1:" + broken.getLocalPort() + "/app_update.apk")
				.putExtra("apkName", "app_update.apk");
		DownloadAppService service = Robolectric.buildService(DownloadAppService.class, start).create().startCommand(0, 1).get();
		sender.join();
		// The download runs off the test thread, so the test waits until no live thread has a
		// frame in DownloadAppService or its inner classes.
		waitFor("the download's end", () -> Thread.getAllStackTraces().values().stream()
				.noneMatch(st -> Arrays.stream(st).anyMatch(f -> f.getClassName().startsWith(DownloadAppService.class.getName()))));
		broken.close();
		// A broken download must stop the service, leave no APK behind and start no install.
		assertTrue(shadowOf(service).isStoppedBySelf());
		assertFalse(apk.exists());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}
}
