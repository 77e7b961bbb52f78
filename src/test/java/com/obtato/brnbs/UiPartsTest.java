/*
 * Checks custom views and helpers one at a time. Each is built on a bare Activity from activity(),
 * using drawables of a set intrinsic size from drawable(). The tests cover AspectRatioImageView's
 * measuring, MaxTextureSizeLinearLayout recording canvas limits into the static TextureLimits,
 * DetachingRecyclerView dropping its adapter, AnimationStarter's visibility check, and the single
 * Glide module the manifest declares. The texture test restores the static limits in finally,
 * because other code reads them.
 */
package com.obtato.brnbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * The views and helpers that layouts, the manifest or a home screen use.
 */
@RunWith(RobolectricTestRunner.class)
public class UiPartsTest {

    private Activity activity() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * A ShapeDrawable with no shape; only its intrinsic size, and so its width-to-height ratio,
     * matters to the view.
     */
    private static ShapeDrawable drawable(int width, int height) {
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(width);
        drawable.setIntrinsicHeight(height);
        return drawable;
    }

    @Test
    public void aspectRatioImageViewScalesTheFreeAxisToTheDrawable() {
        Activity activity = activity();
        AspectRatioImageView toWidth = new AspectRatioImageView(activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, "toWidth").build());
        toWidth.setImageDrawable(drawable(100, 50));
        // Width is fixed at 200 and height is free; a 100x50 drawable has a 2:1 ratio, so the
        // height is 200 / 2 = 100.
        toWidth.measure(MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        assertEquals(100, toWidth.getMeasuredHeight());

        // Both flags fit the drawable into the box: 300x200 with 150x50 gives 300x100.
        AspectRatioImageView both = new AspectRatioImageView(activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, "toWidth|toHeight").build());
        both.setImageDrawable(drawable(150, 50));
        both.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(200, MeasureSpec.AT_MOST));
        assertEquals(300, both.getMeasuredWidth());
        assertEquals(100, both.getMeasuredHeight());
    }

    @Test
    public void aspectRatioImageViewCapsItsSizeByTheRatioParent() {
        Activity activity = activity();
        AspectRatioImageView view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, "toWidth")
                .addAttribute(R.attr.ratioParent, "@id/recycler")
                .addAttribute(R.attr.widthRatio, "0.5")
                .build());
        view.setImageDrawable(drawable(100, 50));
        view.setPadding(10, 0, 10, 0);
        FrameLayout parent = new FrameLayout(activity);
        // The parent's id must match the ratioParent attribute for the view to find it and cap its
        // size by the parent's width.
        parent.setId(R.id.recycler);
        parent.setLayoutParams(new ViewGroup.LayoutParams(400, 300));
        parent.addView(view);

        // Width 400 at ratio 0.5 less 20 padding caps the width at 180, so the height is 90.
        view.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        assertEquals(90, view.getMeasuredHeight());
    }

    @Test
    public void maxTextureSizeLinearLayoutRecordsTheHardwareCanvasLimits() {
        // Saved here so the finally block can put the shared static limits back.
        int width = TextureLimits.maxBitmapWidth;
        int height = TextureLimits.maxBitmapHeight;
        try {
            MaxTextureSizeLinearLayout layout = new MaxTextureSizeLinearLayout(activity(), null);
            // A plain Canvas is not hardware accelerated, so the limits must stay unchanged.
            layout.onDraw(new Canvas());
            assertEquals(width, TextureLimits.maxBitmapWidth);

            // This canvas reports hardware acceleration and a maximum bitmap size of 8192x4096.
            layout.onDraw(new Canvas() {
                @Override
                public boolean isHardwareAccelerated() {
                    return true;
                }

                @Override
                public int getMaximumBitmapWidth() {
                    return 8192;
                }

                @Override
                public int getMaximumBitmapHeight() {
                    return 4096;
                }
            });
            assertEquals(8192, TextureLimits.maxBitmapWidth);
            assertEquals(4096, TextureLimits.maxBitmapHeight);
            // After recording the limits, the layout turns drawing off, so the framework no longer
            // calls its onDraw.
            assertTrue(layout.willNotDraw());
        } finally {
            TextureLimits.maxBitmapWidth = width;
            TextureLimits.maxBitmapHeight = height;
        }
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapterWhenDetached() {
        Activity activity = activity();
        DetachingRecyclerView recyclerView = new DetachingRecyclerView(activity);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        // Any adapter will do here; the null arguments only need to survive construction.
        recyclerView.setAdapter(new TrackListAdapter(activity, null, null, null, R.layout.audio_list_row_audio130328));
        activity.setContentView(recyclerView);
        assertNotNull(recyclerView.getAdapter());

        ((ViewGroup) recyclerView.getParent()).removeView(recyclerView);
        assertNull(recyclerView.getAdapter());
    }

    @Test
    public void animationStarterStartsOnlyOnAViewThatIsNotGone() {
        View view = new View(activity());
        Animation animation = new AlphaAnimation(0f, 1f);
        // A GONE view gets no animation at all.
        view.setVisibility(View.GONE);
        new AnimationStarter(view, animation).run();
        assertNull(view.getAnimation());

        view.setVisibility(View.INVISIBLE);
        // INVISIBLE is not GONE, so the animation starts, and it is the same instance that was
        // passed in.
        new AnimationStarter(view, animation).run();
        assertSame(animation, view.getAnimation());
    }

    @Test
    public void glideFindsConfigurationInManifestAndItPrefersArgb8888() {
        Activity activity = activity();
        // ManifestParser builds the GlideModule classes named in the manifest's meta-data, and
        // exactly one is expected.
        List<GlideModule> modules = new ManifestParser(activity).parse();
        assertEquals(1, modules.size());
        // A one-element array lets the anonymous builder store a value that the test can read
        // afterwards.
        final DecodeFormat[] format = new DecodeFormat[1];
        // The overridden setter records the decode format the module chooses, then keeps the
        // builder's normal behaviour.
        modules.get(0).applyOptions(activity, new GlideBuilder(activity) {
            @Override
            public GlideBuilder setDecodeFormat(DecodeFormat decodeFormat) {
                format[0] = decodeFormat;
                return super.setDecodeFormat(decodeFormat);
            }
        });
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format[0]);
    }
}
