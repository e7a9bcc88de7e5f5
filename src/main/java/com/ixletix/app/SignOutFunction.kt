/*
 * Wraps AppViewModel.signOut as a no-argument function object for callers.
 */
package com.ixletix.app

internal class SignOutFunction(private val viewModel: AppViewModel) : () -> Unit {
    override fun invoke() = viewModel.signOut()
}
