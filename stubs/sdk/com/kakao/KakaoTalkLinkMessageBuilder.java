// Stand-in for the Kakao link SDK's message builder: builds the link message as a query string.
package com.kakao;

import android.net.Uri;

public class KakaoTalkLinkMessageBuilder {

	private final String appId;
	private String text;
	private String imageUrl;
	private int imageWidth;
	private int imageHeight;
	private String buttonText;
	private AppAction buttonAction;

	KakaoTalkLinkMessageBuilder(String appId) {
		this.appId = appId;
	}

	public KakaoTalkLinkMessageBuilder addText(String text) {
		this.text = text;
		return this;
	}

	public KakaoTalkLinkMessageBuilder addImage(String url, int width, int height) {
		this.imageUrl = url;
		this.imageWidth = width;
		this.imageHeight = height;
		return this;
	}

	public KakaoTalkLinkMessageBuilder addAppButton(String text, AppAction action) {
		this.buttonText = text;
		this.buttonAction = action;
		return this;
	}

	/**
	 * The message as URL-encoded query parameters; parts that were not added are left out.
	 */
	public String build() {
		StringBuilder message = new StringBuilder();
		appendParam(message, "appid", appId);
		appendParam(message, "text", text);
		if (imageUrl != null) {
			appendParam(message, "imageurl", imageUrl);
			appendParam(message, "imagewidth", String.valueOf(imageWidth));
			appendParam(message, "imageheight", String.valueOf(imageHeight));
		}
		if (buttonText != null) {
			appendParam(message, "buttontext", buttonText);
			if (buttonAction != null) {
				for (AppActionInfo info : buttonAction.getActionInfos()) {
					appendParam(message, info.getOs() + "_executeparam", info.getExecuteParam());
					appendParam(message, info.getOs() + "_marketparam", info.getMarketParam());
				}
			}
		}
		return message.toString();
	}

	private static void appendParam(StringBuilder message, String key, String value) {
		if (value == null || value.length() == 0) {
			return;
		}
		if (message.length() > 0) {
			message.append('&');
		}
		message.append(key).append('=').append(Uri.encode(value));
	}
}
