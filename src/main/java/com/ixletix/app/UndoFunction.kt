/*
 * Wraps AppViewModel.undo as a no-argument function object for callers.
 */
package com.ixletix.app

internal class UndoFunction(private val viewModel: AppViewModel) : () -> Unit {
    override fun invoke() = viewModel.undo()
}
