/*
 * Holds one message field's data and builds tagged field contents piece by piece. A plain field
 * takes its raw data from jposFunc.GenerateDataFull. A tagged field grows through repeated
 * addDataField calls: each call passes in the text built so far and stores that text plus one
 * framed tag. How a tag is framed depends on the global ISO8583 format and on the IsoTag
 * definition looked up for the field.
 */
package ralterex;

import java.io.IOException;

public class MessageField {

    int ID=0;
    String RawData="";
    String OriginalData="";
    String funcstr="";

    boolean  isfunction=false;
    int len;
    boolean init = false;

    public MessageField(int id){
          ID= id;
          init=false;           
          RawData="";

    }

    public void ClearFields(int id){
          ID= id;
          init=false;           
          RawData="";

    }    
    
    public MessageField(int id,String ldata , boolean orig)throws IOException, InterruptedException {
          ID= id;
          init=true;          
          OriginalData=ldata;
          RawData=jposFunc.GenerateDataFull(ldata);
          // The check needs "(" after position 0, so "F(x)" counts as a function but "(x)" does
          // not.
          if (ldata.indexOf("(")>0) { funcstr=ldata; isfunction=true; }

    }

    public String getOriginalData(){ return OriginalData;}
    public String getRawData(){ return RawData;}

    public void setRawData(String rd){
          // An empty value is ignored, which lets MessageSet.setFields copy a whole set without
          // wiping fields that are empty in the source.
          if (rd.equals("")) return;
          init=true;          
          RawData=rd;

    }    
    
    public int getLen(){ return RawData.length() ; }
    public String getID(){ return Util.StrZero(ID,4);  }

    public void setID(int ID){ this.ID=ID;  }
    public int getMsgType(){ return ID;  }
    public boolean isInit(){ return init;  }
    public boolean isFunction(){ return isfunction;  }
    public String getfunction(){ return funcstr;  }
    

    public void addDataField(int id,int tagID,String prevdata , String ldata , boolean orig)throws IOException, InterruptedException {
     
        String newData="";
             
        // With tag 0 no value is generated; for a tagged field it only opens the field below.
        if (tagID!=0) newData=jposFunc.GenerateDataFull(ldata);
		    
		if (ISO8583.getInstance().getFields()[id].isTagged() && tagID == 0 ) {
            // Opening a tagged field yields an empty start, except field 48 in BCD format, which
            // begins with "54".
            if (id == 48 ) { 
                if (ISO8583.getFormat().equals("BCD")) newData ="54"; else newData="";
            }    else newData="";  
        }

		
        if (ISO8583.getInstance().getFields()[id].isTagged() && tagID>0){
            IsoTag tag = ISO8583.getInstance().getFields()[id].getTagByID(tagID);     
            if (tag!=null)
            { 
			   if (ISO8583.getFormat().equals("BCD"))
			   {

                    String ff=""; int ltam=0; boolean hexa=false;

                    // A leading "$" marks hex digits, and ltam counts bytes rounded up, e.g.
                    // "$1A2B3" gives ff "1A2B3" and ltam 3. An empty value gives ltam 0.
                    if (newData.startsWith("$")) { hexa=true; ff=newData.substring(1); ltam=(ff.length()+1)/2; } 
			        else   {ff=newData;   ltam=ff.length(); }   
			   
			   
			         // A numeric LLVAR value is treated as hex digits and its length counts bytes.
			         // "12345" gives ltam 3 and is framed as the tag ID in two hex digits, then 3
			         // formatted by StrZero to width 2, then the digits.
			         if (tag.getIsoType().equals("LLVAR") && tag.getFieldType().equals("N")) 
                {ltam=(ff.length()+1)/2; hexa=true;      newData=Util.StrZeroHex(Util.dec2hex(tagID),2)+Util.toCharset("",Util.StrZero(ltam,2))+(hexa?ff:Util.toCharset("ASCII",ff)); }
    
                // The "+" TLV types add extra bytes to the length, one for LLVAR+ and two for
                // LLLVAR+, so "12345" gives 4 and 5.
                if (tag.getIsoType().equals("LLVAR") && tag.getFieldType().equals("N") && tag.getTLVType().equals("LLVAR+")) 
                {ltam=((ff.length()+1)/2)+1;    hexa=true;      newData=Util.StrZeroHex(Util.dec2hex(tagID),2)+Util.StrZero(ltam,2)+(hexa?ff:Util.toCharset("ASCII",ff)); }
    
                if (tag.getIsoType().equals("LLLVAR") && tag.getFieldType().equals("N") && tag.getTLVType().equals("")) 
                {ltam=((ff.length()+1)/2);    hexa=true;      newData=Util.StrZeroHex(Util.dec2hex(tagID),2)+Util.StrZero(ltam,4)+(hexa?ff:Util.toCharset("ASCII",ff)); }
    
                if (tag.getIsoType().equals("LLLVAR") && tag.getFieldType().equals("N") && tag.getTLVType().equals("LLLVAR+")) 
                {ltam=((ff.length()+1)/2)+2;    hexa=true;      newData=Util.StrZeroHex(Util.dec2hex(tagID),2)+Util.StrZero(ltam,4)+(hexa?ff:Util.toCharset("ASCII",ff)); }
    
                // An AN value keeps its character count as the length. TLV type "AN" passes the
                // length digits through the ASCII charset, while an empty type uses toCharset with
                // an empty charset name.
                if (tag.getIsoType().equals("LLVAR") && tag.getFieldType().equals("AN") && tag.getTLVType().equals("AN")) 
                {   newData=Util.StrZeroHex(Util.dec2hex(tagID),2)+Util.toCharset("ASCII",Util.StrZero(ltam,2))+(hexa?ff:Util.toCharset("ASCII",ff)); }
    
                if (tag.getIsoType().equals("LLVAR") && tag.getFieldType().equals("AN") && tag.getTLVType().equals("")) 
                {  newData=Util.StrZeroHex(Util.dec2hex(tagID),2)+Util.toCharset("",Util.StrZero(ltam,2))+(hexa?ff:Util.toCharset("ASCII",ff)); }
    
                if (tag.getIsoType().equals("LLLVAR") && tag.getFieldType().equals("AN") && tag.getTLVType().equals("AN")) 
                {  newData=Util.StrZeroHex(Util.dec2hex(tagID),2)+Util.toCharset("ASCII",Util.StrZero(ltam,4))+(hexa?ff:Util.toCharset("ASCII",ff)); }
    
                if (tag.getIsoType().equals("LLLVAR") && tag.getFieldType().equals("AN") && 
					(tag.getTLVType().equals("") || tag.getTLVType().equals("BCD" )) ) 
                {   newData=Util.StrZeroHex(Util.dec2hex(tagID),2)+Util.toCharset("",Util.StrZero(ltam,4))+(hexa?ff:Util.toCharset("ASCII",ff));   }
												
                // fixed-length tags
                if (tag.getIsoType().equals("F") && tag.getLen()==0)  
                    newData=Util.StrZeroHex(Util.dec2hex(tagID),2);
    
                else
                if (tag.getIsoType().equals("F"))
                {
                    // Text values are cut or padded to exactly Len characters, while hex values
                    // pass unchanged. With Len 4, N "12" becomes "0012", AN "AB" becomes "AB00",
                    // and "123456" becomes "1234".
                    newData=Util.StrZeroHex(Util.dec2hex(tagID),2);
                    ltam=(ff.length());    
                    if (hexa==false)
                    {
                      if (ltam>tag.getLen()) ff=ff.substring(0,tag.getLen());     
                      if (ltam<tag.getLen())  
                        if (tag.getFieldType().equals("N"))  
                                     ff=Util.creplicate("0",tag.getLen()-ltam)+ff; 
                                  else   ff=ff+Util.creplicate("0",tag.getLen()-ltam);    
                    } 

                    if (tag.getFieldType().equals("AN") && tag.getTLVType().equals(""))  newData=newData+(hexa?ff:Util.toCharset("ASCII",ff));   
    
                    if (tag.getFieldType().equals("N")  )  newData=newData+ff;    
                    
                    if (tag.getFieldType().equals("H") )  newData=newData+ff;
          
                }
			   }
			   else
			   {
                // Outside BCD the whole tag is text: the tag ID in hex padded to the definition's
                // tag length, then the value length in decimal (three digits for LLLVAR, two for
                // LLVAR), then the value.
                if (tag.getIsoType().equals("LLLVAR")  )  newData=Util.StrZeroHex(Util.dec2hex(tagID),tag.getTagLen())+Util.StrZero(newData.length(),3)+newData;
                if (tag.getIsoType().equals("LLVAR")   )  newData=Util.StrZeroHex(Util.dec2hex(tagID),tag.getTagLen())+Util.StrZero(newData.length(),2)+newData;
			   }
        
            }
            else newData="";
        }


       // In BCD the accumulated text begins with a single "$" hex marker, added only when nothing
       // was built before. Other formats simply concatenate.
       if (ISO8583.getFormat().equals("BCD")) 
       { 
        RawData=(prevdata.equals("")?"$":prevdata)+newData;
       }
       else RawData=prevdata+newData;

    }


}
