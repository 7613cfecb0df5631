package zalvadex.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.util.Base64;
import java.util.Date;
import java.util.UUID;

import javax.security.auth.x500.X500Principal;

/** The install's device ID and its key pair, kept in the AndroidKeyStore under one alias. */
final class DeviceIdentity {
    private static final String ALIAS = "zalvadex-license-install";
    private DeviceIdentity() { }

    /** Made once and kept in the licence preferences, so it is stable for the install. */
    static synchronized String legacyDeviceId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("zalvadex.license.v1", Context.MODE_PRIVATE);
        String id = prefs.getString("legacyDevice", "");
        if (id.isEmpty()) { id = UUID.randomUUID().toString().replace("-", ""); prefs.edit().putString("legacyDevice", id).commit(); }
        return id;
    }

    static synchronized KeyPair keyPair() throws GeneralSecurityException {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        try { store.load(null); } catch (java.io.IOException e) { throw new GeneralSecurityException(e); }
        if (!store.containsAlias(ALIAS)) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore");
            generator.initialize(new KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY)
                    .setKeySize(2048).setDigests(KeyProperties.DIGEST_SHA256).setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1)
                    .setCertificateSubject(new X500Principal("CN=ZalvaDex License")).setCertificateSerialNumber(BigInteger.ONE)
                    .setCertificateNotBefore(new Date(System.currentTimeMillis() - 86_400_000L)).setCertificateNotAfter(new Date(4_102_444_800_000L)).build());
            return generator.generateKeyPair();
        }
        return new KeyPair(store.getCertificate(ALIAS).getPublicKey(), (PrivateKey) store.getKey(ALIAS, null));
    }

    /** The public key as the server reads it: base64 of its X.509 encoding. */
    static String encoded(KeyPair pair) { return Base64.getEncoder().encodeToString(pair.getPublic().getEncoded()); }
}
