/*
 * Makes an activity full screen and without a title bar, using the pre-content hook that
 * BaseActivity calls before setContentView. The post-content hook does nothing.
 */
package com.renroria.base.activities;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Window;
import android.view.WindowManager;

abstract public class BaseFullScreenActivity extends BaseActivity {
    @Override
    protected void initBeforeSetContent(@Nullable Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // The mask and value are both FLAG_FULLSCREEN, so only that flag is turned on and no other
        // flags change.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    protected void initAfterSetContent(@Nullable Bundle savedInstanceState) {

    }

}
