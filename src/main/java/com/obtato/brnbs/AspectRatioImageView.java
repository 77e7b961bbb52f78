/*
 * Sizes an image view from its drawable's own proportions while it is measured. The constructor
 * reads the adjust flags, an optional ancestor id and two ratios from XML attributes once.
 * onMeasure then takes the space the parent offers, minus padding, and may cap it to a fraction of
 * that ancestor's size. It then scales the drawable to fit and passes exact measure specs to the
 * base class. With no drawable, no flag set or no positive intrinsic size, the incoming specs go
 * through unchanged.
 */
package com.obtato.brnbs;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * ImageView sub-class which resizes the image maintaining its
 * aspect ratio within specified limits.
 */
public class AspectRatioImageView extends ImageView {

	/**
	 * When both are true the image fits inside the available box on both axes; either one alone
	 * derives the other axis from it.
	 */
	private final boolean adjustToWidth;
	private final boolean adjustToHeight;

	/**
	 * -1 when no ancestor is named; with both ratios left at their default of 1 the ancestor
	 * lookup is skipped as well.
	 */
	private final int ratioParentId;
	private final double widthRatio;
	private final double heightRatio;

	/**
	 * @see android.widget.ImageView#ImageView(Context, AttributeSet)
	 */
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * @see android.widget.ImageView#ImageView(Context,
	 *      AttributeSet, int)
	 */
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// Flag 1 adjusts the height to the width, flag 2 the width to the height
		this.adjustToWidth  = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
		this.adjustToHeight = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
		this.ratioParentId = a.getResourceId(R.styleable.AspectRatioImageView_ratioParent, -1);
		this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
		this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
		a.recycle();
	}

	/* (non-Javadoc)
	 * @see android.widget.ImageView#onMeasure(int, int)
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int paddingXAxis	= this.getPaddingLeft() + this.getPaddingRight();
		int paddingYAxis	= this.getPaddingTop() + this.getPaddingBottom();
		// Sizes are taken from the specs whatever their mode; padding is removed here and added
		// back to the final size, so scaling applies to the content alone.
		double maxHeight	= MeasureSpec.getSize(heightMeasureSpec) - paddingYAxis;
		double maxWidth	= MeasureSpec.getSize(widthMeasureSpec) - paddingXAxis;

		// Limit the available size to a fraction of the size of the ratio parent
		if (ratioParentId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
			// Find the ancestor whose size bounds this view
			ViewParent vp = getParent();
			// Walks up the parents until a View with the configured id is found; the loop ends at
			// the first parent that is not a View, leaving the limits untouched if none matched.
			while (vp instanceof View) {
				if (((View)vp).getId() == ratioParentId) {
					// Get the view's layout parameters
					ViewGroup.LayoutParams params = ((View)vp).getLayoutParams();
					if (params != null) {
						// A fixed positive layout size wins; otherwise the ancestor's size from
						// its latest measure is used. Example: measured width 400, widthRatio 0.5
						// and padding 20 give 180.
						double positiveMaxWidth =
								(params.width > 0) ? (params.width * widthRatio - paddingXAxis) : (((View)vp).getMeasuredWidth() * widthRatio - paddingXAxis);
						double positiveMaxHeight =
								(params.height > 0) ? (params.height * heightRatio - paddingYAxis) : (((View)vp).getMeasuredHeight() * heightRatio - paddingYAxis);
						// Only a positive cap that is smaller than the space offered tightens it;
						// the cap never enlarges the box.
						if (positiveMaxHeight > 0 && maxHeight > positiveMaxHeight)
							maxHeight = positiveMaxHeight;
						if (positiveMaxWidth > 0 && maxWidth > positiveMaxWidth)
							maxWidth = positiveMaxWidth;
					}
					// Only the nearest matching ancestor is used.
					break;
				}
				vp = vp.getParent();
			}
		}

		Drawable d = getDrawable();
		if (d != null) {
			if (adjustToWidth && adjustToHeight) {
				double drawableWidth = d.getIntrinsicWidth();
				double drawableHeight = d.getIntrinsicHeight();
				if ((drawableWidth > 0) && (drawableHeight > 0)) {
					// Takes the smaller scale factor so the image fits both axes. Example: a
					// 200x100 drawable in a 300x300 box gives min(1.5, 3) = 1.5, so 300x150 plus
					// padding.
					double multiplier = Math.min(Math.abs(maxWidth / drawableWidth), Math.abs(maxHeight / drawableHeight));
					// Adding 0.5 before the int cast rounds non-negative sizes to the nearest
					// pixel.
					int width = (int)(drawableWidth * multiplier + 0.5) + paddingXAxis;
					int height = (int)(multiplier * drawableHeight + 0.5) + paddingYAxis;
					super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
									MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (adjustToWidth) {
				double drawableWidth = d.getIntrinsicWidth();
				if (drawableWidth > 0) {
					// The width spec passes through unchanged; the height follows from the full
					// available width, e.g. 300 * 100 / 200 = 150, plus vertical padding.
					int height = (int)(maxWidth * d.getIntrinsicHeight() / drawableWidth + 0.5) + paddingYAxis;
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (adjustToHeight) {
				double drawableHeight = d.getIntrinsicHeight();
				if (drawableHeight > 0) {
					// Mirror of the width case: the width follows from the available height and
					// the drawable's proportions.
					int width = (int)(d.getIntrinsicWidth() * maxHeight / drawableHeight + 0.5) + paddingXAxis;
					super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

}
