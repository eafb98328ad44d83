package ralterex;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.crypto.Cipher;

/**
 * The script functions: values with variables, GETFIELD and GETID, comparisons, commands, the
 * encoding of one field for the profile's format, and DUKPT data encryption.
 */
public class jposFunc {

    // %NAME, GETFIELD(n) or GETFIELD n, GETID()
    private static final Pattern FUNCTION = Pattern.compile(
            "%(\\w+)|GETFIELD\\s*\\(?\\s*(\\d+)\\s*\\)?|GETID(\\s*\\(\\s*\\))?", Pattern.CASE_INSENSITIVE);
    private static final String NUMBER = "-?\\d+(\\.\\d+)?";

    /**
     * Parts joined by " + " are evaluated one by one and concatenated; quotes around a literal are
     * dropped. A plain value, "$" hex included, comes back as written.
     */
    public static String GenerateDataFull(String data) {
        String[] parts = data.split(" \\+ ", -1);
        StringBuilder value = new StringBuilder();
        for (String part : parts) {
            if (parts.length > 1) part = part.trim();
            if (part.startsWith("\"")) part = part.substring(1);
            if (part.endsWith("\"")) part = part.substring(0, part.length() - 1);
            Matcher m = FUNCTION.matcher(part);
            value.append(m.matches() ? valueOf(m) : part);
        }
        return value.toString();
    }

    /** Variables are the issuer's once IssuerProcessor holds any, else the client's. */
    private static String valueOf(MatchResult m) {
        MessageField[] decoded = ISO8583.getInstance().getDecodedFields();
        if (m.group(1) != null) {
            if (IssuerProcessor.GetAllVariables().isEmpty()) {
                return InterfaceProcessor.getInstance().GetVariable(m.group(1));
            }
            return IssuerProcessor.getInstance().GetVariable(m.group(1));
        }
        return decoded[m.group(2) != null ? Integer.parseInt(m.group(2)) : 0].getRawData();
    }

    public static boolean ContainsPOSFunction(String line) {
        String upper = line.toUpperCase();
        return upper.contains("GETFIELD") || upper.contains("GETID");
    }

    /** Numbers compare as numbers when both sides are numeric, else as text; "~" is contains. */
    public static boolean Compare(String value, String op, String expected) {
        int c = value.matches(NUMBER) && expected.matches(NUMBER)
                ? new BigDecimal(value).compareTo(new BigDecimal(expected)) : value.compareTo(expected);
        switch (op) {
            case "=": return c == 0;
            case "!=": return c != 0;
            case ">=": return c >= 0;
            case "<=": return c <= 0;
            case ">": return c > 0;
            case "<": return c < 0;
            case "~": return value.contains(expected);
            default: return false;
        }
    }

    /** The command line with each %NAME, GETFIELD(n) and GETID() replaced by its value. */
    public static String IssuerResponseField_func(String commandLine) {
        return FUNCTION.matcher(commandLine).replaceAll(m -> Matcher.quoteReplacement(valueOf(m)));
    }

    public static int RunCommand(String commandLine) throws IOException, InterruptedException {
        Process process = new ProcessBuilder("sh", "-c", commandLine).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
        for (String line = out.readLine(); line != null; line = out.readLine()) {
            System.out.println(line);
        }
        return process.waitFor();
    }

    /**
     * One field for the profile's format, the inverse of ISO8583.decode: text for FORMAT=ASCII
     * with BITMAP=RAW, hex otherwise. Fixed N and AN values are cut or padded to Len; "$" values,
     * H and packed digits (Z, and N in BCD and BCD-V) are hex as given, packed ones padded to
     * whole bytes with a leading '0'.
     */
    public static String getFieldBuffer(int id, IsoField[] isofields, String data) {
        IsoField field = isofields[id];
        String format = ISO8583.getFormat(), type = field.getFieldType(), isoType = field.getIsoType();
        boolean bcd = format.startsWith("BCD");
        boolean packed = type.equals("Z") || (type.equals("N") && bcd);
        boolean hex = data.startsWith("$") || packed || type.equals("H");
        String value = data.startsWith("$") ? data.substring(1) : data;
        if (isoType.equals("F") && packed && !data.startsWith("$")) {
            value = Util.StrZeroHex(value, (field.getLen() + 1) / 2 * 2);
        } else if (isoType.equals("F") && !hex) {
            String pad = field.getPaddleCar().isEmpty() ? " " : field.getPaddleCar().substring(0, 1);
            if (value.length() > field.getLen()) value = value.substring(0, field.getLen());
            if (type.equals("N")) value = Util.StrZeroHex(value, field.getLen());
            else value = value + Util.creplicate(pad, field.getLen() - value.length());
        }
        String body;
        if (hex) body = value.length() % 2 == 1 ? "0" + value : value;
        else if (format.equals("EBCDIC") || (format.equals("BCD-V") && type.equals("AN"))) body = Util.asc2ebcdichex(value);
        else body = Util.asc2hex(value);

        String prefix = "";
        int digits = isoType.equals("LLVAR") ? 2 : isoType.equals("LLLVAR") ? 3 : isoType.equals("LLLLVAR") ? 4 : 0;
        if (digits > 0) {
            // BCD formats count digits for N and Z, bytes otherwise
            int count = bcd && (type.equals("N") || type.equals("Z")) ? value.length() : body.length() / 2;
            int bytes = digits == 2 ? 1 : 2;
            if (format.equals("ASCII")) prefix = Util.asc2hex(Util.StrZero(count, digits));
            if (format.equals("EBCDIC")) prefix = Util.asc2ebcdichex(Util.StrZero(count, digits));
            if (format.equals("BCD")) prefix = Util.StrZero(count, bytes * 2);
            if (format.equals("BCD-V")) prefix = Util.StrZeroHex(Util.dec2hex(count), bytes * 2);
        }
        if (format.equals("ASCII") && ISO8583.getBitMapFMT().equals("RAW")) return Util.hex2str(prefix + body);
        return prefix + body;
    }

    public static String doDataDukpt(String dataHex, String ksnHex, String bdkHex) {
        return dukpt(Cipher.ENCRYPT_MODE, dataHex, ksnHex, bdkHex);
    }

    public static String undoDataDukpt(String dataHex, String ksnHex, String bdkHex) {
        return dukpt(Cipher.DECRYPT_MODE, dataHex, ksnHex, bdkHex);
    }

    /** 3DES-CBC with a zero IV under the data key of the KSN's current key. */
    private static String dukpt(int mode, String dataHex, String ksnHex, String bdkHex) {
        byte[] ksn = Dukpt.toByteArray(ksnHex);
        byte[] key = Dukpt.dataKey(Dukpt.currentKey(Dukpt.initialKey(Dukpt.toByteArray(bdkHex), ksn), ksn));
        return Util.toHex(Dukpt.crypt("DESede/CBC/NoPadding", mode, key, Dukpt.toByteArray(dataHex)));
    }
}
