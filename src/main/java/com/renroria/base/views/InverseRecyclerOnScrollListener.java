/*
 * Calls loadMore when the list is scrolled near position 0, for lists whose further content lies
 * at the start. Each scroll callback reads the first visible position the same way as
 * EndlessRecyclerOnScrollListener, taking the first span for staggered grids. It then compares
 * that position with a threshold of five.
 */
package com.renroria.base.views;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;

public abstract class InverseRecyclerOnScrollListener extends RecyclerView.OnScrollListener {

    public static String TAG = EndlessRecyclerOnScrollListener.class.getSimpleName();

    private int mPreviousTotal = 0;
    private boolean mLoading = true;
    private int mVisibleThreshold = 5;
    private int mFirstVisibleItem;
    private int mVisibleItemCount;
    private int mTotalItemCount;

    private RecyclerView.LayoutManager mLayoutManager;

    public InverseRecyclerOnScrollListener(RecyclerView.LayoutManager layoutManager) {
        this.mLayoutManager = layoutManager;
    }

    public abstract void loadMore();

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        mVisibleItemCount = recyclerView.getChildCount();
        mTotalItemCount = mLayoutManager.getItemCount();

        if(mLayoutManager instanceof StaggeredGridLayoutManager) {
            int[] firstVisibleItemPos = new int[((StaggeredGridLayoutManager) mLayoutManager).getSpanCount()];
            firstVisibleItemPos = ((StaggeredGridLayoutManager) mLayoutManager).findFirstVisibleItemPositions(firstVisibleItemPos);
            mFirstVisibleItem = firstVisibleItemPos[0];
        } else {
            mFirstVisibleItem = ((LinearLayoutManager) mLayoutManager).findFirstVisibleItemPosition();
        }

        // Example: a first visible position of 3 triggers loadMore and 5 does not. An empty list
        // gives NO_POSITION, which is -1, and that also triggers. The check repeats on every
        // scroll callback while it holds.
        if (mFirstVisibleItem < mVisibleThreshold) {
            loadMore();
        }

    }
}
