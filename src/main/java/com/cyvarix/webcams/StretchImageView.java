package com.cyvarix.webcams;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/** 
 * This class is a subclass of ImageView that keeps its measured width
 * and stretches its height to keep a 4:3 aspect ratio.
 */
public class StretchImageView extends AppCompatImageView {

	/**
	 * Constructor calls the parent constructor method.
	 * 
	 * @param	context				The context.
	 * @param	attrs				The attributes.
	 */
	public StretchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Override the ImageView onMeasure method to do our own logic for measuring the width and height of the object.
	 * 
	 * @param	widthMeasureSpec	A measure-specification of what the dimensions may measure.
	 * @param	heightMeasureSpec	A measure-specification of what the dimensions may measure.
	 */
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		// super runs first so getMeasuredWidth holds the width the parent allowed.
		super.onMeasure(widthMeasureSpec,heightMeasureSpec);

		/* Calculate the dimensions of the view */  
		int width = getMeasuredWidth();
		// Height is three quarters of the width, rounded up, e.g. 401 px wide gives 300.75, so 301
		// px.
		int height = (int)Math.ceil(getMeasuredWidth() * 300.0f / 400.0f);
		setMeasuredDimension(width,height);
	}
}
