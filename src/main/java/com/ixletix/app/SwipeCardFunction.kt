package com.ixletix.app

/**
 * Callbacks handed to the composition that only forward their arguments to the matching
 * [AppViewModel] method.
 */
internal class SwipeCardFunction(private val viewModel: AppViewModel) : (ContactCard, Boolean, String, Long) -> Unit {
    /**
     * Each argument passes through unchanged, in the order the function type declares it.
     */
    override fun invoke(card: ContactCard, liked: Boolean, action: String, dwellMs: Long) =
        viewModel.swipe(card, liked, action, dwellMs)
}
