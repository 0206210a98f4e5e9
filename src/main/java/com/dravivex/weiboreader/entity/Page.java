/*
 * Holds paging state for a list: the current and total page, an optional sid and since time, the
 * loaded items and a result code. getParams asks for the page after currentPage. initPage() resets
 * to before the first page, and initPage(page) takes over a loaded page's state.
 */
package com.dravivex.weiboreader.entity;

import android.text.TextUtils;

import com.dravivex.weiboreader.util.Constants;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

/**
 * 分页
 */
public class Page<T> {
	private int currentPage;
	private int totalPage;
	private int sid;
	private String sinceTime = "";
	private List<T> list = new ArrayList<T>();
	private String resultCode;

	public Page() {

	}

	public Page(int p, int totalPage, int sid, String sinceTime, List<T> list) {
		this.currentPage = p;
		this.totalPage = totalPage;
		this.sid = sid;
		this.sinceTime = sinceTime;
		this.list = list;
	}

	/**
	 * 请求下一页的参数
	 */
	public RequestParams getParams() {
		RequestParams params = new RequestParams();
		// A fresh or reset page has currentPage 0, so it requests page 1.
		params.put(Constants.PARAM_PAGE, currentPage + 1);
		// A sid of 0 means unset and is never sent. Likewise an empty since time is left out.
		if (sid != 0) {
			params.put(Constants.PARAM_SID, sid);
		}
		if (!TextUtils.isEmpty(sinceTime)) {
			params.put(Constants.PARAM_SINCE_TIME, sinceTime);
		}
		return params;
	}

	/**
	 * 回到第一页之前
	 */
	public void initPage() {
		currentPage = 0;
		totalPage = 0;
		sid = 0;
		sinceTime = "";
		list = new ArrayList<T>();
		resultCode = null;
	}

	/**
	 * 接收加载到的一页
	 */
	public void initPage(Page<T> page) {
		currentPage = page.currentPage;
		totalPage = page.totalPage;
		sid = page.sid;
		sinceTime = page.sinceTime;
		resultCode = page.resultCode;
		// The list is shared with the given page, not copied.
		list = page.list;
	}

	public boolean hasMore() {
		// A reset page gives 0 < 0, which is false, and page 3 of 3 also returns false.
		return currentPage < totalPage;
	}

	public int getCurrentPage() {
		return currentPage;
	}

	public List<T> getList() {
		return list;
	}

	public String getResultCode() {
		return resultCode;
	}

	public void setResultCode(String resultCode) {
		this.resultCode = resultCode;
	}
}
