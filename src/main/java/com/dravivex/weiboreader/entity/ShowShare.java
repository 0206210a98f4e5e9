/*
 * One share target with a drawable resource id for its icon, a display name and an integer type,
 * all fixed at construction.
 */
package com.dravivex.weiboreader.entity;

/**
 * 分享列表中的一项
 */
public class ShowShare {
	private int icon;
	private String name;
	private int type;

	public ShowShare(int icon, String name, int type) {
		this.icon = icon;
		this.name = name;
		this.type = type;
	}

	public int getIcon() {
		return icon;
	}

	public String getName() {
		return name;
	}

	public int getType() {
		return type;
	}
}
