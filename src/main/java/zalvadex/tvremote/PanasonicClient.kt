/*
 * Drives a Panasonic VIERA TV with SOAP calls sent over LocalTransport. Pairing first fetches a
 * challenge key. It then trades the four-digit PIN shown on the TV for an application id and a
 * session key, and that key opens an encrypted session. Volume and mute go as plain
 * RenderingControl calls to /dmr/control_0, while remote keys go to /nrc/control_0, wrapped in an
 * encrypted command once a session cipher exists. The challenge, cipher, session and sequence
 * fields hold state across calls, so beginPairing must run before finishPairing.
 */
package zalvadex.tvremote

import java.util.Base64
import java.util.Locale

class PanasonicClient(private val net: LocalTransport) : TvGateway {
    private val urn = "panasonic-com:service:p00NetworkControl:1"
    /**
     * Holds the 16-byte challenge from beginPairing; finishPairing needs it and clears it only
     * after the session opens.
     */
    private var challenge: ByteArray? = null
    private var cipher: VieraCipher? = null
    /**
     * Reset to 1 when a session opens and incremented before each encrypted command, so the first
     * command carries 00000002.
     */
    private var sequence = 1
    /**
     * Empty means no session is open; once set, openSession returns early and reuses it.
     */
    private var session = ""

    /**
     * Maps app key names to NRC codes, with Num0 to Num9 added as D0 to D9, so "Num7" is sent as
     * NRC_D7-ONOFF.
     */
    private val keys = mapOf("Up" to "UP", "Down" to "DOWN", "Left" to "LEFT", "Right" to "RIGHT", "Confirm" to "ENTER", "Home" to "HOME", "Return" to "RETURN", "Exit" to "CANCEL", "Options" to "SUBMENU", "VolumeUp" to "VOLUP", "VolumeDown" to "VOLDOWN", "Mute" to "MUTE", "ChannelUp" to "CH_UP", "ChannelDown" to "CH_DOWN", "Play" to "PLAY", "Pause" to "PAUSE", "Stop" to "STOP", "Forward" to "FF", "Rewind" to "REW", "Input" to "CHG_INPUT", "TvPower" to "POWER", "Red" to "RED", "Green" to "GREEN", "Yellow" to "YELLOW", "Blue" to "BLUE") + (0..9).associate { "Num$it" to "D$it" }

    override suspend fun beginPairing(config: TvConfiguration): Boolean {
        val xml = soap("X_DisplayPinCode", "<X_DeviceName>ZalvaDex</X_DeviceName>")
        val key = Base64.getDecoder().decode(TvXml.value(xml, "X_ChallengeKey"))
        // A challenge that does not decode to exactly 16 bytes fails here with
        // IllegalArgumentException, leaving challenge unchanged.
        require(key.size == 16)
        challenge = key
        return true
    }

    override suspend fun finishPairing(config: TvConfiguration, pin: String) {
        // The whole string must be exactly four digits, so "12345" or " 1234" is rejected.
        require(Regex("[0-9]{4}").matches(pin)) { "请输入电视上的四位码" }
        val challengeBytes = challenge ?: throw TvException("请先开始配对")
        val pairingCipher = VieraCipher.pairing(challengeBytes)
        val authInfo = "<X_AuthInfo>${pairingCipher.encrypt("<X_PinCode>$pin</X_PinCode>")}</X_AuthInfo>"
        val response = soap("X_RequestAuth", authInfo)
        val data = "<data>${pairingCipher.decrypt(TvXml.value(response, "X_AuthResult"))}</data>"
        val applicationId = TvXml.value(data, "X_ApplicationId")
        val cipherKey = TvXml.value(data, "X_Keyword")
        // Checked before anything is stored, so an invalid reply leaves config untouched.
        require(applicationId.isNotEmpty() && Base64.getDecoder().decode(cipherKey).size == 16) { "电视返回了无效配对凭证" }
        config.extra["applicationId"] = applicationId
        config.secret = cipherKey
        openSession(config)
        // Cleared only after openSession succeeds, so a failed session setup can be retried with
        // the same challenge.
        challenge = null
    }

    private suspend fun openSession(config: TvConfiguration) {
        // Without a stored secret no session or cipher is created, and keys are later sent
        // unencrypted.
        if (config.secret.isEmpty() || session.isNotEmpty()) return
        val sessionCipher = VieraCipher.session(Base64.getDecoder().decode(config.secret))
        cipher = sessionCipher
        val applicationId = config.extra["applicationId"].orEmpty()
        // The application id is sent twice, once in clear and once encrypted under the session
        // key.
        val encrypted = sessionCipher.encrypt("<X_ApplicationId>${TvXml.escape(applicationId)}</X_ApplicationId>")
        val response = soap("X_GetEncryptSessionId", "<X_ApplicationId>${TvXml.escape(applicationId)}</X_ApplicationId><X_EncInfo>$encrypted</X_EncInfo>")
        val data = "<data>${sessionCipher.decrypt(TvXml.value(response, "X_EncResult"))}</data>"
        session = TvXml.value(data, "X_SessionId")
        if (session.isEmpty()) throw TvException("无法建立电视会话，请重新配对")
        sequence = 1
    }

    override suspend fun inspect(config: TvConfiguration): TvSnapshot {
        val description = net.request("/nrc/sdd_0.xml")
        // A TV whose description lists X_GetEncryptSessionId needs pairing, so an unpaired config
        // is rejected before any session attempt.
        if (description.contains("X_GetEncryptSessionId") && config.secret.isEmpty()) throw TvException("此电视需要配对，请点击配对并输入电视显示的码")
        openSession(config)
        val state = status(config)
        return TvSnapshot("Panasonic VIERA", config.mac, state, setOf("audio/setAudioVolume", "audio/setAudioMute"), keys.map { TvKey(it.key, "NRC_${it.value}-ONOFF") })
    }

    override suspend fun status(config: TvConfiguration): TvStatus {
        val volume = soap("GetVolume", "<InstanceID>0</InstanceID><Channel>Master</Channel>", "/dmr/control_0", "schemas-upnp-org:service:RenderingControl:1")
        val mute = soap("GetMute", "<InstanceID>0</InstanceID><Channel>Master</Channel>", "/dmr/control_0", "schemas-upnp-org:service:RenderingControl:1")
        // toInt throws if CurrentVolume is missing or not numeric; mute is true only for the exact
        // text "1".
        return TvStatus(volume = TvVolume(TvXml.value(volume, "CurrentVolume").toInt(), 0, 100, TvXml.value(mute, "CurrentMute") == "1"))
    }

    override suspend fun execute(config: TvConfiguration, snapshot: TvSnapshot, action: TvAction) {
        when (action) {
            is TvAction.Key -> {
                openSession(config)
                val key = keys[action.name] ?: throw TvException("无此按键")
                // Encryption follows whether openSession created a cipher, so unpaired TVs get a
                // plain X_SendKey.
                soap("X_SendKey", "<X_KeyEvent>NRC_$key-ONOFF</X_KeyEvent>", encrypted = cipher != null)
            }
            is TvAction.Volume -> {
                // Values outside 0..100 fail before any request is sent.
                require(action.value in 0..100)
                soap("SetVolume", "<InstanceID>0</InstanceID><Channel>Master</Channel><DesiredVolume>${action.value}</DesiredVolume>", "/dmr/control_0", "schemas-upnp-org:service:RenderingControl:1")
            }
            is TvAction.Mute -> soap("SetMute", "<InstanceID>0</InstanceID><Channel>Master</Channel><DesiredMute>${if (action.muted) 1 else 0}</DesiredMute>", "/dmr/control_0", "schemas-upnp-org:service:RenderingControl:1")
            else -> throw TvException("请使用此电视提供的遥控按键")
        }
    }

    private suspend fun soap(action: String, params: String, path: String = "/nrc/control_0", service: String = urn, encrypted: Boolean = false): String {
        val command: String
        val body: String
        if (encrypted) {
            // Wraps the original command with session id and sequence number, encrypted under the session key
            val currentCipher = cipher ?: throw TvException("请先配对")
            if (session.isEmpty()) throw TvException("电视加密会话未就绪")
            command = "X_EncryptedCommand"
            val sessionId = TvXml.escape(session)
            // Incremented before formatting, so with sequence at 1 this call sends "00000002".
            sequence++
            val seq = String.format(Locale.ROOT, "%08d", sequence)
            val encryptedCommand = "<X_SessionId>$sessionId</X_SessionId><X_SequenceNumber>$seq</X_SequenceNumber><X_OriginalCommand><u:$action xmlns:u=\"urn:$service\">$params</u:$action></X_OriginalCommand>"
            // The application id is read from the transport's config, not from the config passed
            // to the caller.
            body = "<X_ApplicationId>${TvXml.escape(net.config.extra["applicationId"].orEmpty())}</X_ApplicationId><X_EncInfo>${currentCipher.encrypt(encryptedCommand)}</X_EncInfo>"
        } else {
            command = action
            body = params
        }
        val envelope = "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><u:$command xmlns:u=\"urn:$service\">$body</u:$command></s:Body></s:Envelope>"
        val response = net.request(path, "POST", envelope, mapOf("SOAPAction" to "\"urn:$service#$command\""), "text/xml; charset=utf-8")
        // Any non-empty Fault element turns the reply into a TvException, whichever path was used.
        if (TvXml.value(response, "Fault").isNotEmpty()) throw TvException("电视拒绝操作，请检查配对和遥控设置")
        // Encrypted replies are decrypted with the session cipher and wrapped in a data root
        // before being returned.
        return if (encrypted) "<data>${cipher!!.decrypt(TvXml.value(response, "X_EncResult"))}</data>" else response
    }

    override fun close() = net.close()
}
