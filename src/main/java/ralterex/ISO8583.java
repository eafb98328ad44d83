/*
 * Holds one shared ISO 8583 message layout and decodes received messages with it.
 * LoadISO8583Profile reads a text profile and passes each line to ProcessLine, which sets the
 * static format, header, TPDU, bitmap, timeout, key and KSN settings and builds a 129-entry field
 * table indexed by data element number. Every member is static, so all callers share one table,
 * and LoadISO8583Profile must run before decode or any field getter because it creates the arrays.
 * decode skips header and TPDU, reads the message type and the bitmaps, copies each present
 * element into both the IsoField and MessageField tables, and calls decodetag for tagged BCD
 * elements.
 */
package ralterex;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

/**
 * All state is static, so the object from getInstance only gives access to it; the protected
 * constructor still lets subclasses and package classes create more instances that share the same
 * data.
 */
public class ISO8583 {
    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static ISO8583 instance = null;
    /**
     * Null until LoadISO8583Profile runs; then entry i describes data element i, and entry 0 also
     * receives the message type during decode.
     */
    private static IsoField[] fields;
    /**
     * Parallel to fields; decode writes the same decoded text into both, so callers can read
     * values without going through the layout objects.
     */
    private static MessageField[] decodedfields;
    private static boolean _debug;
    
    // Formatos validos => ASCII / EBCDIC / BCD
    // BCD: Tamanho LEN/2, Binario (00 0F  ...), Numericos
    private static String format = "ASCII";
    /**
     * When true, decode skips TPDULen bytes for a request and TPDULenR bytes for a response
     * (flag_return true) before the message type.
     */
    private static boolean TPDU = false;
    private static int TPDULen = 0;
    private static int TPDULenR = 0;
    /**
     * Bytes before the TPDU or message type that decode skips; the profile's HLEN= line or
     * increaseHeaderLen can change it.
     */
    private static int header_len = 2;
    // Formatos de Cabecalho BCD, BIN, EBCDIC, ASCII (Numerico)
    private static String header_fmt = "BIN";
    /**
     * "RAW" means each bitmap is 8 binary bytes; any other value means 16 hex characters, read as
     * EBCDIC when the value is "EBCDIC" and as plain bytes otherwise.
     */
    private static String bitmap_fmt = "RAW";
    private static String tpduin = "",tpduout = "";
    private static String key_des = "",key_3des = "",key_bdk = "",key_ksn = "",key_bdk_msg = "",key_ksn_msg="";
    private static String datadirectory = "";
    /**
     * Kept unless a TIMEOUT= line supplies both values, cleanup first and transaction second.
     */
    private static int txn_timeout = 30000;
    private static int cleanup_timeout = 1000;
    /**
     * Built as the first 15 characters of key_ksn followed by CurrentKSI as five uppercase hex
     * digits.
     */
    private static String CurrentKSNPIN = "";  // Current KSN
    private static String CurrentKSNData = "";  // Current KSN
    private static boolean encrypted_Request = false;
    private static boolean encrypted_Response = false;
    /**
     * Set to a random number at profile load; callers may replace it through setCurrentNSU.
     */
    private static long CurrentNSU = 0;
    private static long CurrentKSI = 0;
    /**
     * Set at the end of every successful decode from data element 39.
     */
    private static String LastRespCode="";

    protected ISO8583() {  }
   
    /***
     * <p>
     * Retrieve callable-unique proxy instance
     * </p>
     * 
     * @return Callable instance
     */
    public static ISO8583 getInstance() {
        // No lock is taken, so the first call decides which object every later call returns.
        if (instance == null) {
            instance = new ISO8583();
        }
        return instance;
    }
    
    public  boolean getDebug() {
    	return _debug;
    }
 
    /**
     * Rebuilds both tables from scratch, so calling it again drops every field, tag and decoded
     * value loaded before. The FileReader is opened inside the try-with-resources, so a missing
     * file or a read error is caught there, printed, and ends the process with exit status 1
     * rather than reaching the caller.
     */
    public  void LoadISO8583Profile(String larq,String dir, boolean debug_mode) throws FileNotFoundException, IOException {
    	// 000 - 128
        fields = new IsoField[129];
        // Size 129 makes the index equal the element number, 0 through 128.
        decodedfields = new MessageField[129];
        datadirectory =  dir;
        _debug = debug_mode;
        
        String CurLine = "";
    	// Every slot gets a default object first, so elements the profile never mentions still
    	// exist when decode or the getters touch them; profile lines then replace or extend these
    	// entries.
    	for (int ix=0;ix<=128;ix++) {
    		fields[ix] = new IsoField(ix);
    		decodedfields[ix] = new MessageField(ix);
    	}
    	// Math.random() is in [0,1), so the cast yields 0..999999; for example 0.5 gives 499999.6,
    	// truncated to 499999.
    	CurrentNSU = (long) ((Math.random() * 999999) + 0.1);
        if (_debug) System.out.println("--------------------------------------------------------------------------------------");
		// Abre o arquivo de Parm e le todos os campos
		try (BufferedReader in = new BufferedReader(new FileReader(larq))) {
			CurLine = in.readLine();
            while (CurLine != null) {
            	// Lines beginning with '#' are comments; blank lines are skipped.
            	if (CurLine.length() > 0 && CurLine.charAt(0) != '#') {
            		if (_debug) System.out.printf("[%s]\n",CurLine);
            		// Each non-comment line is handled on its own, so later lines can override
            		// settings set by earlier ones.
            		ProcessLine(CurLine);
            	} 
            	CurLine = in.readLine();
            }
		} catch (IOException exc) {
			System.out.println("Read Error file -> "+larq);
			System.out.println(exc.getMessage());
			System.exit(1);
		}
		// Key values are shown only as "****" when set and as empty when not, while the two KSN
		// values are printed as they are.
		if (_debug) {
			System.out.println("KEYS -------------------------------------------------------------------------------------------");
			System.out.printf("DES_KEY [%s]\n",key_des.isEmpty() ? "" : "****");
			System.out.printf("3DES KEY [%s]\n",key_3des.isEmpty() ? "" : "****");
			System.out.printf("BDK [%s]\n",key_bdk.isEmpty() ? "" : "****");
			System.out.printf("KSN [%s]\n",key_ksn);
			System.out.printf("BDKMSG [%s]\n",key_bdk_msg.isEmpty() ? "" : "****");
			System.out.printf("KSNMSG [%s]\n",key_ksn_msg); 	
			System.out.println("------------------------------------------------------------------------------------------------");
			System.out.printf("Data Directory [%s]\n",datadirectory);
		}
    }

    /**
     * Keywords are found with contains anywhere in the line, but the values are cut at fixed
     * offsets that assume the keyword starts the line, e.g. "FORMAT=BCD" gives "BCD". The else-if
     * order decides which setting wins when a line contains more than one keyword, and any line
     * containing none of them is read as a field or tag definition.
     */
    public  void ProcessLine(String CurLine) {
          int id=0;
          
          if (CurLine.contains("FORMAT=")) { 
              format = CurLine.substring(7);
          } else if (CurLine.contains("TPDU=")) {
            	// Compared in uppercase, so "tpdu=yes" also works; a value that is neither NO nor
            	// YES leaves the TPDU settings as they were.
            	if (CurLine.substring(5,7).toUpperCase().equals("NO"))  TPDU = false;
            	else if (CurLine.substring(5,8).toUpperCase().equals("YES"))  {
            		// For "TPDU=YES;5;5" the split gives TPDULen 5 and TPDULenR 5; with only
            		// "TPDU=YES;5" the response length stays 0.
            		TPDU = true ; String[] conjunto = CurLine.split(";");
                    TPDULen =  Integer.parseInt(conjunto[1]);
                    TPDULenR = 0;
                    if (conjunto.length > 2) TPDULenR=Integer.parseInt(conjunto[2]);
            	}
          } else if (CurLine.contains("HLEN=")) {
        	    CurLine.replace('=', ';');
        	    // For "HLEN=BIN;2" the text after the keyword splits into "BIN" and "2", giving
        	    // format BIN and length 2.
        	    String[] conjunto = CurLine.substring(5).split(";");
            	header_len = Integer.parseInt(conjunto[1]);
            	header_fmt = conjunto[0];
          } else if (CurLine.contains("BITMAP=")) {
    	      bitmap_fmt = CurLine.substring(7);
          } else if (CurLine.contains("TIMEOUT=")) {
      	      // For "TIMEOUT=1000;30000" cleanup_timeout becomes 1000 and txn_timeout 30000; both
      	      // parts must be present and numeric.
      	      String[] conjunto = CurLine.substring(8).split(";");
      	      cleanup_timeout = Integer.parseInt(conjunto[0]);
      	      txn_timeout = Integer.parseInt(conjunto[1]);
          } else if (CurLine.contains("TPDUIN=")) {
              tpduin = CurLine.substring(7);
          } else if (CurLine.contains("TPDUOUT=")) {
              tpduout = CurLine.substring(8);
          } else if (CurLine.contains("KEYDES=")) {
              key_des = CurLine.substring(7);
          } else if (CurLine.contains("KEY3DES=")) {
              key_3des = CurLine.substring(8);
          } else if (CurLine.contains("KEYBDK=")) {
              key_bdk = CurLine.substring(7);
          } else if (CurLine.contains("KEYBDKMSG=")) {
              key_bdk_msg = CurLine.substring(10);
          } else if (CurLine.contains("KEYMSGKSN=")) {
              key_ksn_msg = CurLine.substring(10);
          } else if (CurLine.contains("ENCRYPTED=")) {
        	  // For "ENCRYPTED=YES;NO" only the request flag is set. These flags are only ever set
        	  // to true here, so a later line cannot turn them off.
        	  String[] conjunto = CurLine.substring(10).split(";");
        	  if (conjunto[0].toUpperCase().equals("YES"))  encrypted_Request = true;
        	  if (conjunto[1].toUpperCase().equals("YES"))  encrypted_Response = true;
          } else if (CurLine.contains("KEYILKSN=")) {
        	  key_ksn = CurLine.substring(9);
        	  // A random KSI in 0..999 is combined with the configured KSN; for example a KSI of
        	  // 255 gives the suffix "000FF". key_ksn must have at least 15 characters.
        	  CurrentKSI = (long) ((Math.random() * 999) + 0.1);
        	  CurrentKSNPIN = key_ksn.substring(0,15)+String.format("%05X",CurrentKSI);
        	  CurrentKSNData = key_ksn.substring(0,15)+String.format("%05X",CurrentKSI);
          } else {
        	  // The first semicolon-separated item is either a plain element number or an element
        	  // number and a tag ID joined by a dot.
        	  String[] conjunto = CurLine.split(";");
        	  // Linha ISO contendo o Campo / TAG
              if (conjunto[0].contains(".")) {
            	  String[] tagged = conjunto[0].split("\\.");
            	  id = Integer.parseInt(tagged[0]);
            	  int tagid = Util.hex2dec(tagged[1]);  // ID da TAG (00..FF)
            	  fields[id].addTag(id, tagid, CurLine, _debug); // acrescenta TAG ao objeto TLV
              } else {
            	  id = Integer.parseInt(conjunto[0]); 
            	  fields[id] = new IsoField(id, CurLine, _debug);
              }
          }
    }
    
    public  String getCurrentKSNPIN() {
    	return CurrentKSNPIN;
    }
    public  String getCurrentKSNData() {
    	return CurrentKSNData;
    }
    public  long getCurrentNSU() {
    	return CurrentNSU;
    }
    public  long getCurrentKSI() {
    	return CurrentKSI;
    }
    public  boolean IsRequestEncrypted() {
    	return encrypted_Request;
    }
    public  boolean IsResponseEncrypted() {
    	return encrypted_Response;
    }
    /**
     * Rebuilds both the PIN and data KSNs from the new KSI, so a KEYILKSN value of at least 15
     * characters must already be loaded.
     */
    public  void setCurrentKSI(long ksi) {
    	CurrentKSI = ksi;
    	CurrentKSNPIN = key_ksn.substring(0,15)+String.format("%05X",CurrentKSI);
  	    CurrentKSNData = key_ksn.substring(0,15)+String.format("%05X",CurrentKSI);
    } 
    public  void setKSNMSG (String ksn) {
     	key_ksn_msg=ksn; 
     }
     /**
      * Replaces the PIN KSN directly, without changing CurrentKSI.
      */
     public  void setCurrentKSNPIN(String  ksnpin) {
     	CurrentKSNPIN = ksnpin;
     }
     public  void setCurrentKSNData(String  ksndata) {
     	CurrentKSNData = ksndata;
     }
     public  void setCurrentNSU(long nsu) {
     	CurrentNSU = nsu;
     }
     public  String getLastRespCode() {
    	return LastRespCode;
     }
 
    /**
     * These getters index the table by element number, so ID must be within 0..128 and the profile
     * must already be loaded.
     */
    public  String getFieldType(int ID) {
    	return fields[ID].getFieldType();
    }
    public  int getLen(int ID) {
    	return fields[ID].getLen();
    }
    public  String getIsoType(int ID) {
    	return fields[ID].getIsoType();
    }
    public  String getName(int ID) {
    	return  fields[ID].getName();
    }
    public  boolean isInit(int ID) {
    	return  fields[ID].isInit();
    }
    public  String getPaddleCar(int ID) {
    	return fields[ID].getPaddleCar();
    }
    /**
     * Returns the shared array itself, so changes made through it are seen by decode and by every
     * other caller.
     */
    public IsoField[] getFields() {
    	return fields;
    }
    public IsoField getField(int ID) {
    	return fields[ID];
    }
    /**
     * Looks up a tag configured under the given element, using the numeric tag ID given by the
     * profile.
     */
    public IsoTag getTag(int FieldID,int tagID) {
    	return fields[FieldID].getTagByID(tagID);
    }
    public static int getHeaderLen() {
        return header_len;
    }
    public static String getHeaderFMT() {
        return header_fmt;
    }
    public void setDataDirectory(String dir) {
    	datadirectory = dir;
    }
    public static String getDataDirectory() {
        return datadirectory;
    }
    public static String getFormat() {
        return format;
    }
    public static boolean hasTPDU() {
        return TPDU;
    }
    public static int getTPDULen() {
        return TPDULen;
    }
    /**
     * Changes only the request-side TPDU offset; the response side keeps TPDULenR.
     */
    public static void setTPDULen(int TPDULenparm) {
    	TPDULen = TPDULenparm;
    }
    public static int getTPDULenR() {
        return TPDULenR;
    }
    public static String getTPDUIn() {
        return tpduin;
    }
    public static String getTPDUOut() {
        return tpduout;
    }
    public static String getBitMapFMT() {
        return bitmap_fmt;
    }
    /**
     * The byte form is converted from the stored text through Util.hex2asc on every call, and the
     * *Str getters below return that text unchanged.
     */
    public  byte[] getKeyDes() {
    	return Util.hex2asc(key_des);
    }
    public  byte[] getKey3Des() {
    	return Util.hex2asc(key_3des);
    }
    public  byte[] getKeyBDK() {
    	return Util.hex2asc(key_bdk);
    }
    public  byte[] getKeyKSN() {
    	return Util.hex2asc(key_ksn);
    }
    public  String getKeyDesStr() {
    	return key_des;
    }
    public  String getKeyBDKMSGStr() {
    	return key_bdk_msg;
    }
    public  byte[] getKeyBDKMSG() {
    	return Util.hex2asc(key_bdk_msg);
    }
    public  String getKeyKSNMSGStr() {
    	return key_ksn_msg;
    }
    public  byte[] getKeyKSNMSG() {
    	return Util.hex2asc(key_ksn_msg);
    }    
    public  String getKey3DesStr() {
    	return key_3des;
    }
    public  String getKeyBDKStr() {
    	return key_bdk;
    }
    public  String getKeyKSNStr() {
    	return key_ksn;
    }
    public  int getCleanupTimeout() {
    	return cleanup_timeout;
    }
    public  int getTxnTimeout() {
    	return txn_timeout;
    }

    /**
     * Adds to the shared header length, so repeated calls add up and affect every later decode; a
     * negative value shortens it.
     */
    public  void increaseHeaderLen(int valor) {
    	header_len = header_len + valor;
    }
    /**
     * Reads the message type that decode stored in decodedfields[0].
     */
    public  int getDecodedMsgType() {
    	return decodedfields[0].getMsgType();
    }
    public MessageField[] getDecodedFields() {
    	return decodedfields;
    }

    /**
     * A read must fit both the declared record length and the real array. For example, with limit
     * 20, offset 18 and len 4 the end 22 exceeds 20, so the read is refused.
     */
    private static boolean inBounds(byte[] buffer, int limit, int offset, int len) {
    	return offset >= 0 && len >= 0 && offset + len <= limit && offset + len <= buffer.length;
    }
    
    // Decodifica a mensagem recebida e preenche a tabela de campos
    public IsoField[] decode(byte[] buffer, int reclen, boolean flag_return) {
    	// dp is the running read offset into buffer, elen the bytes used by the current element,
    	// and max_de the last element number to scan: 64, or 128 when the secondary bitmap is
    	// present.
    	int dp =7,elen=0;
    	int max_de = 64;  // 64 Bits ou 128 Bits
    	// Scratch holder for each element's bytes; it is replaced by a fresh copy whenever data is
    	// read.
    	byte[] field = new byte[999];
    	String lbitmap="",msgtype="",fieldhex="",d="",fieldascii="";
    	// Room for both bitmaps in either form: two 8-byte raw halves or two 16-character text
    	// halves.
    	byte[] lbbitmap = new byte[32];
    	int fieldlen=0;
    	boolean pos_ip_req = false;
    	
    	// Both decodedfields and the raw data of fields are cleared, so no element of an earlier
    	// message is left.
    	for (int ix=0;ix<=128;ix++) {
    		// Limpa o Decode Fields
    		decodedfields[ix].ClearFields(ix);
    		fields[ix].clearRawData();
    	}
    	// Both tables are cleared before this check, so an empty record leaves every decoded value
    	// cleared and returns null.
    	if (reclen == 0) return null;
    	if (_debug) Util.Dump(buffer,reclen);
       	// An encrypted BCD request (flag_return false) is read from offset 0, skipping neither the
       	// header nor the TPDU.
       	if (getFormat().equals("BCD") && getInstance().IsRequestEncrypted() && !flag_return)   pos_ip_req = true;
    	// 2 Bytes hexa em dp + 2 + 8 Bytes do Bitmap                                      
    	if (getFormat().equals("BCD") && pos_ip_req)  dp = 0;
    	else dp = getHeaderLen();
    	// Posiciona o ponteiro no Message Type considerando o tamanho informado do TPDU
    	if ( (getFormat().equals("BCD") || getFormat().equals("BCD-V")) &&!pos_ip_req && hasTPDU() ) 
    		   dp = dp + (flag_return ? getTPDULenR() : getTPDULen());
    		// Campo TPDU tem tamanho diferente em cada formato
    	if (getFormat().equals("EBCDIC") || getFormat().equals("ASCII")) {
    		// For the text formats the TPDU skip is applied here, before the 4-character message
    		// type is read.
    		if (hasTPDU())
    			dp = dp + (flag_return ? getTPDULenR() : getTPDULen());
    		if (!inBounds(buffer,reclen,dp,4)) return null;
    		byte[] bmsgtype = Util.memncpy_offset(buffer,dp,4); 
       		if (_debug) Util.DumpHex(bmsgtype, bmsgtype.length);
       		// EBCDIC message types are converted through their hex form to ASCII; ASCII ones are
       		// used as they are.
       		if (getFormat().equals("EBCDIC")) msgtype = Util.ebcdichex2asc(Util.byte2hexan(bmsgtype,bmsgtype.length));
     		if (getFormat().equals("ASCII"))  msgtype = new String(bmsgtype);
     		// The text message type takes 4 bytes; the packed form in the BCD formats takes 2.
     		dp = dp + 4;
    	}
        else { if (!inBounds(buffer,reclen,dp,2)) return null; msgtype = Util.byteoff2hexan(buffer,dp,2); dp = dp + 2; }
        // Posicao de Memoria zerada
        lbbitmap = Util.memset((byte) 0, lbbitmap.length);
        // Checks that the primary bitmap fits: 8 bytes in RAW form, 16 characters otherwise.
        if (!inBounds(buffer,reclen,dp,getBitMapFMT().equals("RAW") ? 8 : 16)) return null;
		// DEFINE O TAMANHO DO BITMAP QDO MENSAGEM RAW PREVISTA
  	    if (getBitMapFMT().equals("RAW")) {
   	       for (int ix=0;ix<8;ix++) 
	        	   lbbitmap[ix]=buffer[dp+ix];
  		   // The leading "0" shifts the bit string so that charAt(i) is the bit for element i, and
  		   // charAt(1) is the secondary-bitmap flag. For example, a string of "0" followed by
  		   // "0111..." marks elements 2, 3 and 4 as present.
  		   lbitmap="0"+Util.toBinary(lbbitmap,8); dp = dp + 8;
  	    } else {
	           for (int ix=0;ix<16;ix++) 
	        	   lbbitmap[ix]=buffer[dp+ix];
	           // Text bitmaps are turned from 16 hex characters into 8 bytes before being expanded
	           // to bits.
	           if (getBitMapFMT().equals("EBCDIC")) { 
	        	    String temp = Util.ebcdicToAscii(lbbitmap,0,16);
	       	        byte[] bitm = Util.hex2asc(temp);
	      		    lbitmap="0"+Util.toBinary(bitm,8); 
	           } else {
	        	    String temp = new String(lbbitmap,0,16);
	       	        byte[] bitm = Util.hex2asc(temp);
	      		    lbitmap="0"+Util.toBinary(bitm,8); 
	           }
	           dp = dp + 16;
  	    }
		if (_debug) {
           System.out.println("0.........1.........2.........3.........4.........5.........6.........7.........8.........9........10........11........12........");
           System.out.println("012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678");
           System.out.println(lbitmap);
           System.out.println(Util.byte2hexan(lbbitmap,16)+"["+lbbitmap+"]");
		}
        // Bit 1 set means a second bitmap follows directly, extending the scan to element 128.
        if (lbitmap.charAt(1)=='1') { // Secondary Bitmap = On
       	  if (_debug) System.out.println("Secondary Bitmap = ON");
       	  if (!inBounds(buffer,reclen,dp,getBitMapFMT().equals("RAW") ? 8 : 16)) return null;
       	  // set 128 bits
       	  max_de = 128; 
       	  if (getBitMapFMT().equals("RAW")) {
       	     // The second 8 raw bytes go into slots 8..15, and the bit string is rebuilt from all
       	     // 16 bytes, giving 129 characters with the leading "0".
       	     for (int ix=8;ix<16;ix++) 
       	    	 lbbitmap[ix]=buffer[dp+ix-8];
       	     dp = dp + 8;
       	     lbitmap="0"+Util.toBinary(lbbitmap,16);
       	  }else {
     	       // The second 16 text characters go into slots 16..31, so the 32 characters convert
     	       // to 16 bytes and 128 bits.
     	       for (int ix=16;ix<32;ix++) 
        	    	 lbbitmap[ix]=buffer[dp+ix-16];
     	       if (getBitMapFMT().equals("EBCDIC")) { 
	        	   String temp = Util.ebcdicToAscii(lbbitmap,0,32);
	       	       byte[] bitm = Util.hex2asc(temp);
	      		   lbitmap="0"+Util.toBinary(bitm,16); 
	           }
	           else {
	        	   String temp = new String(lbbitmap,0,32);
	       	       byte[] bitm = Util.hex2asc(temp);
	      		   lbitmap="0"+Util.toBinary(bitm,16); 
	           }
     	       dp = dp + 16;
       	  }	  
        }
        // Mostra o BITMAP
        System.out.print("Message Type : "+msgtype+"\nBITMAP ["); 
        // Scanning starts at 2 because index 1 is the secondary-bitmap flag, not a data element.
        for (int i = 2;i <= max_de; i++)  
           if (lbitmap.charAt(i) == '1')
              System.out.print(" "+i);
        System.out.print("]\n");
        // Element 0 carries the message type. parseInt makes it numeric, e.g. "0200" becomes 200,
        // and a non-numeric type throws NumberFormatException.
        fields[0].setRawData(msgtype);
        decodedfields[0].setRawData(msgtype);
        decodedfields[0].setID(Integer.parseInt(msgtype));
	    // Decoder - process each field
	    for ( int i = 2;i <= max_de; i++)  
	 	{
	      if (lbitmap.charAt(i) == '1')
		  {
	          System.out.print("DE["+Util.StrZero(i,3)+"]");
	          // elen restarts at 0 so each element's prefix and data are counted from its own
	          // start at dp.
	          elen =0;
	          field = Util.memset((byte) 0, 4);
			  if (fields[i].getIsoType().equals("F"))
			  {
			      // For a fixed element the byte count comes from the profile length alone.
			      int etam = fields[i].getLen();
			 	// Packed digits take half a byte each, rounded up: length 19 becomes (19+1)/2 = 10
			 	// bytes, and length 6 becomes 3. Z is always packed; N only in the BCD formats.
			 	if (fields[i].getFieldType().equals("Z")) etam = (etam +1)/2;
			 	if (fields[i].getFieldType().equals("N") && (getFormat().equals("BCD") || getFormat().equals("BCD-V"))) etam = (etam +1)/2;
			 	if (!inBounds(buffer,reclen,dp,etam)) return null;
			 	field = Util.memncpy_offset(buffer,dp,etam); elen = elen + etam;
			 	// Both strings start in hex form; the checks below replace the text form according
			 	// to format and type.
			 	fieldhex = Util.byte2hexan(field,etam);
			 	fieldascii = Util.byte2hexan(field,etam);
			 	if (getFormat().equals("EBCDIC") &&  (!fields[i].getFieldType().equals("H")))  fieldascii = Util.ebcdichex2asc(fieldhex);
			 	if (getFormat().equals("BCD-V") &&  fields[i].getFieldType().equals("AN")) fieldascii = Util.ebcdichex2asc(fieldhex);
 		 		if (getFormat().equals("ASCII") &&  (!fields[i].getFieldType().equals("H"))) fieldascii = new String(field,0,etam);
 		 		// In the BCD formats N and Z keep their hex form as the stored text.
 		 		if ((getFormat().equals("BCD") || getFormat().equals("BCD-V")) && fields[i].getFieldType().equals("N")) /* NOP*/;
 		 		if ((getFormat().equals("BCD") || getFormat().equals("BCD-V")) && fields[i].getFieldType().equals("Z")) /* NOP*/;
 		 		if (getFormat().equals("BCD") && fields[i].getFieldType().equals("AN")) fieldascii = Util.hex2str(fieldhex);
 		 		System.out.printf("[F%03d] [%s]",fields[i].getLen(),Util.printable(fieldascii));
 		 		if (_debug) {
 		 		  Util.DumpHex(field,etam); 
 		 		  System.out.printf("\n%d:HEXA[%s]",i,fieldhex);
 		 		}
 		 		// Values stored in hex get a '$' prefix: every H and Z element, and AN in BCD when
 		 		// the bytes hold binary data. Everything else is stored as decoded text.
 		 		if ( (Util.hasBinaryData(field,etam) && fields[i].getFieldType().equals("AN") && getFormat().equals("BCD") ) || 
 		 			 (fields[i].getFieldType().equals("H") || fields[i].getFieldType().equals("Z"))	)   {
 		 			fields[i].setRawData('$'+fieldhex);
 		 		    decodedfields[i].setRawData('$'+fieldhex);
 		 		}
 		 		else {
 		 			   fields[i].setRawData(fieldascii); 
 		 			   decodedfields[i].setRawData(fieldascii);
 		 		}
 		 		// Kept so the tag decoder after the type branches knows how many bytes this
 		 		// element's data holds.
 		 		fieldlen = etam;
			  }
			  // The length prefix is two text characters in EBCDIC or ASCII and one byte in the
			  // BCD formats. For example, ASCII "12" means 12 data bytes, and a BCD N prefix whose
			  // digits read "19" means (19+1)/2 = 10 bytes.
			  if (fields[i].getIsoType().equals("LLVAR") )
			  {
			  	int etam = 0, llvartam=1;
			  	if (!inBounds(buffer,reclen,dp,(getFormat().equals("EBCDIC") || getFormat().equals("ASCII")) ? 2 : 1)) return null;
         		// elen is still 0 here, so this reads the first prefix byte at dp.
         		field[0] =buffer[dp+elen]; 
         		elen++;
         		if (getFormat().equals("EBCDIC") || getFormat().equals("ASCII")) {
         		   		field[1] =buffer[dp+elen]; llvartam=2;
         		   		elen++;
         		}
         		if (getFormat().equals("EBCDIC")) { 
         			String d1 = Util.singlebyte2hexa(field[0]); String d2 = Util.singlebyte2hexa(field[1]);
         			d=Util.ebcdichex2asc(d1+d2); etam = Integer.parseInt(d);
         		}
         		if (getFormat().equals("ASCII"))  {
         			d = new String(field,0,2); etam = Integer.parseInt(d);
         		}
         		// BCD N and Z prefixes count digits, so the byte count is half, rounded up; BCD-V
         		// reads the same digits through hex2dec instead of parseInt.
         		if ((fields[i].getFieldType().equals("N") || fields[i].getFieldType().equals("Z")) && getFormat().equals("BCD"))  {
         			d = Util.byteoff2hexan(field,0,1); etam = (Integer.parseInt(d)+1)/2; llvartam=1;
         		}
         		if ((fields[i].getFieldType().equals("N") || fields[i].getFieldType().equals("Z")) && getFormat().equals("BCD-V"))  {
         			d = Util.byteoff2hexan(field,0,1); etam = (Util.hex2dec(d)+1)/2; llvartam=1;
         		}
         		// BCD AN prefixes count bytes directly, so no halving is done.
         		if (fields[i].getFieldType().equals("AN") && getFormat().equals("BCD"))  {
         			d = Util.byteoff2hexan(field,0,1); etam = Integer.parseInt(d);
         		}
         		if (fields[i].getFieldType().equals("AN") && getFormat().equals("BCD-V"))  {
         			d = Util.byteoff2hexan(field,0,1); etam = Util.hex2dec(d);
         		}
         		// data in rest of field	    
         		if (!inBounds(buffer,reclen,dp+llvartam,etam)) return null;
         		field = Util.memncpy_offset(buffer,dp+llvartam,etam); elen=elen+etam;
         		fieldhex = Util.byte2hexan(field,etam);
         		fieldascii = Util.byte2hexan(field,etam);
			 	if (getFormat().equals("EBCDIC") && (!fields[i].getFieldType().equals("H")) ) fieldascii = Util.ebcdichex2asc(fieldhex);
			 	if (getFormat().equals("ASCII") ) fieldascii = new String(field,0,etam);
			 	// Only fieldhex changes for N here; N is stored from fieldascii, so this affects
			 	// only the debug output.
			 	if (fields[i].getFieldType().equals("N") && getFormat().equals("BCD"))   fieldhex = Util.hex2str(fieldhex);
			 	if (fields[i].getFieldType().equals("AN") && getFormat().equals("BCD")) fieldascii = Util.hex2str(fieldhex);
			 	if (fields[i].getFieldType().equals("N") && getFormat().equals("BCD-V"))  fieldhex = Util.hex2str(fieldhex);
			 	if (fields[i].getFieldType().equals("AN") && getFormat().equals("BCD-V")) fieldascii = Util.ebcdichex2asc(fieldhex);
			 	System.out.printf("[V%03d] [%s]",etam,Util.printable(fieldascii));
 		 		if (_debug) {
 		 		   Util.DumpHex(field,etam);
 		 		   System.out.printf("\n%d:HEXA[%s]",i,fieldhex);
 		 		}
 		 		if ( (Util.hasBinaryData(field,etam) && fields[i].getFieldType().equals("AN") && getFormat().equals("BCD") ) || 
		 			 (fields[i].getFieldType().equals("H") || fields[i].getFieldType().equals("Z"))	)   {
		 			fields[i].setRawData('$'+fieldhex);
		 		    decodedfields[i].setRawData('$'+fieldhex);
		 		}
		 		else {
		 			   fields[i].setRawData(fieldascii); 
		 			   decodedfields[i].setRawData(fieldascii);
		 		}
		 		// Tag decoding later uses the data length without the prefix.
		 		fieldlen = etam;
			  }
			  // The length prefix is three text characters in EBCDIC or ASCII and two bytes in the
			  // BCD formats. For example, a BCD N prefix whose digits read "0125" means (125+1)/2
			  // = 63 bytes.
			  if (fields[i].getIsoType().equals("LLLVAR"))
			  {
			  	// Starts at the 2-byte BCD prefix size and becomes 3 for the text formats.
			  	int etam=0, llvartam=2;
         		// 3 bytes em diante variavel e matriz em elen
         		if (!inBounds(buffer,reclen,dp,(getFormat().equals("EBCDIC") || getFormat().equals("ASCII")) ? 3 : 2)) return null;
         		field[0] =buffer[dp+elen]; 
         		elen++;
         		field[1] =buffer[dp+elen]; 
         		elen++;
         		if (getFormat().equals("EBCDIC") || getFormat().equals("ASCII")) {
		           		field[2] =buffer[dp+elen]; llvartam = 3;
		          		elen++;
		        }
          		if (getFormat().equals("EBCDIC")) {
          			String d1 = Util.singlebyte2hexa(field[0]); String d2 = Util.singlebyte2hexa(field[1]);
         			String d3 = Util.singlebyte2hexa(field[2]);d = Util.ebcdichex2asc(d1+d2+d3);etam = Integer.parseInt(d);
         		}
         		if (getFormat().equals("ASCII")) { 
         			d = new String(field,0,3); etam = Integer.parseInt(d);
         		}
  				if (fields[i].getFieldType().equals("N") && getFormat().equals("BCD"))   {
         			d = Util.byteoff2hexan(field,0,2); etam = (Integer.parseInt(d)+1)/2;
 		 		}
  				if (fields[i].getFieldType().equals("AN") && getFormat().equals("BCD"))   {
         			d = Util.byteoff2hexan(field,0,2); etam = Integer.parseInt(d);
 		 		}
  				if (fields[i].getFieldType().equals("N") && getFormat().equals("BCD-V"))   {
         			d = Util.byteoff2hexan(field,0,2); etam = (Util.hex2dec(d)+1)/2;
 		 		}
  				if (fields[i].getFieldType().equals("AN") && getFormat().equals("BCD-V"))   {
         			d = Util.byteoff2hexan(field,0,2); etam = Util.hex2dec(d);
 		 		}
          		// data in rest of field	    
         		if (!inBounds(buffer,reclen,dp+llvartam,etam)) return null;
         		field = Util.memncpy_offset(buffer,dp+llvartam,etam); elen+=etam;
         		fieldhex = Util.byte2hexan(field,etam);
         		fieldascii = Util.byte2hexan(field,etam);
			 	if (getFormat().equals("EBCDIC") && (!fields[i].getFieldType().equals("H")) ) fieldascii = Util.ebcdichex2asc(fieldhex);
			 	// In ASCII the text form here is rebuilt from the hex string through Util.hex2str.
			 	if (getFormat().equals("ASCII") ) fieldascii = Util.hex2str(fieldhex);
 		 		if (fields[i].getFieldType().equals("N") && getFormat().equals("BCD"))   fieldhex = Util.hex2str(fieldhex);
 		 		if (fields[i].getFieldType().equals("AN") && getFormat().equals("BCD")) fieldascii = Util.hex2str(fieldhex);
 		 		if (fields[i].getFieldType().equals("N") && getFormat().equals("BCD-V"))  fieldhex = Util.hex2str(fieldhex);
 		 		if (fields[i].getFieldType().equals("AN") && getFormat().equals("BCD-V")) fieldascii = Util.ebcdichex2asc(fieldhex);
			 	System.out.printf("[V%03d] [%s]",etam,Util.printable(fieldascii));
 		 		if (_debug)  {
 		 		  System.out.printf("[V%03d]",etam); Util.printable(field,etam); Util.DumpHex(field,etam);
  		 		  System.out.printf("\n%d:HEXA[%s]",i,fieldhex);
 		 		}
 		 		if ( (Util.hasBinaryData(field,etam) && fields[i].getFieldType().equals("AN") && getFormat().equals("BCD") ) || 
		 			 (fields[i].getFieldType().equals("H") || fields[i].getFieldType().equals("Z"))	)   {
		 			fields[i].setRawData('$'+fieldhex);
		 		    decodedfields[i].setRawData('$'+fieldhex);
		 		}
		 		else {
		 			   fields[i].setRawData(fieldascii); 
		 			   decodedfields[i].setRawData(fieldascii);
		 		}
				fieldlen = etam; 
			  }
			  // The length prefix is four text characters in EBCDIC or ASCII and two bytes in the
			  // BCD formats, e.g. ASCII "0300" means 300 data bytes.
			  if (fields[i].getIsoType().equals("LLLLVAR"))
			  {
				  	int etam=0, llvartam=2;
         		// 4 bytes em diante variavel e matriz em elen
         		if (!inBounds(buffer,reclen,dp,(getFormat().equals("EBCDIC") || getFormat().equals("ASCII")) ? 4 : 2)) return null;
         		// The first two prefix bytes are read in every format; the text formats read two
         		// more below.
         		field[0] =buffer[dp+elen]; 
         		elen++;
         		field[1] =buffer[dp+elen]; 
         		elen++;
         		if (getFormat().equals("EBCDIC") || getFormat().equals("ASCII")) {
		           		field[2] =buffer[dp+elen]; 
		           		elen++;
		           		field[3] =buffer[dp+elen]; 
		           		elen++;
		           		llvartam = 4;
		        }
          		if (getFormat().equals("EBCDIC")) { 
          			String d1 = Util.singlebyte2hexa(field[0]); String d2 = Util.singlebyte2hexa(field[1]);
         			String d3 = Util.singlebyte2hexa(field[2]);String d4 = Util.singlebyte2hexa(field[3]); 
         			d = Util.ebcdichex2asc(d1+d2+d3+d4); etam = Integer.parseInt(d);
         		}
         		if (getFormat().equals("ASCII")) { 
         			d = new String(field,0,4); etam = Integer.parseInt(d);
         		}
  				// The BCD length rules match the LLLVAR branch: N counts digits and is halved, AN
  				// counts bytes.
  				if (fields[i].getFieldType().equals("N") && getFormat().equals("BCD"))   {
         			d = Util.byteoff2hexan(field,0,2); etam = (Integer.parseInt(d)+1)/2;
 		 		}
  				if (fields[i].getFieldType().equals("AN") && getFormat().equals("BCD"))   {
         			d = Util.byteoff2hexan(field,0,2); etam = Integer.parseInt(d);
 		 		}
  				if (fields[i].getFieldType().equals("N") && getFormat().equals("BCD-V"))   {
         			d = Util.byteoff2hexan(field,0,2); etam = (Util.hex2dec(d)+1)/2;
 		 		}
  				if (fields[i].getFieldType().equals("AN") && getFormat().equals("BCD-V"))   {
         			d = Util.byteoff2hexan(field,0,2); etam = Util.hex2dec(d);
 		 		}
         		// data in rest of field	    
         		if (!inBounds(buffer,reclen,dp+llvartam,etam)) return null;
         		field = Util.memncpy_offset(buffer,dp+llvartam,etam); elen += etam;
         		fieldhex = Util.byte2hexan(field,etam);
         		fieldascii = Util.byte2hexan(field,etam);
			 	if (getFormat().equals("EBCDIC") && (!fields[i].getFieldType().equals("H")) ) fieldascii = Util.ebcdichex2asc(fieldhex);
			 	if (getFormat().equals("ASCII") ) fieldascii = Util.hex2str(fieldhex);
 		 		if (fields[i].getFieldType().equals("N") && getFormat().equals("BCD"))   fieldhex = Util.hex2str(fieldhex);
 		 		if (fields[i].getFieldType().equals("AN") && getFormat().equals("BCD")) fieldascii = Util.hex2str(fieldhex);
 		 		if (fields[i].getFieldType().equals("N") && getFormat().equals("BCD-V"))  fieldhex = Util.hex2str(fieldhex);
 		 		if (fields[i].getFieldType().equals("AN") && getFormat().equals("BCD-V")) fieldascii = Util.ebcdichex2asc(fieldhex);
			 	System.out.printf("[V%03d] [%s]",etam,Util.printable(fieldascii));			 	
 		 		if (_debug) {
 		 		   System.out.printf("[V%03d]",etam); Util.printable(field,etam); Util.DumpHex(field,etam);
	   		 	   System.out.printf("\n%d:HEXA[%s]",i,fieldhex);
 		 		}
 		 		if ( (Util.hasBinaryData(field,etam) && fields[i].getFieldType().equals("AN") && getFormat().equals("BCD") ) || 
		 			 (fields[i].getFieldType().equals("H") || fields[i].getFieldType().equals("Z"))	)   {
		 			fields[i].setRawData('$'+fieldhex);
		 		    decodedfields[i].setRawData('$'+fieldhex);
		 		}
		 		else {
		 			   fields[i].setRawData(fieldascii); 
		 			   decodedfields[i].setRawData(fieldascii);
		 		}
				fieldlen = etam;
			  }
			System.out.printf("\n");
			// TAGS Decoding - only for BCD Formats
			if (fields[i].tagged  && getFormat().equals("BCD") && fieldlen >0) 
			   decodetag(i,field,fieldlen);
		    // Moves past the whole element, prefix included. For example, an ASCII LLVAR with
		    // prefix "05" and 5 data bytes advances dp by 7.
		    dp = dp + elen;
		  }
		}
	  // Taken from the message just decoded; if element 39 was absent it holds the value left by
	  // the clearing at the start.
	  LastRespCode = decodedfields[39].getRawData();
	  // Returns the shared table; every early exit for short data returns null instead, leaving
	  // the elements decoded before that point in place.
	  return fields;
    }
    
    /**
     * Walks the element's data as a run of entries, each a one-byte tag ID, a length prefix chosen
     * by that tag's IsoType, and the value, and prints each entry. For element 48 the first byte
     * is skipped. A known entry advances offs by its prefix and value length plus the ID byte; an
     * unknown ID advances only by the ID byte. Any entry that would run past reclen stops the
     * walk.
     */
    public void decodetag(int de, byte[] buffer, int reclen)
    {
    	// offs is the position of the current tag ID, tagoffs holds that position for the copy,
    	// taglen is the value length, and taglentot is the value length plus its prefix.
    	int taglen=0,offs=0,tagoffs=0,taglentot=0;
        // Processes completes fields - body contains the field without the size
    	// TLV
    	if (de == 48) offs =1; // Pula primeiro byte
    	int tagid = buffer[0];
     	while (offs < reclen) 
     	  { 
     	    int tagix = -1;
     	    tagid = buffer[offs];
     	    // search for the TAG in the list - return the index
     	    tagid = tagid & 0xff;
            // Linear search over the tags configured for this element; the first matching ID wins.
            for (int ix=0;ix<fields[de].Tags();ix++) {
            	if (tagid == fields[de].tags[ix].gettagID())
            	{
            		tagix = ix;
            		break;
            	}
            }
            if (tagix >= 0)
            {
     	 		if (_debug)
     	 		  System.out.printf("  DE%02d.tag %02X - %s [%s:%s:%d] =>",de,
     	 				fields[de].tags[tagix].tagID,fields[de].tags[tagix].getName(),
     	 				fields[de].tags[tagix].getIsoType(),fields[de].tags[tagix].getFieldType(),fields[de].tags[tagix].getLen());
     	 		else
       	 		  System.out.printf("  DE%02d.tag %02X =>",de,fields[de].tags[tagix].tagID);
     	 		tagoffs = offs;
	     	 	if (fields[de].tags[tagix].IsoType.equals("F"))
	     	 	{
	     	 		// Fixed numeric tags in BCD are packed, so length 5 takes (5+1)/2 = 3 bytes.
	     	 		if (fields[de].tags[tagix].getFieldType().equals("N") && getFormat().equals("BCD"))
	     	 		  taglen = (fields[de].tags[tagix].getLen()+1)/2;
	     	 		else taglen =  fields[de].tags[tagix].getLen();
	     	 		taglentot = taglen;
	     	 	}
	     	 	// LLLVAR tags use a 2-byte length in BCD and 3 text digits in ASCII or EBCDIC.
	     	 	if (fields[de].tags[tagix].IsoType.equals("LLLVAR"))
	     	 	{
	     	 		if (!inBounds(buffer,reclen,offs+1,getFormat().equals("BCD") ? 2 : 3)) break;
	     	 		byte[] bcd;
	     	 		if (getFormat().equals("BCD"))
	     	 		{
	     	 			byte[] bcd2; 
	       	 			// For LLLVAR+ the 2-byte length includes itself: digits "0010" give taglen
	       	 			// 8 and taglentot 10.
	       	 			if (fields[de].tags[tagix].getFieldType().equals("N") && getFormat().equals("BCD") && fields[de].tags[tagix].getTLVType().equals("LLLVAR+") ){
	       	 				    bcd2 =  new byte[] {buffer[offs+1],buffer[offs+2] };
	    	     	   	 		taglen = (Integer.parseInt(Util.byteoff2hexan(bcd2,0,2))-2);
	    	     	   	 		taglentot = 2+taglen;
		     	 		} else {
		     	 				bcd2 =  new byte[] {buffer[offs+1],buffer[offs+2] };
	    	     	   	 		taglen = Integer.parseInt(Util.byteoff2hexan(bcd2,0,2));
	    	     	   	 		// TLV size do campo no total
	    	     	   	 		taglentot = 2+taglen;
		     	 		}
		     	 		if (_debug) { System.out.printf("Offset %d:%d = Tag Size =>",offs+1,offs+2); Util.DumpHex(bcd2,bcd2.length);}
	     	 		}
	     	 		// Three ASCII digits such as "012" give taglen 12 and taglentot 15.
	     	 		if (getFormat().equals("ASCII")) {
	     	     	  	bcd = new byte[] {buffer[offs+1],buffer[offs+2],buffer[offs+3] };
	     	     	  	if (_debug) { System.out.printf("Offset %d:%d:%d = Tag Size =>",offs+1,offs+2,offs+3); Util.DumpHex(bcd,bcd.length);} 
	     	     	  	String s = new String(bcd);
	     	     	  	taglen = Integer.parseInt(s); 
    	     	   	 	// TLV size do campo no total
	     	     	  	taglentot = 3+taglen;
	     	     	}
	     	     	if (getFormat().equals("EBCDIC")) {
	     	     	  	taglen=Integer.parseInt(Util.ebcdicToAscii(buffer[offs+1])+
	     	     	  			Util.ebcdicToAscii(buffer[offs+2])+Util.ebcdicToAscii(buffer[offs+3])); 
    	     	   	 	// TLV size do campo no total
	     	     	  	taglentot = 3+taglen;
	     	     	}
	     	 	}
	     	 	if (fields[de].tags[tagix].IsoType.equals("LLVAR"))
	     	 	{
	     	 		byte[] bcd;
	     	 		// Element 47 in BCD uses a 1-byte length for N tags and 2 bytes otherwise, and
	     	 		// taglentot adds the number of prefix bytes.
	     	 		if (getFormat().equals("BCD") && de == 47)
	     	 		{
	     	 			if (!inBounds(buffer,reclen,offs+1,fields[de].tags[tagix].getFieldType().equals("N") ? 1 : 2)) break;
	       	 			if (fields[de].tags[tagix].getFieldType().equals("N") && getFormat().equals("BCD"))  
	     	     	   	 		bcd = new byte[] {buffer[offs+1] };
	       	 			else bcd = new byte[] {buffer[offs+1],buffer[offs+2] };
	     	 			if (_debug) { System.out.printf("Offset %d:%d = Tag Size =>",offs+1,offs+2); Util.DumpHex(bcd,bcd.length);}
	     	     	   	taglen = Integer.parseInt(Util.byteoff2hexan(bcd,0,bcd.length)); 
	     	     	   	// TLV size do campo no total
	     	     	   	taglentot = bcd.length+taglen;
	     	 		}
	     	 		// ASCII tags and BCD tags of element 48 choose their length form from the
	     	 		// field type and TLV type below.
	     	 		if (getFormat().equals("ASCII") || (getFormat().equals("BCD") && de == 48))  {
	     	     		byte[] bcd2; 
	       	 			// AN tags with TLV type AN carry two text digits, e.g. "07" gives taglen 7
	       	 			// and taglentot 9.
	       	 			if (fields[de].tags[tagix].getFieldType().equals("AN") && getFormat().equals("BCD") && fields[de].tags[tagix].getTLVType().equals("AN") ){
	       	 				    if (!inBounds(buffer,reclen,offs+1,2)) break;
	       	 				    bcd2 =  new byte[] {buffer[offs+1],buffer[offs+2] };
	     			    		String d = new String(bcd2);
	    	     	   	 		taglen = Integer.parseInt(d);
	    	     	   	 		taglentot = 2+taglen;
	       	 			}
	       	 			else if (fields[de].tags[tagix].getFieldType().equals("N") && getFormat().equals("BCD") && fields[de].tags[tagix].getTLVType().equals("LLVAR+") ){
	       	 				    if (!inBounds(buffer,reclen,offs+1,2)) break;
	       	 				    bcd2 =  new byte[] {buffer[offs+1],buffer[offs+2] };
	    	     	   	 		// The one length byte counts itself: 0x04 is a 3-byte value, 4 in all.
	    	     	   	 		taglen = Integer.parseInt(Util.byteoff2hexan(bcd2,0,1))-1;
	    	     	   	 		taglentot = 1+taglen;
	     	 			} else {
	     	 				if (!inBounds(buffer,reclen,offs+1,1)) break;
	     	 				bcd2 =  new byte[] {buffer[offs+1] };
	     	     	   	 	taglen = Integer.parseInt(Util.byteoff2hexan(bcd2,0,1));
	     	     	   	 	taglentot = 1+taglen;
	     	 			}
	       	 			if (_debug) { System.out.printf("Offset %d:%d = Tag Size =>",offs+1,offs+2); Util.DumpHex(bcd2,bcd2.length);}
	       	 		}
	     	     	// EBCDIC tags carry two EBCDIC digits, converted to ASCII before parsing.
	     	     	if (getFormat().equals("EBCDIC")) {
	      	     	  	if (!inBounds(buffer,reclen,offs+1,2)) break;
	      	     	  	taglen=Integer.parseInt(Util.ebcdicToAscii(buffer[offs+1])+Util.ebcdicToAscii(buffer[offs+2])); 
	    	     	   	// TLV size do campo no total
	    	     	   	taglentot = 2+taglen;
	     	     	}
	     	 	}
	  	 		if (_debug) System.out.printf("tag Offset[%d]\n",offs);
	  	 		// The prefix and value start one byte after the tag ID, so both must fit in the
	  	 		// element's data.
	  	 		if (!inBounds(buffer,reclen,tagoffs+1,taglentot)) break;
	     	    // Moves past the prefix and value; the ID byte is added after the branch, so a
	     	    // 3-byte fixed tag at offs 0 brings the next ID to offs 4.
	     	    offs = offs + taglentot; 
	    	    // The copy includes the length prefix as well as the value, since it spans
	    	    // taglentot bytes from just after the ID.
	    	    byte[] newbuffer = Util.memncpy_offset(buffer,tagoffs+1,taglentot); 
	      	    // Print the tag data in ascii
	    	    Util.printable(newbuffer,taglentot);
	    	    // Dump > 0 Size
	    	    if (taglentot >0) Util.DumpHex(newbuffer,taglentot);
	    	    System.out.printf("\n");
            }
            else
	 	 		System.out.printf("DE%02d.tag %02X => Not Configured [%d]\n",de,tagid,offs);
            // avanca o byte do ID da TAG
            offs++;
     	  }
    }
    
 }
