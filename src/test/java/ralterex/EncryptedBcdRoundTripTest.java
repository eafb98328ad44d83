package ralterex;

/** BCD requests DUKPT-encrypted under the message BDK and KSN; the answers plain. */
class EncryptedBcdRoundTripTest extends BcdRoundTripTest {
    String formatLines() {
        return super.formatLines() + "\nENCRYPTED=YES;NO\nKEYBDKMSG=0123456789ABCDEFFEDCBA9876543210\nKEYMSGKSN=FFFF9876543210E00008";
    }
}
