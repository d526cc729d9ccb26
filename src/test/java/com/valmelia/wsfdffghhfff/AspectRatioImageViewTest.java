/*
 * Checks how AspectRatioImageView sizes itself for a 2:1 drawable under an exact 300 by 300 spec.
 * Without a cap, the width fills the spec and the height follows the ratio. A cap set through
 * relativeTo and widthRatio should take a fraction of the named ancestor. A relativeTo id that
 * matches no ancestor should leave the size uncapped.
 */
package com.valmelia.wsfdffghhfff;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The view built as a layout would build it, from attributes, shown in a window and measured under given specs. */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    private static AspectRatioImageView measured(Activity activity, Robolectric.AttributeSetBuilder attrs) {
        // Every view also gets adjust "3"; the builder passed in is extended in place.
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs.addAttribute(R.attr.adjust, "3").build());
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        FrameLayout ancestor = new FrameLayout(activity);
        // Given the id that relativeTo "@id/scrollview" names, so that case finds this layout as
        // the ancestor.
        ancestor.setId(R.id.scrollview);
        ancestor.addView(view);
        // Attaching to the activity window puts the ancestor chain in place before measuring.
        activity.setContentView(ancestor, new ViewGroup.LayoutParams(400, 400));
        view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY));
        return view;
    }

    @Test
    public void scalesUniformlyAndIsCappedByARatioOfTheAncestor() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AspectRatioImageView uniform = measured(activity, Robolectric.buildAttributeSet());
        // 300 wide, and 300 × 100 / 200 = 150 high.
        assertEquals(300, uniform.getMeasuredWidth());
        assertEquals(150, uniform.getMeasuredHeight());

        AspectRatioImageView capped = measured(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.relativeTo, "@id/scrollview").addAttribute(R.attr.widthRatio, "0.5"));
        // The expected 200 is 0.5 of the 400 set in the ancestor's layout params, and the height
        // follows at 100.
        assertEquals(200, capped.getMeasuredWidth());
        assertEquals(100, capped.getMeasuredHeight());

        // no ancestor up to the window has the id: nothing caps the size
        AspectRatioImageView uncapped = measured(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.relativeTo, "@id/recycler").addAttribute(R.attr.widthRatio, "0.5"));
        assertEquals(300, uncapped.getMeasuredWidth());
    }
}
