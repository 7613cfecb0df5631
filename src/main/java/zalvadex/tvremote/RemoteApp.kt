/*
 * Holds the app-wide state of a TV remote: the saved TV configurations, the selected TV, its last
 * snapshot and a status message for the screen. Work happens in coroutines on a main-thread scope,
 * and blocking work is moved to the IO dispatcher. Remote operations all go through run. It
 * refuses to start while busy or when the licensing client denies access, and otherwise marks the
 * app busy and posts a status message. State changes reach the UI through the single listener set
 * by observe. Most actions call disconnect first, which cancels the current job and closes the
 * gateway before new work begins.
 */
package zalvadex.tvremote

import android.app.Application
import com.google.gson.JsonParser
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import zalvadex.license.Entitlements
import zalvadex.sdk.ZalvaDexClient

class RemoteApp : Application() {
    var sdk: ZalvaDexClient? = null
        private set
    internal lateinit var vault: Vault

    var profiles: List<TvConfiguration> = emptyList()
        private set
    var selected: TvConfiguration? = null
        private set
    var snapshot: TvSnapshot = TvSnapshot()
        internal set
    var busy = false
        private set
    var loaded = false
        private set
    var message = "正在准备设备列表…"
        internal set
    var draft = ""

    internal var gateway: TvGateway? = null
    var awaitingPin = false
        internal set
    var connected = false
        internal set
    private var job: Job? = null
    /**
     * SupervisorJob keeps one failed launch from cancelling the whole scope. Main.immediate runs a
     * launched body at once when the caller is already on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var listener: (() -> Unit)? = null

    override fun onCreate() {
        super.onCreate()
        vault = Vault(this)
        scope.launch {
            try {
                // If loading fails, profiles stay empty and loaded stays false, and that blocks
                // save from later overwriting the stored list.
                val loaded = withContext(Dispatchers.IO) { loadConfigurations() }
                profiles = loaded
                // Uses the stored selection if that id still exists, otherwise the first profile,
                // and null when there are no profiles.
                selected = loaded.firstOrNull { it.id == vault.selected() } ?: loaded.firstOrNull()
                this@RemoteApp.loaded = true
                message = if (selected == null) "添加电视，手机直接遥控。" else "选择连接，开始遥控。"
            } catch (_: Exception) {
                message = "设备密钥无法读取，请恢复本机密钥或清除应用数据后重新配对。"
            }
            notifyUi()
            // This is a separate try, so a licensing failure still leaves the loaded profiles
            // usable. sdk then stays null and access keeps returning false.
            try {
                val external = withContext(Dispatchers.IO) { createClient() }
                sdk = external
                external.startAutomaticSync(SyncCallback(this@RemoteApp))
            } catch (_: Exception) {
                message = "授权模块暂未准备好，请重新打开应用。"
            }
            notifyUi()
        }
    }

    fun observe(callback: (() -> Unit)?) {
        listener = callback
        // Clearing the listener also tears down any connection without posting a message.
        if (callback == null) disconnect(false) else notifyUi()
    }

    internal fun notifyUi() {
        listener?.invoke()
    }

    fun access(): Boolean {
        val accessSdk = sdk ?: run { message = "授权准备中，请稍候"; notifyUi(); return false }
        // A client that was never activated starts a trial here, before allowed is checked, so the
        // first access call can succeed.
        if (accessSdk.access.status == Entitlements.Status.NOT_ACTIVATED) accessSdk.startTrial()
        if (accessSdk.access.allowed) return true
        message = "试用或授权已到期，请在授权页面激活"
        notifyUi()
        return false
    }

    internal fun adapter(configuration: TvConfiguration): TvGateway = when (configuration.protocol) {
        Protocol.ANDROID -> AndroidTvClient(vault.identity(configuration.id))
        Protocol.VIZIO -> VizioClient(LocalTransport(configuration))
        // The LG registration asset is read again on every call, on the caller's thread.
        Protocol.LG -> LgClient(LocalTransport(configuration), assets.open("lg-registration.json").bufferedReader().use { it.readText() })
        Protocol.PHILIPS -> PhilipsClient(LocalTransport(configuration))
        Protocol.SAMSUNG -> SamsungClient(LocalTransport(configuration))
        Protocol.ROKU -> RokuClient(LocalTransport(configuration))
        Protocol.PANASONIC -> PanasonicClient(LocalTransport(configuration))
        Protocol.SONY -> SonyTvClient()
    }

    private fun run(status: String, operation: suspend (TvConfiguration, TvGateway) -> Unit) {
        // The busy guard stops operations from overlapping. access may already have set a message
        // explaining the refusal.
        if (busy || !access()) return
        val configuration = selected ?: return
        busy = true
        message = status
        notifyUi()
        job = scope.launch {
            try {
                // Reuse the open gateway, otherwise create one for the selected TV.
                val client = withContext(Dispatchers.IO, ReuseOrCreateGateway(this@RemoteApp, configuration))
                withContext(Dispatchers.IO, RunOperation(operation, configuration, client))
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                connected = false
                // Messages from TvException and IllegalArgumentException are shown as they are.
                // Any other error gets a generic network and authorization hint.
                message = if (error is TvException || error is IllegalArgumentException) error.message ?: "操作未确认" else "操作未确认，请检查网络和电视授权后重试"
            } finally {
                // After a cancel, disconnect has already reset busy. Skipping this step keeps a
                // cancelled job from changing state that a newer run may own.
                if (isActive) {
                    busy = false
                    notifyUi()
                }
            }
        }
    }

    fun save(c: TvConfiguration) {
        if (busy || !loaded) return
        // validate runs before any state is touched, so an invalid configuration changes nothing.
        c.validate()
        disconnect(false)
        busy = true
        scope.launch {
            try {
                // Replaces a profile with the same id, otherwise appends. For example, [A, B]
                // saving B' gives [A, B'], and saving a new C gives [A, B, C].
                val updated = profiles.filterNot { it.id == c.id } + c
                withContext(Dispatchers.IO, PersistProfiles(this@RemoteApp, updated))
                profiles = updated
                selected = c
                vault.selected(c.id)
                snapshot = TvSnapshot()
                message = "设备已保存，请连接或配对。"
            } catch (_: Exception) {
                message = "保存设备失败"
            } finally {
                busy = false
                notifyUi()
            }
        }
    }

    fun select(id: String) {
        disconnect(false)
        // An unknown id leaves selected null, but the id is still written to the vault.
        selected = profiles.firstOrNull { it.id == id }
        vault.selected(id)
        snapshot = TvSnapshot()
        message = "已切换设备，请连接。"
        notifyUi()
    }

    fun remove() {
        val configuration = selected ?: return
        disconnect(false)
        busy = true
        scope.launch {
            try {
                val updated = profiles.filterNot { it.id == configuration.id }
                withContext(Dispatchers.IO, PersistRemoval(this@RemoteApp, updated, configuration))
                profiles = updated
                // After a removal, the first remaining profile becomes selected, or null if none
                // remain.
                selected = updated.firstOrNull()
                snapshot = TvSnapshot()
                message = "设备已删除。"
            } catch (_: Exception) {
                message = "删除失败"
            } finally {
                busy = false
                notifyUi()
            }
        }
    }

    fun connect() {
        if (busy) return
        disconnect(false)
        run("正在连接电视，请留意电视上的授权提示…") { value, client ->
            val received = client.inspect(value)
            // The returned MAC is written into the configuration object, and the whole profile
            // list is saved so the change persists.
            if (received.mac.isNotBlank()) value.mac = received.mac
            vault.save(profiles)
            withContext(Dispatchers.Main) { applyConnectedSnapshot(received) }
        }
    }

    fun pair() {
        if (busy) return
        disconnect(false)
        run("正在发起配对，请查看电视屏幕…") { value, client ->
            val pinRequested = client.beginPairing(value)
            // A true result means the TV wants a PIN. The flow stops in the awaiting-PIN state
            // until finishPair is called.
            if (pinRequested) {
                withContext(Dispatchers.Main) {
                    connected = false
                    awaitPin()
                }
                return@run
            }
            val received = client.inspect(value)
            vault.save(profiles)
            withContext(Dispatchers.Main) { applyPairAllowed(received) }
        }
    }

    fun finishPair(pin: String) {
        // There is no disconnect here, unlike connect and pair, so the gateway opened by pair can
        // be reused for the PIN step.
        run("正在验证配对码…") { value, client -> finishPairing(value, client, pin) }
    }

    fun perform(action: TvAction) {
        // Actions are sent only while connected and with no PIN pending.
        if (!connected || awaitingPin) return
        run("正在发送…") { value, client ->
            client.execute(value, snapshot, action)
            withContext(Dispatchers.Main) {
                showSent()
                notifyUi()
            }
        }
    }

    fun refresh() = run("正在读取电视状态…") { value, client ->
        val received = client.status(value)
        withContext(Dispatchers.Main) {
            applyStatus(received)
            notifyUi()
        }
    }

    fun wake() = run("正在发送网络唤醒…") { value, _ ->
        wakeTv(value)
        withContext(Dispatchers.Main, ShowWakeSent(this@RemoteApp))
    }

    fun favorite(uri: String) {
        val configuration = selected ?: return
        if (busy) return
        val current = favorites().toMutableSet()
        // Toggles the entry: add returns false when the uri is already present, and then it is
        // removed. For example, {a, b} with b gives {a}, and with c gives {a, b, c}.
        if (!current.add(uri)) current.remove(uri)
        // The in-memory configuration changes at once, and writing it to storage happens
        // afterwards in the coroutine.
        configuration.extra["favorites"] = Wire.gson.toJson(current)
        scope.launch {
            try {
                withContext(Dispatchers.IO) { saveFavorites() }
            } catch (_: Exception) {
                message = "收藏保存失败"
            }
            notifyUi()
        }
    }

    /**
     * A missing key counts as an empty array, and unparsable JSON also gives an empty set.
     */
    fun favorites(): Set<String> = try {
        JsonParser.parseString(selected?.extra?.get("favorites") ?: "[]").asJsonArray
            .map { it.asString }
            .toSet()
    } catch (_: Throwable) {
        emptySet()
    }

    fun disconnect(announce: Boolean = true) {
        // Cancel comes before close so that the running job cannot keep using the gateway that is
        // being closed.
        job?.cancel()
        job = null
        gateway?.close()
        gateway = null
        busy = false
        awaitingPin = false
        connected = false
        if (announce) {
            message = "已断开，未完成的操作结果请在电视上核对。"
            notifyUi()
        }
    }
}
