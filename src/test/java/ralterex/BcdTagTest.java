package ralterex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;

/** DE 47 and DE 48 tags in BCD: the client builds them, and decode walks from each tag to the next. */
class BcdTagTest {

    @Test
    void decodeWalksEveryTag() throws Exception {
        Path dir = Files.createTempDirectory("tags");
        Files.writeString(dir.resolve("profile"), "FORMAT=BCD\nHLEN=BIN;2\nBITMAP=RAW\n11;N;F;6;STAN\n"
                + "47;AN;LLLVAR;999;Data\n47.01;N;LLVAR;10;One\n47.02;AN;F;4;Two\n47.03;AN;LLVAR;10;Three\n"
                + "48;AN;LLLVAR;999;Data\n48.01;N;LLVAR;10;One\n48.02;AN;F;4;Two\n48.03;N;LLVAR;10;LLVAR+;Three\n");
        // DE 47 as given: tag 01 with its one-byte length, tag 03 with its two-byte length, then tag 02.
        // DE 48 from its tags: 03 with a length that counts itself, 01 with no value.
        Files.writeString(dir.resolve("script"), "ID 0200\n11 000001\n47 $010212340300034142430241424344\n"
                + "48.00 x\n48.03 123456\n48.01 %NONE\n48.02 ABCD\nSEND\n");
        ISO8583.getInstance().LoadISO8583Profile(dir.resolve("profile").toString(), dir + "/", false);
        new InterfaceProcessor(dir.resolve("script").toString(), "0200", 1, "localhost", 0, false);
        byte[] request = Simulator.requestBytes();
        PrintStream console = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            ISO8583.getInstance().decode(request, request.length, false);
        } finally {
            System.setOut(console);
        }
        String walk = printed.toString();
        for (String tag : new String[] {"DE47.tag 01", "DE47.tag 03", "DE47.tag 02", "DE48.tag 03", "DE48.tag 01", "DE48.tag 02"}) {
            assertTrue(walk.contains(tag), walk);
        }
        assertFalse(walk.contains("Not Configured"), walk);
        assertEquals("$54030412345601000241424344", ISO8583.getInstance().getDecodedFields()[48].getRawData());
    }
}
