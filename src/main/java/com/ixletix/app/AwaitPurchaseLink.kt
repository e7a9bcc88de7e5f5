/*
 * Passes the purchase link to onLink only if fetching it succeeds.
 */
package com.ixletix.app

internal suspend fun AppViewModel.awaitPurchaseLink(onLink: (String) -> Unit) {
    runCatching { api.purchase() }.getOrNull()?.let(onLink)
}
