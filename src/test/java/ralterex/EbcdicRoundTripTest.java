/*
 * Runs the RoundTrip checks in EBCDIC, with an EBCDIC four-character length header and bitmap; DE
 * 48 comes back unchanged.
 */
package ralterex;

class EbcdicRoundTripTest extends RoundTrip {
    String formatLines() {
        return "FORMAT=EBCDIC\nHLEN=EBCDIC;4\nBITMAP=EBCDIC";
    }

    String[] field48() {
        return new String[] {"48 ADDITIONAL DATA\n", "ADDITIONAL DATA"};
    }
}
