/*
 * Callback through which a screen learns whether login succeeded, with an optional message.
 */
package com.core.base.utils

interface LoginView {

    fun loginResult(loginSuccess: Boolean, message: String?)
}
