package ralterex;

import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import org.junit.jupiter.api.Test;

/** JNIPlugin against the libcripto stand-in that the build makes in target/. */
class JNIPluginTest {

    static String jdk(String algorithm, String key, String data) throws Exception {
        Cipher cipher = Cipher.getInstance(algorithm + "/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Util.hex2asc(key), algorithm));
        return Util.toHex(cipher.doFinal(Util.hex2asc(data)));
    }

    @Test
    void cipherMatchesTheJdk() throws Exception {
        assertEquals(1, JNIPlugin.getVersion());
        assertEquals("85E813540F0AB405", JNIPlugin.getCripto("DES", "", "0123456789ABCDEF", "133457799BBCDFF1", ""));
        String data = "0123456789ABCDEF0011223344556677";
        assertEquals(jdk("DES", "133457799BBCDFF1", data), JNIPlugin.getCripto("DES", "", data, "133457799BBCDFF1", ""));
        assertEquals(jdk("DESede", "0123456789ABCDEFFEDCBA98765432100123456789ABCDEF", data),
                JNIPlugin.getCripto("3DES", "", data, "0123456789ABCDEF", "FEDCBA9876543210"));
        assertEquals("", JNIPlugin.getCripto("AES", "", data, "0123456789ABCDEF", ""));
    }
}
