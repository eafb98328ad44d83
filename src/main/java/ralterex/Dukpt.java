package ralterex;

import java.security.GeneralSecurityException;
import java.util.Arrays;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * DUKPT (ANSI X9.24-1) key derivation on the JDK's DES and DESede: the initial key from the BDK
 * and the KSN, the current key from the KSN's 21-bit counter, and its data-encryption key.
 */
public class Dukpt {

    private static final byte[] KEY_MASK = Util.hex2asc("C0C0C0C000000000C0C0C0C000000000");
    private static final byte[] DATA_VARIANT = Util.hex2asc("0000000000FF00000000000000FF0000");

    public static byte[] toByteArray(String hex) {
        return Util.hex2asc(hex);
    }

    /** The initial key: the KSN's leftmost 8 bytes, counter cleared, under the BDK and its variant. */
    static byte[] initialKey(byte[] bdk, byte[] ksn) {
        byte[] reg = Arrays.copyOf(ksn, 8);
        reg[7] &= (byte) 0xE0;
        return join(crypt("DESede/ECB/NoPadding", Cipher.ENCRYPT_MODE, bdk, reg),
                crypt("DESede/ECB/NoPadding", Cipher.ENCRYPT_MODE, xor(bdk, KEY_MASK), reg));
    }

    /** Walks the counter's set bits from the highest, one non-reversible step each. */
    static byte[] currentKey(byte[] initialKey, byte[] ksn) {
        long reg = 0;
        for (int ix = 2; ix < 10; ix++) {
            reg = (reg << 8) | (ksn[ix] & 0xff);
        }
        long counter = reg & 0x1FFFFF;
        reg &= ~0x1FFFFFL;
        byte[] key = initialKey;
        for (long bit = 0x100000; bit > 0; bit >>= 1) {
            if ((counter & bit) != 0) {
                reg |= bit;
                key = nonReversible(key, Util.hex2asc(String.format("%016X", reg)));
            }
        }
        return key;
    }

    /** The data variant of the key, each half then encrypted under that variant. */
    static byte[] dataKey(byte[] key) {
        byte[] variant = xor(key, DATA_VARIANT);
        return crypt("DESede/ECB/NoPadding", Cipher.ENCRYPT_MODE, variant, variant);
    }

    private static byte[] nonReversible(byte[] key, byte[] data) {
        byte[] masked = xor(key, KEY_MASK);
        return join(half(masked, data), half(key, data));
    }

    private static byte[] half(byte[] key, byte[] data) {
        byte[] right = Arrays.copyOfRange(key, 8, 16);
        return xor(crypt("DES/ECB/NoPadding", Cipher.ENCRYPT_MODE, Arrays.copyOf(key, 8), xor(data, right)), right);
    }

    /** A 16-byte key for DESede is used as K1 K2 K1; CBC runs with a zero IV. */
    static byte[] crypt(String transformation, int mode, byte[] key, byte[] data) {
        try {
            String algorithm = transformation.substring(0, transformation.indexOf('/'));
            byte[] k = key.length == 16 ? join(key, Arrays.copyOf(key, 8)) : key;
            Cipher cipher = Cipher.getInstance(transformation);
            if (transformation.contains("CBC")) {
                cipher.init(mode, new SecretKeySpec(k, algorithm), new IvParameterSpec(new byte[8]));
            } else {
                cipher.init(mode, new SecretKeySpec(k, algorithm));
            }
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static byte[] xor(byte[] a, byte[] b) {
        byte[] out = new byte[a.length];
        for (int ix = 0; ix < a.length; ix++) {
            out[ix] = (byte) (a[ix] ^ b[ix]);
        }
        return out;
    }

    private static byte[] join(byte[] a, byte[] b) {
        return Util.add_bytes(a, b, b.length);
    }
}
