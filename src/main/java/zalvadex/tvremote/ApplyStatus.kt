package zalvadex.tvremote

/**
 * Replaces only the status within the current snapshot; other snapshot fields are kept.
 */
internal fun RemoteApp.applyStatus(status: TvStatus) {
    snapshot = snapshot.copy(status = status)
    connected = true
    message = "状态已更新。"
}
