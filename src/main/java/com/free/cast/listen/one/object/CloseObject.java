/*
 * Carries the values read from the POPUPYN, MarketUrl, UP_MSG and althour keys of one response as
 * strings, with getters, setters and a toString for logging.
 */
package com.free.cast.listen.one.object;

import com.google.gson.annotations.SerializedName;

public class CloseObject {

	/**
	 * Fields are package-private, so code in this package can read them without the getters.
	 */
	@SerializedName("POPUPYN")
	String popUpYn;

	@SerializedName("MarketUrl")
	String marketUrl;

	@SerializedName("UP_MSG")
	String updateMsg;

	@SerializedName("althour")
	String altHour;

	@Override
	public String toString() {
		// Lines after the first start with a newline and a space rather than a dash.
		String closeSi = "popUpYn = " + popUpYn;
		closeSi += "\n marketUrl = " + marketUrl;
		closeSi += "\n updateMsg = " + updateMsg;
		closeSi += "\n altHour = " + altHour;
		return  closeSi;
	}

	public String getPopUpYn() {
		return popUpYn;
	}
	public void setPopUpYn(String popUpYn) {
		this.popUpYn = popUpYn;
	}
	
	public String getMarketUrl() {
		return marketUrl;
	}

	public void setMarketUrl(String marketUrl) {
		this.marketUrl = marketUrl;
	}

	public String getUpdateMsg() {
		return updateMsg;
	}
	public void setUpdateMsg(String updateMsg) {
		this.updateMsg = updateMsg;
	}
	public String getAltHour() {
		return altHour;
	}	
	public void setAltHour(String altHour) {
		this.altHour = altHour;
	}

	
	
}
