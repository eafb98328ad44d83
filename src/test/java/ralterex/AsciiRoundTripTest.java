/*
 * Runs the RoundTrip checks in ASCII with a raw bitmap; plain DE 48 text comes back unchanged.
 */
package ralterex;

class AsciiRoundTripTest extends RoundTrip {
    String formatLines() {
        return "FORMAT=ASCII\nHLEN=BIN;2\nBITMAP=RAW";
    }

    String[] field48() {
        return new String[] {"48 ADDITIONAL DATA\n", "ADDITIONAL DATA"};
    }
}
