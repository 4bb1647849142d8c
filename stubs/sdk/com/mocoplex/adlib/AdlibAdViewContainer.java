// Stand-in for the Adlib ad SDK's banner container: shows nothing.
package com.mocoplex.adlib;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The view a layout reserves for banner ads. It stays empty.
 */
public class AdlibAdViewContainer extends FrameLayout {

	public AdlibAdViewContainer(Context context) {
		super(context);
	}

	public AdlibAdViewContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
