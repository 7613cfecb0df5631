package zalvadex.tvremote

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ReuseOrCreateGateway(
    private val app: RemoteApp,
    private val c: TvConfiguration,
) : suspend (CoroutineScope) -> TvGateway {
    override suspend fun invoke(scope: CoroutineScope): TvGateway {
        // An existing gateway is reused, so adapter runs only when none is set.
        app.gateway?.let { return it }
        val created = app.adapter(c)
        try {
            // Assigned on the main dispatcher; if that fails or is cancelled, created is closed
            // and the error rethrown.
            withContext(Dispatchers.Main, PublishGateway(app, created))
            return created
        } catch (e: Exception) {
            // Release the new gateway if it could not be published on the main thread
            created.close()
            throw e
        }
    }
}
