package ralterex;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HexFormat;
import java.util.StringTokenizer;

/**
 * Static helpers for numbers, hex strings, bytes, charsets and dumps. Hex strings are upper-case,
 * a byte maps to one char (ISO-8859-1), and EBCDIC is code page 037 everywhere.
 */
public class Util {

    private static final Charset LATIN1 = StandardCharsets.ISO_8859_1;
    private static final Charset EBCDIC = Charset.forName("Cp037");
    private static final HexFormat HEX = HexFormat.of().withUpperCase();

    // numbers and padding

    public static String StrZero(int n, int len) {
        return StrZeroHex(Integer.toString(n), len);
    }

    public static String StrZeroHex(String hex, int len) {
        return creplicate("0", len - hex.length()) + hex;
    }

    /** A count below 1 gives "". */
    public static String creplicate(String s, int n) {
        return n > 0 ? s.repeat(n) : "";
    }

    public static String dec2hex(int n) {
        return Integer.toHexString(n).toUpperCase();
    }

    public static int hex2dec(String hex) {
        return Integer.parseInt(hex.trim(), 16);
    }

    public static int toInteger(String s) {
        return Integer.parseInt(s.trim());
    }

    public static String ltrim(String s) {
        return s.replaceAll("^\\s+", "");
    }

    // hex and bytes

    public static byte[] hex2asc(String hex) {
        return HEX.parseHex(hex);
    }

    public static String toHex(byte[] b) {
        return byte2hexan(b, b.length);
    }

    public static String byte2hexan(byte[] b, int len) {
        return byteoff2hexan(b, 0, len);
    }

    public static String byteoff2hexan(byte[] b, int off, int len) {
        return HEX.formatHex(b, off, off + len);
    }

    public static String singlebyte2hexa(byte b) {
        return HEX.toHexDigits(b);
    }

    public static String hex2str(String hex) {
        return new String(hex2asc(hex), LATIN1);
    }

    public static String asc2hex(String s) {
        return toHex(s.getBytes(LATIN1));
    }

    public static byte[] memncpy_offset(byte[] b, int off, int len) {
        return Arrays.copyOfRange(b, off, off + len);
    }

    public static byte[] memset(byte value, int len) {
        byte[] b = new byte[len];
        Arrays.fill(b, value);
        return b;
    }

    /** a followed by the first n bytes of b. */
    public static byte[] add_bytes(byte[] a, byte[] b, int n) {
        byte[] out = Arrays.copyOf(a, a.length + n);
        System.arraycopy(b, 0, out, a.length, n);
        return out;
    }

    /** The bits of the first nbytes bytes, most significant first. */
    public static String toBinary(byte[] b, int nbytes) {
        StringBuilder bits = new StringBuilder();
        for (int ix = 0; ix < nbytes; ix++) {
            bits.append(StrZeroHex(Integer.toBinaryString(b[ix] & 0xff), 8));
        }
        return bits.toString();
    }

    /** True when any of the first len bytes is outside printable ASCII. */
    public static boolean hasBinaryData(byte[] b, int len) {
        for (int ix = 0; ix < len; ix++) {
            if (b[ix] < 0x20 || b[ix] > 0x7e) return true;
        }
        return false;
    }

    // charsets

    /** "" gives s unchanged; a charset name gives the hex of s in that charset. */
    public static String toCharset(String charset, String s) {
        return charset.isEmpty() ? s : toHex(s.getBytes(Charset.forName(charset)));
    }

    public static String asc2ebcdichex(String s) {
        return toHex(s.getBytes(EBCDIC));
    }

    public static String ebcdichex2asc(String hex) {
        return new String(hex2asc(hex), EBCDIC);
    }

    public static String ebcdicToAscii(byte b) {
        return ebcdicToAscii(new byte[] {b}, 0, 1);
    }

    public static String ebcdicToAscii(byte[] b, int off, int len) {
        return new String(b, off, len, EBCDIC);
    }

    // output

    public static void Dump(byte[] b, int len) {
        dump(b, len, LATIN1);
    }

    public static void Dump2(byte[] b, int len) {
        dump(b, len, LATIN1);
    }

    public static void Dump_EBCDIC(byte[] b, int len) {
        dump(b, len, EBCDIC);
    }

    /** 16 bytes a line: offset, hex, then the bytes as text in charset cs. */
    private static void dump(byte[] b, int len, Charset cs) {
        for (int off = 0; off < len; off += 16) {
            int n = Math.min(16, len - off);
            System.out.printf("%04X  %-48s %s\n", off, byteoff2hexan(b, off, n).replaceAll("..", "$0 "),
                    printable(new String(b, off, n, cs)));
        }
    }

    public static void DumpHex(byte[] b, int len) {
        System.out.print("[" + byte2hexan(b, len) + "]");
    }

    public static String printable(String s) {
        return s.replaceAll("[^\\x20-\\x7E]", ".");
    }

    public static void printable(byte[] b, int len) {
        System.out.print("[" + printable(new String(b, 0, len, LATIN1)) + "]");
    }

    // misc

    public static String getTimeStamp() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
    }

    public static long getPID() {
        return ProcessHandle.current().pid();
    }

    /** The non-empty tokens of line; the delimiter characters are given separated by ';'. */
    public static String[] FullParser(String delimiters, String line) {
        StringTokenizer tokens = new StringTokenizer(line, delimiters.replace(";", ""));
        ArrayList<String> list = new ArrayList<>();
        while (tokens.hasMoreTokens()) {
            list.add(tokens.nextToken());
        }
        return list.toArray(new String[0]);
    }
}
