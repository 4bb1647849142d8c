/*
 * Holds the single-letter codes that mark cast content as audio or video.
 */
package com.free.cast.listen.one.object.interfaces;

public interface CastContentType {
	// 방송콘텐츠타입(A:오디오/V:비디오)
	String AUDIO = "A";
	String VIDEO = "V";
}
