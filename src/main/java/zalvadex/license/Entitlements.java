/*
 * Decides whether the app may run on this device, using a free policy, a stored signed license
 * code or a trial window, all kept in the caller-supplied State object. Every public method that
 * takes a time passes it through time(), so the clock never moves below the highest value seen.
 * access() checks the free flag first, then the stored code, then the trial. Receipts passed to
 * acceptActive, acceptTrial, acceptPolicy and rejectCode update the same State that the local
 * activateOffline and startTrial use.
 */
package zalvadex.license;

import java.security.PublicKey;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** Pure local trial/activation/revocation state machine. */
public final class Entitlements {
    /**
     * Only FREE, ACTIVE, OFFLINE_ACTIVATED and an unexpired TRIAL come back with allowed true.
     * ACTIVE and OFFLINE_ACTIVATED differ only by state.confirmed.
     */
    public enum Status { FREE, ACTIVE, OFFLINE_ACTIVATED, TRIAL, EXPIRED, REVOKED, DEVICE_MISMATCH, NOT_ACTIVATED }
    /**
     * denied holds token ids. A trialStart of 0 means no trial has begun. maxTime is the clock
     * floor used by time().
     */
    public static final class State { public String code = ""; public String device = ""; public boolean confirmed; public final Set<String> denied = new HashSet<>(); public long trialStart; public long trialEnd; public String trialReceipt = ""; public String policyReceipt = ""; public long maxTime; }
    public static final class Access { public final Status status; public final long expiresAt; public final boolean allowed; public Access(Status status, long expires, boolean allowed) { this.status = status; this.expiresAt = expires; this.allowed = allowed; }}
    private final String app, device; private final PublicKey key; private final int defaultTrialDays; private final State state; private boolean free;
    public Entitlements(String app, String device, PublicKey key, int days, State state) { this(app, device, key, days, state, false); }
    /**
     * Days must lie in 0..365. A saved policyReceipt is verified again so the free flag is
     * restored, and an invalid receipt makes the constructor throw.
     */
    public Entitlements(String app, String device, PublicKey key, int days, State state, boolean free) { if (days < 0 || days > 365) throw new IllegalArgumentException("试用天数无效"); this.app = app; this.device = device; this.key = key; defaultTrialDays = days; this.state = state; this.free = free; if (!state.policyReceipt.isBlank()) acceptPolicy(state.policyReceipt); }
    /**
     * Verification throws on a bad code. confirmed is cleared only when the trimmed code or the
     * device differs from the stored one, so entering the same code again keeps ACTIVE.
     */
    public synchronized Access activateOffline(String code, long now) { long t = time(now); Map<String, String> c = LicenseVerifier.verify(code, key, app, t); String dev = c.get("device"); if (dev != null && !DeviceIds.same(dev, device)) throw new IllegalArgumentException("激活码属于另一台设备"); if (state.denied.contains(c.get("id"))) throw new IllegalArgumentException("此授权已被云端判定无效，请联网重新激活"); boolean same = state.code.equals(code.trim()) && DeviceIds.same(state.device, device); state.code = code.trim(); state.device = device; if (!same) state.confirmed = false; return access(t); }
    /**
     * A trial starts once and is never extended here. For example, 14 days gives trialEnd = t +
     * 1,209,600,000 ms, and the long literal keeps the product from overflowing int.
     */
    public synchronized Access startTrial(long now) { long t = time(now); if (state.trialStart == 0) { state.trialStart = t; state.trialEnd = t + defaultTrialDays * 86_400_000L; } return access(t); }
    /**
     * The result depends only on the free flag and the trial, even when a license code is stored.
     */
    public synchronized long trialRemaining(long now) { return free ? Long.MAX_VALUE : Math.max(0, state.trialEnd - time(now)); }
    /**
     * Device mismatch is checked before expiry and revocation. Any RuntimeException during
     * verification yields NOT_ACTIVATED. Once a code is stored, the trial is never consulted, even
     * if that code fails.
     */
    public Access access(long now) { synchronized (this) { long t = time(now); if (free) return new Access(Status.FREE, 0, true); if (!state.code.isEmpty()) { try { Map<String, String> c = SignedToken.verify(state.code, key); long expires = SignedToken.number(c, "expires"); if (!DeviceIds.same(device, state.device) || c.containsKey("device") && !DeviceIds.same(device, c.get("device"))) return new Access(Status.DEVICE_MISMATCH, expires, false); if (t >= expires) return new Access(Status.EXPIRED, expires, false); if (state.denied.contains(c.get("id"))) return new Access(Status.REVOKED, expires, false); LicenseVerifier.verify(state.code, key, app, t); return new Access(state.confirmed ? Status.ACTIVE : Status.OFFLINE_ACTIVATED, expires, true); } catch (RuntimeException e) { return new Access(Status.NOT_ACTIVATED, 0, false); }} if (state.trialStart > 0) return new Access(t < state.trialEnd ? Status.TRIAL : Status.EXPIRED, state.trialEnd, t < state.trialEnd); return new Access(Status.NOT_ACTIVATED, 0, false); }}
    /**
     * A server-confirmed code lifts its id from denied and sets maxTime to serverTime, which can
     * also lower it.
     */
    public synchronized void acceptActive(String code, long serverTime) { Map<String, String> c = LicenseVerifier.verify(code, key, app, serverTime); if (c.containsKey("device") && !DeviceIds.same(device, c.get("device"))) throw new IllegalArgumentException("设备不匹配"); state.denied.remove(c.get("id")); state.code = code; state.device = device; state.confirmed = true; state.maxTime = serverTime; }
    /** Adds the current code's id to the denied set and clears confirmation. */
    public synchronized void rejectCurrent() { if (!state.code.isEmpty()) { Map<String, String> c = SignedToken.verify(state.code, key); state.denied.add(SignedToken.required(c, "id")); state.confirmed = false; } }
    /**
     * Codes for another app are ignored. The stored code loses confirmation only if it is the
     * rejected one.
     */
    public synchronized void rejectCode(String code) { Map<String, String> c = SignedToken.verify(code, key); if (!app.equals(c.get("app"))) return; state.denied.add(SignedToken.required(c, "id")); if (state.code.equals(code.trim())) state.confirmed = false; }
    /**
     * end equal to start is accepted and yields EXPIRED at once.
     */
    public synchronized void acceptTrial(long start, long end, String receipt, long serverTime) { if (start <= 0 || end < start) throw new IllegalArgumentException("试用回执无效"); state.trialStart = start; state.trialEnd = end; state.trialReceipt = receipt; state.maxTime = serverTime; }
    /**
     * The device must match exactly, unlike the DeviceIds.same checks elsewhere, and free must be
     * the literal "true" or "false".
     */
    public synchronized void acceptPolicy(String code) { Map<String, String> c = SignedToken.verify(code, key); if (!SetBackport.setOf("status", "trial").contains(c.get("type")) || !app.equals(c.get("app")) || !device.equals(c.get("device")) || !SetBackport.setOf("true", "false").contains(c.get("free"))) throw new IllegalArgumentException("免费策略无效"); free = Boolean.parseBoolean(c.get("free")); state.policyReceipt = code; }
    /**
     * An earlier now returns the stored maximum, so moving the clock back cannot lengthen a trial
     * or revive a code.
     */
    private long time(long now) { state.maxTime = Math.max(state.maxTime, now); return state.maxTime; }
}
