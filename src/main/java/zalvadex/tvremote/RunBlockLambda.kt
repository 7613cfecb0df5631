package zalvadex.tvremote

import kotlinx.coroutines.CoroutineScope

/**
 * Holds a configuration and gateway so block can run later as a coroutine body.
 */
class RunBlockLambda(
    private val block: suspend (TvConfiguration, TvGateway) -> Unit,
    private val c: TvConfiguration,
    private val client: TvGateway,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope): Unit {
        block(c, client)
    }
}
