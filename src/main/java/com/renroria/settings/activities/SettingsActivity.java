/*
 * Hosts the settings fragment in a toolbar screen and gives it the intent's extras as arguments.
 * The fragment is added on first creation only; after recreation the restored instance is looked
 * up by tag. The toolbar shows the settings title, and the home button behaves like back.
 */
package com.renroria.settings.activities;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.MenuItem;
import android.widget.TextView;

import com.renroria.R;
import com.renroria.base.activities.BaseToolbarActivity;
import com.renroria.settings.fragments.SettingsFragment;

/**
 * Settings screen. After a logout it finishes with RESULT_LOGOUT.
 */
public class SettingsActivity extends BaseToolbarActivity {
    private SettingsFragment mSettingsFragment;

    @Override
    protected void init(@Nullable Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // The fragment manager has already restored the fragment, so it is looked up by its
            // tag instead of being added again.
            mSettingsFragment = (SettingsFragment) getSupportFragmentManager().findFragmentByTag(SettingsFragment.TAG);
        } else {
            mSettingsFragment = new SettingsFragment();
            // When the intent carries no extras, getExtras() returns null and the fragment gets no
            // arguments.
            mSettingsFragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.settings_fragment_wrapper, mSettingsFragment, SettingsFragment.TAG)
                    .commit();
        }
    }

    @Override
    protected int getActivityLayout() {
        return R.layout.activity_settings;
    }

    @Override
    protected Class getMainClass() {
        return SettingsActivity.class;
    }

    @Override
    protected boolean shouldCreateParentTask() {
        return false;
    }

    @Override
    public void setToolbarContent() {
        // Both checks keep this from failing when the layout has no toolbar or the toolbar has no
        // title view.
        if (mToolbar != null) {
            TextView title = mToolbar.findViewById(R.id.toolbar_title);
            if (title != null) {
                title.setText(R.string.settings_screen_title);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // This goes through onBackPressed, so the result is whatever the fragment has set:
        // RESULT_LOGOUT after a logout, otherwise the default cancelled result, which leaves
        // ProfileActivity open.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
