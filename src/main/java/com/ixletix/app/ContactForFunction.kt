/*
 * Returns the view model's ContactCard for a hash, or null when it returns null.
 */
package com.ixletix.app

internal class ContactForFunction(private val viewModel: AppViewModel) : (String) -> ContactCard? {
    override fun invoke(hash: String): ContactCard? = viewModel.contactFor(hash)
}
