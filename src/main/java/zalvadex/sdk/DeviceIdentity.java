package zalvadex.sdk;

import android.content.Context;
import java.security.GeneralSecurityException;
import java.security.KeyPair;

final class DeviceIdentity {
    private DeviceIdentity() { }
    static String legacyDeviceId(Context context) { throw new UnsupportedOperationException(); }
    static KeyPair keyPair() throws GeneralSecurityException { throw new UnsupportedOperationException(); }
    static String encoded(KeyPair pair) { throw new UnsupportedOperationException(); }
}
