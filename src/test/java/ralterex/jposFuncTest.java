/*
 * Loads a small ASCII profile, runs a script that sets variable %TERM and builds DE 41 from it,
 * and decodes the resulting buffer as the last answer. The tests then use that decoded message
 * through jposFunc. They check how expressions join variables, fields, literals and GETID. They
 * also check that functions are found and replaced in command lines, that shell exit codes come
 * back, and how Compare handles numbers versus text.
 */
package ralterex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Script values on the client: a message is built from a script, then decoded as the last answer. */
class jposFuncTest {

    @BeforeAll
    static void decodeScriptMessage() throws Exception {
        Path dir = Files.createTempDirectory("jposfunc");
        Files.writeString(dir.resolve("profile"), "FORMAT=ASCII\nHLEN=BIN;2\nBITMAP=RAW\n"
                + "3;N;F;6;Processing code\n11;N;F;6;STAN\n41;AN;F;8;Terminal\n");
        // DE 41 joins the literal "TERM" with the value of %TERM, which is T1.
        Files.writeString(dir.resolve("script"), "ID 0200\n%TERM T1\n3 000000\n11 000042\n41 \"TERM\" + %TERM\nSEND\n");
        ISO8583.getInstance().LoadISO8583Profile(dir.resolve("profile").toString(), dir + "/", false);
        new InterfaceProcessor(dir.resolve("script").toString(), "0200", 1, "localhost", 0, false);
        // getBuffer gives the built message as hex, so it is turned back into bytes first.
        byte[] message = Util.hex2asc(InterfaceProcessor.getBuffer());
        // Decoding it as the answer is what lets GETFIELD and GETID read its values.
        ISO8583.getInstance().decode(message, message.length, true);
    }

    @Test
    void generateDataFullJoinsVariablesFieldsAndLiterals() {
        // DE 41 is fixed AN 8, so "TERMT1" is padded with two spaces.
        assertEquals("TERMT1  ", ISO8583.getInstance().getDecodedFields()[41].getRawData());
        assertEquals("000042-0200", jposFunc.GenerateDataFull("GETFIELD(11) + \"-\" + GETID()"));
        assertEquals("000042", jposFunc.GenerateDataFull("GETFIELD 11"));
        // The variable is found despite its case differing from %TERM; an unknown variable yields
        // "".
        assertEquals("T1", jposFunc.GenerateDataFull("%term"));
        assertEquals("", jposFunc.GenerateDataFull("%UNKNOWN"));
        // A "$" value passes through unchanged.
        assertEquals("$0A0B", jposFunc.GenerateDataFull("$0A0B"));
        assertEquals("", jposFunc.GenerateDataFull(""));
    }

    @Test
    void functionsAreFoundAndReplacedInCommandLines() throws Exception {
        assertTrue(jposFunc.ContainsPOSFunction("PUTFIELD 11 GETFIELD 11"));
        assertFalse(jposFunc.ContainsPOSFunction("PUTFIELD 39 00"));
        // Only the function words are replaced; "echo" and the spaces stay.
        assertEquals("echo T1 000042 0200", jposFunc.IssuerResponseField_func("echo %TERM GETFIELD(11) GETID()"));
        // Runs through a shell, and the result is the command's exit status, 3.
        assertEquals(3, jposFunc.RunCommand("echo leaving; exit 3"));
    }

    @Test
    void compareTakesNumbersAsNumbersElseText() {
        assertTrue(jposFunc.Compare("10", ">", "9"));
        // "10A" is not a number, so it is compared as text, where "10A" sorts before "9".
        assertFalse(jposFunc.Compare("10A", ">", "9"));
        // Both sides parse as numbers, so "00" equals "0".
        assertTrue(jposFunc.Compare("00", "=", "0"));
        assertTrue(jposFunc.Compare("0200", "!=", "0210"));
        assertTrue(jposFunc.Compare("abc", "<", "abd"));
        assertTrue(jposFunc.Compare("5", ">=", "5") && jposFunc.Compare("5", "<=", "5"));
        // "~" is true when the right side occurs inside the left.
        assertTrue(jposFunc.Compare("4761739001", "~", "7390"));
        assertFalse(jposFunc.Compare("4761739001", "~", "0000"));
    }
}
