/*
 * Wraps AppViewModel.refreshEverything as a no-argument function object for callers.
 */
package com.ixletix.app

internal class RefreshEverythingFunction(private val viewModel: AppViewModel) : () -> Unit {
    override fun invoke() = viewModel.refreshEverything()
}
