// Stand-in for the Adlib ad SDK's configuration: records the bound platforms, loads none.
package com.mocoplex.adlib;

import java.util.LinkedHashMap;
import java.util.Map;

public class AdlibConfig {

	private static AdlibConfig instance;

	/**
	 * Platform name to the class name of its ad view, in binding order.
	 */
	private final Map<String, String> platforms = new LinkedHashMap<String, String>();

	public static synchronized AdlibConfig getInstance() {
		if (instance == null) {
			instance = new AdlibConfig();
		}
		return instance;
	}

	public synchronized void bindPlatform(String platform, String viewClassName) {
		platforms.put(platform, viewClassName);
	}
}
