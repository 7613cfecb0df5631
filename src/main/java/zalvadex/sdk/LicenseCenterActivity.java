package zalvadex.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

import zalvadex.license.Entitlements;

/**
 * The licence centre: device ID, access and trial state, activation, trial, synchronization,
 * purchase and orders, and updates. Widgets are built in code; every result redraws the screen.
 */
public final class LicenseCenterActivity extends Activity {
    /** The client reaches the activity through open(); a closed client is dropped. */
    private static ZalvaDexClient shared; private static ZalvaDexClient.Config sharedConfig;
    private ZalvaDexClient client; private ZalvaDexClient.Config config; private ZalvaDexClient.Update update;
    private TextView device, status, trial, order, available, message; private EditText code, note;

    static void open(Context context, ZalvaDexClient client, ZalvaDexClient.Config config) {
        synchronized (LicenseCenterActivity.class) { shared = client; sharedConfig = config; }
        context.startActivity(new Intent(context, LicenseCenterActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        synchronized (LicenseCenterActivity.class) { client = shared; config = sharedConfig; if (client != null && client.isClosed()) shared = null; }
        if (client == null || client.isClosed()) { finish(); return; }
        setTitle("授权中心");
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); int pad = (int) (16 * getResources().getDisplayMetrics().density); root.setPadding(pad, pad, pad, pad);
        device = text(root); status = text(root); trial = text(root); message = text(root);
        code = new EditText(this); code.setHint("输入激活码"); root.addView(code);
        button(root, "激活", () -> client.activate(code.getText().toString(), new Shown<>(access -> "激活成功：" + label(access.status))));
        button(root, "开始试用", () -> client.synchronizeTrial(new Shown<>(access -> "试用已同步：" + label(access.status))));
        button(root, "同步授权", () -> client.synchronize(new Shown<>(access -> "授权已同步：" + label(access.status))));
        button(root, "购买授权", () -> client.openPurchasePage());
        note = new EditText(this); note.setHint("订单备注（可选）"); root.addView(note);
        button(root, "创建订单", () -> client.createOrder(note.getText().toString(), new Shown<>(value -> "订单已创建：" + value.id)));
        order = text(root);
        button(root, "查询订单", () -> { ZalvaDexClient.Order last = last(); if (last != null) client.queryOrder(last, new Shown<JSONObject>(value -> "订单状态：" + orderStatus(value.optString("status", "未知")))); });
        button(root, "打开订单", () -> { ZalvaDexClient.Order last = last(); if (last != null) client.openOrder(last); });
        available = text(root);
        button(root, "检查更新", () -> client.checkUpdate(client.appVersion(), new Shown<ZalvaDexClient.Update>(value -> { update = value; return value.available ? "发现新版本：" + value.versionName : "已是最新版本"; })));
        button(root, "下载更新", () -> { if (update == null || !update.available) show("请先检查更新"); else client.downloadUpdate(update, new Shown<File>(file -> "已下载：" + file.getName() + "（" + file.length() + " 字节）")); });
        ScrollView scroll = new ScrollView(this); scroll.addView(root); setContentView(scroll);
        render();
    }

    @Override protected void onResume() { super.onResume(); render(); }

    /** Redraws from the client's state, and leaves once the client is closed. */
    private void render() {
        if (client == null || client.isClosed()) { if (!isFinishing()) finish(); return; }
        Entitlements.Access access = client.getAccess(); ZalvaDexClient.TrialInfo info = client.getTrialInfo(); ZalvaDexClient.Order last = client.getLastOrder();
        device.setText("设备 ID：" + client.getDisplayDeviceId());
        status.setText("授权状态：" + label(access.status) + (access.expiresAt > 0 ? "，到期时间：" + date(access.expiresAt) : ""));
        trial.setText("试用（" + config.trialDays + " 天）：" + (info.unlimited ? "不限" : info.startedAt == 0 ? "未开始" : info.remainingMillis > 0 ? "剩余 " + info.remainingMillis / 86_400_000L + " 天 " + info.remainingMillis / 3_600_000L % 24 + " 小时" : "已到期"));
        order.setText(last == null ? "最近订单：无" : "最近订单：" + last.id);
        available.setText(update == null ? "更新：未检查" : update.available ? "更新：" + update.versionName + "（" + update.bytes + " 字节）" + (update.notes.isEmpty() ? "" : "\n" + update.notes) : "更新：已是最新版本");
    }

    private void show(String text) { message.setText(text); render(); }

    private ZalvaDexClient.Order last() { ZalvaDexClient.Order last = client.getLastOrder(); if (last == null) show("暂无订单"); return last; }

    private interface Action { void run() throws Exception; }
    private interface Text<T> { String of(T value); }

    /** Shows a result or the error's message, then redraws. */
    private final class Shown<T> implements ZalvaDexClient.Callback<T> {
        private final Text<T> text; Shown(Text<T> text) { this.text = text; }
        public void onSuccess(T value) { show(text.of(value)); }
        public void onError(Exception error) { show(error.getMessage() == null ? "操作未完成" : error.getMessage()); }
    }

    private TextView text(LinearLayout root) { TextView view = new TextView(this); view.setTextIsSelectable(true); root.addView(view); return view; }

    private void button(LinearLayout root, String label, Action action) {
        Button button = new Button(this); button.setText(label);
        button.setOnClickListener(view -> { if (client.isClosed()) { finish(); return; } try { action.run(); } catch (Exception error) { show(error.getMessage() == null ? "操作未完成" : error.getMessage()); } });
        root.addView(button);
    }

    private static String date(long millis) { return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date(millis)); }

    private static String orderStatus(String status) { return "unpaid".equals(status) ? "未支付" : "paid".equals(status) ? "已支付" : status; }

    private static String label(Entitlements.Status status) {
        switch (status) {
            case FREE: return "免费使用";
            case ACTIVE: return "已激活";
            case OFFLINE_ACTIVATED: return "已离线激活，待联网确认";
            case TRIAL: return "试用中";
            case EXPIRED: return "已到期";
            case REVOKED: return "授权已被云端判定无效";
            case DEVICE_MISMATCH: return "激活码属于其他设备";
            default: return "尚未激活";
        }
    }
}
