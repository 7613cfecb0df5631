package zalvadex.license;

import java.security.PublicKey;
import java.util.Map;

/** Checks a licence code offline: signature, type, app, id and expiry at the given time. */
public final class LicenseVerifier {
    private LicenseVerifier() { }

    public static Map<String, String> verify(String code, PublicKey key, String app, long now) {
        Map<String, String> claims = SignedToken.verify(code.trim(), key);
        if (!"license".equals(claims.get("type"))) throw new IllegalArgumentException("这不是激活码");
        if (!app.equals(claims.get("app"))) throw new IllegalArgumentException("激活码不属于此应用");
        SignedToken.required(claims, "id");
        if (now >= SignedToken.number(claims, "expires")) throw new IllegalArgumentException("激活码已过期");
        return claims;
    }
}
