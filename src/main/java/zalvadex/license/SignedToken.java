package zalvadex.license;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Map;

public final class SignedToken {
    private SignedToken() { }
    public static String sign(Map<String, String> claims, PrivateKey key) { throw new UnsupportedOperationException(); }
    public static Map<String, String> verify(String token, PublicKey key) { throw new UnsupportedOperationException(); }
    public static long number(Map<String, String> claims, String name) { throw new UnsupportedOperationException(); }
    public static String required(Map<String, String> claims, String name) { throw new UnsupportedOperationException(); }
    public static PublicKey publicKey(String text) { throw new UnsupportedOperationException(); }
    public static String sha256(byte[] bytes) { throw new UnsupportedOperationException(); }
    public static String hash(String text) { throw new UnsupportedOperationException(); }
}
