package zalvadex.license;

import java.security.PublicKey;
import java.util.Map;

public final class LicenseVerifier {
    private LicenseVerifier() { }
    public static Map<String, String> verify(String code, PublicKey key, String app, long now) { throw new UnsupportedOperationException(); }
}
