/*
 * Holds one shared Otto bus usable from any thread.
 */
package com.core.base.bus

import com.squareup.otto.Bus
import com.squareup.otto.ThreadEnforcer

object BusProvider {
    private val bus = Bus(ThreadEnforcer.ANY)

    @JvmStatic
    fun getBus(): Bus = bus
}
