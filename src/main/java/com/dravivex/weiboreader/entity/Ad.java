/*
 * Holds one advertisement parsed from a JSON object, or a list of child advertisements. The JSON
 * constructor copies each field present in the object. constructWapperAd builds one child Ad per
 * entry of an "adlist" array and stores the result in ads. The class is Serializable with a fixed
 * serialVersionUID.
 */
package com.dravivex.weiboreader.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 广告
 */
public class Ad implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	private int id;
	/**
	 * 广告的url指向地址
	 */
	private String url;
	
	private int type;
	
	private String img;
	
	/**
	 * 是否可关闭
	 */
	private boolean canClose;
	
	/**
	 * 标题
	 */
	private String title;
	/**
	 * 内容列表
	 */
	private List<Ad> ads;
	
	private AdBody body;

	public Ad() {

	}

	/**
	 * A null obj leaves every field at its default. A JSONException is caught and printed, so
	 * fields read before the failing one keep their values and later ones stay default; the order
	 * is canclose, id, link, type, img, body, title.
	 */
	public Ad(JSONObject obj) {
		if (obj != null) {
			try {
				if (!obj.isNull("canclose"))
					canClose = obj.getBoolean("canclose");
				if(!obj.isNull("id"))
					id = obj.getInt("id");
				// The JSON key "link" fills url.
				if (!obj.isNull("link"))
					url = obj.getString("link");
				if (!obj.isNull("type"))
					type = obj.getInt("type");
				if (!obj.isNull("img"))
					img = obj.getString("img");
				if (!obj.isNull("body"))
					body = new AdBody(obj.getJSONObject("body"));
				if (!obj.isNull("title"))
					title = obj.getString("title");
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Replaces any earlier ads list on each call, and returns the same list that getAds returns.
	 * Throws if "adlist" is missing or an entry is not an object; an entry with bad field types
	 * gives a partly filled Ad instead. An array of 3 objects yields 3 Ads.
	 */
	public List<Ad> constructWapperAd(JSONObject json) throws JSONException {
		JSONArray adArr = json.getJSONArray("adlist");
		int size = adArr.length();
		ads = new ArrayList<Ad>();
		for (int i = 0; i < size; i++) {
			Ad item = new Ad(adArr.getJSONObject(i));
			ads.add(item);
		}
		return ads;
	}

	public boolean isCanClose() {
		return canClose;
	}

	public void setCanClose(boolean canClose) {
		this.canClose = canClose;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getImg() {
		return img;
	}

	public void setImg(String img) {
		this.img = img;
	}

	public List<Ad> getAds() {
		return ads;
	}

	public String getTitle() {
		return title;
	}

	public AdBody getBody() {
		return body;
	}

	public void setAds(List<Ad> ads) {
		this.ads = ads;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setBody(AdBody body) {
		this.body = body;
	}
	@Override
	public String toString() {
		// Only id and img are included, for example "adid:7 adimg:null" when no image was parsed.
		return "adid:"+getId()+" adimg:"+getImg();
	}
	
}
