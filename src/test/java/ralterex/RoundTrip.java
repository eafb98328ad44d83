/*
 * Builds a 0200 request from a client script and checks that it decodes back to the script values.
 * It also has IssuerProcessor answer that request through a response script and checks that the
 * 0210 decodes to the same values. Each subclass supplies the FORMAT, HLEN, BITMAP and TPDU lines
 * and the DE 48 lines. Both tests share one temporary directory holding profile, script and
 * response, which is written and loaded once per class.
 */
package ralterex;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * A request built by InterfaceProcessor and the answer IssuerProcessor builds to it both decode
 * back, with ISO8583.decode, to the values of the scripts. Each format runs in a JVM of its own,
 * since the profile is loaded once.
 */
abstract class RoundTrip {

    /**
     * Each pair is a DE number and the script value expected back verbatim after decoding, leading
     * "$" included.
     */
    static final String[][] VALUES = {{"2", "4761739001010010"}, {"3", "003000"}, {"11", "000123"},
        {"35", "$4761739001010010D2512201"}, {"41", "TERM0001"}, {"52", "$0123456789ABCDEF"},
        {"61", "123456"}, {"62", "HELLO WORLD"}, {"102", "ACCOUNT-1"}};
    /**
     * Static so the second test reuses the profile the first one loaded; null means nothing has
     * been written yet.
     */
    static Path dir;

    /** FORMAT, HLEN, BITMAP and TPDU lines of the profile. */
    abstract String formatLines();

    /** The client script's DE 48 lines, and the value that DE 48 decodes to. */
    abstract String[] field48();

    @BeforeEach
    void loadProfile() throws Exception {
        // The method runs before every test, so this return keeps the profile from being rewritten
        // and reloaded.
        if (dir != null) return;
        dir = Files.createTempDirectory("roundtrip");
        // DE 39 and 48 are defined here but kept out of VALUES: 39 is set only by the response
        // script, and 48 is checked against field48().
        Files.writeString(dir.resolve("profile"), formatLines() + "\nTIMEOUT=100;1000\n"
                + "2;N;LLVAR;19;PAN\n3;N;F;6;Processing code\n11;N;F;6;STAN\n35;Z;LLVAR;37;Track 2\n"
                + "39;AN;F;2;Response code\n41;AN;F;8;Terminal\n48;AN;LLLVAR;999;Additional data\n"
                + "48.01;N;LLVAR;10;Tag one\n48.02;AN;F;4;Tag two\n52;H;F;8;PIN block\n"
                + "61;N;LLLVAR;999;Private\n62;AN;LLLLVAR;9999;Private\n102;AN;LLVAR;28;Account\n");
        StringBuilder script = new StringBuilder("ID 0200\n");
        // The response script sets 39 to 00 and copies 48 and every VALUES field from the request,
        // so the answer should decode to the request's values.
        StringBuilder response = new StringBuilder("INITMSG 0210\nPUTFIELD 39 00\nPUTFIELD 48 GETFIELD 48\n");
        for (String[] value : VALUES) {
            script.append(value[0]).append(' ').append(value[1]).append('\n');
            response.append("PUTFIELD ").append(value[0]).append(" GETFIELD ").append(value[0]).append('\n');
        }
        // field48()[0] is appended straight before SEND, so its lines must carry their own
        // trailing newline.
        Files.writeString(dir.resolve("script"), script + field48()[0] + "SEND\n");
        Files.writeString(dir.resolve("response"), response + "SEND\n");
        ISO8583.getInstance().LoadISO8583Profile(dir.resolve("profile").toString(), dir + "/", false);
    }

    byte[] request() throws Exception {
        // Used only for its effect; the request bytes it built are read back through
        // Simulator.requestBytes.
        new InterfaceProcessor(dir.resolve("script").toString(), "0200", 1, "localhost", 0, false);
        return Simulator.requestBytes();
    }

    /**
     * Index 0 of the decoded array holds the message type and index n holds DE n.
     */
    void assertDecoded(String type) {
        MessageField[] decoded = ISO8583.getInstance().getDecodedFields();
        assertEquals(type, decoded[0].getRawData());
        for (String[] value : VALUES) {
            assertEquals(value[1], decoded[Integer.parseInt(value[0])].getRawData(), "DE " + value[0]);
        }
        assertEquals(field48()[1], decoded[48].getRawData(), "DE 48");
    }

    @Test
    void clientRequestDecodesToTheScriptValues() throws Exception {
        byte[] request = request();
        // Requests marked encrypted by the profile are decrypted before decoding; the issuer test
        // instead hands the raw bytes to Process.
        if (ISO8583.getInstance().IsRequestEncrypted()) request = IssuerProcessor.decryptPOSIP(request, request.length);
        ISO8583.getInstance().decode(request, request.length, false);
        assertDecoded("0200");
    }

    @Test
    void issuerAnswerDecodesToTheRequestValues() throws Exception {
        byte[] request = request();
        IssuerProcessor issuer = new IssuerProcessor(dir.resolve("profile").toString(), dir + "/", false);
        issuer.SetScritDir(dir + "/");
        issuer.SetResponseScript("response");
        byte[] answer = issuer.Process(request, request.length);
        // The third argument is true for the answer here and false for the request above.
        ISO8583.getInstance().decode(answer, answer.length, true);
        assertDecoded("0210");
        // The last response code follows DE 39 of the answer just decoded.
        assertEquals("00", ISO8583.getInstance().getLastRespCode());
    }
}
