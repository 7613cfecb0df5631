package zalvadex.sdk;

import android.app.Activity;
import android.content.Context;

public final class LicenseCenterActivity extends Activity {
    static void open(Context context, ZalvaDexClient client, ZalvaDexClient.Config config) { throw new UnsupportedOperationException(); }
}
