package zalvadex.tvremote

internal fun RemoteApp.applyConnectedSnapshot(result: TvSnapshot) {
    snapshot = result
    connected = true
    // An empty unavailable list gives the plain connected text; otherwise every unread item is
    // listed.
    message =
            if (result.unavailable.isEmpty()) "已连接 · 手机直连电视"
            else "已连接；未读取：${result.unavailable.joinToString("、")}"
}
