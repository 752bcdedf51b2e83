package com.renroria.base.activities;

import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;

import com.renroria.R;

/**
 * Toolbar activity with a search action. The subclass inflates a menu holding the item
 * R.id.action_search (its action view a SearchView, e.g. SimpleSearchView) and then calls
 * super.onCreateOptionsMenu; every change of the query is passed to onSearch, and collapsing the
 * search action calls onSearchClose.
 */
public abstract class BaseSearchToolbarActivity extends BaseToolbarActivity {

    /**
     * Called on every text change and again on submit, so the same query can arrive twice in a
     * row.
     */
    public abstract void onSearch(@Nullable String searchQuery);

    public abstract void onSearchClose();

    /**
     * The up indicator shown in the toolbar.
     */
    @DrawableRes
    protected abstract int getDefaultHomeDrawable();

    @Override
    protected void initAfterSetContent(@Nullable Bundle savedInstanceState) {
        super.initAfterSetContent(savedInstanceState);
        // The action bar is null when no toolbar has been set as the support action bar.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setHomeAsUpIndicator(getDefaultHomeDrawable());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // When the menu lacks the item, or its action view is another type, no listeners are set;
        // the menu is still passed on to super.
        MenuItem searchItem = menu != null ? menu.findItem(R.id.action_search) : null;
        if (searchItem != null && searchItem.getActionView() instanceof SearchView) {
            final SearchView searchView = (SearchView) searchItem.getActionView();
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    onSearch(query);
                    // Returning true marks the query as handled, so the SearchView does not run
                    // its default submit action.
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    onSearch(newText);
                    return true;
                }
            });
            searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    // Returning true lets the item expand; false would keep it collapsed, and the
                    // same holds for collapsing below.
                    return true;
                }

                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    // The query is cleared first, so onSearchClose is the last call the subclass
                    // gets, not the empty query the collapsing view would send afterwards.
                    searchView.setQuery("", false);
                    onSearchClose();
                    return true;
                }
            });
        }
        return super.onCreateOptionsMenu(menu);
    }
}
