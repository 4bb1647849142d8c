/*
 * Reports when the soft keyboard appears or disappears by comparing each measured height with the
 * first height the layout got. The listener is the creating context, and only when that context
 * implements VirtualKeyboardListener. Events fire only when the state changes.
 */
package com.free.cast.listen.one.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

public class VirtualKeyboardLayout extends LinearLayout {

	private final static String TAG= "[VirtualKeyboardLayout]";

	/**
	 * Height from the first size change out of zero height; 0 means not yet known, and onMeasure
	 * reports nothing.
	 */
	private int baseHeight;
	private VirtualKeyboardListener listener;
	private boolean isVirtualKeyboardShow;

	public VirtualKeyboardLayout(Context context, int layout) throws Exception {
		super(context);
		init(context, layout);
	}

	/**
	 * initialize
	 * @param context
	 * @param layout
	 * @throws Exception
	 */
	private void init(Context context, int layout) throws Exception {
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(layout, this);

		if(context instanceof VirtualKeyboardListener) {
			this.listener= (VirtualKeyboardListener)context;
		}
	}

	@Override
	protected void onSizeChanged(int nWidth, int nHeight, int nPrevWidth, int nPrevHeight) {
		// Recorded once; later size changes never move the baseline.
		if(baseHeight == 0 && nPrevHeight == 0) {
			this.baseHeight = nHeight;
		}
		super.onSizeChanged(nWidth, nHeight, nPrevWidth, nPrevHeight);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if(listener != null && baseHeight != 0) {
			int curHeight = (View.MeasureSpec.getSize(heightMeasureSpec));

			// Example: with a baseline of 1000, a measured height of 600 reports shown once, and
			// returning to 1000 or more reports hidden once.
			if(baseHeight <= curHeight && isVirtualKeyboardShow) {
				this.listener.onVirtualKeyboardEvent(false);
				this.isVirtualKeyboardShow= false;
			}
			// @Caution we will divide virtual keyboard state into only two. showing and hiding
			else if(baseHeight > curHeight && !isVirtualKeyboardShow) {
				this.listener.onVirtualKeyboardEvent(true);
				this.isVirtualKeyboardShow= true;
			}
		}

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	// VirtualKeyboardListener interface.
	public interface VirtualKeyboardListener {
		public void onVirtualKeyboardEvent(boolean isShow);
	}
}
