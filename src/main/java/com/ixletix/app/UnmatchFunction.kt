package com.ixletix.app

internal class UnmatchFunction(private val viewModel: AppViewModel) : (String) -> Unit {
    // The returned Job is dropped.
    override fun invoke(hash: String) {
        // The hash reaches unmatch exactly as the caller gave it.
        viewModel.unmatch(hash)
    }
}
