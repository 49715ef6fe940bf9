/*
 * Tests two custom views, LoopViewPager and PhotoImageView, each set as the content of a bare
 * activity. The Pages adapter supplies three real pages for the pager. The photo view gets
 * hand-built touch events dispatched directly: a two-finger spread for zoom and a quick tap for
 * click.
 */
package com.talrizo.core.ui;

import static org.junit.Assert.*;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talrizo.core.ui.imageview.PhotoImageView;
import com.talrizo.core.ui.viewpager.LoopViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    /**
     * The adapter adds each TextView to the container and returns it as the page key, which is why
     * isViewFromObject compares by identity and destroyRealItem removes that same view.
     */
    static class Pages extends LoopViewPager.ViewAdapter {
        @Override
        public int getRealCount() {
            return 3;
        }

        @Override
        public View instantiateRealItem(ViewGroup container, int i, int real) {
            TextView t = new TextView(container.getContext());
            t.setText("page " + i);
            container.addView(t);
            return t;
        }

        @Override
        public void destroyRealItem(ViewGroup container, int i, int real, View view) {
            container.removeView(view);
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }
    }

    @Test
    public void loopViewPagerWrapsFromLastPageToFirst() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        LoopViewPager pager = new LoopViewPager(a, null);
        a.setContentView(pager);
        pager.setAdapter(new Pages());
        // getCurrentItemFixed reports the real page index (0 to 2), whatever position the pager
        // uses internally.
        assertEquals(0, pager.getCurrentItemFixed());
        pager.setCurrentItemFixed(2);
        assertEquals(2, pager.getCurrentItemFixed());
        // From the last real page, the next scroll must wrap to page 0.
        pager.scrollNext(false);
        assertEquals(0, pager.getCurrentItemFixed());
        // new data keeps the page reached, with no page listener set
        pager.getAdapter().notifyDataSetChanged();
        assertEquals(0, pager.getCurrentItemFixed());
    }

    @Test
    public void photoImageViewZoomsOnPinch() {
        PhotoImageView image = shownPhotoView();
        // Measuring and laying out the view explicitly at 800x600 gives the 400x300 bitmap a
        // fitted matrix before the gesture starts, so the scale read first is a baseline.
        image.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        image.layout(0, 0, 800, 600);
        float before = scale(image);

        // All events share one timestamp, so only the finger positions change between them.
        long t = SystemClock.uptimeMillis();
        image.dispatchTouchEvent(event(t, MotionEvent.ACTION_DOWN, 300, 350));
        // The second finger goes down as pointer index 1, shifted into the action. The spread then
        // grows from 50 px (300 to 350) to 250 and then 450, a ninefold spread, and the test
        // requires more than 1.5 times the starting scale.
        image.dispatchTouchEvent(event(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 300, 350));
        image.dispatchTouchEvent(event(t, MotionEvent.ACTION_MOVE, 200, 450));
        image.dispatchTouchEvent(event(t, MotionEvent.ACTION_MOVE, 100, 550));

        assertTrue(scale(image) > before * 1.5f);
    }

    @Test
    public void photoImageViewClicksOnAQuickTap() {
        PhotoImageView image = shownPhotoView();
        final boolean[] clicked = {false};
        image.setOnClickListener(v -> clicked[0] = true);
        long t = SystemClock.uptimeMillis();
        // Down and up at the same point and time form a quick tap, which must reach the click
        // listener.
        image.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        image.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 100, 0));
        assertTrue(clicked[0]);
    }

    /** A photo view showing a 400x300 image as an activity's content. */
    private static PhotoImageView shownPhotoView() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        PhotoImageView image = new PhotoImageView(a);
        a.setContentView(image);
        image.setImageBitmap(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888));
        return image;
    }

    private static float scale(PhotoImageView v) {
        float[] m = new float[9];
        v.getImageMatrix().getValues(m);
        // The X scale of the image matrix is the zoom level; both axes scale alike under a pinch,
        // so one value is enough.
        return m[Matrix.MSCALE_X];
    }

    /** Two fingers at 400 - d and 400 + d on one line. */
    private static MotionEvent event(long t, int action, float left, float right) {
        // Both pointers are fingers, with ids 0 and 1, on the line y = 300; the first is at left
        // and the second at right.
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = i == 0 ? left : right;
            coords[i].y = 300;
        }
        // ACTION_DOWN carries only pointer 0, because the first finger down cannot report a second
        // pointer; all other actions carry both.
        int count = action == MotionEvent.ACTION_DOWN ? 1 : 2;
        // Meta state and buttons are 0, precision is 1 on both axes, and the device id, edge
        // flags, source and flags are all 0.
        return MotionEvent.obtain(t, t, action, count, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }
}
