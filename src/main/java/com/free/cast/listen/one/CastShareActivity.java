package com.free.cast.listen.one;

import android.app.Activity;

/**
 * Content of the share tab in MenuTabActivity. Choosing that tab opens BroadCastActivity and
 * reselects the previous tab, so this screen itself shows nothing.
 */
public class CastShareActivity extends Activity {
}
