/*
 * Acts as a DisposableEffect result: disposing it removes the observer from the lifecycle, as
 * happens when the effect leaves composition or its keys change.
 */
package com.norralor.horizon.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

internal class ObserverDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() = lifecycle.removeObserver(observer)
}
