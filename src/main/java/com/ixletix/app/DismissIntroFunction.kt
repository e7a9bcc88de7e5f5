/*
 * Wraps AppViewModel.dismissIntro as a no-argument function object for callers.
 */
package com.ixletix.app

internal class DismissIntroFunction(private val viewModel: AppViewModel) : () -> Unit {
    override fun invoke() = viewModel.dismissIntro()
}
