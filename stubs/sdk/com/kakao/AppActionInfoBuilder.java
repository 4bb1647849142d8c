// Stand-in for the Kakao link SDK's AppActionInfoBuilder: builds the Android launch parameters.
package com.kakao;

public class AppActionInfoBuilder {

	private static final String OS_ANDROID = "android";

	private final String os;
	private String executeParam = "";
	private String marketParam = "";

	private AppActionInfoBuilder(String os) {
		this.os = os;
	}

	public static AppActionInfoBuilder createAndroidActionInfoBuilder() {
		return new AppActionInfoBuilder(OS_ANDROID);
	}

	public AppActionInfoBuilder setExecuteParam(String executeParam) {
		this.executeParam = executeParam;
		return this;
	}

	public AppActionInfoBuilder setMarketParam(String marketParam) {
		this.marketParam = marketParam;
		return this;
	}

	public AppActionInfo build() {
		return new AppActionInfo(os, executeParam, marketParam);
	}
}
