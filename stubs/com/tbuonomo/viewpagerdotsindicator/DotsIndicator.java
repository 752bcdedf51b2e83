// Small working replacement for com.tbuonomo.viewpagerdotsindicator.DotsIndicator (not served by
// any registry here): a horizontal row with one round dot per page of a support ViewPager; the dot
// of the current page is drawn in the theme's accent colour and larger, the others in grey. It
// follows page changes and changes of the adapter's page count.
package com.tbuonomo.viewpagerdotsindicator;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * setViewPager moves the page-change listener to the new pager and calls refreshDots, which also
 * runs on every page selection and adapter data change. refreshDots swaps the data-set observer
 * over when the pager's adapter differs from the one observed, removes or adds dot views until
 * their number matches the page count, then rebuilds every dot's oval background and scale.
 */
public class DotsIndicator extends LinearLayout {

    private static final int UNSELECTED_COLOR = Color.parseColor("#BDBDBD");

    private ViewPager mViewPager;
    private PagerAdapter mObservedAdapter;
    private final int mSelectedColor;
    private final int mDotSize;
    private final int mDotMargin;

    private final DataSetObserver mAdapterObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            refreshDots();
        }
    };

    private final ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            refreshDots();
        }
    };

    public DotsIndicator(Context context) {
        this(context, null);
    }

    public DotsIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DotsIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        float density = getResources().getDisplayMetrics().density;
        mDotSize = Math.round(8 * density);
        mDotMargin = Math.round(4 * density);
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.colorAccent});
        mSelectedColor = a.getColor(0, Color.parseColor("#FF4081"));
        a.recycle();
    }

    public void setViewPager(ViewPager viewPager) {
        if (mViewPager != null) {
            mViewPager.removeOnPageChangeListener(mPageChangeListener);
        }
        mViewPager = viewPager;
        if (mViewPager != null) {
            mViewPager.addOnPageChangeListener(mPageChangeListener);
        }
        refreshDots();
    }

    private void refreshDots() {
        PagerAdapter adapter = mViewPager == null ? null : mViewPager.getAdapter();
        if (adapter != mObservedAdapter) {
            if (mObservedAdapter != null) {
                mObservedAdapter.unregisterDataSetObserver(mAdapterObserver);
            }
            mObservedAdapter = adapter;
            if (adapter != null) {
                adapter.registerDataSetObserver(mAdapterObserver);
            }
        }
        int count = adapter == null ? 0 : adapter.getCount();
        while (getChildCount() > count) {
            removeViewAt(getChildCount() - 1);
        }
        while (getChildCount() < count) {
            View dot = new View(getContext());
            LayoutParams params = new LayoutParams(mDotSize, mDotSize);
            params.setMargins(mDotMargin, mDotMargin, mDotMargin, mDotMargin);
            addView(dot, params);
        }
        int current = mViewPager == null ? -1 : mViewPager.getCurrentItem();
        for (int i = 0; i < count; i++) {
            View dot = getChildAt(i);
            boolean selected = i == current;
            GradientDrawable shape = new GradientDrawable();
            shape.setShape(GradientDrawable.OVAL);
            shape.setColor(selected ? mSelectedColor : UNSELECTED_COLOR);
            dot.setBackground(shape);
            dot.setSelected(selected);
            float scale = selected ? 1.3f : 1f;
            dot.setScaleX(scale);
            dot.setScaleY(scale);
        }
    }
}
