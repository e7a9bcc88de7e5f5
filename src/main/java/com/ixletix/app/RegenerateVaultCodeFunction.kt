/*
 * Wraps AppViewModel.regenerateVaultCode as a no-argument function object for callers.
 */
package com.ixletix.app

internal class RegenerateVaultCodeFunction(private val viewModel: AppViewModel) : () -> Unit {
    override fun invoke() = viewModel.regenerateVaultCode()
}
