package com.calteto.android.freecast;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
  
	public final static class permission {
		/**
		 * Custom permission named after the package, used for push message delivery.
		 */
		public final static String C2D_MESSAGE="com.calteto.android.freecast.permission.C2D_MESSAGE";
	}
}
