/*
 * Base for activities that use a toolbar and show a no-connection banner. After the layout is set,
 * it installs R.id.toolbar as the action bar with an up button and an empty title, calling the
 * subclass's setToolbarContent just before. A connectivity broadcast receiver is registered before
 * the base onCreate and removed in onDestroy. Each broadcast, and one check right after creation,
 * shows or hides R.id.no_internet_connection based on NetworkUtils.
 */
package com.renroria.base.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.core.base.utils.api.NetworkUtils;
import com.renroria.R;

public abstract class BaseToolbarActivity extends BaseActivity {

    protected Toolbar mToolbar;

    private BroadcastReceiver mNetworkChangeReceiver;

    @Override
    protected void initBeforeSetContent(@Nullable Bundle savedInstanceState) {

    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Created and registered before super.onCreate, so it is already in place when
        // BaseActivity runs init.
        mNetworkChangeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                internetConnectionChanged();
            }
        };
        registerReceiver(mNetworkChangeReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        super.onCreate(savedInstanceState);
        // Sets the banner once straight away, after super.onCreate, because the layout holding the
        // banner only exists from then on.
        internetConnectionChanged();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mNetworkChangeReceiver != null) {
            unregisterReceiver(mNetworkChangeReceiver);
            // Clearing the field stops a second unregister, which would throw.
            mNetworkChangeReceiver = null;
        }
    }

    @Override
    protected void initAfterSetContent(@Nullable Bundle savedInstanceState) {
        mToolbar = findViewById(R.id.toolbar);
        // The subclass fills in the toolbar before it becomes the support action bar.
        setToolbarContent();
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            // The title is set to empty, so only content added in setToolbarContent is visible.
            getSupportActionBar().setTitle("");
        }
    }

    public abstract void setToolbarContent();

    private void internetConnectionChanged() {
        // The layout must contain this view; without it the setVisibility calls below fail.
        TextView noInternetMessageView = findViewById(R.id.no_internet_connection);
        if (NetworkUtils.INSTANCE.getConnectionStatus() == NetworkUtils.NetworksStatus.NO_CONNECTION) {
            noInternetMessageView.setVisibility(View.VISIBLE);
        } else {
            noInternetMessageView.setVisibility(View.GONE);
        }
    }
}
