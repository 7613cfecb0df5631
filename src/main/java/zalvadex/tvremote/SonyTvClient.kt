package zalvadex.tvremote

class SonyTvClient : TvGateway {
    override suspend fun inspect(config: TvConfiguration): TvSnapshot = TODO()
    override suspend fun status(config: TvConfiguration): TvStatus = TODO()
    override suspend fun execute(config: TvConfiguration, snapshot: TvSnapshot, action: TvAction) = TODO()
}
