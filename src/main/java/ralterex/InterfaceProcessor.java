/*
 * Builds one ISO 8583 request from a line-oriented script and turns it into a hex string for
 * sending. The script constructor resets the static field table and bitmap. It then fills fields,
 * variables, queued position commands, the TPDU and the send mode for the requested message.
 * getBuffer and encryptPOSIP read that same static state and add TPDU, message ID, bitmap and a
 * length header in front of the field data. All of this state is static, so each constructor call
 * overwrites the previous message, except the variable list, which stays until ClearVariables.
 */
package ralterex;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

public class InterfaceProcessor {

	private static InterfaceProcessor instance = null;

	private static String ID;
	private static final IsoField isofields[] = ISO8583.getInstance().getFields();
	private static InterfacePreProcessor intPreProc=InterfacePreProcessor.getInstance();

	/**
	 * Field presence flags indexed by field number. Index 0 is unused and index 1 marks the
	 * secondary bitmap, which any field from 65 to 128 turns on.
	 */
	private static char bitmap[] = new char[129];
	private static String zeros16 = "0000000000000000";
	private static String TPDU = "";
	private static boolean _debug = false;
	private static long delay = 0;
	/**
	 * Parsed values for field numbers 0 to 128, rebuilt on every script constructor call.
	 */
	private static MessageField [] fields ;
	private static boolean isSendReceive = false;
	private static int RawDataLen = 0;
	private static String  RawData ="";
	/**
	 * DELAY and '!' lines of the chosen message, kept in script order for the caller to carry out.
	 */
	private static ArrayList<String> PosCommand = new ArrayList<String>();
	/**
	 * Script variables as "KEY=value" strings with uppercase keys; a replaced key moves to the end
	 * of the list.
	 */
	private static ArrayList<String> Variables = new ArrayList<String>();

	/**
	 * Lazily creates one instance through the empty constructor, which parses no script; the check
	 * is not synchronized.
	 */
	public static InterfaceProcessor getInstance() {
		if (instance == null) {
			instance = new InterfaceProcessor();
		}
		return instance;
	}

	protected InterfaceProcessor(){}

	/**
	 * Builds one message from the script file larq. Only lines from the ID/INITMSG line that names
	 * msg at line number msgline onward are applied to the message. TPDU and SETKSNMSG lines act
	 * wherever they appear; a RAWDATA line counts only for the message at its own line.
	 */
	public InterfaceProcessor(String larq, String msg, int msgline, String ip, int port, boolean debug_mode) throws InterruptedException, IOException, NoSuchFieldException {
		// True while reading lines that belong to the chosen message; field and command lines
		// count only then.
		boolean found_message = false;
		String Parameters;

		int ix = 0;
		String CurLine = "";
		int currentLine = 0;
		String Data = "";

		//init for each new messae
		fields = new MessageField[129];
		// All 129 slots are replaced so that no field from a previous message stays set.
		for ( ix=0;ix<=128;ix++ ) {
			bitmap[ix] = '0';
			fields[ix] = new MessageField(ix);
		}

		AddVariable("_IP",ip);
		AddVariable("_PORT",Integer.toString(port));
		// _SCRIPT keeps the path exactly as given, while the other built-in variables go through
		// AddVariable's value expansion.
		AddRawVariable("_SCRIPT",larq);

		//we add the PID automatically so it can be used by the script as a random value anytime - Ex: %_PID
		try {
			AddVariable("_PID",Util.getPID());
		} catch (Exception e) {
			System.out.println("WARNING : Cant get PID()");
		}

		// Send-and-receive is the default; a SENDNOWAIT line in the message turns it off.
		isSendReceive = true;
		RawData = "";
		RawDataLen = 0;
		PosCommand.clear();
		TPDU = "";

		_debug = debug_mode;

		// try-with-resources closes the reader both at end of file and on the break statements.
		try (BufferedReader in = new BufferedReader (new FileReader(larq))) {

			CurLine = in.readLine();
			if ( CurLine != null ) {
				CurLine = CurLine.trim();
			}

			while ( CurLine != null ) {
				currentLine++;
				// Spaces or tabs before the keyword are dropped, as on the first line.
				CurLine = Util.ltrim(CurLine);

				if ( _debug ) {
					System.out.printf("Line %d => %s\n", currentLine, CurLine);
				}
				if ( CurLine.length() > 0 ) {
					if (!(CurLine.charAt(0) == '#')) {
						// Splitting on a single space yields empty tokens for repeated spaces.
						// Parameters is cut from the raw line after the keyword and one space,
						// then left-trimmed: "TPDU $6000000000" gives "$6000000000".
						String conjunto[] = CurLine.split(" ");
						Parameters = "";

						if ( conjunto.length > 1 ) {
							Parameters = Util.ltrim(CurLine.substring((conjunto[0] + " ").length()));
							if ( _debug ) {
								System.out.printf("Parameters [%s]\n",Parameters);
							}
						}

						// SETKSNMSG takes effect here even outside the chosen message.
						if ( conjunto[0].toUpperCase().equals("SETKSNMSG")) {
							ISO8583.getInstance().setKSNMSG(conjunto[1]);
						}

						if ( (conjunto[0].toUpperCase().equals("RAWDATA") || conjunto[0].toUpperCase().equals("RAW")) && msgline == currentLine ) {
							// The hex after '$' is stored and RawDataLen is its byte count;
							// "$0800A0" gives 3.
							if ( Parameters.charAt(0) == '$' ) {
								RawData = Parameters.substring(1);
								RawDataLen = RawData.length() / 2;
							} else {
								System.out.println("Missing '$' for RAWDATA/RAW command");
							}
							// A RAWDATA/RAW line is a message of its own, so nothing after it is
							// parsed for it. getBuffer then sends RawData as given.
							break;
						} else if ( conjunto[0].toUpperCase().equals("RAWDATA") || conjunto[0].toUpperCase().equals("RAW")) {
							// The RAWDATA/RAW line of another message ends this message's lines, as
							// a later ID/INITMSG line does, and reading goes on.
							found_message = false;
						}

						// A message starts only at an ID/INITMSG line with the requested name on
						// exactly line msgline. The same name on another line does not start it,
						// and any other ID line stops collection.
						if ( conjunto[0].toUpperCase().equals("ID") || conjunto[0].toUpperCase().equals("INITMSG") ) {
							if ( conjunto[1].equals(msg) && msgline == currentLine) {
								found_message = true;
							} else {
								found_message = false;
							}
						}

						// TPDU lines set the outgoing TPDU and its byte length for every message,
						// inside the chosen one or not; "$6000010000" has 10 hex digits, so its
						// length is 5.
						if ( conjunto[0].toUpperCase().equals("TPDU") ){
							if ( Parameters.charAt(0) == '$' ) { //setup fixo do tpdu na variavel TPDU
								TPDU = Parameters.substring(1);
								ISO8583.setTPDULen(TPDU.length()/2);
							} else {
								System.out.println("Missing '$' for TPDU command. TPDU Ignored");
							}
						} //if TPDU

						// found_message only becomes true at msgline, so the line-number test
						// holds for every later line.
						if ( found_message && currentLine >= msgline ) {
							if ( conjunto[0].toUpperCase().equals("ID") || conjunto[0].toUpperCase().equals("INITMSG") ) {
								// ID holds the message type text that getBuffer places before the
								// bitmap.
								ID = conjunto[1];
								if ( !conjunto[1].equals(msg)) { //se comeu todo mgs que se destinava, entao break
									break;
								} else {
									AddVariable("_ID",ID);
								}
							} else {
								if ( conjunto[0].toUpperCase().equals("SETKSNMSG")) {
									ISO8583.getInstance().setKSNMSG(conjunto[1]);
								} else {
									if ( conjunto[0].toUpperCase().equals("DELAY") ) {
										PosCommand.add(CurLine);
									} else {
										if ( conjunto[0].toUpperCase().equals("TPDU") ){ //setup fixo do tpdu na variavel TPDU
											if ( Parameters.charAt(0) == '$' ) {
												TPDU = Parameters.substring(1);
												ISO8583.setTPDULen(TPDU.length()/2);
											} else {
												System.out.println("WARNING: Missing '$' for TPDU command. TPDU Ignored");
											}
										} else {
											// A keyword starting with '%' defines a variable:
											// "%AMOUNT 100" stores AMOUNT with value 100 after
											// expansion.
											if ( conjunto[0].charAt(0) == '%' ) {
												AddVariable(conjunto[0].substring(1),Parameters);
											} else {
												if ( conjunto[0].toUpperCase().equals("PRINT") || conjunto[0].toUpperCase().equals("ECHO") ) {
													// The argument must be a field number from 0 to 128,
													// or parseInt or the array lookup throws.
													int fieldid = Integer.parseInt(conjunto[1]);
													System.out.println("DE"+conjunto[1]+"["+fields[fieldid].getRawData()+"]");
												} else {
													// Lines starting with '!' are queued whole for the
													// caller and are not parsed here.
													if ( CurLine.charAt(0) == '!' ) {
														PosCommand.add(CurLine);
													} else {
														if ( conjunto[0].toUpperCase().equals("SENDNOWAIT"))  {
															isSendReceive = false;
														} else {
															if ( conjunto[0].toUpperCase().equals("SENDRECEIVE") || conjunto[0].toUpperCase().equals("SENDMSG") || conjunto[0].toUpperCase().equals("SEND")) {
																isSendReceive=true;
															} else {
																if ( conjunto[0].toUpperCase().equals("SETKSI")){
																	// parseInt limits the KSI to the int range before it
																	// widens to long.
																	long ksi = Integer.parseInt(conjunto[1]);
																	ISO8583.getInstance().setCurrentKSI(ksi);
																} else {
																	if ( conjunto[0].toUpperCase().equals("SETKSNMSG")) {
																		ISO8583.getInstance().setKSNMSG(conjunto[1]);
																	} else { //this is the point where we really create the fields in memory
																		// Any other keyword is a field line: "11 000123"
																		// sets field 11, and "55.9F 0102" sets tag 0x9F
																		// (159) inside field 55. A non-numeric keyword makes
																		// parseInt throw NumberFormatException, which the
																		// IOException handler does not catch.
																		int tagid = -1;
																		if ( conjunto[0].contains(".") ) {
																			String tagged[] = conjunto[0].split("\\.");
																			// Only a field number of two or three digits,
																			// followed by a single tag part, is read as tagged.
																			if ( tagged[0].length()==3 || tagged[0].length()==2 ) {
																				if ( tagged.length==2 ) {
																					ix=Integer.parseInt(tagged[0]);
																					tagid = Util.hex2dec(tagged[1]);
																					if ( _debug ) {
																						System.out.printf("=> DE%d.tag %02x =>",ix,tagid);
																					}
																				}
																			}
																		} else {
																			ix=Integer.parseInt(conjunto[0]);
																			if ( _debug ) {
																				System.out.printf("=> DE%d =>",ix);
																			}
																		}
																		if ( conjunto.length > 1 ) {
																			// The value is everything after the first space, so
																			// inner spaces are kept and any extra leading spaces
																			// become part of the value.
																			Data=CurLine.substring(CurLine.indexOf(" ")+1);
																		} else {
																			// Only the field number: no value follows it.
																			Data=CurLine.substring(conjunto[0].length()).trim();
																			if ( Data.length()==0 ) {
																				Data="0";
																			}
																		}
																		// Fields 11 and 4 are also published as the
																		// variables _STAN and _VALOR.
																		if ( tagid==-1 ) { //normal field
																			fields[ix] = new MessageField(ix,Data,true);
																			if ( ix==11 ) {
																				AddVariable("_STAN",fields[ix].getRawData());
																			}
																			if ( ix==4 ) {
																				AddVariable("_VALOR",fields[ix].getRawData());
																			}
																		}
																		if ( tagid>=0 ) { //tagged field
																			// Tag 0 starts the field afresh, and other tags
																			// append to its current data, so a tagged field is
																			// built by successive lines in script order.
																			if ( tagid==0 ) {
																				fields[ix] = new MessageField(ix,"",true);
																			}
																			fields[ix].addDataField(ix, tagid, fields[ix].getRawData(), Data, true);
																		}
																		if ( _debug ) {
																			System.out.printf(" %s\n", fields[ix].getRawData());
																		}
																		// Bit 1 flags the secondary bitmap, which is needed
																		// whenever a field above 64 is present.
																		bitmap[ix]='1';
																		if ( ix > 64 ) {
																			bitmap[1]='1';
																		}
																	}
																}
															} //if sendRECEIVE
														} //if sendnowait
													} //if Position Command
												} //if ECHO
											} //if variable
										}
									}
								}
							}
						} //if resto
					} //if #	
				}

				CurLine = in.readLine();
			}
		} catch (IOException exc) {
			// Any read failure, including a missing file, ends the whole process with status 1.
			System.out.println("Read Error file -> "+larq);
			System.out.println(exc.getMessage());
			System.exit(1);
		}
	}


	public void ClearVariables() {
		if ( _debug ) {
			System.out.println("Clearing old Variables for new messages");
		}
		// Variables outlive each message, so this is the only way to start a run without the
		// earlier ones.
		Variables.clear();
	}

	/**
	 * Stores the value as given, without the expansion that AddVariable applies; an existing key
	 * is removed and re-added at the end.
	 */
	public void AddRawVariable(String key, String Value) throws IOException, InterruptedException {
		key = key.toUpperCase();

		if (FindVariable(key)==false) {
			if ( _debug ) {
				System.out.printf("Setting Var [%s]=>[%s]\n",key,Value);
			}
			Variables.add(key+"="+Value);
		} else {
			Variables.remove(GetIndexVariable(key));
			Variables.add(key+"="+Value);
		}

	}

	public void AddVariable(String key, String ldata) throws IOException, InterruptedException {
		key = key.toUpperCase();

		// The stored text is the expanded result of GenerateDataFull, not the script text.
		String newData = jposFunc.GenerateDataFull(ldata);

		if (FindVariable(key)==false) {
			if ( _debug ) {
				System.out.printf("Setting Var [%s]=>[%s]\n",key,newData);
			}
			Variables.add(key+"="+newData);
		} else {
			Variables.remove(GetIndexVariable(key));
			Variables.add(key+"="+newData);
		}

	}

	public void AddVariable(String key, int Value) throws IOException, InterruptedException {
		AddVariable(key,Value+"");
	}

	public void AddVariable(String key, long Value) throws IOException, InterruptedException {
		AddVariable(key,Value+"");
	}

	/**
	 * Matches on the text before the first '=' of each entry; both sides are uppercase, so the
	 * lookup ignores case.
	 */
	public boolean FindVariable(String key) {
		key = key.toUpperCase();
		for (int iVariables=0;iVariables<Variables.size();iVariables++) {
			String Variable[] = Variables.get(iVariables).split("=");
			if (key.equals(Variable[0])) {
				if ( _debug ) {
					System.out.printf("Var [%s] found\n",key);
				}
				return true;
			}
		}
		if ( _debug ) {
			System.out.printf("Var [%s] NOT found\n",key);
		}
		return false;
	}

	/**
	 * Returns everything after the first '=', so a value may itself contain '='. An unknown key
	 * gives the empty string, not null.
	 */
	public String GetVariable(String key) {
		key = key.toUpperCase();
		String value="";
		for (int iVariables=0;iVariables<Variables.size();iVariables++) {
			String Variable[] = Variables.get(iVariables).split("=");
			value = Variables.get(iVariables);
			int posicao = value.indexOf("=")+1;
			value = value.substring(posicao);

			if (key.equals(Variable[0])) {
				if ( _debug ) {
					System.out.printf("Getting Var [%s]=[%s]\n",key,value);
				}
				return value;
			}
		}
		if ( _debug ) {
			System.out.printf("Var [%s] is NULL\n",key);
		}
		return "";
	}

	/**
	 * Returns 0 when the key is missing, the same result as a match at the first entry, so callers
	 * check FindVariable first, as the Add methods do.
	 */
	public int GetIndexVariable(String key) {
		key = key.toUpperCase();
		for (int iVariables=0;iVariables<Variables.size();iVariables++) {
			String Variable[] = Variables.get(iVariables).split("=");
			if (key.equals(Variable[0])) {
				return iVariables;
			}
		}
		return 0;
	}

	public static void PrintAllVariables() {
		for (int iVariables=0;iVariables<Variables.size();iVariables++) {
			// limit keeps an empty value as its own element
			String Variable[] = Variables.get(iVariables).split("=", 2);
			System.out.println(Variable[0]+'='+Variable[1]);
		}
	}

	/**
	 * Returns the live list, so changes by the caller alter the stored variables.
	 */
	public static ArrayList<String> GetAllVariables() {
		return Variables;
	}

	/**
	 * Sets the field data and, for fields above 64, the secondary-bitmap flag.
	 */
	public void setData(int ID, String data) {
		fields[ID].setRawData(data);		
		if ( ID > 64 ) {
			bitmap[1]='1';	
		}
	}


	public static boolean isSendReceive() {
		return isSendReceive;
	}

	public static ArrayList<String> getPosCommand() {
		return PosCommand;
	}

	public static void addPosCommand(String Commandline) {
		PosCommand.add(Commandline);
	}

	public static String getRawData(int ID) {
		return fields[ID].getRawData();
	}

	/**
	 * Reads flags 1 to 128 four at a time as a binary number (0111 is 7) and turns each into hex
	 * with Util.dec2hex. The substring(16,32) check treats the result as 32 digits and drops the
	 * second half when no field from 65 to 128 is set, so fields 2 to 4 alone yield 16 digits.
	 */
	public static String getBitmap() {
		String lbitmap = "";
		String lnible = "";
		for (int ix=1; ix<=128; ix++) {
			lnible = lnible + bitmap[ix];
			if ( ix%4==0 ) {
				lbitmap = lbitmap + Util.dec2hex(Integer.parseInt(lnible,2));
				lnible = "";
			}
		}
		if ( lbitmap.substring(16,32).equals(zeros16) ) {
			lbitmap = lbitmap.substring(0,16);
		}
		return lbitmap;
	}

	public static String getID() {
		return ID;
	}

	public static byte[] encryptPOSIP(byte[] isomsg, int msglen) throws IOException {
		byte[] padded = {0,0,0,0,0,0,0,0};
		String ksndata = ISO8583.getInstance().getKeyKSNMSGStr();
		int padlen=0;
		// Pads to a multiple of 8 bytes: 21 bytes gives padlen 3 and 24 bytes, while an exact
		// multiple adds nothing.
		if ( msglen % 8 != 0 ) {
			padlen = 8 - (msglen % 8);
		}
		byte[] msgpadded = Util.add_bytes(isomsg, padded, padlen);
		System.out.printf("Pre encrypt [%d + %d => %d] bytes\n",isomsg.length,padlen,msgpadded.length);
		Util.Dump2(msgpadded, msgpadded.length);
		String output = jposFunc.doDataDukpt(Util.toHex(msgpadded), ksndata, ISO8583.getInstance().getKeyBDKMSGStr());
		// The TPDU and the KSN stay in clear ahead of the encrypted data.
		output = TPDU() + ksndata + output;
		//correcao para len em decimal com BCD quando ele é BINARIO
		String tam = Util.StrZero(0,ISO8583.getHeaderLen());
		if ( ISO8583.getHeaderFMT().equals("BIN") && ISO8583.getHeaderLen()==2 ) {
			int btam = output.length()/2;
			tam = Integer.toHexString(btam);
			tam = Util.creplicate("0", 4 - tam.length()) + tam;
		}
		output = tam + output;
		return Dukpt.toByteArray(output);
	}

	public static String getBuffer() {
		String buffer = "";
		String tam = "";

		// Data from a RAWDATA line is returned as it stands, with no TPDU, ID, bitmap or length
		// header.
		if ( RawData.length() > 0 ) {
			return RawData;
		}

		// Field 1 is skipped because getBitmap already carries the secondary bitmap.
		for (int ix=2; ix<=128; ix++) {
			if ( isInit(ix) ) {
				buffer = buffer + jposFunc.getFieldBuffer(ix, isofields, fields[ix].getRawData());
				if ( _debug ) {
					System.out.printf("%d => Partial Buffer [%s]\n",ix,buffer);
				}
			}
		}

		if ( ISO8583.getFormat().equals("EBCDIC") && ISO8583.getBitMapFMT().equals("RAW") ) {
			buffer = TPDU() + Util.asc2ebcdichex(ID) + getBitmap() + buffer;
		}

		if ( ISO8583.getFormat().equals("BCD-V") && ISO8583.getBitMapFMT().equals("RAW") ) {
			buffer = TPDU() + ID + getBitmap() + buffer;
		}

		if ( ISO8583.getFormat().equals("EBCDIC") && ISO8583.getBitMapFMT().equals("EBCDIC") ) {
			buffer = TPDU() + Util.asc2ebcdichex(ID + getBitmap()) + buffer;
		}

		// Unencrypted BCD uses this layout whatever the bitmap format is.
		if ( ISO8583.getFormat().equals("BCD") && ISO8583.getInstance().IsRequestEncrypted()==false ) {
			buffer = TPDU() + ID + getBitmap() + buffer;
		}

		// Encrypted BCD returns without TPDU or length prefix, because encryptPOSIP adds both
		// after encryption.
		if ( ISO8583.getFormat().equals("BCD") && ISO8583.getInstance().IsRequestEncrypted() ) { //monta msg encriptada
			buffer = ID + getBitmap() + buffer;
			return buffer;
		}

		// In ASCII with a raw bitmap, the field data is ASCII text and is hex-encoded here
		// together with the ID, while the bitmap is already hex.
		if ( ISO8583.getFormat().equals("ASCII") && ISO8583.getBitMapFMT().equals("RAW") ) {			
			buffer = TPDU() + Util.asc2hex(ID) + getBitmap() + Util.asc2hex(buffer);
		}

		if ( ISO8583.getFormat().equals("ASCII") && ISO8583.getBitMapFMT().equals("ASCII") ) {
			buffer = TPDU() + Util.asc2hex(ID + getBitmap()) + buffer;
		}

		// The buffer is hex, so half its length is the byte count. For 100 hex characters (50
		// bytes) the prefix is "0032" for a 2-byte BIN header, "00320000" for a 4-byte BIN header,
		// and the text "0050" hex-encoded for a 4-byte ASCII header.
		tam = Util.StrZero(0,ISO8583.getHeaderLen());
		if ( ISO8583.getHeaderFMT().equals("BIN") && ISO8583.getHeaderLen()==2 ) {
			int btam = buffer.length()/2;
			tam = Integer.toHexString(btam);
			tam = Util.creplicate("0", 4 - tam.length()) + tam;
		}

		if ( ISO8583.getHeaderFMT().equals("BIN") && ISO8583.getHeaderLen()==4 ) {
			int btam = buffer.length()/2;
			tam = Integer.toHexString(btam);
			tam = Util.creplicate("0", 4 - tam.length()) + tam + "0000"; //length in the first 2 bytes, followed by 2 zero bytes
		}

		// BIN+ also counts the header's own length: 50 data bytes with a 2-byte header give
		// "0034".
		if ( ISO8583.getHeaderFMT().equals("BIN+")) {
			int btam = buffer.length()/2;
			tam = Integer.toHexString(btam + ISO8583.getHeaderLen());
			tam = Util.creplicate("0", 4 - tam.length()) + tam;
		}

		if ( ISO8583.getHeaderFMT().equals("EBCDIC") && ISO8583.getHeaderLen() == 4 ) {
			int btam = buffer.length()/2;
			tam = Util.StrZero(btam, 4);
			tam = Util.asc2ebcdichex(tam);
		}

		if ( ISO8583.getHeaderFMT().equals("ASCII") && ISO8583.getHeaderLen()==4 ) {
			int btam = buffer.length()/2;
			tam = Util.StrZero(btam, 4);
			tam = Util.asc2hex(tam);
		}

		return tam + buffer;
	}


	public static boolean isInit(int ID) {
		return fields[ID].isInit();
	}

	public static boolean isFunction(int ID) {
		return fields[ID].isFunction();
	}

	public static String getfunction(int ID) {	
		return fields[ID].getfunction();
	}

	public static String getTPDU() {
		return TPDU;
	}

	private static String TPDU() {
		// Uses the script's TPDU, or the TPDU of the incoming message when the script set none.
		String ltpdu = TPDU;

		if ( ISO8583.hasTPDU() && ISO8583.getTPDUIn().length() > 0 ) {
			if ( ltpdu.length()==0 ) { //se tem TPDU de saida, deixa-o. Se não pega o de entrada usa ele no msg de saida, não faz sentido estatão modificá-lo
				ltpdu = ISO8583.getTPDUIn();
			}
		}


		// For every format except BCD, the TPDU is fitted to getTPDULenR bytes, zero-padded on the
		// right or cut: a length of 5 turns "6000" into "6000000000".
		if ( ISO8583.hasTPDU() && !ISO8583.getFormat().equals("BCD")) {
			if ( ISO8583.getTPDULenR() * 2 > ltpdu.length() ) {
				ltpdu = ltpdu + Util.creplicate("0", (ISO8583.getTPDULenR() *2) -  ltpdu.length());
			} else {
				if ( ISO8583.getTPDULenR() * 2 < ltpdu.length() ) {
					ltpdu = ltpdu.substring(0, ISO8583.getTPDULenR() *2);
				}
			}
		}

		// No TPDU is sent when ISO8583.hasTPDU is false, even if the script set one.
		if ( ISO8583.hasTPDU() ) {
			return ltpdu;
		} else {
			return "";
		}
	}

	/**
	 * Prints the message type, the list of set fields, and each field's data plus the source
	 * expression for fields built from a function. The hex bitmap appears only in debug mode.
	 */
	public void PrintGeneratedMessage() {
		System.out.print("\nMessage Type : "+getID()+"\n\tBITMAP");
		if ( _debug ) {
			System.out.print(" ["+getBitmap()+"]");
		}
		System.out.print(" [");
		int ix;
		for (ix=1; ix<=128; ix++) {
			if ( isInit(ix) ) {
				System.out.print(" "+ix);
			}
		}
		System.out.print("]");
		for (ix=1;ix<=128;ix++) {
			if ( isInit(ix) ) {
				System.out.print("\n\tDE["+Util.StrZero(ix,3)+"] ");
				System.out.print("["+getRawData(ix)+"] ");
				if ( isFunction(ix) ) {
					System.out.print("// "+getfunction(ix));
				}
			}
		}
		System.out.println();
	}


}
