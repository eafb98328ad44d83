/*
 * Runs the RoundTrip checks in BCD-V, where AN fields are EBCDIC; DE 48 text comes back unchanged.
 */
package ralterex;

class BcdVRoundTripTest extends RoundTrip {
    String formatLines() {
        return "FORMAT=BCD-V\nHLEN=BIN;2\nBITMAP=RAW";
    }

    String[] field48() {
        return new String[] {"48 ADDITIONAL DATA\n", "ADDITIONAL DATA"};
    }
}
