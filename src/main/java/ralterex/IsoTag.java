/*
 * Holds one tag definition inside a data element, either as a bare ID pair or parsed from a
 * semicolon-separated definition line. MessageField reads its IsoType, FieldType, TLVType, Len and
 * tag length to choose how a tag value is framed.
 */
package ralterex;

public class IsoTag {

    int deID ;
    int tagID ;
    String FieldType ;
    String IsoType ;
    int Len ;
    String Name ;
    int taglen;  
    String Paddle="";
    String TLVType ="";
     
    
    /**
     * True only when the object was built from a definition line, so callers can tell parsed tags
     * from bare placeholders.
     */
    boolean init = false;
        
          
    public IsoTag() {

    }

    /**
     * Sets only the IDs, so FieldType, IsoType and Name stay null and Len and taglen stay zero.
     */
    public IsoTag(int ldeID,int ltagID) {
            deID = ldeID;
            tagID = ltagID;
          init = false;
    }

 
    /*   
    fieldline layout: name.tag;FieldType;IsoType;Len;Name
                  or: name.tag;FieldType;IsoType;Len;TLVType;Name
    */
    public IsoTag(int ldeID,int ltagID, String fieldline,boolean _debug) {
        String conjunto[] = fieldline.split(";");        
        String tagsname[] = conjunto[0].split("\\.");

        deID = ldeID;
        tagID = ltagID;
        // taglen is the number of characters after the dot, so "ab.1F" gives 2. A name without a
        // dot throws here.
        taglen = tagsname[1].length();
        
        FieldType = conjunto[1].trim();
        IsoType = conjunto[2].trim();
        Len = Integer.parseInt(conjunto[3].trim());
        Name = conjunto[4].trim();
        
        // With six fields the fifth is the TLV type, so "ab.1F;N;LLVAR;10;LLVAR+;Card" gives
        // TLVType "LLVAR+" and Name "Card". With five fields TLVType stays empty.
        if (conjunto.length>5) 
        {
                TLVType = conjunto[4].trim();
                Name = conjunto[5].trim();
        }              
        
          init = true;     
        
        if (_debug) {
            System.out.print("\t["+ldeID+"=>");
            System.out.print(Util.dec2hex(ltagID)+"="+ltagID+"] ");
            System.out.print("["+Name+"] ");
            System.out.print("["+FieldType+"] ");
            System.out.print("["+IsoType+"] ");
            System.out.print("["+Len+"] ");
            System.out.print("["+TLVType+"] ");
            System.out.println("["+taglen+"] ");         
       
        }
        
    }

    public int    getDEID() {return deID; };
    public int    gettagID(){return tagID; };
    public String getFieldType(){return FieldType; };
    public String getTLVType() { return TLVType; };
    public int    getLen() { return Len; };
    public String getIsoType() { return IsoType; };
    public String getName()    { return Name; };
    public String getPaddleCar()    {return Paddle; };
    public int    getTagLen() {return taglen; } ;
    public boolean    isInit() {return init; } ;
  
    
    
    
}
