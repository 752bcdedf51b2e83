/*
 * Declares a one-method callback interface for stopping a loading state.
 */
package com.core.base.providers.local.interfaces

interface LoadMoreUpdateListener {
    fun stopLoading()
}
