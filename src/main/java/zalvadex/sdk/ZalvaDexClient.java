/*
 * A client for a licensing and update service ties an app install to a device ID and a per-install
 * key pair, keeping trial, paid-activation and free-policy state in private SharedPreferences.
 * Public calls either run synchronously under the instance lock against the entitlement engine, or
 * go through submit, which runs the work on one background thread and posts the result to the main
 * thread. Network calls sign a request proof with the install key and accept only a server-signed
 * receipt that echoes the nonce, app, device and key. now() builds a time that does not go
 * backwards from wall clock, elapsed realtime and server time. close() must be called to stop the
 * worker, the scheduler and the network callback.
 */
package zalvadex.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.SSLException;

import org.json.JSONException;
import org.json.JSONObject;

import zalvadex.license.DeviceIds;
import zalvadex.license.Entitlements;
import zalvadex.license.LicenseVerifier;
import zalvadex.license.SignedToken;

/**
 * Holds one worker thread, an optional scheduler and a registered network callback until close()
 * is called, so each instance owns background resources and is meant to be long-lived.
 */
public final class ZalvaDexClient implements AutoCloseable {
    /**
     * Both methods are invoked on the Android main thread through the main Handler, and never
     * after close().
     */
    public interface Callback<T> { void onSuccess(T value); void onError(Exception error); }
    public static final class Config {
        public final String baseUrl, appKey, publicKey; public final int trialDays; public final boolean allowDebugHttp;
        public Config(String baseUrl, String appKey, String publicKey) { this(baseUrl, appKey, publicKey, 7, false); }
        public Config(String baseUrl, String appKey, String publicKey, int trialDays, boolean allowDebugHttp) {
            this.baseUrl = baseUrl.replaceAll("/$", ""); this.appKey = appKey; this.publicKey = publicKey;
            this.trialDays = trialDays; this.allowDebugHttp = allowDebugHttp;
            URI uri = URI.create(this.baseUrl);
            if (uri.getHost() == null || uri.getUserInfo() != null || uri.getQuery() != null || uri.getFragment() != null
                    || !("https".equals(uri.getScheme()) || (allowDebugHttp && "http".equals(uri.getScheme()))))
                throw new IllegalArgumentException("请配置 HTTPS 服务地址");
        }
    }
    public static final class Update {
        public final boolean available, mandatory; public final long versionCode, bytes; public final String versionName, url, sha256, notes;
        /**
         * Built from signed claims: missing numeric claims default to 0 and missing strings to
         * empty, and a non-numeric versionCode or bytes throws NumberFormatException.
         */
        private Update(Map<String, String> values) { available = Boolean.parseBoolean(values.get("available")); versionCode = Long.parseLong(values.getOrDefault("versionCode", "0")); versionName = values.getOrDefault("versionName", ""); url = values.getOrDefault("url", ""); sha256 = values.getOrDefault("sha256", ""); notes = values.getOrDefault("notes", ""); mandatory = Boolean.parseBoolean(values.get("mandatory")); bytes = Long.parseLong(values.getOrDefault("bytes", "0")); }
    }
    /** Snapshot of the current trial state. */
    public static final class TrialInfo {
        /**
         * unlimited is true when the engine reports FREE status; serverVerified is true when a
         * trial receipt is stored.
         */
        public final boolean unlimited, serverVerified; public final long startedAt, expiresAt, remainingMillis;
        private TrialInfo(boolean unlimited, long startedAt, long expiresAt, long remainingMillis, boolean serverVerified) { this.unlimited = unlimited; this.startedAt = startedAt; this.expiresAt = expiresAt; this.remainingMillis = remainingMillis; this.serverVerified = serverVerified; }
    }
    /**
     * accessKey is the secret sent as X-Order-Key when querying the order and placed in the order
     * page URL.
     */
    public static final class Order { public final String id, accessKey; private Order(String id, String accessKey) { this.id = id; this.accessKey = accessKey; } }
    /**
     * Marks transport failures other than HTTP status and TLS errors, which activate() takes as
     * the cue to fall back to offline activation.
     */
    private static final class NetworkUnavailableException extends IOException { NetworkUnavailableException(IOException cause) { super("暂时无法连接服务", cause); } }
    private static final class HttpFailure extends IOException { HttpFailure(int code) { super("服务暂时无法处理请求（" + code + "）"); } }
    /**
     * A single-thread executor means every submitted task, including network calls, runs strictly
     * one at a time in submission order.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(); private final Handler main = new Handler(Looper.getMainLooper());
    private final Context context; private final Config config; private final String device; private final PublicKey serverKey;
    private final KeyPair identity; private final SharedPreferences prefs; private final Entitlements.State state; private final Entitlements engine;
    /**
     * clockAnchor and elapsedAnchor feed now(); revision is bumped by offline activation and by
     * each accepted receipt so a receipt for an older state is dropped; syncing stops automatic
     * ticks from overlapping.
     */
    private long clockAnchor, elapsedAnchor, revision; private final AutomaticUpdates updates; private volatile boolean closed; private ScheduledExecutorService autoScheduler; private ConnectivityManager.NetworkCallback networkCallback; private final AtomicBoolean syncing = new AtomicBoolean();

    /**
     * Throws when the app key differs from the package name, or when a cached trial or policy
     * receipt fails verification or names another app, device or install key, so tampered or
     * copied preferences stop construction.
     */
    public ZalvaDexClient(Context context, Config config) throws GeneralSecurityException {
        this.context = context.getApplicationContext(); this.config = config; if (!context.getPackageName().equals(config.appKey)) throw new IllegalArgumentException("SDK 应用标识必须与实际包名一致");
        // The device ID, server public key and install key pair are fixed for the lifetime of this
        // instance.
        device = DeviceIdentity.legacyDeviceId(context); serverKey = SignedToken.publicKey(config.publicKey); identity = DeviceIdentity.keyPair();
        prefs = context.getSharedPreferences("zalvadex.license.v1", Context.MODE_PRIVATE); state = load();
        engine = new Entitlements(config.appKey, device, serverKey, config.trialDays, state, true);
        // A stored trial receipt overrides the stored trialStart and trialEnd with its signed
        // started and expires values, so edited plain values are replaced.
        if (!state.trialReceipt.isBlank()) {
            Map<String, String> receipt = SignedToken.verify(state.trialReceipt, serverKey); if (!"trial".equals(receipt.get("type")) || !config.appKey.equals(receipt.get("app")) || !device.equals(receipt.get("device"))) throw new SecurityException("试用缓存不属于当前应用和设备");
            state.trialStart = SignedToken.number(receipt, "started"); state.trialEnd = SignedToken.number(receipt, "expires");
        }
        // The policy receipt must carry the SHA-256 of this install's public key before the engine
        // accepts it.
        if (!state.policyReceipt.isBlank()) { Map<String, String> receipt = SignedToken.verify(state.policyReceipt, serverKey); if (!SignedToken.sha256(identity.getPublic().getEncoded()).equals(receipt.get("key"))) throw new SecurityException("免费策略不属于本安装实例"); engine.acceptPolicy(state.policyReceipt); }
        // Taking the larger of wall clock and the persisted maxTime keeps now() from starting
        // earlier than a time already recorded, even if the device clock was set back. Automatic
        // updates start immediately.
        clockAnchor = Math.max(System.currentTimeMillis(), state.maxTime); elapsedAnchor = SystemClock.elapsedRealtime(); updates = new AutomaticUpdates(this, this.context); updates.start();
    }
    public String getDeviceId() { return DeviceIds.shortId(device); }
    public String getDisplayDeviceId() { return DeviceIds.display(device); }
    public String getLegacyDeviceId() { return device; }
    /**
     * Every read through the engine is followed by persist() because evaluating access at now()
     * may change stored state.
     */
    public synchronized Entitlements.Access getAccess() { Entitlements.Access access = engine.access(now()); persist(); return access; }
    public synchronized Entitlements.Access startTrial() { Entitlements.Access access = engine.startTrial(now()); persist(); return access; }
    public synchronized long getTrialRemainingMillis() { long value = engine.trialRemaining(now()); persist(); return value; }
    /**
     * getTrialRemainingMillis re-enters the same lock, which Java monitors allow, and persists
     * once more.
     */
    public synchronized TrialInfo getTrialInfo() { Entitlements.Access access = engine.access(now()); return new TrialInfo(access.status == Entitlements.Status.FREE, state.trialStart, state.trialEnd, getTrialRemainingMillis(), !state.trialReceipt.isBlank()); }
    /**
     * Bumping revision makes any device call already in flight discard its receipt rather than
     * overwrite this activation.
     */
    public synchronized Entitlements.Access activateOffline(String code) { Entitlements.Access access = engine.activateOffline(code, now()); revision++; persist(); return access; }
    public void activateOnline(String code, boolean transfer, Callback<Entitlements.Access> callback) {
        // The code is checked locally first, so a malformed, foreign-app or other-device code
        // fails before any request is sent.
        submit(() -> { checkCode(code); deviceCall("activate", Map.of("code", code.trim(), "transfer", Boolean.toString(transfer))); return getAccess(); }, callback);
    }
    public void activate(String code, Callback<Entitlements.Access> callback) {
        submit(() -> {
            checkCode(code);
            // Online success clears any pending transfer. On a network failure the code is
            // activated offline and its hash is stored as pendingTransfer, so a later
            // synchronize() retries the online transfer.
            try { deviceCall("activate", Map.of("code", code.trim(), "transfer", "true")); prefs.edit().remove("pendingTransfer").commit(); return getAccess(); }
            catch (NetworkUnavailableException network) { synchronized (this) { Entitlements.Access access = activateOffline(code); prefs.edit().putString("pendingTransfer", SignedToken.hash(code.trim())).commit(); return access; } }
        }, callback);
    }
    /** Synchronize both trial and paid state. The result is posted to the Android main thread. */
    public void synchronize(Callback<Entitlements.Access> callback) {
        // Steps run in a fixed order: retry a pending transfer, sync the trial if one was started,
        // discover, then activate or verify the current code. Each state read is taken under the
        // lock, while network calls run outside it.
        submit(() -> {
            String code; synchronized (this) { code = state.code; }
            // The code's hash is compared with the stored pendingTransfer hash so only the code
            // that fell back offline is retried with transfer set to true.
            if (!code.isBlank() && SignedToken.hash(code).equals(prefs.getString("pendingTransfer", ""))) deviceCall("activate", Map.of("code", code, "transfer", "true"));
            boolean activate; synchronized (this) { activate = state.trialStart > 0; }
            if (activate) syncTrial();
            deviceCall("discover", Map.of());
            synchronized (this) {
                // A code is activated when it is not yet confirmed and its signed id is not in the
                // denied set; otherwise it is only verified. The code is re-read because the
                // earlier calls may have replaced it.
                code = state.code; activate = !code.isBlank() && !state.confirmed && !state.denied.contains(SignedToken.required(SignedToken.verify(code, serverKey), "id"));
            }
            if (!code.isBlank()) deviceCall(activate ? "activate" : "verify", Map.of("code", code, "transfer", "false"));
            return getAccess();
        }, callback);
    }
    /**
     * Throws inside the task when no code is stored, so the error reaches the callback instead of
     * the caller.
     */
    public void verifyActivation(Callback<Entitlements.Access> callback) { submit(() -> { String code; synchronized (this) { code = state.code; } if (code.isBlank()) throw new IllegalStateException("尚未激活"); deviceCall("verify", Map.of("code", code)); return getAccess(); }, callback); }
    /**
     * The trial is started locally and synchronously first, so the later server sync reports a
     * nonzero start time.
     */
    public void synchronizeTrial(Callback<Entitlements.Access> callback) { startTrial(); submit(() -> { syncTrial(); return getAccess(); }, callback); }
    /** Synchronizes every 15 minutes and whenever the default network becomes available. */
    public synchronized void startAutomaticSync(Callback<Entitlements.Access> callback) {
        // Calling this a second time does nothing while a scheduler exists, so only the first
        // callback is used.
        if (closed) throw new IllegalStateException("SDK 已关闭");
        if (autoScheduler != null) return;
        // The same tick runs from the scheduler thread and from the connectivity callback thread.
        // compareAndSet lets only one synchronize run at a time, and the flag is cleared when its
        // result is delivered.
        Runnable tick = () -> {
            if (closed || !syncing.compareAndSet(false, true)) return;
            try { synchronize(new Callback<Entitlements.Access>() {
                public void onSuccess(Entitlements.Access value) { syncing.set(false); callback.onSuccess(value); }
                public void onError(Exception error) { syncing.set(false); callback.onError(error); }
            }); }
            catch (IllegalStateException error) { syncing.set(false); if (!closed) main.post(() -> { if (!closed) callback.onError(error); }); }
        };
        autoScheduler = Executors.newSingleThreadScheduledExecutor();
        // An initial delay of 0 starts a sync at once. tick only queues work and returns quickly,
        // so runs are spaced about 15 minutes apart.
        autoScheduler.scheduleWithFixedDelay(tick, 0, 15, TimeUnit.MINUTES);
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // onAvailable fires on each new default network, which can coincide with a scheduled tick;
        // the syncing flag collapses such overlaps.
        networkCallback = new ConnectivityManager.NetworkCallback() { public void onAvailable(Network network) { tick.run(); } };
        connectivity.registerDefaultNetworkCallback(networkCallback);
    }
    /** Opens the license center activity. */
    public void openLicenseCenter() { if (closed) throw new IllegalStateException("SDK 已关闭"); LicenseCenterActivity.open(context, this, config); }
    boolean isClosed() { return closed; }
    /**
     * The purchase page is tied to the short device ID, not the legacy ID.
     */
    public void openPurchasePage() { openUrl(config.baseUrl + "/apps/" + config.appKey + "?device=" + getDeviceId()); }
    public void createOrder(String note, Callback<Order> callback) {
        submit(() -> {
            String access = prefs.getString("pendingOrderAccess", "");
            // The access key is created once from 32 random bytes, which give 64 hex characters,
            // and committed before the request, so a retry after a failed POST reuses the same
            // key.
            if (access.isBlank()) { byte[] seed = new byte[32]; new SecureRandom().nextBytes(seed); access = hex(seed); prefs.edit().putString("pendingOrderAccess", access).commit(); }
            JSONObject response = http("POST", "/api/v1/orders", new JSONObject().put("appKey", config.appKey).put("deviceId", getDeviceId()).put("note", note).put("accessKey", access), null);
            Order order = new Order(response.getString("id"), access);
            // The pending key is removed only after the server returns an order ID, and is moved
            // to orderId and orderAccess for getLastOrder().
            prefs.edit().putString("orderId", order.id).putString("orderAccess", order.accessKey).remove("pendingOrderAccess").commit(); return order;
        }, callback);
    }
    /**
     * Returns null when no order was ever created.
     */
    public Order getLastOrder() { String id = prefs.getString("orderId", ""); return id.isBlank() ? null : new Order(id, prefs.getString("orderAccess", "")); }
    public void queryOrder(Order order, Callback<JSONObject> callback) { submit(() -> http("GET", "/api/v1/orders/" + order.id, null, order.accessKey), callback); }
    public void openOrder(Order order) { openUrl(config.baseUrl + "/orders/" + order.id + "?key=" + order.accessKey); }
    /**
     * The nonce in the query must come back in the signed receipt, which binds the receipt to this
     * request. The verified receipt is committed for cachedUpdate() and handed to the updater on
     * the main thread.
     */
    public void checkUpdate(long currentVersionCode, Callback<Update> callback) { submit(() -> { String request = nonce(); JSONObject response = http("GET", "/api/v1/apps/" + config.appKey + "/update?versionCode=" + currentVersionCode + "&sdkInt=" + Build.VERSION.SDK_INT + "&nonce=" + request, null, null); String receipt = response.getString("receipt"); Map<String, String> claims = SignedToken.verify(receipt, serverKey); if (!"update".equals(claims.get("type")) || !config.appKey.equals(claims.get("app")) || !request.equals(claims.get("nonce"))) throw new SecurityException("更新回执不匹配"); Update update = validateUpdate(claims, currentVersionCode); prefs.edit().putString("updateReceipt", receipt).commit(); main.post(() -> { if (!closed) updates.accept(update); }); return update; }, callback); }
    private Update validateUpdate(Map<String, String> claims, long currentVersionCode) {
        if (!"update".equals(claims.get("type")) || !config.appKey.equals(claims.get("app"))) throw new SecurityException("更新不属于当前应用");
        Update update = new Update(claims);
        // URL, size, hash and minSdk checks apply only when an update is available; an unavailable
        // update is returned without them. Example: current version 10 with a receipt offering 10
        // throws, while 11 passes this check.
        if (update.available && (update.versionCode <= currentVersionCode || !sameOrigin(update.url) || Integer.parseInt(claims.getOrDefault("minSdk", "0")) > Build.VERSION.SDK_INT || update.bytes <= 0 || !update.sha256.matches("[a-f0-9]{64}"))) throw new SecurityException("更新信息无效");
        return update;
    }
    /**
     * Re-validates the stored receipt against the installed version, so a receipt for a version
     * now installed or older yields null. Any failure also yields null.
     */
    Update cachedUpdate() { try { return validateUpdate(SignedToken.verify(prefs.getString("updateReceipt", ""), serverKey), appVersion()); } catch (Exception ignored) { return null; } }
    public void downloadUpdate(Update update, Callback<File> callback) {
        // Declared sizes above 150L << 20 (157,286,400 bytes) are refused. The body is streamed to
        // a .part file while hashed, and aborts as soon as it exceeds the declared size. Only when
        // the size and lowercase hex SHA-256 both match is it moved over the .apk. The finally
        // block deletes a leftover part file after any failure.
        submit(() -> { if (!update.available || update.bytes <= 0 || update.bytes > 150L << 20 || !sameOrigin(update.url)) throw new IllegalArgumentException("更新信息无效"); File part = new File(context.getCacheDir(), "zalvadex-update.part"), file = new File(context.getCacheDir(), "zalvadex-update.apk"); HttpURLConnection c = connect(update.url); try { if (c.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("下载服务暂不可用"); MessageDigest digest = MessageDigest.getInstance("SHA-256"); long total = 0; try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(part)) { byte[] buffer = new byte[65536]; for (int n; (n = in.read(buffer)) != -1; ) { total += n; if (total > update.bytes) throw new IOException("文件大小不匹配"); digest.update(buffer, 0, n); out.write(buffer, 0, n); } } if (total != update.bytes || !hex(digest.digest()).equals(update.sha256)) throw new SecurityException("安装包完整性校验失败"); Files.move(part.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING); return file; } finally { c.disconnect(); if (part.exists()) part.delete(); } }, callback);
    }
    /**
     * Setting closed first stops queued callbacks and new submissions. shutdownNow interrupts
     * running work, and a callback that was never registered or already unregistered is ignored.
     */
    @Override public synchronized void close() { closed = true; updates.close(); worker.shutdownNow(); if (autoScheduler != null) autoScheduler.shutdownNow(); if (networkCallback != null) { try { ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).unregisterNetworkCallback(networkCallback); } catch (IllegalArgumentException ignored) {} networkCallback = null; } }
    /**
     * Returns the larger of the wall clock and anchor plus elapsed time since anchoring. Example:
     * anchor 1,000 ms at elapsed 50, now elapsed 350, wall clock 1,200: result is max(1,200,
     * 1,300) = 1,300.
     */
    private synchronized long now() { return Math.max(System.currentTimeMillis(), clockAnchor + Math.max(0, SystemClock.elapsedRealtime() - elapsedAnchor)); }
    /**
     * Device binding is checked only when the code carries a device claim.
     */
    private void checkCode(String code) { Map<String, String> claims = LicenseVerifier.verify(code, serverKey, config.appKey, now()); if (claims.containsKey("device") && !DeviceIds.same(device, claims.get("device"))) throw new IllegalArgumentException("激活码属于其他设备"); }
    /**
     * Sends the start time read under the lock; 0 means no trial was started locally.
     */
    private void syncTrial() throws Exception { long started; synchronized (this) { started = state.trialStart; } deviceCall("trial", Map.of("started", Long.toString(started))); }
    private void deviceCall(String action, Map<String, String> fields) throws Exception {
        long expectedRevision; synchronized (this) { expectedRevision = revision; }
        // Fields go into a sorted TreeMap and the fixed keys are written after them, so a caller
        // field with the same name as a fixed key is overwritten. The time is the device wall
        // clock, not now().
        String request = nonce(); Map<String, String> proof = new TreeMap<>(fields); proof.put("type", "request"); proof.put("app", config.appKey); proof.put("device", device); proof.put("action", action); proof.put("nonce", request); proof.put("time", Long.toString(System.currentTimeMillis())); proof.put("name", Build.MANUFACTURER + " " + Build.MODEL); proof.put("platform", "Android " + Build.VERSION.RELEASE); proof.put("version", Long.toString(appVersion()));
        // The server gets the install public key with a proof signed by the matching private key.
        JSONObject response = http("POST", "/api/v1/device/" + action, new JSONObject().put("publicKey", DeviceIdentity.encoded(identity)).put("proof", SignedToken.sign(proof, identity.getPrivate())), null);
        String receipt = response.getString("receipt"); Map<String, String> claims = SignedToken.verify(receipt, serverKey);
        // The receipt must name this app, this device, this request's nonce and this install key's
        // hash, so a receipt replayed from another request or install is rejected.
        if (!config.appKey.equals(claims.get("app")) || !device.equals(claims.get("device")) || !request.equals(claims.get("nonce")) || !SignedToken.sha256(identity.getPublic().getEncoded()).equals(claims.get("key"))) throw new SecurityException("授权回执不匹配");
        long serverTime = SignedToken.number(claims, "time");
        synchronized (this) {
            // If offline activation or another accepted call changed revision during the request,
            // the receipt is dropped without error and without moving the clock.
            if (expectedRevision != revision) return;
            if (action.equals("trial")) {
                if (!"trial".equals(claims.get("type"))) throw new SecurityException("试用回执类型无效");
                engine.acceptTrial(SignedToken.number(claims, "started"), SignedToken.number(claims, "expires"), receipt, serverTime);
            } else {
                // requestHash must match the hash of the sent code, using empty for calls with no
                // code such as discover.
                if (!"status".equals(claims.get("type")) || !SignedToken.hash(fields.getOrDefault("code", "")).equals(claims.get("requestHash"))) throw new SecurityException("授权回执类型无效");
                String status = claims.get("status");
                // Final answers clear pendingTransfer; NONE or an unknown status keeps it so the
                // transfer is retried.
                if (action.equals("activate") && Set.of("ACTIVE", "INVALID", "WRONG_APP", "REVOKED", "EXPIRED", "DEVICE_MISMATCH").contains(status)) prefs.edit().remove("pendingTransfer").commit();
                if ("ACTIVE".equals(status)) {
                    // The returned code's signed id must equal the license named in the receipt
                    // before the engine takes it.
                    String code = response.getString("code"); if (!SignedToken.verify(code, serverKey).get("id").equals(claims.get("license"))) throw new SecurityException("授权回执 ID 无效"); engine.acceptActive(code, serverTime);
                } else if (Set.of("INVALID", "WRONG_APP", "REVOKED", "EXPIRED", "DEVICE_MISMATCH").contains(status)) {
                    // The rejection is persisted before throwing, so a failed activate still
                    // records the denied code.
                    if (!fields.getOrDefault("code", "").isBlank()) engine.rejectCode(fields.get("code")); persist(); if (action.equals("activate")) throw new IllegalStateException("激活未成功：" + status);
                } else if (!"NONE".equals(status)) throw new SecurityException("未知授权状态");
            }
            // A receipt with a free claim is also given to the engine as a policy receipt.
            if (claims.containsKey("free")) engine.acceptPolicy(receipt);
            // Re-anchors now() to the server's signed time, so later reads count forward from
            // server time.
            clockAnchor = serverTime; elapsedAnchor = SystemClock.elapsedRealtime(); revision++; persist();
        }
    }
    /**
     * Throws NameNotFoundException if the package lookup fails; the version goes into request
     * proofs and cachedUpdate.
     */
    long appVersion() throws PackageManager.NameNotFoundException { return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).getLongVersionCode(); }
    /**
     * Non-2xx status becomes HttpFailure, and TLS errors pass unchanged. Any other IOException,
     * such as a timeout or refused connection, is wrapped as NetworkUnavailableException. Bodies
     * over 65,536 bytes throw SecurityException.
     */
    private JSONObject http(String method, String path, JSONObject body, String orderKey) throws IOException, JSONException {
        HttpURLConnection connection = connect(config.baseUrl + path);
        connection.setRequestMethod(method); connection.setRequestProperty("Accept", "application/json"); if (orderKey != null) connection.setRequestProperty("X-Order-Key", orderKey);
        try {
            // Fixed-length streaming sends the exact UTF-8 byte count as the content length.
            if (body != null) { connection.setDoOutput(true); connection.setRequestProperty("Content-Type", "application/json; charset=utf-8"); byte[] content = body.toString().getBytes(StandardCharsets.UTF_8); connection.setFixedLengthStreamingMode(content.length); try (OutputStream out = connection.getOutputStream()) { out.write(content); } }
            int code = connection.getResponseCode(); if (code < 200 || code >= 300) throw new HttpFailure(code); try (InputStream stream = connection.getInputStream(); ByteArrayOutputStream store = new ByteArrayOutputStream()) { byte[] buffer = new byte[4096]; for (int read; (read = stream.read(buffer)) != -1; ) { if (store.size() + read > 65_536) throw new SecurityException("响应过大"); store.write(buffer, 0, read); } return new JSONObject(store.toString("UTF-8")); }
        } catch (IOException error) { if (error instanceof HttpFailure || error instanceof SSLException) throw error; throw new NetworkUnavailableException(error); } finally { connection.disconnect(); }
    }
    /**
     * Redirects are not followed, so a 3xx reply is treated as a failure rather than leaving the
     * configured host.
     */
    private HttpURLConnection connect(String url) throws IOException { HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection(); c.setConnectTimeout(8000); c.setReadTimeout(12000); c.setInstanceFollowRedirects(false); return c; }
    private boolean sameOrigin(String value) { try { URI base = URI.create(config.baseUrl), candidate = URI.create(value); return base.getScheme().equals(candidate.getScheme()) && base.getHost().equals(candidate.getHost()) && base.getPort() == candidate.getPort() && candidate.getUserInfo() == null; } catch (RuntimeException ignored) { return false; } }
    private void openUrl(String url) { Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url)); intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); context.startActivity(intent); }
    /**
     * Synchronized with close(), so a task is either refused or queued before shutdown, never
     * queued on a closed worker.
     */
    private synchronized <T> void submit(Callable<T> work, Callback<T> callback) {
        if (closed) throw new IllegalStateException("SDK 已关闭");
        // Exceptions thrown by the task, including security and argument checks, are delivered as
        // onError; callbacks are dropped once closed.
        worker.execute(() -> { try { T value = work.call(); main.post(() -> { if (!closed) callback.onSuccess(value); }); } catch (Exception error) { main.post(() -> { if (!closed) callback.onError(error); }); } });
    }
    /**
     * Reads the same keys persist() writes, with empty and zero defaults on first run.
     */
    private Entitlements.State load() { Entitlements.State value = new Entitlements.State(); value.code = prefs.getString("code", ""); value.device = prefs.getString("device", ""); value.confirmed = prefs.getBoolean("confirmed", false); value.denied.addAll(prefs.getStringSet("denied", Collections.emptySet())); value.trialStart = prefs.getLong("trialStart", 0); value.trialEnd = prefs.getLong("trialEnd", 0); value.trialReceipt = prefs.getString("trialReceipt", ""); value.maxTime = prefs.getLong("maxTime", 0); value.policyReceipt = prefs.getString("policyReceipt", ""); return value; }
    /**
     * Uses apply(), which writes asynchronously, whereas order, update and transfer keys use
     * commit(). The denied set is copied into a new HashSet before storing.
     */
    private void persist() { prefs.edit().putString("code", state.code).putString("device", state.device).putBoolean("confirmed", state.confirmed).putStringSet("denied", new HashSet<>(state.denied)).putLong("trialStart", state.trialStart).putLong("trialEnd", state.trialEnd).putString("trialReceipt", state.trialReceipt).putLong("maxTime", state.maxTime).putString("policyReceipt", state.policyReceipt).apply(); }
    /**
     * A random UUID without dashes gives 32 hex characters per request.
     */
    private static String nonce() { return UUID.randomUUID().toString().replace("-", ""); }
    /**
     * Masking with 255 turns a negative byte into its unsigned value, so -1 becomes "ff", and
     * every byte yields exactly two lowercase digits.
     */
    private static String hex(byte[] bytes) { StringBuilder text = new StringBuilder(); for (byte value : bytes) text.append(String.format(Locale.ROOT, "%02x", value & 255)); return text.toString(); }
}
