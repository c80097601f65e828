package kd.bos.isv;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

/**
 * RSA decryption with the vendor's public key. The vendor's key is not available here, so
 * PUBLIC_KEY holds none and every decode fails.
 */
public class EncryptUtils {

    public static final String PUBLIC_KEY = "";

    /** Decrypts Base64 text with a Base64 X.509 RSA public key into UTF-8 text. */
    public static String publicDecrypt(String data, String publicKey) throws Exception {
        PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicKey)));
        Cipher cipher = Cipher.getInstance("RSA");
        cipher.init(Cipher.DECRYPT_MODE, key);
        return new String(cipher.doFinal(Base64.getDecoder().decode(data)), StandardCharsets.UTF_8);
    }
}
