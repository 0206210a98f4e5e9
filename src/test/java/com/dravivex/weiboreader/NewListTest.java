/*
 * Checks MainActivity's new page. Its list must come in the server's newest-first order. Switching
 * pages by swipe or by tab must keep the radio tabs, the spinner (shown only on the hot page) and
 * the indicator's underline in step. Tapping the new tab while it is already selected scrolls its
 * list back to position 1.
 */
package com.dravivex.weiboreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

public class NewListTest extends ListTestBase {

	@Test
	public void newestFirstAndTheTabsUnderlineAndSpinnerFollowThePages() {
		open(signIn());
		assertEquals(Arrays.asList("国产大飞机完成首次商业航班", "一分钟看懂新能源汽车电池", "双十一好物清单：这些值得买", "城市骑行指南",
				"手机芯片进入三纳米时代"), titles(page(1)));
		ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
		RadioButton hot = (RadioButton) main.findViewById(R.id.rb_hot), latest = (RadioButton) main.findViewById(R.id.rb_new);
		View spinner = main.getActionBar().getCustomView().findViewById(R.id.action_bar_spinner);
		View indicator = main.findViewById(R.id.indicator);

		pager.setCurrentItem(1);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertTrue(latest.isChecked() && !hot.isChecked());
		assertEquals(View.GONE, spinner.getVisibility());
		// With two tabs, the underline on page 1 starts at half the indicator's width.
		assertEquals(indicator.getWidth() / 2, underlineLeft(indicator));

		hot.performClick();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(0, pager.getCurrentItem());
		assertEquals(View.VISIBLE, spinner.getVisibility());
		assertEquals(0, underlineLeft(indicator));

		latest.performClick();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(1, pager.getCurrentItem());
		ListView l = lv(page(1)).getRefreshableView();
		// Scrolls down to row 4 so that the tap on the selected tab has something to scroll back.
		row(l, 4);
		latest.performClick();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(1, l.getFirstVisiblePosition());
	}

	/** Where the indicator draws its underline once the screen is drawn (Robolectric draws no frames itself). */
	int underlineLeft(View indicator) {
		View screen = main.getWindow().getDecorView();
		// The whole window is drawn once first; the indicator is then drawn alone into a fresh
		// canvas.
		screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
		Canvas canvas = new Canvas(Bitmap.createBitmap(indicator.getWidth(), indicator.getHeight(), Bitmap.Config.ARGB_8888));
		indicator.draw(canvas);
		// The first rectangle drawn on that canvas is the underline, and its left edge is
		// returned.
		return (int) shadowOf(canvas).getDrawnRect(0).left;
	}
}
