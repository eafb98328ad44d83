package ralterex;

/** BCD requests plain, with their TPDU and header, where only the answers are to be encrypted. */
class ResponseEncryptedBcdRoundTripTest extends BcdRoundTripTest {
    String formatLines() {
        return super.formatLines() + "\nENCRYPTED=NO;YES";
    }
}
