/*
 * Keeps the listener set by init and returns the Context it supplies. context() gives null before
 * init is called, or when the listener itself returns null.
 */
package com.core.base.utils

import android.content.Context

object ApplicationContextProvider {

    private var onApplicationContextProviderListener: OnApplicationContextProviderListener? = null

    fun init(onApplicationContextProviderListener: OnApplicationContextProviderListener){
        this.onApplicationContextProviderListener = onApplicationContextProviderListener
    }

    fun context(): Context? {
        return onApplicationContextProviderListener?.context()
    }

    interface OnApplicationContextProviderListener {
        fun context(): Context?
    }
}
