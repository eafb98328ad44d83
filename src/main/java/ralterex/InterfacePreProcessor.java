/*
 * Pre-scans a script file to list its messages and keeps a table of message sets in one shared
 * instance. LoadMessages resets all state, then records, for each trimmed line that is not a
 * comment, the token after an ID or INITMSG keyword, or "0000" for a RAWDATA or RAW line, together
 * with its 1-based line number. newMessageSet fills pre-built slots in order, lookups scan only
 * the filled slots for the first matching message type, and the first/next/last methods move a
 * shared fetch cursor.
 */
package ralterex;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public class InterfacePreProcessor {
	private static InterfacePreProcessor instance=null;
	/**
	 * Parallel arrays in which entry i holds a message token and the script line it came from,
	 * with room for 100 entries.
	 */
	private String []Messages=new String[100];
	private int []MessagesLines=new int[100];
	private MessageSet fieldset[] =new MessageSet[100];
	private static int iIndex=0,MessageSetIndex=0,MessageSetFetchIndex=0;
	private static boolean _debug=false;
	
	/* est maneira eh que retorna uma instancia dela mesma, nao permitindo a 
	 * instanciacao direta por parte do objeto cliente */	

	protected InterfacePreProcessor() {
		// Exists only to defeat instantiation.
		ClearFields();
	}

	public static InterfacePreProcessor getInstance() {
		if(instance == null) {
			instance = new InterfacePreProcessor();
	   	}
		return instance;
	}
	
	/**
	 * Replaces the table with 100 new MessageSet objects, so sets returned earlier no longer
	 * belong to it, and blanks the message list and all three counters.
	 */
	public void ClearFields(){
		fieldset=new MessageSet[100];
		for (int ix=0;ix<fieldset.length;ix++){
			fieldset[ix]=new MessageSet();
		}
		for (int ix=0;ix<Messages.length;ix++){
			Messages[ix]="";
			MessagesLines[ix]=0;
		}
		iIndex=0;
		MessageSetIndex=0;
		MessageSetFetchIndex=0;		
	}
	public String[] getMessages(){
		return Messages;
	}
	public int[] getMessagesLines(){
		return MessagesLines;
	}

	/**
	 * Returns null when field 0 is empty or the table is full; the +1 test rejects once 99 sets
	 * are stored, so slot 99 is never filled.
	 */
	public MessageSet newMessageSet(MessageField mf[]){
		if(mf[0].getRawData().equals(""))
			return null;
		if (MessageSetIndex+1>=fieldset.length)
			return null;
		if (_debug==true){
			for(int ix=1;ix<mf.length;ix++){
				if (mf[ix].isInit())
					System.out.printf("PreProcessor %s.%03d=[%s]\n",mf[0].getRawData(),ix,mf[ix].getRawData());
			}
		}	
		fieldset[MessageSetIndex].setFields(mf);
		MessageSetIndex++;
		return fieldset[MessageSetIndex-1];
	}
	
	 /**
	  * Reads the type by parsing field 0 as an int, so a non-numeric field 0 throws
	  * NumberFormatException.
	  */
	 public String getMessageSetFieldRawDataByID(int msgtype,int ID){
			for (int ix=0;ix<MessageSetIndex;ix++){
				if(Integer.parseInt(fieldset[ix].fields[0].getRawData())==msgtype)
					return fieldset[ix].fields[ID].getRawData();
			}
			return null;
		 }
	 /**
	  * Same scan as above, but compares getMessageID instead of parsing field 0.
	  */
	 public MessageField getMessageSetFieldByID(int msgtype,int ID){
		 for (int ix=0;ix<MessageSetIndex;ix++){
			 if(fieldset[ix].getMessageID()==msgtype)
				 return fieldset[ix].fields[ID];
		 }
		return null;
	 }

	 public MessageSet getMessageSetByMsgType(int msgtype){
		 for (int ix=0;ix<MessageSetIndex;ix++){
			 if(fieldset[ix].getMessageID()==msgtype)
				 return fieldset[ix];
		 }
		return null;

	 }
	 public MessageSet getFirstMessageSet(){
		MessageSetFetchIndex=0;		 
		return 	fieldset[MessageSetFetchIndex];	
	 }
	 /**
	  * Moves the cursor without checking MessageSetIndex, so it can return slots that were never
	  * filled.
	  */
	 public MessageSet getNextMessageSet(){
		MessageSetFetchIndex++; 
		return 	fieldset[MessageSetFetchIndex];	
	 }
	 /**
	  * With no sets stored this falls back to slot 0.
	  */
	 public MessageSet getLastMessageSet(){
		 if(MessageSetIndex>0)
			 MessageSetFetchIndex=MessageSetIndex-1;
		 else
			 MessageSetFetchIndex=0;
		return 	fieldset[MessageSetFetchIndex];	
	 }
	 
	 public void PrintDecodedMessages(){
		 System.out.println("====================== Decoded Messages ======================");
		 for (int msgix=0;msgix<MessageSetIndex;msgix++){
				MessageField [] msgsets=fieldset[msgix].getFields();
				// Field 0 carries the message type, so fields 1 to 128 are printed and each field
				// array needs at least 129 entries.
				for (int fieldix=1;fieldix<=128;fieldix++){
					if(msgsets[fieldix].isInit()){
						System.out.printf("%s.%03d=[%s]\n",msgsets[0].getRawData(),fieldix,msgsets[fieldix].getRawData());					
					}	
				}
		 }
	 }
	
	public void LoadMessages(String larq,boolean assyncmode,boolean debug_mode) throws InterruptedException
	{
		int currentLine=0;
		_debug=debug_mode;
		ClearFields();
		String CurLine;
		try (BufferedReader in = new BufferedReader(new FileReader(larq))) {
			CurLine=in.readLine();
			while (CurLine!=null)
			{
				currentLine++;
				CurLine=CurLine.trim();
				// Blank lines and lines starting with # are skipped, though they still count
				// toward line numbers.
				if (CurLine.length()>0 && CurLine.charAt(0) != '#' ){
	    			// Tokens are split on single spaces, so for the line "ID 0200" conjunto[1] is
	    			// "0200", and an ID line needs that second token.
	    			String[] conjunto = CurLine.split(" ");        
	    			if ( conjunto[0].toUpperCase().equals("ID") || conjunto[0].toUpperCase().equals("INITMSG")){
	    				if(_debug==true){
	    					System.out.printf("PreProcessor found ID [%s] in line [%s]\n",conjunto[1],currentLine);
	    				}
	    				Messages[iIndex]=conjunto[1];
	    				MessagesLines[iIndex]=currentLine;
	    				iIndex++;
	    				// In async mode the scan stops at the first ID and resets iIndex, leaving
	    				// only entry 0 filled.
	    				if (assyncmode){
	    					iIndex = 0;
	    					break;
	    				}	    				
	    			}
	    			if ( conjunto[0].toUpperCase().equals("RAWDATA") || conjunto[0].toUpperCase().equals("RAW")){
	    				if(_debug==true){
	    					System.out.println("PreProcessor found RAWDATA/RAW ["+currentLine+"]");
	    				}
	    				// RAW lines have no type token, so "0000" marks them in the list.
	    				Messages[iIndex]="0000";
	    				MessagesLines[iIndex]=currentLine;
	    				iIndex++;
	    				
	    			}
				}
				CurLine=in.readLine();
			}
		}catch(IOException exc){
			System.out.println("Read Error file -> "+larq);
			System.out.println(exc.getMessage());
			System.exit(1);
		}
	}	

}
