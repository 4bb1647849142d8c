/*
 * Groups a current, previous and next CastObject for one response; only currentCast carries a key
 * override, mapped from reqCast.
 */
package com.free.cast.listen.one.object;

import com.google.gson.annotations.SerializedName;

public class BroadCastObject {

	/**
	 * No key override, so with Gson's default naming it is read under prevCast; the same holds for
	 * nextCast.
	 */
	CastObject prevCast;

	@SerializedName("reqCast")
	CastObject currentCast;

	CastObject nextCast;

	@Override
	public String toString() {
		String broadCastSi = "BroadCastObject.currentCast = " + currentCast;
		broadCastSi += "\nBroadCastObject.prevCast = " + prevCast;
		broadCastSi += "\nBroadCastObject.nextCast = " + nextCast;
		return  broadCastSi;
	}

	public CastObject getPrevCast() {
		return prevCast;
	}

	public void setPrevCast(CastObject prevCast) {
		this.prevCast = prevCast;
	}

	public CastObject getNextCast() {
		return nextCast;
	}

	public void setNextCast(CastObject nextCast) {
		this.nextCast = nextCast;
	}

	public CastObject getCurrentCast() {
		return currentCast;
	}

	public void setCurrentCast(CastObject currentCast) {
		this.currentCast = currentCast;
	}

}
