package com.calteto.android.freecast;

public final class BuildConfig {
	public final static boolean DEBUG = false;
}
