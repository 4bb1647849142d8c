/*
 * A named ArrayList of CastObject; changing its fixed serialVersionUID would make lists saved
 * before unreadable.
 */
package com.free.cast.listen.one.object;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 최근 들은 캐스트 목록 (lastViewCast.data 로 저장)
 */
public class LastViewCastArrayList extends ArrayList<CastObject> implements Serializable {

	private static final long serialVersionUID = -2938461577236740015L;

	public LastViewCastArrayList() {
		super();
	}
}
