/*
 * A named ArrayList of CastObject; its fixed serialVersionUID lets files written earlier
 * deserialize while the class shape is unchanged.
 */
package com.free.cast.listen.one.object;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 다운로드받은 캐스트 목록 (downloadcast.data 로 저장)
 */
public class DownloadCastArrayList extends ArrayList<CastObject> implements Serializable {

	private static final long serialVersionUID = -7612846019832617302L;

	public DownloadCastArrayList() {
		super();
	}
}
