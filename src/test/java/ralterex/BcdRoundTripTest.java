package ralterex;

/** BCD with a TPDU, and DE 48 built from its tags. */
class BcdRoundTripTest extends RoundTrip {
    String formatLines() {
        return "FORMAT=BCD\nHLEN=BIN;2\nBITMAP=RAW\nTPDU=YES;5;5\nTPDUIN=6000010000\nTPDUOUT=6000000001";
    }

    String[] field48() {
        return new String[] {"48.00 x\n48.01 1234\n48.02 ABCD\n", "$54010212340241424344"};
    }
}
