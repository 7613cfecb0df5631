/*
 * Holds connection settings for one TV. The protocol supplies the default name, port and TLS flag,
 * and validate throws IllegalArgumentException at the first rule that fails.
 */
package zalvadex.tvremote

import java.util.UUID

/**
 * Each construction without an id draws a fresh random UUID.
 */
class TvConfiguration(
    val address: String,
    var secret: String = "",
    var mac: String = "",
    val protocol: Protocol = Protocol.SONY,
    val id: String = UUID.randomUUID().toString(),
    val name: String = protocol.title,
    val port: Int = protocol.port,
    val tls: Boolean = protocol.tls,
    val extra: MutableMap<String, String> = mutableMapOf()
) {
    fun validate() {
        require(LanAddress.valid(address)) { "请输入电视的局域网 IPv4 地址" }
        require(port in 1..65535) { "端口必须在 1–65535 之间" }
        require(id.matches(Regex("[a-zA-Z0-9-]{1,64}"))) { "设备标识无效" }
        require(name.length in 1..80) { "设备名称需要 1–80 个字符" }
        // && binds tighter than ||, so only SONY needs a secret of 1–256 printable ASCII
        // characters.
        require(protocol != Protocol.SONY || secret.length in 1..256 && secret.all { it.code in 32..126 }) { "请输入电视 IP 控制预共享密钥（可见英文或数字）" }
        require(secret.length <= 4096) { "配对凭证过长" }
        require(protocol !in setOf(Protocol.SONY, Protocol.ROKU, Protocol.PANASONIC) || !tls) { "此接口只提供明文局域网连接" }
        if (protocol == Protocol.PHILIPS && extra.containsKey("jointspaceVersion")) {
            require(extra["jointspaceVersion"] in listOf("1", "5", "6")) { "jointSPACE 版本无效" }
            // TLS must be on exactly when the version is "6".
            require(tls == (extra["jointspaceVersion"] == "6")) { "jointSPACE 6 使用加密连接；1/5 使用明文连接" }
        }
        // Port 65535 fails here, since adding one would leave the valid range.
        require(protocol != Protocol.ANDROID || port < 65535) { "配对服务还需使用遥控端口加一" }
        require(protocol !in setOf(Protocol.ANDROID, Protocol.VIZIO) || tls) { "此协议要求加密连接" }
    }
}
