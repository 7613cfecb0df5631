/*
 * Defines how to talk to a TV for a given configuration. By default, beginPairing returns false,
 * finishPairing throws TvException, and close does nothing.
 */
package zalvadex.tvremote

interface TvGateway {
    suspend fun inspect(config: TvConfiguration): TvSnapshot
    suspend fun status(config: TvConfiguration): TvStatus
    suspend fun execute(config: TvConfiguration, snapshot: TvSnapshot, action: TvAction)
    suspend fun beginPairing(config: TvConfiguration): Boolean = false
    suspend fun finishPairing(config: TvConfiguration, pin: String): Unit =
        throw TvException("此设备不需要输入配对码")
    fun close() {}
}
