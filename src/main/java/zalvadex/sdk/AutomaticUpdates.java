package zalvadex.sdk;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Takes a verified update from the client, downloads it through the client and hands the checked
 * APK to the system installer. Errors are dropped: the user can retry from the licence centre.
 */
final class AutomaticUpdates {
    private static final String STATUS = "zalvadex.sdk.UPDATE_STATUS";
    private final ZalvaDexClient client; private final Context context; private final Handler main = new Handler(Looper.getMainLooper());
    /** The session is written off the main thread; the thread is made on the first install only. */
    private final ExecutorService installer = Executors.newSingleThreadExecutor();
    private volatile boolean closed, busy; private BroadcastReceiver receiver;

    AutomaticUpdates(ZalvaDexClient client, Context context) { this.client = client; this.context = context; }

    /** Hands on a cached update still newer than the install, then asks the service for a newer one. */
    void start() {
        ZalvaDexClient.Update cached = client.cachedUpdate(); if (cached != null) main.post(() -> accept(cached));
        // checkUpdate posts its result to accept() itself, so the callback only drops errors.
        try { client.checkUpdate(client.appVersion(), new ZalvaDexClient.Callback<ZalvaDexClient.Update>() { public void onSuccess(ZalvaDexClient.Update value) { } public void onError(Exception error) { } }); } catch (Exception ignored) { }
    }

    /** Runs on the main thread; one download and install at a time. */
    void accept(ZalvaDexClient.Update update) {
        if (closed || busy || update == null || !update.available) return;
        busy = true;
        try {
            client.downloadUpdate(update, new ZalvaDexClient.Callback<File>() {
                public void onSuccess(File file) { try { installer.execute(() -> { try { install(file); } catch (Exception ignored) { } finally { busy = false; } }); } catch (RuntimeException stopped) { busy = false; } }
                public void onError(Exception error) { busy = false; }
            });
        } catch (RuntimeException stopped) { busy = false; }
    }

    synchronized void close() {
        closed = true; installer.shutdownNow();
        if (receiver != null) { try { context.unregisterReceiver(receiver); } catch (IllegalArgumentException ignored) { } receiver = null; }
    }

    private void install(File file) throws Exception {
        PackageInstaller packages = context.getPackageManager().getPackageInstaller();
        int id = packages.createSession(new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL));
        try (PackageInstaller.Session session = packages.openSession(id)) {
            try (InputStream in = new FileInputStream(file); OutputStream out = session.openWrite("update.apk", 0, file.length())) { byte[] buffer = new byte[65536]; for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n); session.fsync(out); }
            synchronized (this) {
                if (closed) { session.abandon(); return; }
                listen();
                // The installer fills in the status, so the intent is mutable and names this package.
                PendingIntent status = PendingIntent.getBroadcast(context, id, new Intent(STATUS).setPackage(context.getPackageName()), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
                session.commit(status.getIntentSender());
            }
        }
    }

    /** The installer answers an app's own install with a confirmation for the user to start. */
    private void listen() {
        if (receiver != null) return;
        receiver = new BroadcastReceiver() {
            @Override public void onReceive(Context ignored, Intent intent) {
                Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                if (closed || confirm == null || intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE) != PackageInstaller.STATUS_PENDING_USER_ACTION) return;
                try { context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); } catch (RuntimeException ignoredError) { }
            }
        };
        if (Build.VERSION.SDK_INT >= 33) context.registerReceiver(receiver, new IntentFilter(STATUS), Context.RECEIVER_NOT_EXPORTED); else context.registerReceiver(receiver, new IntentFilter(STATUS));
    }
}
