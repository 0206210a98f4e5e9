/*
 * Setters that a pull-to-refresh loading view implements to change its pull, release, refreshing
 * and last-updated labels, its loading drawable and its text typeface.
 */
package com.dravivex.widget.pulltorefresh;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

public interface ILoadingLayout {

	/**
	 * @param label 提示｜文字标签
	 */
	public void setPullLabel(CharSequence label);

	public void setReleaseLabel(CharSequence label);

	public void setRefreshingLabel(CharSequence label);

	public void setLastUpdatedLabel(CharSequence label);

	/**
	 * @param imageDrawable the LoadingDrawabe
	 */
	public void setLoadingDrawable(Drawable imageDrawable);

	public void setTextTypeface(Typeface tf);

}
