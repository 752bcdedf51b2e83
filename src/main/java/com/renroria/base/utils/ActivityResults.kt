/*
 * Holds two distinct integer codes, 100 and 101, used as activity results.
 */
package com.renroria.base.utils

object ActivityResults {
    const val EDIT_PHONE_ACTION = 100
    const val ANOTHER_LOGIN_METHOD = 101
}
