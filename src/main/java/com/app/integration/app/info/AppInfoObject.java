/*
 * Mirrors a JSON app-info record for Gson, whose @SerializedName annotations tie each snake_case
 * key to a camelCase field, with a plain getter and setter per field and a multi-line toString for
 * logs. IntroAlertDialog and TerminateAlertDialog read one shared instance through
 * AppInfoEnum.INSTANCE.getAppInfoObject(). From it they decide whether to show their alerts, which
 * message and URL to use and which click log to send. The yes/no flags they read are Strings
 * compared with "Y", while result and viewCnt are ints.
 */
package com.app.integration.app.info;

import com.google.gson.annotations.SerializedName;

public class AppInfoObject {
	
	private int		result;
    @SerializedName("active_yn")
	private String	activeYn;
    @SerializedName("new_url")
	private String	newUrl;
    @SerializedName("update_msg")
	private String	updateMsg;
    /**
     * IntroAlertDialog calls equalsIgnoreCase on this value directly, so a null here throws inside
     * its try and no intro alert is shown.
     */
    @SerializedName("update_yn")
	private String	updateYn;
    @SerializedName("view_cnt")
	private int		viewCnt;
    @SerializedName("close_yn")
	private String	closeYn;
	private String	url;
    /**
     * The intro dialog is built only when this is non-null, though the shown date and time are
     * saved either way.
     */
    @SerializedName("version_msg")
	private String	versionMsg;
    @SerializedName("end_update_yn")
	private String	endUpdateYn;
    /**
     * Unlike viewCnt this is a String, and TerminateAlertDialog compares it case-sensitively with
     * "Y" to choose between a once-a-day and an every-press end dialog.
     */
    @SerializedName("end_view_cnt")
	private String	endViewCnt;
    @SerializedName("end_url")
	private String	endUrl;
    @SerializedName("end_pop_url")
	private String	endPopUrl;
    @SerializedName("end_msg")
	private String	endMsg;
    @SerializedName("inspect_yn")
	private String	inspectYn;
    @SerializedName("main_yn")
	private String	mainYn;
    /**
     * Parsed with Integer.valueOf before a click log is sent, so it must hold a decimal number; an
     * empty value skips the log.
     */
    @SerializedName("intro_bidx")
	private String	introBidx;
    /**
     * Parsed with no emptiness check, and only after the end URL has been opened, so null or
     * non-numeric text loses just the click log.
     */
    @SerializedName("end_bidx")
	private String	endBidx;
	
	/**
	 * The first entry carries the fully qualified class name and each later field gets its own
	 * line; StringBuilder writes null Strings as "null".
	 */
	@Override
	public String toString() {
		StringBuilder	stringBuilder	= new StringBuilder();
		
		stringBuilder					.append(AppInfoObject.class.getName()).append(".result = ").append(result);
		stringBuilder					.append("\n.result = ").append(result);
		stringBuilder					.append("\n.activeYn = ").append(activeYn);
		stringBuilder					.append("\n.newUrl = ").append(newUrl);
		stringBuilder					.append("\n.updateMsg = ").append(updateMsg);
		stringBuilder					.append("\n.updateYn = ").append(updateYn);
		stringBuilder					.append("\n.viewCnt = ").append(viewCnt);
		stringBuilder					.append("\n.closeYn = ").append(closeYn);
		stringBuilder					.append("\n.url = ").append(url);
		stringBuilder					.append("\n.versionMsg = ").append(versionMsg);
		stringBuilder					.append("\n.endUpdateYn = ").append(endUpdateYn);
		stringBuilder					.append("\n.endViewCnt = ").append(endViewCnt);
		stringBuilder					.append("\n.endUrl = ").append(endUrl);
		stringBuilder					.append("\n.endPopUrl = ").append(endPopUrl);
		stringBuilder					.append("\n.endMsg = ").append(endMsg);
		stringBuilder					.append("\n.inspectYn = ").append(inspectYn);
		stringBuilder					.append("\n.mainYn = ").append(mainYn);
		stringBuilder					.append("\n.introBidx = ").append(introBidx);
		stringBuilder					.append("\n.endBidx = ").append(endBidx);
		
		return stringBuilder.toString();
	}
	
	public int getResult() {
		return result;
	}
	public void setResult(int result) {
		this.result = result;
	}
	public String getActiveYn() {
		return activeYn;
	}
	public void setActiveYn(String activeYn) {
		this.activeYn = activeYn;
	}
	public String getNewUrl() {
		return newUrl;
	}
	public void setNewUrl(String newUrl) {
		this.newUrl = newUrl;
	}
	public String getUpdateMsg() {
		return updateMsg;
	}
	public void setUpdateMsg(String updateMsg) {
		this.updateMsg = updateMsg;
	}
	public String getUpdateYn() {
		return updateYn;
	}
	public void setUpdateYn(String updateYn) {
		this.updateYn = updateYn;
	}
	public int getViewCnt() {
		return viewCnt;
	}
	public void setViewCnt(int viewCnt) {
		this.viewCnt = viewCnt;
	}
	public String getCloseYn() {
		return closeYn;
	}
	public void setCloseYn(String closeYn) {
		this.closeYn = closeYn;
	}
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public String getVersionMsg() {
		return versionMsg;
	}
	public void setVersionMsg(String versionMsg) {
		this.versionMsg = versionMsg;
	}
	public String getEndUpdateYn() {
		return endUpdateYn;
	}
	public void setEndUpdateYn(String endUpdateYn) {
		this.endUpdateYn = endUpdateYn;
	}
	public String getEndViewCnt() {
		return endViewCnt;
	}
	public void setEndViewCnt(String endViewCnt) {
		this.endViewCnt = endViewCnt;
	}
	public String getEndUrl() {
		return endUrl;
	}
	public void setEndUrl(String endUrl) {
		this.endUrl = endUrl;
	}
	public String getEndPopUrl() {
		return endPopUrl;
	}
	public void setEndPopUrl(String endPopUrl) {
		this.endPopUrl = endPopUrl;
	}
	public String getEndMsg() {
		return endMsg;
	}
	public void setEndMsg(String endMsg) {
		this.endMsg = endMsg;
	}
	public String getInspectYn() {
		return inspectYn;
	}
	public void setInspectYn(String inspectYn) {
		this.inspectYn = inspectYn;
	}

	public String getMainYn() {
		return mainYn;
	}
	public void setMainYn(String mainYn) {
		this.mainYn = mainYn;
	}

	public String getIntroBidx() {
		return introBidx;
	}
	public void setIntroBidx(String introBidx) {
		this.introBidx = introBidx;
	}

	public String getEndBidx() {
		return endBidx;
	}
	public void setEndBidx(String endBidx) {
		this.endBidx = endBidx;
	}
	
}
