// Stand-in for the URQA crash reporting SDK: starts no session and reports nothing.
package com.urqa.clientinterface;

import android.content.Context;

public class URQAController {

	private URQAController() {
	}

	public static void InitializeAndStartSession(Context context, String apiKey, boolean enable) {
	}
}
