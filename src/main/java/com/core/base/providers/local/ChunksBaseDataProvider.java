package com.core.base.providers.local;

import java.util.ArrayList;

/**
 * Base class for a data provider providing generic help for `loading more functionality and block / unblocking it when
 * needed`
 */
public abstract class ChunksBaseDataProvider<T> extends BaseDataProvider<T> {

    /**
     * Shared default that reset restores; subclasses can change the active limit through
     * setLoadLimit.
     */
    private static int DEFAULT_LOAD_LIMIT = 20;
    protected int mLoadLimit = DEFAULT_LOAD_LIMIT;
    protected boolean mCanLoadMoreOldItems;
    /**
     * The offsets hold the oldest and newest loaded items and stay null until a first non-empty
     * batch is loaded.
     */
    protected T mOldOffset = null;
    protected boolean mCanLoadMoreNewItems;
    protected T mNewOffset = null;

    /**
     * Method that sets a load limit for the number of items as once.
     * @param count: An integer value that specifies how many items should be requested in a list from the local
     *             provider.
     */
    protected void setLoadLimit(int count) {
        mLoadLimit = count;
    }

    /**
     * Method called when we want to reset the pagination offsets.
     */
    public void reset() {
        // Sets the limit back to the default, so subclasses with their own limit must apply it
        // again after calling this.
        mLoadLimit = DEFAULT_LOAD_LIMIT;
        mCanLoadMoreOldItems = true;
        mOldOffset = null;
        mCanLoadMoreNewItems = true;
        mNewOffset = null;
    }

    public boolean canLoadMoreOldItems() {
        return mCanLoadMoreOldItems;
    }

    public void setLoadMoreOldItemsStatus(boolean enabled) {
        mCanLoadMoreOldItems = enabled;
    }

    public T getOldOffset() {
        return mOldOffset;
    }

    public T getNewOffset() {
        return mNewOffset;
    }

    public boolean canLoadMoreNewItems() {
        return mCanLoadMoreNewItems;
    }

    public void setLoadMoreNewItems(boolean enabled) {
        mCanLoadMoreNewItems = enabled;
    }

    /**
     * Methods that are used to set old / new offsets.
     * @param items: The list of items that will be used to calculate the new offset.
     * @param firstTimeLoaded: A boolean flag that indicates if this is a new call or we have to take into account the
     *                       previous offset.
     */
    protected abstract void setOldOffset(ArrayList<T> items, boolean firstTimeLoaded);

    /**
     * Same contract as setOldOffset, applied to the newest loaded item.
     */
    protected abstract void setNewOffset(ArrayList<T> items, boolean firstTimeLoaded);
}
