package zalvadex.tvremote

/**
 * Marks the app connected but leaves awaitingPin as it was, unlike the pairing-finished path.
 */
internal fun RemoteApp.applyPairAllowed(result: TvSnapshot) {
    snapshot = result
    connected = true
    message = "电视已允许遥控。"
}
