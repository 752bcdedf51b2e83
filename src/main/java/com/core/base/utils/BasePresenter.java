package com.core.base.utils;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;

/**
 * Holds any number of views, each tagged with an id; the most recently attached one is treated as
 * the current view.
 */
public class BasePresenter<V> {
    private ArrayList<PresenterViewModel> views;

    public BasePresenter() {
        views = new ArrayList<>();
    }

    /**
     * Attach a view to the presenter.
     *
     * @param view View to allow the communication
     * @param id   to the view id
     */
    public void attachView(V view, @NonNull String id) {
        // A null view is rejected with NullPointerException, so every stored entry has a non-null
        // view.
        if (view != null) {
            views.add(new PresenterViewModel(id, view));
        } else throw new NullPointerException();
    }

    /**
     * Delete the reference to the view selected by id.
     */
    public void detachView(@NonNull String id) {
        // Keeps the last matching position, so with duplicate ids the latest one is removed; with
        // no match nothing is removed.
        int index = -1;
        for (int i = 0; i < views.size(); i++) {
            if (views.get(i).id.equals(id)) {
                index = i;
            }
        }
        if (index != -1) {
            views.remove(index);
        }
    }

    /**
     * Returns whether any view is attached.
     */
    public final boolean isViewAttached() {
        return !views.isEmpty();
    }

    /**
     * Returns the current view.
     */
    @Nullable
    protected final V getView() {
        // The last attached view wins; after detaching it, the previous one becomes current again.
        return views.isEmpty() ? null : views.get(views.size() - 1).view;
    }

    private class PresenterViewModel {
        private String id;
        private V view;

        PresenterViewModel(String id, V view) {
            this.id = id;
            this.view = view;
        }

    }
}
