/*
 * Mirrors the PagerAdapter callback set as a standalone abstract class. Each ViewGroup callback
 * casts its container to View and forwards to a View overload, so a subclass may override either
 * form. instantiateView and destroyView throw UnsupportedOperationException, so a subclass must
 * override them or their ViewGroup versions; the other hooks do nothing or return defaults.
 * getItemPosition gives one shared value for every object, reset by finishUpdate, and observers
 * are kept in a DataSetObservable.
 */
package com.talrizo.core.ui.viewpager;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

public abstract class BasePagerAdapter {
    private DataSetObservable observable = new DataSetObservable();
    /**
     * Shared answer of getItemPosition for every object, so one moved page cannot be reported
     * apart from the rest; only finishUpdate writes it.
     */
    private int itemPosition;

    public BasePagerAdapter() {
    }

    public abstract int getCount();

    public void startUpdate(ViewGroup container) {
        this.startUpdate((View)container);
    }

    public void startUpdate(View view) {
    }

    public Object instantiateItem(ViewGroup container, int position) {
        return this.instantiateView((View)container, position);
    }

    /**
     * Reached through instantiateItem; a subclass must override this or instantiateItem, or the
     * first instantiateItem call throws.
     */
    public Object instantiateView(View container, int position) {
        throw new UnsupportedOperationException("Required method instantiateItem was not overridden");
    }

    public void destroyItem(ViewGroup container, int position, Object object) {
        this.destroyView((View)container, position, object);
    }

    public void destroyView(View container, int position, Object object) {
        throw new UnsupportedOperationException("Required method destroyItem was not overridden");
    }

    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        this.setPrimaryView((View)container, position, object);
    }

    public void setPrimaryView(View container, int position, Object object) {
    }

    public void finishUpdate(ViewGroup container) {
        this.finishUpdate((View)container);
    }

    public void finishUpdate(View view) {
        // After each update getItemPosition answers POSITION_UNCHANGED. Before the first update it
        // answers 0.
        this.itemPosition = PagerAdapter.POSITION_UNCHANGED;
    }

    public abstract boolean isViewFromObject(View view, Object object);

    /**
     * No state is saved by default, and restoreState ignores whatever it is given.
     */
    public Parcelable saveState() {
        return null;
    }

    public void restoreState(Parcelable state, ClassLoader loader) {
    }

    public int getItemPosition(Object object) {
        return this.itemPosition;
    }

    public void registerDataSetObserver(DataSetObserver observer) {
        this.observable.registerObserver(observer);
    }

    public void unregisterDataSetObserver(DataSetObserver observer) {
        this.observable.unregisterObserver(observer);
    }

    public float getPageWidth(int position) {
        return 1.0F;
    }
}
