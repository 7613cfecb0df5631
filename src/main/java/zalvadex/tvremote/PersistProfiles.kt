/*
 * Saves a fixed list of configurations to the app's vault when invoked as a coroutine body.
 */
package zalvadex.tvremote

import kotlinx.coroutines.CoroutineScope

class PersistProfiles(
    private val app: RemoteApp,
    private val next: List<TvConfiguration>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope): Unit {
        app.vault.save(next)
    }
}
