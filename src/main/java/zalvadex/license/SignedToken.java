package zalvadex.license;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One token format for codes, receipts and request proofs: base64url(JSON of string claims) "."
 * base64url(signature over the first part), signed with SHA-256 and the key's own algorithm.
 */
public final class SignedToken {
    private SignedToken() { }

    public static String sign(Map<String, String> claims, PrivateKey key) {
        try {
            byte[] body = new JSONObject(new TreeMap<>(claims)).toString().getBytes(StandardCharsets.UTF_8);
            String head = Base64.getUrlEncoder().withoutPadding().encodeToString(body);
            Signature signature = Signature.getInstance(algorithm(key)); signature.initSign(key); signature.update(head.getBytes(StandardCharsets.US_ASCII));
            return head + "." + Base64.getUrlEncoder().withoutPadding().encodeToString(signature.sign());
        } catch (GeneralSecurityException e) { throw new IllegalArgumentException("无法签名", e); }
    }

    /** Throws on a malformed token, a bad signature or a claim that is not text. */
    public static Map<String, String> verify(String token, PublicKey key) {
        String[] parts = token == null ? new String[0] : token.trim().split("\\.", -1);
        if (parts.length != 2) throw new IllegalArgumentException("凭证格式无效");
        byte[] body, signed;
        try { body = Base64.getUrlDecoder().decode(parts[0]); signed = Base64.getUrlDecoder().decode(parts[1]); } catch (IllegalArgumentException e) { throw new IllegalArgumentException("凭证格式无效", e); }
        try {
            Signature signature = Signature.getInstance(algorithm(key)); signature.initVerify(key); signature.update(parts[0].getBytes(StandardCharsets.US_ASCII));
            if (!signature.verify(signed)) throw new SecurityException("凭证签名无效");
            JSONObject json = new JSONObject(new String(body, StandardCharsets.UTF_8));
            Map<String, String> claims = new TreeMap<>();
            for (Iterator<String> names = json.keys(); names.hasNext(); ) { String name = names.next(); Object value = json.get(name); if (!(value instanceof String)) throw new IllegalArgumentException("凭证字段无效"); claims.put(name, (String) value); }
            return claims;
        } catch (GeneralSecurityException | JSONException e) { throw new SecurityException("凭证无效", e); }
    }

    public static long number(Map<String, String> claims, String name) {
        try { return Long.parseLong(required(claims, name)); } catch (NumberFormatException e) { throw new IllegalArgumentException("凭证字段无效：" + name); }
    }

    public static String required(Map<String, String> claims, String name) {
        String value = claims.get(name);
        if (value == null || value.isBlank()) throw new IllegalArgumentException("凭证缺少字段：" + name);
        return value;
    }

    /** Reads base64 X.509 public key text, RSA or EC. */
    public static PublicKey publicKey(String text) {
        byte[] encoded = Base64.getDecoder().decode(text.trim());
        for (String algorithm : new String[] {"RSA", "EC"}) {
            try { return KeyFactory.getInstance(algorithm).generatePublic(new X509EncodedKeySpec(encoded)); } catch (GeneralSecurityException ignored) { }
        }
        throw new IllegalArgumentException("公钥无效");
    }

    public static String sha256(byte[] bytes) {
        try {
            StringBuilder text = new StringBuilder();
            for (byte value : MessageDigest.getInstance("SHA-256").digest(bytes)) text.append(String.format(Locale.ROOT, "%02x", value & 255));
            return text.toString();
        } catch (GeneralSecurityException e) { throw new IllegalStateException(e); }
    }

    public static String hash(String text) { return sha256(text.getBytes(StandardCharsets.UTF_8)); }

    private static String algorithm(Key key) { return "EC".equals(key.getAlgorithm()) ? "SHA256withECDSA" : "SHA256withRSA"; }
}
