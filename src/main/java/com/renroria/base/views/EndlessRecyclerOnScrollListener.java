/*
 * Calls loadMore as the user nears the end of the list. On each scroll callback it reads the
 * attached child count, the item count from the layout manager given to the constructor, and the
 * first visible position, using the first span for staggered grids. It then triggers when the
 * items beyond the visible window fall within five of that position.
 */
package com.renroria.base.views;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;

public abstract class EndlessRecyclerOnScrollListener extends RecyclerView.OnScrollListener {

    public static String TAG = "EndlessRecyclerOnScrollListener";

    private int mPreviousTotal = 0;
    private boolean mLoading = true;
    private int mVisibleThreshold = 5;
    int mFirstVisibleItem;
    int mVisibleItemCount;
    int mTotalItemCount;

    private RecyclerView.LayoutManager mLayoutManager;

    public EndlessRecyclerOnScrollListener(RecyclerView.LayoutManager layoutManager) {
        this.mLayoutManager = layoutManager;
    }

    public abstract void loadMore();

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        mVisibleItemCount = recyclerView.getChildCount();
        mTotalItemCount = mLayoutManager.getItemCount();

        if (mLayoutManager instanceof StaggeredGridLayoutManager) {
            int[] firstVisibleItemPos = new int[((StaggeredGridLayoutManager) mLayoutManager).getSpanCount()];
            firstVisibleItemPos = ((StaggeredGridLayoutManager) mLayoutManager)
                    .findFirstVisibleItemPositions(firstVisibleItemPos);
            mFirstVisibleItem = firstVisibleItemPos[0];
        } else {
            // Any manager that is not staggered is cast to LinearLayoutManager, which
            // GridLayoutManager extends.
            mFirstVisibleItem = ((LinearLayoutManager) mLayoutManager)
                    .findFirstVisibleItemPosition();
        }

        // Example: with 40 items in total, 10 visible and the first at 26, 30 is at most 31, so
        // loadMore runs. It runs again on every scroll callback while this holds.
        if (mTotalItemCount - mVisibleItemCount <= (mFirstVisibleItem + mVisibleThreshold)) {
            loadMore();
        }

    }
}
