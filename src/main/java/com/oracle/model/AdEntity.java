package com.oracle.model;

import java.io.Serializable;

/**
 * 通知广告实体
 * 
 */
public final class AdEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	private final int id;

	private final String title;

	private final String content;

	private final String imageUrl;

	/**
	 * 点击通知后在WebViewActivity中打开的广告页面
	 */
	private final String url;

	public AdEntity(int id, String title, String content, String imageUrl, String url) {
		this.id = id;
		this.title = title;
		this.content = content;
		this.imageUrl = imageUrl;
		this.url = url;
	}

	public int getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getContent() {
		return content;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public String getUrl() {
		return url;
	}
}
