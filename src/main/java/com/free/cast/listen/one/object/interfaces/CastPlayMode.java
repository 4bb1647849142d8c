/*
 * Lists four playback modes, whose declaration order gives ordinals 0 to 3.
 */
package com.free.cast.listen.one.object.interfaces;

public enum CastPlayMode {
	ONE_END, // 한번재생 0 -> 종료
	ENDLESS, // 무한재생 1 -> 순차재생
	ONE_REPLAY, // 한곡반복 2  -> 반복재생
	ENDLESS_DESC; // 무한재생 3 -> 역순재생
}
