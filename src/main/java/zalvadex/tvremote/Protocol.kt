/*
 * Lists the TV control protocols the remote supports. Each one carries a display title, a default
 * port, a TLS flag and setup help text.
 */
package zalvadex.tvremote

/**
 * port and tls are starting defaults. Several help texts name an alternative port for older
 * firmware, so the port the connection uses may differ.
 */
enum class Protocol(val title: String, val port: Int, val tls: Boolean, val help: String) {
    SONY("索尼 BRAVIA · IP 控制", 80, false, "电视设置中开启 IP 控制，选择预共享密钥认证，填写同一密钥。兼容提供 Sony REST / IRCC 的 BRAVIA。"),
    ANDROID("Android TV / Google TV", 6466, true, "电视需有 Android TV Remote Service（第二代遥控服务）。首次点击配对，在手机输入电视显示的六位码。适用于对应系统的索尼、TCL、海信、小米、飞利浦、Chromecast、NVIDIA SHIELD 等；国内定制 Android 不等于 Android TV。"),
    SAMSUNG("三星 · Tizen", 8002, true, "开启电视的设备连接管理/IP 遥控，首次连接时在电视上允许“ZalvaDex”。适用于开放 WebSocket 遥控的 Tizen；旧款 2014/2015 加密接口不同。旧固件可选择明文端口 8001。"),
    LG("LG · webOS", 3001, true, "开启 LG Connect Apps / 移动设备开机，首次连接时在电视上允许遥控。适用于 webOS；NetCast 不使用此协议。旧 webOS 可选择明文端口 3000。"),
    ROKU("Roku TV / 播放器", 8060, false, "在电视设置 → 系统 → 高级系统设置 → 通过移动应用控制中允许网络访问。适用于 Roku 系统的 TCL、海信、夏普、飞利浦等，以及 Roku 播放器；播放器不一定支持电视音量/电源。"),
    PHILIPS("飞利浦 · jointSPACE", 1926, true, "支持 jointSPACE JSON API 1/5/6。新机型用 1926 HTTPS 并输入电视配对码；老机型用 1925 HTTP。电视需先开机。"),
    PANASONIC("松下 · VIERA", 55000, false, "在网络设置中允许电视遥控应用。部分机型需要输入电视显示的配对码；支持 VIERA 网络遥控接口，其他系统须选相应协议。"),
    VIZIO("VIZIO · SmartCast", 7345, true, "适用于 SmartCast 电视，首次输入电视显示的配对码。部分旧型号使用 HTTPS 9000 端口。")
    ;
}
