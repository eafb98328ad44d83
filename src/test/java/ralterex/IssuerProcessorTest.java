/*
 * One issuer loads the profile and response script once. answer builds a request from a script
 * line with InterfaceProcessor and passes its bytes to Process, then decodes any reply into
 * ISO8583's decoded fields. Tests read the effects of the rules from those fields, from issuer
 * variables and from the static command queue, and each call overwrites the state left by the one
 * before.
 */
package ralterex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Response-script rules, run on requests that InterfaceProcessor builds. */
class IssuerProcessorTest {
    static Path dir;
    static IssuerProcessor issuer;

    @BeforeAll
    static void load() throws Exception {
        dir = Files.createTempDirectory("issuer");
        Files.writeString(dir.resolve("profile"), "FORMAT=ASCII\nHLEN=BIN;2\nBITMAP=RAW\n4;N;F;12;Amount\n"
                + "11;N;F;6;STAN\n37;AN;F;12;RRN\n38;AN;F;6;Auth\n39;AN;F;2;Response code\n41;AN;F;8;Terminal\n70;N;F;3;Code\n");
        Files.writeString(dir.resolve("script"), "ID 0200\n4 000000600000\n11 000001\n41 TERM0001\nSEND\n"
                + "ID 0200\n11 000002\nSEND\nID 0800\n11 000003\n70 301\nSEND\nID 0800\n11 000004\n70 999\nSEND\n"
                + "RAWDATA $0012303830300020000000000000303030303131\nRAWDATA $0012303830300020000000000000303030303232\n");
        // 0800 requests jump to ECHO; the others must carry fields 4 and 11, or no answer is sent.
        Files.writeString(dir.resolve("response"), "IF TPDU = 6000010000 THEN\nIF GETID = 0800 THEN GOTO ECHO\nFIELDS M=4,11\n%AUTH A1B2C3\n"
                + "INITMSG 0210\nPUTFIELD 4 GETFIELD 4 7 6\nPUTFIELD 11 GETFIELD 11\nPUTFIELD 38 %AUTH\n"
                + "PUTFIELD 37 \"RRN\" + GETFIELD 11\nPUTFIELD 39 00\nIF GETFIELD 4 7 6 > 500000 THEN PUTFIELD 39 51\n"
                + "!exit 4\n!!echo later\nCALL sub\n:ECHO\nIF GETFIELD 70 = 999 THEN GOTO REFUSE\n"
                + "INITMSG 0810\nPUTFIELD 4 GETFIELD 4\nPUTFIELD 11 GETFIELD 11\nPUTFIELD 39 00\nSEND\n"
                + ":REFUSE\nINITMSG 0810\nPUTFIELD 38 NOANSW\nEND no answer\n");
        Files.writeString(dir.resolve("sub"), "PUTFIELD 41 GETFIELD 41\nSEND\n");
        ISO8583.getInstance().LoadISO8583Profile(dir.resolve("profile").toString(), dir + "/", false);
        issuer = new IssuerProcessor(dir.resolve("profile").toString(), dir + "/", false);
        issuer.SetScritDir(dir + "/");
        issuer.SetResponseScript("response");
    }

    /** The answer to the script's message at that line, decoded; null when none is sent. */
    static MessageField[] answer(String id, int line) throws Exception {
        new InterfaceProcessor(dir.resolve("script").toString(), id, line, "localhost", 0, false);
        byte[] request = Util.hex2asc(InterfaceProcessor.getBuffer());
        byte[] answer = issuer.Process(request, request.length);
        if (answer == null) return null;
        ISO8583.getInstance().decode(answer, answer.length, true);
        return ISO8583.getInstance().getDecodedFields();
    }

    @Test
    void rulesBuildTheAnswer() throws Exception {
        MessageField[] sale = answer("0200", 1);
        assertEquals("0210", sale[0].getRawData());
        assertEquals("000000600000", sale[4].getRawData());
        // "RRN" + "000001" is 9 characters, padded with spaces to the AN length of 12.
        assertEquals("RRN000001   ", sale[37].getRawData());
        assertEquals("A1B2C3", sale[38].getRawData());
        // GETFIELD 4 7 6 takes the six characters from position 7 of "000000600000", giving
        // 600000, which is above 500000, so 39 becomes 51.
        assertEquals("51", sale[39].getRawData());
        assertEquals("TERM0001", sale[41].getRawData());
        // A single "!" runs at once, and its exit status 4 is kept in _LASTCMDSTATUS.
        assertEquals("4", issuer.GetVariable("_LASTCMDSTATUS"));
        assertEquals(5, ISO8583.getTPDULen());
        // "!!" queues the command with one "!" removed, for the caller to run after the answer is
        // sent.
        assertEquals(List.of("!echo later"), IssuerProcessor.getPosCommand());
        MessageField[] echo = answer("0800", 9);
        assertEquals("0810", echo[0].getRawData());
        assertEquals("000003", echo[11].getRawData());
        // Field 4 is copied from a request that has none, so it stays empty.
        assertEquals("", echo[4].getRawData());
    }

    @Test
    void missingMandatoryFieldOrEndSendsNothing() throws Exception {
        answer("0200", 1);
        // The second 0200 has no field 4, which FIELDS M=4,11 requires, so nothing is sent.
        assertNull(answer("0200", 6));
        // Field 70 = 999 goes to REFUSE, which ends without SEND.
        assertNull(answer("0800", 13));
        // INITMSG starts a new answer, so the NOANSW set for the refused message does not reach
        // this one.
        assertEquals("", answer("0800", 9)[38].getRawData());
    }

    @Test
    void eachRawDataLineIsAMessageOfItsOwn() throws Exception {
        // Each RAWDATA line is sent as its own message under ID 0000, and each carries a different
        // field 11.
        assertEquals("000011", answer("0000", 17)[11].getRawData());
        assertEquals("000022", answer("0000", 18)[11].getRawData());
    }
}
