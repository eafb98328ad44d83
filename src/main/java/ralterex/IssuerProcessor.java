/*
 * Answers an incoming ISO 8583 request by running a line-based response script against it and
 * returning the encoded reply. Process decodes the received bytes into infields, first decrypting
 * them with DUKPT when the format is BCD and requests are flagged as encrypted. BuildResp then
 * reads the script named by script_dir plus response_script and hands each line to ProcessLine,
 * whose commands compare request fields, fill outfields and mark outbitmap. When a SEND line is
 * reached, getBuffer assembles the TPDU, message type, bitmap, fields and a length header as a hex
 * string, and Process converts it to bytes. All state is static, so every instance shares the
 * field arrays, the variable list and the queued commands, and ClearFields must have run before
 * the first request.
 */
package ralterex;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

public final class IssuerProcessor {

    /**
     * Set only by getInstance, which uses the no-argument constructor; that constructor leaves
     * infields and outfields null, unlike the three-argument one.
     */
    private static IssuerProcessor instance = null;
    private static String _vars = "";
    private static String script_dir = "";
    private static String response_script = "";
    private static String config_file = "";
    private static ISO8583 iso8583 = ISO8583.getInstance();
    /**
     * Field definitions from the ISO8583 singleton, passed to jposFunc.getFieldBuffer when each
     * outgoing field is encoded.
     */
    private static final IsoField[] isofields = ISO8583.getInstance().getFields();
    /**
     * Request fields after decoding and response fields built by the script, both indexed 0 to 128
     * with index 0 holding the message type; ClearFields recreates them after every Process call.
     */
    private static IsoField[] infields;
    private static IsoField[] outfields;
    private static MessageField[] fields;
    private static InterfaceProcessor message;
    private static String zeros16 = "0000000000000000";
    private static String in_msgtype = "";
    private static String outmsgtype = "";
    private static String inbitmap = "";
    /**
     * Indexes 1 to 128 hold '0' or '1' for each response field, and getBitmap never reads index 0.
     * Index 1 is forced on whenever a field above 64 is set.
     */
    private static char[] outbitmap = new char[129];
    private static byte[] bitmap = new byte[32];
    /**
     * Byte length of the last reply, reset to 0 at the start of each Process so GetBufferSize
     * reads 0 after a failed one.
     */
    private static int response_size = 0;
    /**
     * Set by an IF TPDU script line; TPDU() builds the outgoing TPDU from the ISO8583
     * configuration instead.
     */
    private static String TPDU = "";
    private static boolean _debug_mode=false;
    /**
     * Searched case-sensitively in IF lines, so a lowercase then is not recognised.
     */
    private static String then="THEN";
    /**
     * Lines queued by '!!' script commands; Process never clears this list, so it grows across
     * requests until ClearCommands is called.
     */
    private static ArrayList<String> PosCommand=new ArrayList<>();
    /**
     * Entries are "KEY=value" strings with upper-case keys, and lookups compare only the text
     * before the first '='. Process never clears this list, so values persist across requests
     * until ClearVariables is called.
     */
    private static ArrayList<String> Variables=new ArrayList<>();
    
    public static IssuerProcessor getInstance() {
        if (instance == null) {
            instance = new IssuerProcessor();
        }
        return instance;
    }

    protected IssuerProcessor() {
    }

    /**
     * _PID is stored before _debug_mode is assigned, so its log line follows the flag's previous
     * value; a failure to read the PID only prints a warning and construction continues.
     */
    public IssuerProcessor(String cfgfile, String dir, boolean debug_mode) throws FileNotFoundException, IOException, InterruptedException {
        config_file = cfgfile;
        try {
            AddVariable("_PID", Util.getPID());
        } catch (Exception e) {
            System.out.println("WARNING : Cant get PID()");
        }

        ClearFields();
        _debug_mode=debug_mode;
    }

    /**
     * Rebuilds both field arrays with fresh IsoField objects for indexes 0 to 128 and resets every
     * bitmap flag, so no value from the previous message reaches the next.
     */
    public void ClearFields() {
        infields = new IsoField[129];
        outfields = new IsoField[129];
        for (int ix = 0; ix <= 128; ix++) {
            infields[ix] = new IsoField(ix);
            outfields[ix] = new IsoField(ix);
            outbitmap[ix] = '0';
        }
        for (int ix = 0; ix < bitmap.length; ix++) {
            bitmap[ix] = 0;
        }
    }

    public static ArrayList<String> getPosCommand() {
        return PosCommand;
    }
    
    public static void ClearCommands(){
        PosCommand.clear();
    }
    
    public void ClearVariables(){
        if (_debug_mode)
           System.out.println("Clearing old Variables for new messages");
        Variables.clear();
    }
    
    public static void addPosCommand(String Commandline) {
        PosCommand.add(Commandline);
    }
    
    /**
     * Stores Value exactly as given, without the GenerateDataFull step that AddVariable applies.
     * An existing key is removed and re-added, so it moves to the end of the list.
     */
    public void AddRawVariable(String key, String Value) throws IOException, InterruptedException {
        key=key.toUpperCase();
        if (!FindVariable(key))
        {
            if (_debug_mode) System.out.printf("Setting Var [%s]=>[%s]\n",key,Value);
            Variables.add(key+"="+Value);
        }else{
            Variables.remove(GetIndexVariable(key));
            Variables.add(key+"="+Value);
        }
    }
    
    /**
     * The value first goes through jposFunc.GenerateDataFull, and the stored text is what that
     * call returns. Replacing uses GetIndexVariable only after FindVariable has confirmed the key,
     * so its 0-for-missing result is never used here. Example: AddVariable("x","1") then
     * AddVariable("X","2") leaves one entry under X, holding the result for "2".
     */
    public void AddVariable(String key, String ldata) throws IOException, InterruptedException {
        key=key.toUpperCase();
        String newData=jposFunc.GenerateDataFull(ldata);
        if (!FindVariable(key))
        {
            if (_debug_mode) System.out.printf("Setting Var [%s]=>[%s]\n",key,newData);
            Variables.add(key+"="+newData);
        }else{
            Variables.remove(GetIndexVariable(key));
            Variables.add(key+"="+newData);
        }
    }
    
    /**
     * Converts the number to decimal text and routes it through the string overload, so it also
     * passes through GenerateDataFull.
     */
    public void AddVariable(String key, int Value) throws IOException, InterruptedException {
        AddVariable(key,Value+"");
    }
    
    public void AddVariable(String key, long Value) throws IOException, InterruptedException {
        AddVariable(key,Value+"");
    }
    
    /**
     * Keys match case-insensitively because both sides are upper-cased; an entry "A=b=c" still has
     * key A, since only the first split piece is compared.
     */
    public boolean FindVariable(String key) {
        key=key.toUpperCase();
        for (int iVariables=0;iVariables<Variables.size();iVariables++)
        {
            String Variable[];
            Variable=Variables.get(iVariables).split("=");
            if (key.equals(Variable[0]))
            {
               if (_debug_mode) System.out.printf("Var [%s] found\n",key);
               return (true);
            }
        }
        if (_debug_mode) System.out.printf("Var [%s] NOT found\n",key);
        return (false);
    }
    
    /**
     * Returns everything after the first '=' of the matching entry, so a value may itself contain
     * '=': entry "U=a=b" yields "a=b". A missing key and an empty value both yield "".
     */
    public String GetVariable(String key) {
        key=key.toUpperCase();
        for (int iVariables=0;iVariables<Variables.size();iVariables++)
        {
            String Variable[];
            Variable=Variables.get(iVariables).split("=");
            String value=Variables.get(iVariables);
            int posicao=value.indexOf("=")+1;
            value=value.substring(posicao);
            
            if (key.equals(Variable[0]))
            {
               if (_debug_mode) System.out.printf("Getting Var [%s]=[%s]\n",key,value);
               return (value);
            }
        }
        if (_debug_mode) System.out.printf("Var [%s] is NULL\n",key);
        return ("");
    }
    
    /**
     * Returns the list position of the first matching entry, or 0 when none matches, which cannot
     * be told apart from a match at position 0; call it only after FindVariable has returned true.
     */
    public int GetIndexVariable(String key) {
        key=key.toUpperCase();
        for (int iVariables=0;iVariables<Variables.size();iVariables++)
        {
            String Variable[];
            Variable=Variables.get(iVariables).split("=");
            if (key.equals(Variable[0]))
            {
               return (iVariables);
            }
        }
        return (0);
    }
    
    /**
     * Entries print in list order, which is the order of their last assignment, because replacing
     * a key moves it to the end.
     */
    public static void PrintAllVariables()
    {
        for (int iVariables=0;iVariables<Variables.size();iVariables++)
        {
            String Variable[];
            // limit keeps an empty value as its own element
            Variable=Variables.get(iVariables).split("=", 2);
            System.out.println(Variable[0]+'='+Variable[1]);
        }
    }
    
    /**
     * Returns the live list rather than a copy, so a caller's changes affect every later lookup.
     */
    public static ArrayList<String> GetAllVariables()
    {
        return (Variables);
    }
            
    /**
     * Expects a 10-byte KSN right after the length header and TPDU, followed by the encrypted
     * block running to recvMsgSize. The offset uses ISO8583.getTPDULen, which an IF TPDU script
     * line can change, so it follows the last value set. Example: a 2-byte header and a 5-byte
     * TPDU put the KSN at bytes 7 to 16 and the data from byte 17. The KSN and block are passed to
     * jposFunc.undoDataDukpt as hex text with the configured BDK, and the hex result is turned
     * back into bytes.
     */
    public static byte[] decryptPOSIP(byte[] encryptedmsg,int recvMsgSize) throws IOException{
        int dp = ISO8583.getHeaderLen()+ISO8583.getTPDULen();
        byte[] ksn = Util.memncpy_offset(encryptedmsg, dp, 10);
        System.out.println("KSN");
        Util.Dump2(ksn,ksn.length);
        dp += 10;
        byte[] datablock =Util.memncpy_offset(encryptedmsg, dp, recvMsgSize - dp);
        System.out.println("Pre Decrypted");
        Util.Dump2(datablock,datablock.length);
        String decryptedmsg = jposFunc.undoDataDukpt(Util.toHex(datablock),Util.toHex(ksn),ISO8583.getInstance().getKeyBDKMSGStr());
        System.out.println("Pos Decrypted");
        Util.Dump2(Dukpt.toByteArray(decryptedmsg),datablock.length);
        return (Dukpt.toByteArray(decryptedmsg));
    }
    
    /**
     * Returns null when decoding throws, when the script can't be read, when it ends without SEND,
     * or when it hits END or an error; in every null case response_size stays 0.
     */
    public byte[] Process(byte[] rcvdBuffer, int recvMsgSize) throws FileNotFoundException, IOException {
        response_size = 0;
        try {
            // Only the BCD format takes the decryption path; any other format decodes the buffer
            // as received.
            if ((ISO8583.getFormat().equals("BCD")) && (ISO8583.getInstance().IsRequestEncrypted()))
            {
                byte[] decryptedmsg=decryptPOSIP(rcvdBuffer, recvMsgSize);
                infields = iso8583.decode(decryptedmsg, decryptedmsg.length,false);
            }else{
                infields = iso8583.decode(rcvdBuffer, recvMsgSize,false);
            }
            if (_debug_mode)
            {
                for (int i = 0; i <= 128; i++) {
                    System.out.println(i + "|"+infields[i].Name+ "|" + infields[i].RawData + "|" + infields[i].funcstr);
                }            
            }
            
            // script_dir and response_script are joined with no separator, so script_dir needs its
            // own trailing separator.
            if (BuildResp(script_dir+response_script) == false) {
                return (null);
            }
            if (_debug_mode) PrintFields();
            
            // getBuffer yields hex text, which hex2asc turns into the bytes returned;
            // response_size is the length of that array.
            byte[] sentBuffer = Util.hex2asc(getBuffer());
            response_size = sentBuffer.length;
            return (sentBuffer);
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println(e.getMessage());
            System.out.println("*** ERROR IN MESSAGE ***");
            return (null);
        } finally {
            // Sent or not, the next request starts from cleared fields.
            ClearFields();
        }
    }

    /**
     * Prints the response built so far: the message type, the hex bitmap, the numbers of
     * initialised fields, and then each initialised field from 2 upward under a three-digit
     * number.
     */
    public void PrintFields() throws IOException {
        System.out.println(Util.creplicate("-", 80));
        System.out.print("Message Type ["+outfields[0].getRawData()+"]\n");
        System.out.print("BITMAP [");
            System.out.print(" [" + getBitmap() + "]");
            System.out.print(" [");
            for (int ix = 1; ix <= 128; ix++) {
                if (outfields[ix].isInit() == true) {
                    System.out.print(" " + ix);
                }
            }
            System.out.print("]");
        for (int ix = 2; ix <= 128; ix++) {
            if (outfields[ix].isInit() == true) {
                System.out.print("\nDE[" + Util.StrZero(ix, 3) + "] [" + outfields[ix].getRawData() + "]");
            }
        }
        System.out.print("\n");
    }

    /**
     * Returns true only when a line yields -1, which comes from SEND or from a CALL whose script
     * sent. Reaching end of file, END, any error or an unreadable line returns false. ProcessLine
     * receives the reader so that GOTO can consume lines, and the line number it returns replaces
     * the local counter.
     */
    public boolean BuildResp(String script) throws IOException, InterruptedException {
        boolean ok = false;
        BufferedReader in = null;
        int line = 0;

        try {
            in = new BufferedReader(new FileReader(script));
        } catch (IOException exc) {
            System.out.println("Read Error file -> " + script);
            System.out.println(exc.getMessage());
            return (false);
        }

        // The script name in brackets is padded with dashes to 80 characters in total.
        System.out.println("[" + script + "]" + Util.creplicate("-", 80 - (script.length() + 2)));

        try {
            String CurLine = in.readLine();
            // line counts from 1 and follows every readLine, including those done for GOTO inside
            // ProcessLine, so error messages cite the file position.
            line++;

            while (CurLine != null) {
                CurLine = CurLine.trim();
                if (_debug_mode)
                   System.out.println("[" + CurLine + "]");
                // Blank lines and lines starting with '#' are skipped before tokenizing.
                if ((CurLine.length() > 0) && (CurLine.charAt(0) != '#')) {
                    line = ProcessLine(script, CurLine, in, line);
                    // -1 and -2 are the only sentinel values; any other return is a line number,
                    // and reading continues with the line after it.
                    if (line == -1) {
                        ok = true;
                        break;
                    } else if (line == -2) {
                        return (false);
                    }
                }
                try {
                    CurLine = in.readLine();
                } catch (Exception e) {
                    break;
                }
                line++;
            }
            return (ok);
        } finally {
            // Closed however the script ends, a line that throws included.
            in.close();
        }
    }

    /**
     * Runs one trimmed script line and returns -1 to send the reply, -2 to stop without one, or
     * the current line number to continue. The first token picks the command and is matched
     * case-insensitively. IF lines re-enter this method with the text after THEN, and GOTO reads
     * ahead in the shared reader. Syntax errors print the script name, line and text before
     * returning -2.
     */
    public int ProcessLine(String script, String CurLine, BufferedReader in, int line) throws IOException, InterruptedException {
        boolean find = false;
        String Parameters="";
        String token[] = Util.FullParser(" ;\";,;(;);", CurLine);
        String tokenwflow=token[0].toUpperCase().trim();
            if ((token.length)>1) {
                // The raw text after the command word and one space, left-trimmed, which %NAME
                // uses as the whole value: "%ACC 12 34" gives "12 34".
                Parameters=Util.ltrim(CurLine.substring((token[0]+" ").length()));
                if (_debug_mode) System.out.printf("Parameters [%s]\n",Parameters);
            }
            
        // Only GETFIELD and GETID conditions run the THEN part; a line lacking an upper-case THEN
        // is rejected first.
        if (tokenwflow.equals("IF")) {
            if (CurLine.indexOf(then) < 0) {
                System.out.println("IF without THEN in " + script + ":" + line + " ->" + CurLine);
                return (-2);            
            }else{
                //IF GETFIELD 1 = "abcd" THEN DO SOMETHING
                if (token[1].toUpperCase().equals("TPDU")) {
                    //IF TPDU  = "600013333" THEN 
                    TPDU=token[3];
                    // Records the value and sets the TPDU length in bytes to half its hex length,
                    // so 10 hex digits give 5. This form has no THEN branch of its own, and the
                    // new length applies to later decryptions in decryptPOSIP.
                    ISO8583.setTPDULen(TPDU.length()/2);
                }
                // With the operator at token 3 the whole field is compared. Otherwise tokens 3 and
                // 4 are a 1-based start and a length, and the operator moves to token 5. Example:
                // IF GETFIELD 2 1 6 = 411111 THEN compares substring(0, 6), characters 1 to 6 of
                // field 2.
                if (token[1].toUpperCase().equals("GETFIELD")) {
                    //IF GETFIELD  2 = xxx THEN
                    //IF GETFIELD  2 73 4 = xxx THEN
                    int sbit=Util.toInteger(token[2]);
                    String dado=infields[sbit].getRawData();
                    String CompareParam1;
                    String CompareParam2;
                    // The operator must be one of =, !=, >=, <=, >, < or ~; jposFunc.Compare
                    // applies it to the field text and the value token.
                    if (token[3].matches("=|!=|>=|<=|>|<|~")){
                        CompareParam1=token[3];
                        CompareParam2=token[4];
                    }else{
                        if (!token[5].matches("=|!=|>=|<=|>|<|~"))
                        {
                           System.out.println("Sintax Error in " + script + ":" + line + " ->" + CurLine);
                           return (-2);
                        }
                        CompareParam1=token[5];
                        CompareParam2=token[6];
                        int inipos;
                        int fimpos;
                        try{
                          inipos=Integer.parseInt(token[3]);
                          fimpos=Integer.parseInt(token[4]);
                        }catch (Exception e){
                          System.out.println("Sintax Error in " + script + ":" + line + " ->" + CurLine);
                          return (-2);
                        }
                        try{
                          // A start or length past the end of the field text raises an exception
                          // here, which is reported as a field error and returns -2.
                          dado=dado.substring(inipos-1, inipos+fimpos-1);
                        }catch (Exception e){
                          System.out.println("Manipulation Field Error in " + script + ":" + line + " ->" + CurLine);
                          return (-2);
                        }
                    }
                    // On a match, the text after the first THEN is run as a new line, with a quote
                    // directly after THEN dropped. Its result becomes this call's return value
                    // through line, so -1 from SEND or -2 from END ends the script. Without a
                    // match, the line number is returned unchanged.
                    if (jposFunc.Compare(dado, CompareParam1, CompareParam2)) {
                        int posi = CurLine.indexOf(then);
                        if (posi > 0) {
                              posi+=then.length();
                              CurLine= CurLine.substring(posi);
                              if (CurLine.charAt(0)=='"')
                                  CurLine=CurLine.substring(1);
                              line = ProcessLine(script, CurLine, in, line);
                        }
                    }                    
                }else if (token[1].toUpperCase().equals("GETID")) {
                    //IF GETID = xxx THEN
                    String dado=infields[0].getRawData();
                    // Compares the request's message type, infields[0], using the operator at
                    // token 2 and the value at token 3.
                    if (!token[2].matches("=|!=|>=|<=|>|<|~"))
                    {
                       System.out.println("Sintax Error in " + script + ":" + line + " ->" + CurLine);
                       return (-2);
                    }
                    if (jposFunc.Compare(dado, token[2], token[3])) {
                        int posi = CurLine.indexOf(then);
                        if (posi > 0) {
                              posi+=then.length();
                              CurLine= CurLine.substring(posi);
                              if (CurLine.charAt(0)=='"')
                                  CurLine=CurLine.substring(1);
                              line = ProcessLine(script, CurLine, in, line);
                        }
                    }
                }
            }

        } else if (tokenwflow.toUpperCase().equals("PUTFIELD")) {
            // dest must be a response field number from 0 to 128; a larger number parses but
            // throws on array access, which ends the message in Process.
            int dbit;
            try{
               dbit=Integer.parseInt(token[1]);
            }catch (Exception e){
               System.out.println("Sintax Error in " + script + ":" + line + " ->" + CurLine);
               return (-2);
            }
            // The value is computed rather than copied when the line holds a function recognised
            // by jposFunc.ContainsPOSFunction, a '!', a spaced '+' or a '%'. Otherwise token 2
            // alone becomes the field value.
            if ((jposFunc.ContainsPOSFunction(CurLine))||(CurLine.contains("!"))||(CurLine.contains(" + "))||(CurLine.contains("%"))) {              
                // GETID copies the request message type, and GETFIELD copies a request field,
                // optionally cut to a 1-based start and a length.
                if ((token[2].toUpperCase().equals("GETFIELD"))||(token[2].toUpperCase().equals("GETID"))){
                    if (token[2].toUpperCase().equals("GETID")){
                        outfields[dbit].setRawData(infields[0].getRawData());
                    }else{
                        int sbit;
                        try{
                           sbit=Integer.parseInt(token[3]);
                        }catch (Exception e){
                           System.out.println("Sintax Error in " + script + ":" + line + " ->" + CurLine);
                           return (-2);
                        }
                        String dado=infields[sbit].getRawData();
                        // Six tokens mean a range was given. Example: PUTFIELD 62 GETFIELD 55 10 5
                        // takes substring(9, 14), characters 10 to 14 of field 55; a cut out of
                        // range throws out of this method.
                        if (token.length==6){
                            //PUTFIELD  62 GETFIELD 55 10 5
                            int inipos = 0;
                            int fimpos = 0;
                            try{
                               inipos=Integer.parseInt(token[4]);
                               fimpos=Integer.parseInt(token[5]);
                            }catch (Exception e){
                               System.out.println("Sintax Error in " + script + ":" + line + " ->" + CurLine);
                               return (-2);
                            }
                            dado=infields[sbit].getRawData().substring(inipos-1, inipos+fimpos-1);
                        }
                        outfields[dbit].setRawData(dado);
                    }
                    if (_debug_mode) {
                        System.out.printf("After Getfield [%d bytes]\n",outfields[dbit].getRawDataLen());
                        Util.DumpHex(outfields[dbit].getRawData().getBytes(), outfields[dbit].getRawDataLen()); 
                        System.out.println("");
                    }
                }else{
                    // Any other computed value passes the line from the first occurrence of token
                    // 2 onward to GenerateDataFull, so the words after the value are part of the
                    // expression.
                    String dadofunc="";
                    int posi = CurLine.indexOf(token[2]);
                    if (posi > 0) {
                        dadofunc=CurLine.substring(posi);
                    }
                    outfields[dbit].setRawData(jposFunc.GenerateDataFull(dadofunc));
                }
                if (_debug_mode) {
                    System.out.printf("After Adjust [%d bytes]\n",outfields[dbit].getRawDataLen());
                    Util.DumpHex(outfields[dbit].getRawData().getBytes(), outfields[dbit].getRawDataLen()); 
                    System.out.println("");
                }
            }else{
                // Only token 2 is stored, so a constant ends at the first delimiter that
                // FullParser splits on.
                outfields[dbit].setRawData(token[2]);
                if (_debug_mode) {
                    System.out.printf("Constant Field [%d bytes]\n",outfields[dbit].getRawDataLen());
                    Util.DumpHex(outfields[dbit].getRawData().getBytes(), outfields[dbit].getRawDataLen()); 
                    System.out.println("");
                }
            }
            // A non-empty value turns on its bit, and a field above 64 also turns on bit 1, which
            // makes getBitmap emit the second 64 bits. An empty result is cleared with a warning,
            // and its bit is left as it was.
            if (outfields[dbit].getRawDataLen() > 0) 
            {
                outbitmap[dbit] = '1';
                if (dbit > 64) {
                    outbitmap[1] = '1';
                }
            }else{
                outfields[dbit].clearRawData();
                System.out.printf("WARNING : FIELD %d not setted\n",dbit);                
            }
        } else if (token[0].toUpperCase().equals("DELAY")) {
            long delay;
            try{
               // DELAY takes whole seconds; the product with 1000 is computed in int before it is
               // widened to long.
               delay=Integer.parseInt(token[1])*1000;
            }catch (Exception e){
               System.out.println("Sintax Error in " + script + ":" + line + " ->" + CurLine);
               return (-2);
            }
            try {
              Thread.sleep(delay);
            } catch (Exception e) {
                System.out.println("Delay Error "+e.getMessage());
                return (-2);
            }
        } else if ((tokenwflow.toUpperCase().equals("INITMSG")) || (token[0].toUpperCase().equals("ID"))) {
            outmsgtype = token[1];
            // Sets the reply message type, zero-padded to four digits: INITMSG 210 stores 0210. A
            // non-numeric value throws NumberFormatException, which is not caught here and ends
            // the message in Process.
            outfields[0].setRawData(Util.StrZero(Integer.parseInt(token[1]), 4));
        } else if ((token[0].toUpperCase().equals("SENDMSG") || (token[0].toUpperCase().equals("SEND")))) {
            // Ends the script successfully; Process then encodes whatever outfields hold.
            return (-1);
        } else if (tokenwflow.toUpperCase().equals("FIELDS")) {
            // FIELDS M=2,3,4 reports each listed request field that is not set and returns -2
            // after checking them all. An entry that doesn't parse, such as " 3" after a comma and
            // space, or a number above 128 is a syntax error.
            boolean err=false;
            int posi = CurLine.indexOf("M=");
            if (posi > 0) {
                String fields[] = CurLine.substring(posi+2).split(",");
                for (int i = 0; i < fields.length; i++) {
                    try{
                      if (!infields[Integer.parseInt(fields[i])].isInit()) {
                          System.out.println("*** BIT " + fields[i] + " NOT SET ***");
                          err=true;
                      }
                    } catch (Exception e){
                       System.out.println("Sintax Error in " + script + ":" + line + " ->" + CurLine + " : token "+token[0]);
                       return (-2);
                    }
                }
                if (err)
                    return (-2);
            }else{
               System.out.println("Sintax Error in " + script + ":" + line + " ->" + CurLine + " : token "+token[0]);
               return (-2);
            }
            } else if (tokenwflow.equals("GOTO")) {
                CurLine = in.readLine();
                line++;
                find = false;
                while (CurLine != null) {
                    CurLine = CurLine.trim();
                    if (_debug_mode) System.out.println("Forwarding... [" + CurLine + "]");
                    // Appending a space lets the test match both ":NAME" alone and ":NAME text"
                    // while rejecting ":NAMEX".
                    if ((CurLine.length() <= 0) || (CurLine.charAt(0) == '#') || ((CurLine + " ").startsWith(":" + token[1] + " ") == false)) {
                        CurLine = in.readLine();
                        line++;
                        continue;
                    }
                    find = true;
                    if (_debug_mode) System.out.println("Found Label... [" + CurLine + "]");
                    break;
                }
                if (find == false) {
                    System.out.println("LABEL NOT FOUND [" + token[1] + "]");
                    return (-2);
                } else {
                    return (line);
                }
            } else if (tokenwflow.equals("CALL")) {
                // Runs another script from script_dir on the same fields. If that script sent,
                // this one stops with -1 too; after END, an error or no SEND, this one continues
                // at its next line.
                if (BuildResp(script_dir+token[1]))
                    return(-1);        
                else
                    return(line);        
            } else if (tokenwflow.equals("DUMPFIELD")) {
                // DUMPFIELD IN or OUT followed by n hex-dumps request or response field n, whose
                // number is token 2.
                int sbit;
                try{
                  sbit=Integer.parseInt(token[2]);
                } catch (Exception e){
                   System.out.println("Sintax Error in " + script + ":" + line + " ->" + CurLine + " : token "+token[0]);
                   return (-2);
                }
                if (token[1].toUpperCase().equals("IN")) {
                    System.out.printf("Dump of DE%02d [%d bytes]\n ==> ",sbit,infields[sbit].getRawDataLen());
                    Util.DumpHex(infields[sbit].getRawData().getBytes(), infields[sbit].getRawDataLen()); 
                    System.out.printf("\n");
                }else if (token[1].toUpperCase().equals("OUT")) {
                    System.out.printf("Dump of DE%02d [%d bytes]\n ==> ",sbit,outfields[sbit].getRawDataLen());
                    Util.DumpHex(outfields[sbit].getRawData().getBytes(), outfields[sbit].getRawDataLen()); 
                    System.out.printf("\n");
                }else
                {
                    System.out.println("Sintax Error in " + script + ":" + line + " ->" + CurLine + " : token "+token[0]);
                    return (-2);
                }
            } else if (tokenwflow.equals("PRINTVARS")) {
                PrintAllVariables();
            } else if (tokenwflow.charAt(0) == '!') {
                if (tokenwflow.charAt(1) == '!') {
                    PosCommand.add(CurLine.substring(1));
                }else{
                    String CommandLine=jposFunc.IssuerResponseField_func(CurLine.substring(1));

                    System.out.printf("-----------------------------------------------------------------------------------------------------\n");
                    AddVariable("_LASTCMDSTART",Util.getTimeStamp());
                    long startTime=System.currentTimeMillis();
                    int respCode=jposFunc.RunCommand(CommandLine);

                    AddVariable("_LASTCMDEND",Util.getTimeStamp());
                    long estimatedTime = System.currentTimeMillis() - startTime;
                    AddVariable("_LASTCMDETIME",estimatedTime);

                    System.out.printf("-----------------------------------------------------------------------------------------------------\n");                    
                    AddVariable("_LASTCMDSTATUS", respCode);
                    AddRawVariable("_LASTCMD", CommandLine);
                }
            } else if (tokenwflow.equals("PRINTFIELDS")) {                
                // IN lists only request fields that hold data, while OUT lists every initialised
                // response field, empty ones included.
                if (token[1].toUpperCase().equals("IN"))
                {
                    System.out.printf("%s FIELDS --------------------------\n",token[1]);
                    for (int ix = 0; ix <= 128; ix++) {
                        if (infields[ix].isInit()==true) 
                            if (infields[ix].getRawDataLen()>0)
                               System.out.printf("DE%02d [%s] [%d bytes]\n", ix, infields[ix].getRawData(), infields[ix].getRawDataLen());
                    }
                }
                if (token[1].toUpperCase().equals("OUT"))
                {
                    System.out.printf("%s FIELDS --------------------------\n",token[1]);
                    for (int ix = 0; ix <= 128; ix++) {
                        if (outfields[ix].isInit()==true)
                            System.out.printf("DE%02d [%s] [%d bytes]\n", ix, outfields[ix].getRawData(), outfields[ix].getRawDataLen());
                    }
                }
            }else if ((tokenwflow.equals("PUTLOG"))||(tokenwflow.equals("PRINT"))||(tokenwflow.equals("ECHO"))) {
                // Prints a request field, or the message type for GETID; otherwise only token 1 is
                // printed.
                if (token[1].toUpperCase().equals("GETFIELD") || token[1].toUpperCase().equals("GETID")) {
                    int sbit;
                    if (token[1].toUpperCase().equals("GETID")) {
                        sbit = 0;
                    } else {
                        try{
                          sbit = Integer.parseInt(token[2]);
                        }catch (Exception e){
                          System.out.println("Sintax Error in " + script + ":" + line + " ->" + CurLine + " : token "+token[0]);
                          return (-2);
                        }
                    }
                    System.out.println(infields[sbit].getRawData());
                }else{
                    System.out.println(token[1]);
                }                
            } else if (tokenwflow.equals("END")) {
                // Prints like PRINT, but then returns -2, so BuildResp returns false and Process
                // produces no reply for this request.
                if (token[1].toUpperCase().equals("GETFIELD") || token[1].toUpperCase().equals("GETID")) {
                    int sbit;
                    if (token[1].toUpperCase().equals("GETID")) {
                        sbit = 0;
                    } else {
                        try{
                          sbit = Integer.parseInt(token[2]);
                        }catch (Exception e){
                          System.out.println("Sintax Error in " + script + ":" + line + " ->" + CurLine + " : token "+token[0]);
                          return (-2);
                        }
                    }
                    System.out.println(infields[sbit].getRawData());
                } else {
                    System.out.println(token[1]);
                }
                return (-2);
            }else if (tokenwflow.charAt(0) == '%') {
               AddVariable(token[0].substring(1),Parameters);
            }else if (token[0].charAt(0) != ':') {
                // Lines starting with ':' are GOTO labels and fall through as no-ops; any other
                // unknown command is a syntax error.
                System.out.println("Sintax Error in " + script + ":" + line + " ->" + CurLine + " : token "+token[0]);
                return (-2);
            }
            return (line);
        }
    
    /**
     * Prefix joined directly to script names in Process and CALL.
     */
    public void SetScritDir(String parm) {
        script_dir = parm;
    }

    public void SetConfigFile(String parm) {
        config_file = parm;
    }

    /**
     * Byte length of the last reply, or 0 if the last Process returned null.
     */
    public int GetBufferSize() {
        return (response_size);
    }

    public void SetResponseScript(String parm) {
        response_script = parm;
    }

    /**
     * Appends entries with no separator between them.
     */
    private void Addvar(String var, String conteudo) {
        _vars = (_vars + var + "=" + conteudo);
    }

    /**
     * Packs outbitmap[1..128] into hex digits four flags at a time, giving 32 digits, then drops
     * the last 16 when they are all zero. Example: with only field 2 set the result is
     * 4000000000000000. Adding field 70 also sets bit 1, so the result starts with C and keeps all
     * 32 digits.
     */
    public static String getBitmap() {
        String lbitmap = "";
        String lnible = "";
        for (int ix = 1; ix <= 128; ix++) {
            lnible = (lnible + outbitmap[ix]);
            if ((ix % 4) == 0) {
                lbitmap += Util.dec2hex(Integer.parseInt(lnible, 2));
                lnible = "";
            }
        }
        if (lbitmap.substring(16, 32).equals(zeros16)) {
            lbitmap = lbitmap.substring(0, 16);
        }
        return (lbitmap);
    }

    /**
     * Builds the whole reply as a hex string. It encodes fields 2 to 128, puts the TPDU, message
     * type and bitmap in front in the layout chosen by format and bitmap format, and then adds a
     * length header.
     */
    public static String getBuffer() throws IOException {
        String buffer = "";
        String tam = "";
        for (int ix = 2; ix <= 128; ix++) {   //dont put field 0 inside buffer
            // A field needs both its init flag and non-empty data. Field 1 is never encoded here
            // because getBitmap supplies the bitmap.
            if ((outfields[ix].isInit() == true) && (outfields[ix].getRawData().isEmpty() == false)) {
                buffer += jposFunc.getFieldBuffer(ix,isofields,outfields[ix].getRawData());
                if (_debug_mode) System.out.printf("%d => Partial Buffer [%s]\n",ix,buffer);                
            }
        }
        // With the RAW bitmap, only the message type is converted to EBCDIC hex, and the bitmap
        // stays as plain hex.
        if (ISO8583.getFormat().equals("EBCDIC")
                && ISO8583.getBitMapFMT().equals("RAW")) {
            buffer = TPDU() + Util.asc2ebcdichex(outfields[0].getRawData()) + getBitmap() + buffer;
        }
        if (ISO8583.getFormat().equals("BCD-V")
                && ISO8583.getBitMapFMT().equals("RAW")) {
            buffer = TPDU() + (outfields[0].getRawData()) + getBitmap() + buffer;
        }
        if (ISO8583.getFormat().equals("EBCDIC")
                && ISO8583.getBitMapFMT().equals("EBCDIC")) {
            // With the EBCDIC bitmap format, the message type and the bitmap are converted
            // together.
            buffer = TPDU() + Util.asc2ebcdichex(outfields[0].getRawData() + getBitmap()) + buffer;
        }
        // BCD uses the message type digits and the bitmap as hex directly, whatever the bitmap
        // format.
        if (ISO8583.getFormat().equals("BCD")) {
            buffer = TPDU() + (outfields[0].getRawData()) + getBitmap() + buffer;
        }
        if (ISO8583.getFormat().equals("ASCII")
                && ISO8583.getBitMapFMT().equals("RAW")) {
            // Only this layout also passes the assembled field text through asc2hex; every other
            // layout appends it unchanged.
            buffer = TPDU() + Util.asc2hex(outfields[0].getRawData()) + getBitmap() + Util.asc2hex(buffer);
        }
        if (ISO8583.getFormat().equals("ASCII")
                && ISO8583.getBitMapFMT().equals("ASCII")) {
            buffer = TPDU() + Util.asc2hex(outfields[0].getRawData() + getBitmap()) + buffer;
        }
        // Default header of zeros, kept when none of the rules below match.
        tam = Util.StrZero(0, ISO8583.getHeaderLen());
        if (ISO8583.getHeaderFMT().equals("BIN") && ISO8583.getHeaderLen() == 2) {
            // The header counts the bytes after it, half the hex length, as four hex digits: 100
            // hex characters are 50 bytes, which gives 0032.
            int btam = (buffer.length() / 2);
            tam = Integer.toHexString(btam);
            tam = Util.creplicate("0", 4 - tam.length()) + tam;
        }
        if (ISO8583.getHeaderFMT().equals("BIN") && ISO8583.getHeaderLen() == 4) {
            int btam = (buffer.length() / 2);
            tam = Integer.toHexString(btam);
            // A 4-byte BIN header holds the same four digits followed by 0000.
            tam = Util.creplicate("0", 4 - tam.length()) + tam + "0000";
        }
        if (ISO8583.getHeaderFMT().equals("BIN+")) {
            // BIN+ also counts the header's own bytes: 50 bytes with a 2-byte header give 0034.
            int btam = ((buffer.length() / 2));
            btam = btam + ISO8583.getHeaderLen();
            tam = Integer.toHexString(btam);
            tam = Util.creplicate("0", 4 - tam.length()) + tam;
        }
        if (ISO8583.getHeaderFMT().equals("EBCDIC") && ISO8583.getHeaderLen() == 4) {
            int btam = (buffer.length() / 2);
            // EBCDIC and ASCII headers write the byte count as four decimal digits, such as 0050,
            // and then encode those characters.
            tam = Util.StrZero(btam, 4);
            tam = Util.asc2ebcdichex(tam);
        }

        if (ISO8583.getHeaderFMT().equals("ASCII") && ISO8583.getHeaderLen() == 4) {
            int btam = (buffer.length() / 2);
            tam = Util.StrZero(btam, 4);
            tam = Util.asc2hex(tam);
        }
        if (_debug_mode) System.out.printf("getBuffer=[%s]\n",tam+buffer);
        return (tam + buffer);
    }

    /**
     * Takes the outgoing TPDU from ISO8583's configured value. Outside BCD the value is
     * right-padded with '0' or cut to getTPDULenR bytes: a length of 5 and the value 6000 give
     * 6000000000. BCD keeps the configured value as it is, and when no TPDU is configured the
     * result is an empty string.
     */
    private static String TPDU() {
        String ltpdu = "";
        if (iso8583.hasTPDU() && iso8583.getTPDUOut().length() > 0) {
            if (ltpdu.length() == 0) {
                ltpdu = iso8583.getTPDUOut();
            }
        }
        if (iso8583.hasTPDU()
                && iso8583.getFormat().equals("BCD") == false) {
            if (iso8583.getTPDULenR() * 2 > ltpdu.length()) {
                ltpdu = ltpdu + Util.creplicate("0", (iso8583.getTPDULenR() * 2) - ltpdu.length());
            } else if (iso8583.getTPDULenR() * 2 < ltpdu.length()) {
                ltpdu = ltpdu.substring(0, iso8583.getTPDULenR() * 2);
            }
        }

        return (iso8583.hasTPDU() ? ltpdu : "");
    }
}
