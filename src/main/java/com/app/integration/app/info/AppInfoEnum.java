/*
 * One process-wide AppInfoObject slot: the enum's single constant holds a plain reference that
 * callers read and replace directly.
 */
package com.app.integration.app.info;

/**
 * 앱 정보(AppInfoObject)를 앱 전체에서 공유하는 싱글톤.
 * The object is null until the intro API has answered, and is set back to null on exit.
 */
public enum AppInfoEnum {
	INSTANCE;

	private AppInfoObject appInfoObject;

	public AppInfoObject getAppInfoObject() {
		return appInfoObject;
	}

	public void setAppInfoObject(AppInfoObject appInfoObject) {
		this.appInfoObject = appInfoObject;
	}
}
