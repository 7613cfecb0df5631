/*
 * Saves a configuration list to the vault, then forgets one configuration's identity, as a
 * coroutine body.
 */
package zalvadex.tvremote

import kotlinx.coroutines.CoroutineScope

class PersistRemoval(
    private val app: RemoteApp,
    private val next: List<TvConfiguration>,
    private val c: TvConfiguration,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope): Unit {
        // Saving runs first, so if it throws, the identity is not forgotten.
        app.vault.save(next)
        app.vault.forgetIdentity(c.id)
    }
}
