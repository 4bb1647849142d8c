/*
 * Holds the string codes for the favorites button's save and delete states.
 */
package com.free.cast.listen.one.object.interfaces;

// 북마크 버튼 타입
public interface FavoritesButtonType {
	String SAVE = "0";
	String DELETE = "1";
}
