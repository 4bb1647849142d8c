/*
 * A named ArrayList of ProgramObject that serializes under a fixed serialVersionUID, so its saved
 * files keep matching the class.
 */
package com.free.cast.listen.one.object;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 즐겨찾기 프로그램 목록 (favorites.data 로 저장)
 */
public class FavoritesArrayList extends ArrayList<ProgramObject> implements Serializable {

	private static final long serialVersionUID = 5183405724091836671L;

	public FavoritesArrayList() {
		super();
	}
}
