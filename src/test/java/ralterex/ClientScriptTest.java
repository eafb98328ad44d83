/*
 * A temp profile and a two-message script are loaded once into the shared singletons. decode
 * rebuilds one message from its ID and script line through InterfaceProcessor, then decodes its
 * bytes with ISO8583, so assertions read fields from the singleton's decoded state. Each test
 * builds its own message before reading that state, since the tests share it.
 */
package ralterex;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The client's script: the messages found in it, the fields and variables built, the answers kept. */
class ClientScriptTest {
    static String script;
    static InterfacePreProcessor preProcessor = InterfacePreProcessor.getInstance();

    @BeforeAll
    static void load() throws Exception {
        Path dir = Files.createTempDirectory("client");
        // the blank line in the profile and the line of spaces in the script are skipped
        Files.writeString(dir.resolve("profile"), "FORMAT=ASCII\nHLEN=BIN;2\nBITMAP=RAW\n\n3;N;F;6;Proc\n11;N;F;6;STAN\n");
        Files.writeString(dir.resolve("script"), "ID 0200\n3\n11 000001\n%EMPTY\n%URL a=b\nSEND\n   \nID 0800\n11 000002\nSEND\n");
        script = dir.resolve("script").toString();
        ISO8583.getInstance().LoadISO8583Profile(dir.resolve("profile").toString(), dir + "/", false);
        preProcessor.LoadMessages(script, false, false);
    }

    static void decode(String id, int line) throws Exception {
        new InterfaceProcessor(script, id, line, "localhost", 0, false);
        byte[] message = Util.hex2asc(InterfaceProcessor.getBuffer());
        ISO8583.getInstance().decode(message, message.length, true);
    }

    @Test
    void scriptLinesBuildTheMessageAndVariables() throws Exception {
        // After the last ID the message list holds "", the end marker the client loop stops at.
        assertArrayEquals(new String[] {"0200", "0800", ""}, Arrays.copyOf(preProcessor.getMessages(), 3));
        decode("0200", 1);
        // The bare "3" line, a field with no value, gives raw data "0".
        assertEquals("0", InterfaceProcessor.getRawData(3));
        PrintStream console = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Output is captured to inspect the printed variables; the finally restores the console
        // even when printing throws.
        System.setOut(new PrintStream(printed, true));
        try {
            InterfaceProcessor.PrintAllVariables();
        } finally {
            System.setOut(console);
        }
        // %EMPTY with nothing after it gives an empty variable, and %URL keeps everything after
        // the first space, "=" included.
        assertTrue(printed.toString().contains("EMPTY=\n") && printed.toString().contains("URL=a=b\n"), printed.toString());
    }

    @Test
    void eachKeptAnswerKeepsItsOwnType() throws Exception {
        decode("0200", 1);
        preProcessor.newMessageSet(ISO8583.getInstance().getDecodedFields());
        decode("0800", 8);
        preProcessor.newMessageSet(ISO8583.getInstance().getDecodedFields());
        // Kept answers are looked up by message type as a number, so "0200" is 200.
        assertEquals("000001", preProcessor.getMessageSetByMsgType(200).getField(11).getRawData());
        assertEquals("000002", preProcessor.getMessageSetByMsgType(800).getField(11).getRawData());
    }
}
