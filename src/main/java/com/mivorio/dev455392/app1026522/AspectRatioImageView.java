/*
 * Sizes an ImageView so that its drawable keeps its intrinsic aspect ratio. XML attributes say
 * which dimension to derive, and may give an ancestor id with width and height fractions. The
 * constructor reads these once into final fields. onMeasure takes the space the parent offers
 * minus padding and may shrink it to a fraction of the named ancestor's size. It then scales the
 * drawable into that space and passes exact or derived specs to ImageView's own measurement.
 */
package com.mivorio.dev455392.app1026522;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView{
	private final boolean adjustHeight;
	private final boolean adjustWidth;
	private final double heightRatio;
	private final double widthRatio;
	private final int parentViewId;

	public AspectRatioImageView(Context context, AttributeSet attributeSet){
		this(context, attributeSet, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attributeSet, int defStyle){
		super(context, attributeSet, defStyle);
		TypedArray typedArray = context.obtainStyledAttributes(attributeSet, R.styleable.AspectRatioImageView, defStyle, 0);
		// The adjust attribute is a bit flag: 0x1 adjusts width and 0x2 adjusts height. A value of 3
		// enables both.
		adjustWidth = (typedArray.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 0x1) == 1;
		adjustHeight = (typedArray.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 0x2) == 2;
		// View.NO_ID means no ancestor is used to cap the size.
		parentViewId = typedArray.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
		// Both fractions default to 1.0, and while both stay at 1.0 the ancestor cap below is
		// skipped even when parentId is set.
		widthRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		typedArray.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
		int widthMode = View.MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = View.MeasureSpec.getMode(heightMeasureSpec);
		int horizontalPadding = getPaddingLeft() + getPaddingRight();
		int verticalPadding = getPaddingTop() + getPaddingBottom();
		// The available sizes cover the content area only, so padding is added back when the final
		// specs are built.
		double availableWidth = (double)View.MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
		double availableHeight = (double)View.MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;
		ViewParent parent;
		if(parentViewId != View.NO_ID && (widthRatio != 1.0f || heightRatio != 1.0f)){
			parent = this.getParent();
			while(true){
				// The walk ends at the window's root, whose parent is no View.
				View view = parent instanceof View ? (View)parent : null;
				if(view == null){
					break;
				}
				// The walk ends at the first matching ancestor, whether or not that ancestor
				// yields a cap.
				if(view.getId() == parentViewId){
					ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
					if(layoutParams != null){
						double parentWidth;
						double parentHeight;

						// A fixed layout size is used as it is; MATCH_PARENT and WRAP_CONTENT are
						// negative constants, so those cases fall back to the ancestor's measured
						// size.
						if(layoutParams.width > 0) {
							parentWidth = layoutParams.width;
						} else {
							parentWidth = view.getMeasuredWidth();
						}

						// For example, an ancestor 400 px wide with widthRatio 0.5 and 20 px of
						// padding gives a cap of 180.
						double widthCap = (parentWidth * widthRatio) - horizontalPadding;
						if(layoutParams.height > 0) {
							parentHeight = layoutParams.height;
							parentHeight *= heightRatio;
							parentHeight -= verticalPadding;
						} else {
							parentHeight = view.getMeasuredHeight();
							parentHeight *= heightRatio;
							parentHeight -= verticalPadding;
						}
						// A cap can only shrink the available space, and a cap of zero or less,
						// such as one from an ancestor not yet measured, is ignored.
						if(widthCap > 0 && availableWidth > widthCap){
							availableWidth = widthCap;
						}
						if(parentHeight > 0 && availableHeight > parentHeight){
							availableHeight = parentHeight;
						}
					}
					break;
				}
				parent = view.getParent();
			}
		}
		Drawable drawable = getDrawable();
		if(drawable != null){
			double intrinsicWidth;
			if(adjustWidth && adjustHeight){
				intrinsicWidth = drawable.getIntrinsicWidth();
				double intrinsicHeight = drawable.getIntrinsicHeight();
				// A drawable with no intrinsic size has no ratio to keep, so default measurement
				// is used.
				if(intrinsicWidth <= 0 || intrinsicHeight <= 0){
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					return;
				}
				// The smaller factor makes the image fit both ways: 300 by 300 available and a 100
				// by 50 drawable give factors 3 and 6, so 3 is used and the view measures 300 by
				// 150 plus padding; adding 0.5 before the int cast rounds to nearest.
				double sizeRatio = Math.min(Math.abs(availableWidth / intrinsicWidth), Math.abs(availableHeight / intrinsicHeight));
				super.onMeasure(View.MeasureSpec.makeMeasureSpec(horizontalPadding + (int)(sizeRatio * intrinsicWidth + 0.5), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(verticalPadding + (int)(sizeRatio * intrinsicHeight + 0.5), View.MeasureSpec.EXACTLY));
			}else if(adjustWidth){
				intrinsicWidth = drawable.getIntrinsicWidth();
				if(intrinsicWidth <= 0){
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					return;
				}
				// Width keeps the available width and the parent's mode, and height follows from
				// it: 300 available for a 100 by 50 drawable gives an exact height of 150 plus
				// padding.
				super.onMeasure(View.MeasureSpec.makeMeasureSpec(horizontalPadding + (int)availableWidth, widthMode), View.MeasureSpec.makeMeasureSpec(verticalPadding + (int)((drawable.getIntrinsicHeight() * availableWidth / intrinsicWidth) + 0.5), View.MeasureSpec.EXACTLY));
			}else if(adjustHeight) {
				double intrinsicHeight = drawable.getIntrinsicHeight();
				if(intrinsicHeight <= 0){
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					return;
				}
				// This mirrors the case above: height keeps the available height and mode, and the
				// derived width is made exact.
				super.onMeasure(View.MeasureSpec.makeMeasureSpec(horizontalPadding + (int)(((drawable.getIntrinsicWidth() * availableHeight) / intrinsicHeight) + 0.5), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(verticalPadding + (int)availableHeight, heightMode));
			}else{
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}else{
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
