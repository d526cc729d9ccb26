/*
 * An ImageView that sizes itself from its drawable's intrinsic aspect ratio during measurement.
 * The constructor reads the styled attributes once into final fields. onMeasure first works out
 * the space available for content, optionally capped by a fraction of a matching ancestor's size.
 * It then builds exact measure specs for whichever dimensions are marked for adjustment and passes
 * them to ImageView's own measuring, or passes the incoming specs through unchanged.
 */
package com.valmelia.wsfdffghhfff;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView
{
    private final boolean adjustHeight;
    private final boolean adjustWidth;

    /**
     * A value of -1 means no ancestor is consulted; otherwise it is compared with the ids of this
     * view's ancestors in onMeasure.
     */
    private final int relativeToViewId;
    /**
     * Fractions of the ancestor's size; when both stay at 1.0, the ancestor lookup is skipped even
     * if relativeToViewId is set.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        // Every value is read before recycle() at the end, because a TypedArray must not be used
        // after it is recycled.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView,
            defStyle, 0);

        // adjust is a bit set: bit 1 adjusts height and bit 2 adjusts width. A value
        // of 3 enables both, which gives uniform scaling.
        adjustHeight = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
        adjustWidth = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;

        relativeToViewId = a.getResourceId(R.styleable.AspectRatioImageView_relativeTo, -1);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Padding is removed so the ratio maths works on the content area, then added back when
        // the exact specs are built.
        int paddingWidth = getPaddingLeft() + getPaddingRight();
        int paddingHeight = getPaddingTop() + getPaddingBottom();

        // Only the size part of each spec is used; its mode is ignored.
        double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;

        if(relativeToViewId != -1 && (widthRatio != 1.0 || heightRatio != 1.0))
        {
            // Walks upward until a parent that is not a View, such as the view root, is reached;
            // the first ancestor with the id ends the search.
            for (ViewParent parent = getParent();
                 parent instanceof View; parent = parent.getParent())
            {
                View v = (View)parent;

                if(v.getId() == relativeToViewId)
                {
                    ViewGroup.LayoutParams lp = v.getLayoutParams();

                    if(lp != null)
                    {
                        // A positive layout width wins; otherwise the ancestor's measured width is
                        // used, which may come from an earlier pass. Example: lp.width 400,
                        // widthRatio 0.5 and padding 20 give mw = 180.
                        double mw = ((lp.width > 0) ? lp.width : v.getMeasuredWidth()) * widthRatio - paddingWidth;
                        double mh = ((lp.height > 0) ? lp.height * heightRatio : (v.getMeasuredHeight() * heightRatio)) - paddingHeight;

                        // The cap only narrows: a candidate replaces the spec size only if it is
                        // positive and smaller, so an unmeasured ancestor (0 * ratio - padding) is
                        // ignored.
                        if(mw > 0.0 && maxWidth > mw)
                            maxWidth = mw;

                        if(mh > 0.0 && maxHeight > mh)
                            maxHeight = mh;
                    }

                    break;
                }
            }
        }

        Drawable d = getDrawable();

        if (d != null)
        {
            // Uniform fit. Example: a 200x100 drawable in 300x300 gives scales 1.5 and 3; the
            // minimum, 1.5, yields 300x150, and +0.5 rounds to the nearest pixel.
            if(adjustHeight && adjustWidth)
            {
                double w = d.getIntrinsicWidth();
                double h = d.getIntrinsicHeight();

                // Drawables without an intrinsic size report -1, so measuring falls back to the
                // default.
                if(w <= 0 || h <= 0)
                {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }

                // Math.abs keeps the scale non-negative when padding exceeds the spec size and
                // makes maxWidth or maxHeight negative.
                double scale = Math.min(
                        Math.abs(maxWidth / w),
                        Math.abs(maxHeight / h));

                w = w * scale;
                h = h * scale;

                super.onMeasure(
                        MeasureSpec.makeMeasureSpec(
                                (int)(w + 0.5) + paddingWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(
                                (int)(h + 0.5) + paddingHeight, MeasureSpec.EXACTLY));
            }
            else if(adjustHeight)
            {
                double w = d.getIntrinsicWidth();

                if(w <= 0)
                {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }

                // The width spec is kept and the height follows the ratio. Example: maxWidth 300
                // and a 200x100 drawable give h = 150.
                double h = maxWidth * d.getIntrinsicHeight() / w;

                super.onMeasure(widthMeasureSpec,
                        MeasureSpec.makeMeasureSpec((int)(h + 0.5) + paddingHeight, MeasureSpec.EXACTLY));
            }
            else if(adjustWidth)
            {
                double h = d.getIntrinsicHeight();

                if(h <= 0)
                {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }

                // The height spec is kept and the width follows the ratio. Example: maxHeight 300
                // and a 200x100 drawable give w = 600.
                double w = maxHeight * d.getIntrinsicWidth() / h;

                super.onMeasure(MeasureSpec.makeMeasureSpec((int)(w + 0.5) + paddingWidth, MeasureSpec.EXACTLY),
                        heightMeasureSpec);
            }
            else
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
        else
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
