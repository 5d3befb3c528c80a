/*
 * Robolectric tests of how AspectRatioImageView sizes itself. Each case builds the view from an
 * attribute set, gives it a 200x100 image inside a 400x400 parent and measures it directly, so the
 * image's 2:1 ratio sets every expected size.
 */
package com.zendelio.music.smratdev;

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

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    private final Activity activity = Robolectric.setupActivity(Activity.class);

    /** A view with the given attributes showing a 200x100 image, measured in the given specs. */
    private AspectRatioImageView measure(String adjust, String widthRatio, int widthSpec, int heightSpec) {
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, adjust);
        // widthRatio is always given together with parentId, which points at the id the parent
        // gets below.
        if (widthRatio != null) {
            attrs.addAttribute(R.attr.widthRatio, widthRatio).addAttribute(R.attr.parentId, "@id/recycler");
        }
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs.build());
        ShapeDrawable image = new ShapeDrawable();
        image.setIntrinsicWidth(200);
        image.setIntrinsicHeight(100);
        view.setImageDrawable(image);
        FrameLayout parent = new FrameLayout(activity);
        parent.setId(R.id.recycler);
        // The parent's 400 width is what a widthRatio is taken of: 0.5 gives 200, so the 2:1 image
        // is expected to be 100 high.
        parent.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        parent.addView(view);
        // Measured once without a layout pass; the tests read only the measured sizes.
        view.measure(widthSpec, heightSpec);
        return view;
    }

    @Test
    public void measuresThroughItsAttributes() {
        int exactly300 = MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY);
        // AT_MOST 1000 leaves the derived side free, well above any expected size.
        int upTo1000 = MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST);

        // width kept, height derived
        assertEquals(150, measure("width", null, exactly300, upTo1000).getMeasuredHeight());
        // height kept, width derived
        AspectRatioImageView byHeight = measure("height", null, upTo1000,
                MeasureSpec.makeMeasureSpec(150, MeasureSpec.EXACTLY));
        // 150 high at 2:1 gives 300 wide.
        assertEquals(300, byHeight.getMeasuredWidth());
        // both: the image fits inside 300x200
        AspectRatioImageView both = measure("width|height", null, exactly300,
                MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY));
        // 300 wide gives 150 high, which fits within 200, so the width is the limit.
        assertEquals(300, both.getMeasuredWidth());
        assertEquals(150, both.getMeasuredHeight());
        // half of the 400 wide parent caps the width the height is derived from
        assertEquals(100, measure("width", "0.5", exactly300, upTo1000).getMeasuredHeight());
    }
}
