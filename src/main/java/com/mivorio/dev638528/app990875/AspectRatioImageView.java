/*
 * Image view that sizes itself to keep its drawable's intrinsic aspect ratio, with flags from the
 * adjust attribute choosing which side it derives. onMeasure first takes the space offered by the
 * parent's specs, minus padding. If a target ancestor id and a ratio other than 1.0 are set, it
 * shrinks that space to the ancestor's size scaled by the ratios. It then fits the drawable into
 * the space, or computes one side from the other, and passes EXACTLY specs to ImageView.onMeasure.
 * With no drawable, no flag, or no intrinsic size, it falls back to the default measurement.
 */
package com.mivorio.dev638528.app990875;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    private final boolean adjustWidth;
    private final boolean adjustHeight;
    /**
     * Id of an ancestor looked up while measuring; View.NO_ID turns the lookup off.
     */
    private final int targetViewId;
    /**
     * widthRatio and heightRatio both default to 1.0, and when both are 1.0 no ancestor is looked
     * up.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView,
                defStyle, 0);
        // adjust is a bit field: bit 1 sets adjustWidth and bit 2 sets adjustHeight, so a
        // value of 3 sets both.
        adjustWidth = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
        adjustHeight = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
        targetViewId = a.getResourceId(R.styleable.AspectRatioImageView_targetView, View.NO_ID);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        // The TypedArray is recycled only after every attribute has been read, since it must not
        // be used after recycle.
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int paddingWidth = getPaddingLeft() + getPaddingRight();
        int paddingHeight = getPaddingTop() + getPaddingBottom();
        // Only the size of each spec is read and its mode is ignored; the value goes below zero
        // when padding is larger than the size.
        double availableWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
        double availableHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;

        // If a target ancestor is set and a ratio applies, limit the available size
        // to that ancestor's size scaled by the ratios.
        if (targetViewId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
            // The walk starts at the direct parent and goes upward, and the first ancestor whose
            // id matches is used.
            View parent = getParent() instanceof View ? (View) getParent() : null;
            while (parent != null) {
                if (parent.getId() == targetViewId) {
                    ViewGroup.LayoutParams params = parent.getLayoutParams();
                    if (params != null) {
                        // A positive layout width is a fixed pixel size; MATCH_PARENT and
                        // WRAP_CONTENT are negative, so the measured width is used instead.
                        // Example: width 600, widthRatio 0.5, padding 20 gives maxWidth 280.
                        double pWidth = params.width > 0 ? params.width : parent.getMeasuredWidth();
                        double maxWidth = pWidth * widthRatio - paddingWidth;
                        double maxHeight = params.height > 0 ? params.height * heightRatio - paddingHeight :
                                parent.getMeasuredHeight() * heightRatio - paddingHeight;
                        // These limits only ever shrink the available size, and a limit of zero or
                        // less is ignored.
                        if (maxWidth > 0 && availableWidth > maxWidth) availableWidth = maxWidth;
                        if (maxHeight > 0 && availableHeight > maxHeight) availableHeight = maxHeight;
                    }
                    // The walk stops at the first match, even when that ancestor has no layout
                    // params.
                    break;
                }
                // The window root's parent is no View, so the walk ends there.
                parent = parent.getParent() instanceof View ? (View) parent.getParent() : null;
            }
        }

        final Drawable drawable = getDrawable();
        if (drawable != null) {
            // With both flags set, the drawable is scaled to fit inside the box. Example: drawable
            // 200x100 in 300x300 gives scale min(1.5, 3) = 1.5 and a size of 300x150 plus padding.
            if (adjustWidth && adjustHeight) {
                final double drawWidth = drawable.getIntrinsicWidth();
                final double drawHeight = drawable.getIntrinsicHeight();
                if (drawWidth > 0 && drawHeight > 0) {
                    final double scale = Math.min(
                            Math.abs(availableWidth / drawWidth),
                            Math.abs(availableHeight / drawHeight));
                    // Adding 0.5 before the int cast rounds non-negative values to the nearest
                    // pixel.
                    final int width = (int)(drawWidth * scale + 0.5) + paddingWidth;
                    final int height = (int)(drawHeight * scale + 0.5) + paddingHeight;
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
                } else {
                    // Drawable has no intrinsic size; use the default measurement.
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (adjustWidth) {
                // The width spec is passed through, and the height comes from the available width
                // times the drawable's height/width ratio. Example: 400 wide with a 200x100
                // drawable gives a height of 200 plus padding.
                final double drawWidth = drawable.getIntrinsicWidth();
                if (drawWidth > 0) {
                    final int height = (int)(0.5 + availableWidth * drawable.getIntrinsicHeight() / drawWidth)
                            + paddingHeight;
                    super.onMeasure(widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
                } else {
                    // Drawable has no intrinsic size; use the default measurement.
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (adjustHeight) {
                // The height spec is passed through, and the width comes from the available height
                // times width/height. Example: 300 high with a 200x100 drawable gives a width of
                // 600 plus padding.
                final double drawHeight = drawable.getIntrinsicHeight();
                if (drawHeight > 0) {
                    final int width = (int)(0.5 + availableHeight * drawable.getIntrinsicWidth() / drawHeight)
                            + paddingWidth;
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                            heightMeasureSpec);
                } else {

                    // Drawable has no intrinsic size; use the default measurement.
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
