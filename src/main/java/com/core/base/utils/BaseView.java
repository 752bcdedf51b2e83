/*
 * Contract for views that show messages or errors, given as text or as an int id.
 */
package com.core.base.utils;

public interface BaseView {

    void showMessage(String message);

    void showMessage(int messageId);

    void showError(String error);

    void showError(int errorId);
}
