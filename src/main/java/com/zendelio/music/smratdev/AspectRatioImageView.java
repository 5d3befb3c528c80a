/*
 * Measures an ImageView so that its content area follows the drawable's intrinsic proportions. The
 * constructor reads two adjust flags, an optional ancestor id and two ratios from styled
 * attributes. onMeasure takes the space offered by the incoming specs, minus padding, and may
 * shrink it to a fraction of a named ancestor's size. It then replaces one or both specs with
 * EXACTLY sizes derived from the drawable before ImageView does its own measuring. With no
 * drawable, or one that reports no intrinsic size, the specs pass through unchanged.
 */
package com.zendelio.music.smratdev;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * ImageView that always tries to keep original aspect ratio.
 */
public class AspectRatioImageView extends ImageView {
    /**
     * Bit 1 of the adjust attribute; it alone keeps the width and derives the height.
     */
    private final boolean adjustWidth;
    /**
     * Bit 2 of the adjust attribute; alone it keeps the height and derives the width, and together
     * with adjustWidth the image is scaled to fit inside both bounds.
     */
    private final boolean adjustHeight;
    /**
     * Resource id of an ancestor view whose size can cap the bounds; -1 means no ancestor is
     * consulted.
     */
    private final int parentId;
    /**
     * Fractions of the ancestor's width and height; when both stay at the default 1 the ancestor
     * lookup is skipped entirely, even if parentId is set.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView,
                defStyle, 0);
        // Both flags come from the same integer, so adjust = 3 sets both and selects the
        // fit-inside branch.
        adjustWidth = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
        adjustHeight = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
        parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int horizPadding = getPaddingLeft() + getPaddingRight();
        int vertPadding = getPaddingTop() + getPaddingBottom();
        // Bounds exclude padding and are doubles so that ratio arithmetic keeps fractions until
        // the final rounding.
        double boundWidth = MeasureSpec.getSize(widthMeasureSpec) - horizPadding;
        double boundHeight = MeasureSpec.getSize(heightMeasureSpec) - vertPadding;
        if ((parentId != -1) && (widthRatio != 1.0 || heightRatio != 1.0)) {
            // attempt to shrink to ratio of parent view
            View parent = (View) getParent();
            // Walks up the ancestors and stops at the first one with a matching id; if none
            // matches, the bounds keep their spec values.
            for (; (parent != null); parent = (View) parent.getParent()) {
                if (parent.getId() == parentId) {
                    ViewGroup.LayoutParams layoutParams = parent.getLayoutParams();
                    if (layoutParams != null) {
                        // A positive layout size is a fixed pixel size; MATCH_PARENT and
                        // WRAP_CONTENT are negative, so the ancestor's last measured size is used
                        // instead.
                        int parentWidth = (layoutParams.width > 0) ? layoutParams.width : parent.getMeasuredWidth();
                        int parentHeight = (layoutParams.height > 0) ? layoutParams.height : parent.getMeasuredHeight();
                        double newBoundWidth = parentWidth * widthRatio;
                        newBoundWidth -= horizPadding;
                        double newBoundHeight = parentHeight * heightRatio;
                        newBoundHeight -= vertPadding;
                        // Bounds can only shrink: with ancestor width 1000, widthRatio 0.5 and 20
                        // px padding, newBoundWidth is 480, which replaces boundWidth only if it
                        // is positive and smaller.
                        if (newBoundWidth > 0 && newBoundWidth < boundWidth)
                            boundWidth = newBoundWidth;
                        if (newBoundHeight > 0 && newBoundHeight < boundHeight)
                            boundHeight = newBoundHeight;
                    }
                    break;
                }
            }
        }
        final Drawable drawable = getDrawable();
        if (drawable != null) {
            double aspectRatio;
            if (adjustWidth && adjustHeight) {
                // adjust to contain image in bounds
                double intrinsicWidth = drawable.getIntrinsicWidth();
                double intrinsicHeight = drawable.getIntrinsicHeight();
                if (intrinsicWidth > 0 && intrinsicHeight > 0) {
                    // Uses the smaller scale so that both sides fit: bounds 300x300 and intrinsic
                    // 200x100 give min(1.5, 3) = 1.5, so the content becomes 300x150 before
                    // padding is added back.
                    aspectRatio = Math.min(Math.abs(boundWidth / intrinsicWidth), Math.abs(boundHeight / intrinsicHeight));
                    widthSize = (int) (intrinsicWidth * aspectRatio + 0.5);
                    heightSize = (int) (intrinsicHeight * aspectRatio + 0.5);
                    widthSize += horizPadding;
                    heightSize += vertPadding;
                    widthMeasureSpec = MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY);
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY);
                }
            } else if (adjustWidth) {
                // keep the given width, derive the height from it
                double intrinsicWidth = drawable.getIntrinsicWidth();
                if (intrinsicWidth > 0.0) {
                    // Adding 0.5 before truncating rounds to the nearest pixel: boundWidth 300
                    // with intrinsic 200x100 gives a height of 150, and the width spec is left as
                    // it came.
                    heightSize = (int) (0.5 + boundWidth * drawable.getIntrinsicHeight() / intrinsicWidth);
                    heightSize += vertPadding;
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY);
                }
            } else if (adjustHeight) {
                // keep the given height, derive the width from it
                double intrinsicHeight = drawable.getIntrinsicHeight();
                if (intrinsicHeight > 0.0) {
                    widthSize = (int) (0.5 + boundHeight * drawable.getIntrinsicWidth() / intrinsicHeight);
                    widthSize += horizPadding;
                    widthMeasureSpec = MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY);
                }
            }
        }
        // ImageView still runs its own measuring, but the forced EXACTLY specs decide the final
        // size.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
