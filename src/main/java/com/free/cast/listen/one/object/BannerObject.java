/*
 * Holds one banner entry read from JSON: Gson fills the identifier, image URL and link URL from
 * the banner_id, banner_img and banner_url keys, and callers read them through the getters.
 */
package com.free.cast.listen.one.object;

import com.google.gson.annotations.SerializedName;

public class BannerObject {

	@SerializedName("banner_id")
	private String bannerId;

	@SerializedName("banner_img")
	private String bannerImageUrl;

	@SerializedName("banner_url")
	private String bannerLinkUrl;

	@Override
	public String toString() {
		// Each value follows its label, later ones on new lines; the trailing newline keeps
		// entries apart when a list of banners is printed.
		String bannerSi = "bannerId = " + bannerId;
		bannerSi += "\n-bannerImageUrl = " + bannerImageUrl;
		bannerSi += "\n-bannerLinkUrl = " + bannerLinkUrl;
		return  bannerSi + "\n";
	}

	public String getBannerId() {
		return bannerId;
	}
	public void setBannerId(String bannerId) {
		this.bannerId = bannerId;
	}
	public String getBannerImageUrl() {
		return bannerImageUrl;
	}
	public void setBannerImageUrl(String bannerImage) {
		this.bannerImageUrl = bannerImage;
	}
	public String getBannerLinkUrl() {
		return bannerLinkUrl;
	}
	public void setBannerLinkUrl(String bannerUrl) {
		this.bannerLinkUrl = bannerUrl;
	}



}
