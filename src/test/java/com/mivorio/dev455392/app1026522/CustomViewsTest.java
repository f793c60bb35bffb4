/*
 * Measures and draws three custom views directly. AspectRatioImageView is measured against a
 * 200x100 drawable under several adjust attributes. MaxTextureSizeLinearLayout is drawn into a
 * hardware RenderNode canvas and must copy that canvas's bitmap limits into TextureLimits.
 * DetachingRecyclerView is removed from its window. NATIVE graphics mode supplies a real
 * RenderNode and RecordingCanvas.
 */
package com.mivorio.dev455392.app1026522;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.graphics.RecordingCanvas;
import android.graphics.RenderNode;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The three custom views as the layouts use them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CustomViewsTest {
    /**
     * A fully set-up activity gives views a window; the unmatched and recycler cases attach to its
     * content view.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private AspectRatioImageView image(AttributeSet attrs) {
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        ShapeDrawable drawable = new ShapeDrawable();
        // 200x100 gives the 2:1 ratio that every measurement below follows.
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        return view;
    }

    private static int spec(int size, int mode) {
        return View.MeasureSpec.makeMeasureSpec(size, mode);
    }

    @Test
    public void aspectRatioImageViewFollowsTheDrawableAndTheAncestorCap() {
        AspectRatioImageView byWidth = image(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, "width").build());
        byWidth.measure(spec(300, View.MeasureSpec.EXACTLY), spec(1000, View.MeasureSpec.AT_MOST));
        assertEquals(300, byWidth.getMeasuredWidth());
        // Width is exactly 300, and the height follows the ratio at 300 / 2 = 150, within the 1000
        // AT_MOST bound.
        assertEquals(150, byWidth.getMeasuredHeight());

        // Both sides fit inside 300x300, capped to half the width of the 400x400 ancestor.
        FrameLayout ancestor = new FrameLayout(activity);
        ancestor.setId(android.R.id.text1);
        // The ancestor is never measured or laid out; only its id and its 400x400 layout params
        // are set.
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        AspectRatioImageView both = image(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, "both")
                .addAttribute(R.attr.parentId, "@android:id/text1")
                .addAttribute(R.attr.widthRatio, "0.5").build());
        ancestor.addView(both);
        both.measure(spec(300, View.MeasureSpec.EXACTLY), spec(300, View.MeasureSpec.EXACTLY));
        // Half of 400 is 200 wide, and the height follows at 200 / 2 = 100, even though both specs
        // were exactly 300.
        assertEquals(200, both.getMeasuredWidth());
        assertEquals(100, both.getMeasuredHeight());

        // An ancestor id that no ancestor has: the walk ends at the window's root, and no cap applies.
        AspectRatioImageView unmatched = image(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, "width")
                .addAttribute(R.attr.parentId, "@android:id/text2")
                .addAttribute(R.attr.widthRatio, "0.5").build());
        // As the content view it sits under the window's decor, giving a real chain of parents to
        // walk.
        activity.setContentView(unmatched);
        unmatched.measure(spec(300, View.MeasureSpec.EXACTLY), spec(1000, View.MeasureSpec.AT_MOST));
        // Without the cap, the height is 300 / 2 = 150, the same as byWidth.
        assertEquals(150, unmatched.getMeasuredHeight());
    }

    @Test
    public void maxTextureSizeLinearLayoutRecordsTheHardwareCanvasLimits() {
        MaxTextureSizeLinearLayout layout = new MaxTextureSizeLinearLayout(activity, null);
        // A non-zero 10x10 size is needed for draw to do anything.
        layout.layout(0, 0, 10, 10);
        RenderNode node = new RenderNode("limits");
        node.setPosition(0, 0, 10, 10);
        RecordingCanvas canvas = node.beginRecording();
        // Drawing on the RecordingCanvas from beginRecording is what exposes the hardware limits
        // compared below.
        layout.draw(canvas);
        node.endRecording();
        assertEquals(canvas.getMaximumBitmapWidth(), TextureLimits.maxBitmapWidth);
        assertEquals(canvas.getMaximumBitmapHeight(), TextureLimits.maxBitmapHeight);
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapterWhenDetached() {
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new View(parent.getContext())) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                // One item, so the list has a child to lay out while attached.
                return 1;
            }
        });
        activity.setContentView(list);
        ((ViewGroup) list.getParent()).removeView(list);
        assertNull(list.getAdapter());
    }
}
