package com.ixletix.app

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/**
 * Removes [observer] from [lifecycleOwner]'s lifecycle when the effect is disposed.
 */
internal class ObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        // Without this removal, the observer stays registered and keeps getting lifecycle events
        // after the effect is disposed.
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
