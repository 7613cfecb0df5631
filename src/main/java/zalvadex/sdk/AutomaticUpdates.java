package zalvadex.sdk;

import android.content.Context;

final class AutomaticUpdates {
    AutomaticUpdates(ZalvaDexClient client, Context context) { }
    void start() { }
    void accept(ZalvaDexClient.Update update) { }
    void close() { }
}
