// Stand-in for the Kakao link SDK's AppActionInfo: the launch parameters for one OS.
package com.kakao;

public class AppActionInfo {

	private final String os;
	private final String executeParam;
	private final String marketParam;

	AppActionInfo(String os, String executeParam, String marketParam) {
		this.os = os;
		this.executeParam = executeParam;
		this.marketParam = marketParam;
	}

	public String getOs() {
		return os;
	}

	public String getExecuteParam() {
		return executeParam;
	}

	public String getMarketParam() {
		return marketParam;
	}
}
