/*
 * Wraps AppViewModel.dismissMatch as a no-argument function object for callers.
 */
package com.ixletix.app

internal class DismissMatchFunction(private val viewModel: AppViewModel) : () -> Unit {
    override fun invoke() = viewModel.dismissMatch()
}
