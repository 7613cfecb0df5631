package zalvadex.tvremote

/**
 * Persists the whole profiles collection through the vault, not just favourite entries.
 */
internal fun RemoteApp.saveFavorites() = vault.save(profiles)
