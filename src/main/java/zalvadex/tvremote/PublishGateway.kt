/*
 * Sets the app's current gateway when invoked; ReuseOrCreateGateway runs this on the main
 * dispatcher.
 */
package zalvadex.tvremote

import kotlinx.coroutines.CoroutineScope

class PublishGateway(
    private val app: RemoteApp,
    private val created: TvGateway,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope): Unit {
        app.gateway = created
    }
}
