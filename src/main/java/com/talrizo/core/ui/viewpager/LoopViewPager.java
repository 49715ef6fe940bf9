/*
 * Turns ViewPager into an endless carousel. A ViewAdapter repeats its real pages 16 times, the
 * pager starts on the fifth copy, and whenever scrolling settles within the first or last copy it
 * jumps silently by two copies, so swipes do not reach an edge. AdapterWrapper sits between
 * ViewPager and the ViewAdapter: it records each live page view in pageViews by looped position
 * and forces a full rebuild on data changes. Listeners and getters map looped positions back to
 * real indexes with a modulo. An optional timer task advances one page per period; touches and a
 * hidden window pause it, and release or visibility restart it.
 */
package com.talrizo.core.ui.viewpager;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.Scroller;

import com.talrizo.core.AppAttrs;
import com.talrizo.core.util.TimerUtil;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.TimerTask;

public class LoopViewPager extends ViewPager {

    /**
     * Callbacks mirroring OnPageChangeListener, but given both the real index (looped position
     * modulo real count) and the looped position itself.
     */
    public static interface LoopPageListener {
        public void onPageScrollStateChanged2(int state);
        public void onPageSelected2(int realPosition, int position);
        public void onPageScrolled2(int realPosition, int position, float positionOffset, int positionOffsetPixels);
    }

    private ViewAdapter adapter;

    private LoopPageListener pageListener;
    private SparseArray<View> pageViews = new SparseArray<View>();

    /**
     * Minimum gap in ms between scrollNext moves; setTransAnimationDuration keeps it equal to the
     * transition duration.
     */
    private int scrollInterval = 500;

    /**
     * Last selected or requested real index; notifyDataSetChanged returns the pager to it after a
     * rebuild.
     */
    private int fixedItem;

    private boolean autoLoopEnabled;
    private AutoLoopTask autoLoopTask;
    /**
     * Period remembered so resumeAutoLoop can restart the timer after a pause.
     */
    private long loopDuration;

    public LoopViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs){
        // 250 ms transitions, which also sets the scrollNext throttle to 250 ms.
        this.setTransAnimationDuration(250);
        this.addOnPageChangeListener(new OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                if (pageListener != null && adapter != null)
                    pageListener.onPageScrolled2(adapter.getRealPosition(position), position, positionOffset, positionOffsetPixels);
            }

            @Override
            public void onPageSelected(int position) {
                if (adapter != null) {
                    int realPosition = adapter.getRealPosition(position);
                    if (pageListener != null) {
                        pageListener.onPageSelected2(realPosition, position);
                    }
                    fixedItem = realPosition;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // once idle, jump back into the middle copies so the loop never reaches an edge
                if (state == ViewPager.SCROLL_STATE_IDLE && adapter != null) {
                    // Example: 3 real pages, 48 looped positions. Settling on 2 jumps to 8, still
                    // real page 2; settling on 46 (above 45) jumps to 40, still real page 1.
                    int realCount = adapter.getRealCount();
                    int currentItem = getCurrentItem();
                    if (currentItem < realCount) {
                        setCurrentItem(currentItem + (realCount << 1), false);
                    }
                    else if (currentItem > adapter.getCount() - realCount ) {
                        setCurrentItem(currentItem  - (realCount << 1), false);
                    }
                }
                if (pageListener != null && adapter != null)
                    pageListener.onPageScrollStateChanged2(state);
            }
        });
        if (attrs != null) {
            try {
                // A positive autoLoopDuration starts auto looping at once with that value as the
                // delay; zero or a missing attribute leaves it off. Any failure while reading the
                // attributes is ignored.
                TypedArray a = this.getContext().obtainStyledAttributes(attrs, AppAttrs.Styleable.app, 0, 0);
                int v = a.getInt(AppAttrs.Styleable.app_autoLoopDuration, 0);
                if ( v > 0) {
                    this.startAutoLoop(v);
                }
                a.recycle();
            }
            catch(Exception e) {
            }
        }
    }

    public int getCurrentItemFixed() {
        if (adapter != null) {
            // Maps the raw ViewPager position to a real index; with no loop adapter it answers 0.
            return adapter.getRealPosition(this.getCurrentItemReal());
        }
        return 0;
    }


    public int getCurrentItemReal() {
        return super.getCurrentItem();
    }

    public void setCurrentItemFixed(int i) {
        fixedItem = i;
        setCurrentItemLooped(i, false);
    }

    public void setCurrentItemLooped(int i, boolean smooth) {
        fixedItem = i;
        // With a loop adapter, i is a real index and the pager moves to that page's nearest looped
        // copy; without one, i is used as a raw position.
        if (adapter != null)
            super.setCurrentItem(adapter.computeNearestPosition(i, getCurrentItemReal()), smooth);
        else
            super.setCurrentItem(i, smooth);
    }

    public View getCurrentPageView() {
        return this.getPageView(this.getCurrentItem());
    }
    /**
     * Only pages the pager currently holds are in pageViews; any other position gives null.
     */
    public View getPageView(int i) {
        return this.pageViews.get(i);
    }

    private long lastScrollTime;

    public void scrollNext(boolean smooth) {
        long t = System.currentTimeMillis();
        // Throttle: with a 250 ms interval, calls at 0 ms and 200 ms move only once, and a call at
        // 300 ms moves again.
        if ( (t - lastScrollTime) > this.scrollInterval) {
            super.setCurrentItem(super.getCurrentItem() + 1, smooth);
            lastScrollTime = t;
        }
    }

    public void setTransAnimationDuration(int duration) {
        // replace ViewPager's private scroller to control the page transition duration
        try {
            Field mScroller;
            // ViewPager keeps its Scroller in the private field mScroller; the replacement ignores
            // requested durations and uses its own. If reflection fails, both the old scroller and
            // the old scrollInterval stay.
            mScroller = ViewPager.class.getDeclaredField("mScroller");
            mScroller.setAccessible(true);
            FixedSpeedScroller scroller = new FixedSpeedScroller(this.getContext(), new LinearInterpolator());
            mScroller.set(this, scroller);
            scroller.setDuration(duration);
            this.scrollInterval = duration;
        } catch (Exception e) {
        }
    }

    public void setLoopOnPageChangeListener(LoopPageListener listener) {
        this.pageListener = listener;
    }

    @Override
    public void setAdapter(android.support.v4.view.PagerAdapter adapter) {
        // A ViewAdapter is wrapped and looped; any other adapter is passed to ViewPager unchanged.
        if (adapter instanceof ViewAdapter) {
            this.setLoopAdapter((ViewAdapter) adapter);
        }
        else {
            // The old loop adapter no longer drives the pager.
            this.adapter = null;
            super.setAdapter(adapter);
        }
    }

    public void setLoopAdapter(ViewAdapter adapter) {
        this.adapter = adapter;
        // Cached views belong to the old adapter, so they are dropped before the new one creates
        // pages.
        this.pageViews.clear();
        if (adapter == null) {
            super.setAdapter(null);
        }
        else {
            super.setAdapter(new AdapterWrapper(this, adapter));
            // Start at the fifth copy; for example, 5 real pages start at position 20, real index
            // 0, which leaves room to swipe backwards.
            this.setCurrentItem(adapter.getRealCount() << 2, false);
        }
    }

    public void startAutoLoop(long delay) {
        autoLoopEnabled = true;
        this.loopDuration = delay;
        // Cancel any running task first so a restart does not leave two timers advancing the
        // pager.
        if (autoLoopTask != null)
            autoLoopTask.cancel();
        autoLoopTask = new AutoLoopTask(this);
        // The same delay is passed for both timing arguments.
        TimerUtil.schedule(autoLoopTask, delay, delay);
    }

    /**
     * Cancels the task but leaves autoLoopEnabled set, so a later resume restarts it. A cancelled
     * java.util.TimerTask cannot be scheduled again, which is why startAutoLoop always builds a
     * new one.
     */
    private void stopAutoLoop() {
        if (this.autoLoopTask != null) {
            this.autoLoopTask.cancel();
        }
    }

    private void resumeAutoLoop() {
        if (this.autoLoopEnabled) {
            this.startAutoLoop(this.loopDuration);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Looping pauses while a finger is down so the timer does not move the page mid-drag; up,
        // outside or cancel resumes it with a fresh full delay.
        int a = ev.getActionMasked();
        switch (a) {
            case MotionEvent.ACTION_DOWN:
                this.stopAutoLoop();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_OUTSIDE:
            case MotionEvent.ACTION_CANCEL:
                this.resumeAutoLoop();
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // Resuming only restarts the timer if startAutoLoop has been called before.
        if (visibility == View.VISIBLE)
            this.resumeAutoLoop();
        else
            this.stopAutoLoop();
    }

    public static abstract class ViewAdapter extends PagerAdapter {
        private AdapterTag wrapper;

        public abstract int getRealCount();

        public abstract View instantiateRealItem(ViewGroup container, int i, int real);

        public abstract void destroyRealItem(ViewGroup container, int i, int real, View view);

        /**
         * Looped position to real index, or 0 when there are no real pages; for example, with 4
         * real pages, 17 gives 1.
         */
        public final int getRealPosition(int i) {
            int realCount = this.getRealCount();
            return realCount == 0 ? 0 : i % realCount;
        }

        // position of real item i closest to the current looped position cur
        private final int computeNearestPosition(int i, int cur) {
            i = i < 0 ? 0 : i;
            int realCount = this.getRealCount();
            int realPosition = this.getRealPosition(cur);
            // Example: realCount 4, cur 17 (real 1). i 0 gives 16, one step back. i 3 gives 19,
            // which is ahead, so it becomes 15. A distance of 2 is half of realCount, so it ends
            // at 19. An exact half-way distance therefore goes forward; with realCount 3 one step
            // back stays back.
            int newPosition = cur - (realPosition - i);
            if ( newPosition > cur) {
                newPosition -= realCount;
            }
            if (Math.abs(newPosition - cur) * 2 >= realCount) {
                newPosition += realCount;
            }
            return newPosition;
        }

        // more than one real page is repeated 16 times to allow looping
        @Override
        public int getCount() {
            int realCount = this.getRealCount();
            // A single page is not repeated, so it cannot loop; 3 pages give 48 positions.
            return realCount > 1 ? realCount << 4 : realCount;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Pages are matched by identity, so instantiateRealItem must return the page view
            // itself.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int i) {
            int realCount = this.getRealCount();
            if (realCount > 0) {
                // Passes the real index as the second argument and the looped position as the
                // third, so each copy of a real page receives its own position.
                return this.instantiateRealItem(container, i % realCount, i);
            }
            else {
                // With no real pages, a new empty View not added to the container is returned;
                // destroyItem removes it from the container.
                return new View(container.getContext());
            }
        }

        @Override
        public void destroyItem(ViewGroup container, int i, Object object) {
            int realCount = this.getRealCount();
            if (realCount > 0) {
                this.destroyRealItem(container, i % realCount, i, (View)object);
            }
            else {
                container.removeView((View)object);
            }
        }

    }

    /**
     * Empty marker type; AdapterWrapper stores a fresh instance on the adapter it wraps.
     */
    public static interface AdapterTag {

    }

    /**
     * The adapter actually given to ViewPager. It delegates pages and count to the ViewAdapter,
     * keeps the pager's pageViews in step, and controls getItemPosition so that a data change
     * rebuilds every page.
     */
    public static class AdapterWrapper extends PagerAdapter {
        /**
         * POSITION_NONE only between notifyDataSetChanged and the next finishUpdate, otherwise
         * POSITION_UNCHANGED.
         */
        int positionState = PagerAdapter.POSITION_UNCHANGED;
        /**
         * Held weakly so the adapter does not keep the pager alive; each use checks for null.
         */
        WeakReference<LoopViewPager> pagerRef;
        ViewAdapter adapter;

        LoopViewPager getPager() {
            return this.pagerRef != null?this.pagerRef.get(): null;
        }

        AdapterWrapper(LoopViewPager vp, ViewAdapter adapter) {
            this.pagerRef = new WeakReference<LoopViewPager>(vp);
            this.adapter = adapter;
            if(adapter != null) {
                adapter.wrapper = new AdapterTag() {};
            }
        }

        @Override
        public int getCount() {
            return adapter != null ? this.adapter.getCount() : 0;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return adapter.isViewFromObject(view, object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int i) {
            Object instance = this.adapter.instantiateItem(container, i);
            LoopViewPager pager = this.getPager();
            if (pager != null) {
                pager.pageViews.put(i, (View) instance);
            }
            return instance;
        }

        @Override
        public void destroyItem(ViewGroup container, int i, Object object) {
            this.adapter.destroyItem(container, i, object);
            LoopViewPager pager = this.getPager();
            if (pager != null) {
                pager.pageViews.remove(i);
            }
        }

        @Override
        public int getItemPosition(Object object) {
            return this.positionState;
        }

        @Override
        public void notifyDataSetChanged() {
            try {
                // Reports every page as removed while ViewPager re-checks positions, so all pages
                // are destroyed and instantiated again with the new data; finishUpdate restores
                // POSITION_UNCHANGED afterwards.
                this.positionState = PagerAdapter.POSITION_NONE;
                super.notifyDataSetChanged();
                LoopViewPager pager = this.getPager();
                if (pager != null) {
                    // Returns to the remembered real page near the current position; if the pager
                    // then sits at position 0 or below, it restarts at the fifth copy. Any
                    // exception in this step is swallowed.
                    pager.setCurrentItemFixed(pager.fixedItem);
                    if (pager.getCurrentItem() <= 0) {
                        pager.setCurrentItem(this.adapter.getRealCount() << 2, false);
                    }
                }
            }
            catch(Exception e) {
            }
        }

        @Override
        public void finishUpdate(ViewGroup container) {
            try {
                this.positionState = PagerAdapter.POSITION_UNCHANGED;
                super.finishUpdate(container);
            }
            catch(Exception e) {
            }
        }
    }

    public class FixedSpeedScroller extends Scroller {

        /**
         * Used for every scroll regardless of the requested duration; 1500 ms until setDuration is
         * called.
         */
        private int duration = 1500;

        public FixedSpeedScroller(Context context, Interpolator interpolator) {
            super(context, interpolator);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            // The caller's duration is discarded in favour of the fixed one.
            super.startScroll(startX, startY, dx, dy, this.duration);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy) {
            super.startScroll(startX, startY, dx, dy, this.duration);
        }

        public void setDuration(int duration) {
            this.duration = duration;
        }

    }

    /**
     * Runs on the timer's thread, so it only posts the page move to the view's UI thread. The weak
     * reference lets a discarded pager be collected, after which the task cancels itself.
     */
    static class AutoLoopTask extends TimerTask {
        WeakReference<LoopViewPager> pagerRef;
        AutoLoopTask(LoopViewPager vp) {
            this.pagerRef = new WeakReference<LoopViewPager>(vp);
        }
        @Override
        public void run() {
            final LoopViewPager pager = this.pagerRef.get();
            if (pager == null) {
                this.cancel();
            }
            else {
                pager.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Exceptions from scrolling are caught and ignored.
                            pager.scrollNext(true);
                        }
                        catch(Exception e) {

                        }
                    }
                });
            }
        }
    }
}
