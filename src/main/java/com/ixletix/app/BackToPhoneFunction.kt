/*
 * Wraps AppViewModel.backToPhone as a no-argument function object for callers.
 */
package com.ixletix.app

internal class BackToPhoneFunction(private val viewModel: AppViewModel) : () -> Unit {
    override fun invoke() = viewModel.backToPhone()
}
