/*
 * Collects the five top-menu image button resource ids in fixed order, with the first button at
 * index 0.
 */
package com.free.cast.listen.one.object.interfaces;

import com.calteto.android.freecast.R;

public interface MenuButtonIds {
	int[] MENU_ID = { R.id.top_menu1_imagebutton, R.id.top_menu2_imagebutton, R.id.top_menu3_imagebutton, R.id.top_menu4_imagebutton, R.id.top_menu5_imagebutton
	};
}
