/*
 * Wraps AppViewModel.dismissTeaser as a no-argument function object for callers.
 */
package com.ixletix.app

internal class DismissTeaserFunction(private val viewModel: AppViewModel) : () -> Unit {
    override fun invoke() = viewModel.dismissTeaser()
}
