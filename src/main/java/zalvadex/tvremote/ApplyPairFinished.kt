package zalvadex.tvremote

/**
 * Clears awaitingPin so the PIN prompt ends once pairing has succeeded.
 */
internal fun RemoteApp.applyPairFinished(result: TvSnapshot) {
    awaitingPin = false
    snapshot = result
    connected = true
    message = "配对成功，可以遥控。"
}
