/*
 * Holds one app-wide flow that carries bare "unauthorized" signals to whoever collects it.
 */
package com.calbera.app.data

import kotlinx.coroutines.flow.MutableSharedFlow

object UnauthorizedEvents {
    /**
     * It has no replay, so a collector that subscribes later misses earlier signals; one extra
     * buffer slot lets tryEmit succeed without suspending.
     */
    val events = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
}
