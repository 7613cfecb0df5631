package zalvadex.tvremote

import kotlinx.coroutines.CoroutineScope

/**
 * Holds a configuration and gateway so the operation can run later as a coroutine body.
 */
class RunOperation(
    private val operation: suspend (TvConfiguration, TvGateway) -> Unit,
    private val c: TvConfiguration,
    private val client: TvGateway,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope): Unit {
        operation(c, client)
    }
}
