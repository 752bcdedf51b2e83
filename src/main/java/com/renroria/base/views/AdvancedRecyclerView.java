/*
 * Wraps a RecyclerView in an inflated layout that also holds an empty-state panel, a full-area
 * progress bar and a load-more progress bar, and switches between them. Most setters post their
 * work to the main looper through a new Handler and an empty message. This means they can be
 * called off the UI thread, and the change lands later, in posting order. showContent and
 * showNoContent each post three separate visibility changes. startLoadMore, finishLoadMore,
 * setLayoutManager, the scroll-listener setters and the getters act at once on the calling thread.
 */
package com.renroria.base.views;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renroria.R;

public class AdvancedRecyclerView extends ConstraintLayout {

    /**
     * This is the root ConstraintLayout of the inflated layout, and setLoadMoreProgressBarPos
     * rewrites its constraints.
     */
    private ConstraintLayout wrapper;
    private LinearLayout mNoContentView;
    private CustomRecyclerView mRecyclerView;
    private ProgressBar mProgressBarView;
    private ProgressBar mLoadMoreProgressBar;

    public AdvancedRecyclerView(Context context) {
        super(context);
        init();
    }

    public AdvancedRecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AdvancedRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Inflating with this view as root attaches the layout's children here. Every findViewById
        // below depends on the ids in advanced_recycler_view.
        inflate(getContext(), R.layout.advanced_recycler_view, this);
        wrapper = findViewById(R.id.wrapper);
        mRecyclerView = findViewById(R.id.recycler_view);
        mNoContentView = findViewById(R.id.no_content_view);
        mProgressBarView = findViewById(R.id.progress);
        mLoadMoreProgressBar = findViewById(R.id.load_more_progress_bar);
    }

    public RecyclerView.LayoutManager getLayoutManager() {
        return mRecyclerView.getLayoutManager();
    }

    public LinearLayoutManager getLinearLayoutManager() {
        // Valid only when a LinearLayoutManager or a subclass is set; any other manager makes this
        // cast throw ClassCastException.
        return (LinearLayoutManager) getLayoutManager();
    }

    public void setLoadMoreProgressBarPos(final int gravity) {
        Handler uiHandler = new Handler(Looper.getMainLooper()) {

            @Override
            public void handleMessage(Message msg) {
                ConstraintSet set = new ConstraintSet();
                // Cloning the current constraints means only the progress bar's vertical anchor
                // changes when applyTo runs.
                set.clone(wrapper);
                // Any gravity other than TOP, such as BOTTOM or CENTER, pins the bar to the bottom
                // edge.
                if (gravity != Gravity.TOP) {
                    // The opposite edge is cleared first; otherwise both top and bottom
                    // constraints would remain and centre the bar between them.
                    set.clear(R.id.load_more_progress_bar, ConstraintSet.TOP);
                    set.connect(R.id.load_more_progress_bar, ConstraintSet.BOTTOM, wrapper.getId(), ConstraintSet.BOTTOM);
                } else {
                    set.clear(R.id.load_more_progress_bar, ConstraintSet.BOTTOM);
                    set.connect(R.id.load_more_progress_bar, ConstraintSet.TOP, wrapper.getId(), ConstraintSet.TOP);
                }
                set.applyTo(wrapper);
            }
        };
        // Each call creates its own Handler, used for this one message only.
        uiHandler.sendEmptyMessage(0);
    }

    public void setEndlessRecyclerOnScrollListener(EndlessRecyclerOnScrollListener scrollListener) {
        if (mRecyclerView != null) {
            mRecyclerView.addOnScrollListener(scrollListener);
        }
    }

    public void populateNoContentView(final String message, final int imageId) {
        if (mNoContentView != null) {
            Handler uiHandler = new Handler(Looper.getMainLooper()) {

                @Override
                public void handleMessage(Message msg) {
                    TextView textView = mNoContentView.findViewById(R.id.no_content_text);
                    ImageView imageView = mNoContentView.findViewById(R.id.no_content_image);

                    textView.setText(message);
                    // imageId must be a drawable resource id, and it is resolved on the UI thread
                    // when the message is handled.
                    imageView.setImageDrawable(ResourcesCompat.getDrawable(getResources(), imageId, null));
                }
            };
            uiHandler.sendEmptyMessage(0);
        }
    }

    private void setNoContentViewVisibility(final int visibility) {
        Handler uiHandler =new Handler(Looper.getMainLooper()) {

            @Override
            public void handleMessage(Message msg) {
                if (mNoContentView != null) {
                    mNoContentView.setVisibility(visibility);
                }
            }
        };
        uiHandler.sendEmptyMessage(0);
    }

    private void setProgressVisibility(final int visibility) {
        Handler uiHandler = new Handler(Looper.getMainLooper()) {

            @Override
            public void handleMessage(Message msg) {
                if (mProgressBarView != null) {
                    mProgressBarView.setVisibility(visibility);
                }
            }
        };
        uiHandler.sendEmptyMessage(0);
    }

    private void setRecyclerViewVisibility(final int visibility) {
        Handler uiHandler =new Handler(Looper.getMainLooper()) {

            @Override
            public void handleMessage(Message msg) {
                if (mRecyclerView != null) {
                    mRecyclerView.setVisibility(visibility);
                }
            }
        };
        uiHandler.sendEmptyMessage(0);
    }

    public void showNoContent() {
        setNoContentViewVisibility(View.VISIBLE);
        setProgressVisibility(View.GONE);
        // INVISIBLE, not GONE, keeps the list laid out, so its size stays put behind the
        // empty-state panel.
        setRecyclerViewVisibility(View.INVISIBLE);
    }

    public void showContent() {
        setNoContentViewVisibility(View.GONE);
        setProgressVisibility(View.GONE);
        setRecyclerViewVisibility(View.VISIBLE);
    }

    public void setAdapter(final RecyclerView.Adapter adapter) {
        Handler uiHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (mRecyclerView != null) {
                    mRecyclerView.setAdapter(adapter);
                }
            }
        };
        uiHandler.sendEmptyMessage(0);
    }

    public void setLayoutManager(RecyclerView.LayoutManager layoutManager) {
        if (mRecyclerView != null) {
            mRecyclerView.setLayoutManager(layoutManager);
        }
    }

    /**
     * addOnScrollListener accumulates, so this and an endless listener can both be attached, and
     * each call adds one more listener.
     */
    public void setInverseRecyclerOnScrollListener(InverseRecyclerOnScrollListener scrollListener) {
        if (mRecyclerView != null) {
            mRecyclerView.addOnScrollListener(scrollListener);
        }
    }

    /**
     * The scroll is posted, so it runs after any setAdapter posted earlier from the same thread.
     */
    public void scrollToPosition(final int position, final boolean smooth) {
        Handler uiHandler = new Handler(Looper.getMainLooper()) {

            @Override
            public void handleMessage(Message msg) {
                if (smooth) {
                    mRecyclerView.smoothScrollToPosition(position);
                } else {
                    mRecyclerView.scrollToPosition(position);
                }
            }
        };
        uiHandler.sendEmptyMessage(0);
    }

    /**
     * Returns the list's vertical pixel scroll offset, not an adapter position.
     */
    public int getScrollPosition() {
        return mRecyclerView.computeVerticalScrollOffset();
    }

    public boolean isScrolling() {
        // True while the list is being dragged or is still settling after a fling.
        return mRecyclerView.getScrollState() != RecyclerView.SCROLL_STATE_IDLE;
    }

    public void startLoadMore() {
        // Changes the view directly, so it must be called on the UI thread, unlike the posted
        // setters.
        mLoadMoreProgressBar.setVisibility(VISIBLE);
    }

    public void finishLoadMore() {
        mLoadMoreProgressBar.setVisibility(GONE);
    }

}
