package zalvadex.tvremote

/**
 * Only the message changes; the snapshot is not refreshed, so the user is asked to refresh.
 */
internal fun RemoteApp.showSent() {
    message = "已发送，请查看电视；如需确认当前状态，可点刷新。"
}
