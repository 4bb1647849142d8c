// Stand-in for the Kakao link SDK's AppAction: what the app button does, per OS.
package com.kakao;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AppAction {

	private final List<AppActionInfo> actionInfos;

	AppAction(List<AppActionInfo> actionInfos) {
		this.actionInfos = Collections.unmodifiableList(new ArrayList<AppActionInfo>(actionInfos));
	}

	public List<AppActionInfo> getActionInfos() {
		return actionInfos;
	}
}
