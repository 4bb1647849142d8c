// Stand-in for the Kakao link SDK's AppActionBuilder: collects the per-OS action infos.
package com.kakao;

import java.util.ArrayList;
import java.util.List;

public class AppActionBuilder {

	private final List<AppActionInfo> actionInfos = new ArrayList<AppActionInfo>();

	public AppActionBuilder() {
	}

	public AppActionBuilder addActionInfo(AppActionInfo actionInfo) {
		actionInfos.add(actionInfo);
		return this;
	}

	public AppAction build() {
		return new AppAction(actionInfos);
	}
}
