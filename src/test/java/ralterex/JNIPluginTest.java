/*
 * Checks that the native DES call, given hex key and data, returns the same hex ciphertext as the
 * JDK's DES in ECB mode without padding, and that it reports version 1.
 */
package ralterex;

import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import org.junit.jupiter.api.Test;

/** JNIPlugin against the libcripto stand-in that the build makes in target/. */
class JNIPluginTest {

    @Test
    void desAnswersAsTheJdkDoes() throws Exception {
        Cipher des = Cipher.getInstance("DES/ECB/NoPadding");
        // NoPadding needs whole 8-byte blocks, so the plaintext is exactly one block.
        des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Util.hex2asc("133457799BBCDFF1"), "DES"));
        assertEquals(1, JNIPlugin.getVersion());
        assertEquals(Util.toHex(des.doFinal(Util.hex2asc("0123456789ABCDEF"))),
                JNIPlugin.getCripto("DES", "", "0123456789ABCDEF", "133457799BBCDFF1", ""));
    }
}
