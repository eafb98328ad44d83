/*
 * Checks DUKPT key derivation against fixed vectors for counter 1, and a 3DES-CBC round trip of
 * data under counter 8.
 */
package ralterex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import org.junit.jupiter.api.Test;

class DukptTest {
    static final String BDK = "0123456789ABCDEFFEDCBA9876543210";

    @Test
    void initialAndCurrentKeysMatchTheStandardVectors() {
        byte[] ksn = Dukpt.toByteArray("FFFF9876543210E00001");
        byte[] initial = Dukpt.initialKey(Dukpt.toByteArray(BDK), ksn);
        assertEquals("6AC292FAA1315B4D858AB3A3D7D5933A", Util.toHex(initial));
        assertEquals("042666B49184CFA368DE9628D0397BC9", Util.toHex(Dukpt.currentKey(initial, ksn)));
    }

    @Test
    void dataDecryptsBackUnderTheSameKsnOnly() {
        String data = "0200F020000000000000000000000000";
        String cipher = jposFunc.doDataDukpt(data, "FFFF9876543210E00008", BDK);
        assertNotEquals(data, cipher);
        assertEquals(data, jposFunc.undoDataDukpt(cipher, "FFFF9876543210E00008", BDK));
        // Keys differ when only the counter differs, 8 against 9, so decrypting under the wrong
        // KSN does not give back the data.
        assertNotEquals(data, jposFunc.undoDataDukpt(cipher, "FFFF9876543210E00009", BDK));
    }
}
