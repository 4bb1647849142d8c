/*
 * Logging entry points whose bodies are all empty, so every call in the program does nothing.
 * Callers still build their arguments, such as concatenated strings, before each call.
 */
package com.elrotec.android.util;

import android.content.Context;
import android.content.Intent;

import com.androidquery.callback.AjaxStatus;

public class LogUtil {

	public static void d() {
	}
	
	public static void d(int message) {
	}
	
	public static void d(String message) {
	}
	
	public static void d(Object message) {
	}

	public static void i() {
	}
	
	public static void i(int message) {
	}
	
	public static void i(String message) {
	}
	
	public static void i(Object message) {
	}

	public static void e(int message) {
	}
	
	/**
	 * Overloads are chosen at compile time by the argument's static type; a Throwable that is not
	 * an Exception goes to e(Throwable).
	 */
	public static void e(Exception message) {
	}

	public static void e(Throwable message) {
	}

	public static void e(String message) {
	}

	public static void e(OutOfMemoryError message) {
	}
	
	public static void dLine() {
	}
	
	public static void memory() {
	}
	
	public static void intent(Intent i) {
	}
	
	public static void taskStack(Context activity) {
	}

    public static void d(AjaxStatus log) {
    }

    public static void i(AjaxStatus log) {
    }

    public static void e(AjaxStatus log)
    {
    }
}
