/*
 * Extends BaseView so that presenters can ask a view to show the authentication screen.
 */
package com.core.base.utils.auth;

import com.core.base.utils.BaseView;

public interface BaseAuthView extends BaseView {
    /**
     * Show authentication screen.
     * */
    void showAuthScreen();
}
