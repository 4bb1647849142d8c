/*
 * Collects the banner lists a response returns under BANNER_URL, PLAY_BANNER_URL and
 * SEARCH_BANNER_URL, each holding BannerObject entries, plus a single link URL string. The getters
 * hand back the stored lists themselves, and any list may be null when its key is missing.
 */
package com.free.cast.listen.one.object;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class IntroBannerApiObject {

	@SerializedName("BANNER_URL")
	private ArrayList<BannerObject> introBanners;

	@SerializedName("PLAY_BANNER_URL")
	private ArrayList<BannerObject> playBanners;

	@SerializedName("SEARCH_BANNER_URL")
	private ArrayList<BannerObject> searchBanners;

	@SerializedName("KAKAOLINK")
	private String kakaoLinkUrl;

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// Logs each list's size rather than its banners, printing null for a missing list so
		// size() is never called on null.
		sb.append("introBanners = " + (introBanners == null ? null : introBanners.size()));
		sb.append("playBanners = " + (playBanners == null ? null : playBanners.size()));
		sb.append("kakaoLinkUrl = " + kakaoLinkUrl);
		sb.append("searchBanners = " + (searchBanners == null ? null : searchBanners.size()));
		return sb.toString();
	}

	public ArrayList<BannerObject> getIntroBanners() {
		return introBanners;
	}

	public void setIntroBanners(ArrayList<BannerObject> introBanners) {
		this.introBanners = introBanners;
	}

	public ArrayList<BannerObject> getPlayBanners() {
		return playBanners;
	}

	public void setPlayBanners(ArrayList<BannerObject> playBanners) {
		this.playBanners = playBanners;
	}

	public String getKakaoLinkUrl() {
		return kakaoLinkUrl;
	}

	public void setKakaoLinkUrl(String kakaoLinkUrl) {
		this.kakaoLinkUrl = kakaoLinkUrl;
	}

	public ArrayList<BannerObject> getSearchBanners() {
		return searchBanners;
	}

	public void setSearchBanners(ArrayList<BannerObject> searchBanners) {
		this.searchBanners = searchBanners;
	}
}
