/*
 * A RelativeLayout whose height follows its width, because the width spec is used for both
 * dimensions during measuring. The four-argument constructor is marked for Lollipop and later.
 */
package com.elvovia.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class SquareRelativeLayout extends RelativeLayout {

	public SquareRelativeLayout(Context context) {
		super(context);
	}

	public SquareRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SquareRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public SquareRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	/**
	 * Example: with an exact width of 300 px, both sides measure from the same spec and give 300
	 * by 300; the height spec passed in is ignored.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		// measure height with the width spec to keep the layout square
		super.onMeasure(widthMeasureSpec, widthMeasureSpec);
	}

}
