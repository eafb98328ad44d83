/*
 * Holds the definition and the built data of one ISO field, which may be made of tags. A
 * definition line fills the type, ISO type, length, name and optional padding, and addTag
 * registers tag definitions. addDataField then sets or appends encoded values in RawData using
 * those definitions.
 */
package ralterex;

import java.io.IOException;

public class IsoField {

	int ID;
	String FieldType;
	String IsoType;
	int Len;
	String Name;
	String Paddle = "";
	boolean init = false;
	boolean tagged = false;
	int tagqtd = 0;
	int ix_tag=0;
	/**
	 * 255 slots that the constructors fill with placeholders; addTag overwrites them from slot 0
	 * in order, and tagqtd counts the real ones.
	 */
	IsoTag tags[];
	String RawData;
	String funcstr = "";
	boolean isfunction = false;
	int len;

	jposFunc jf = new jposFunc();

	public IsoField(int lID) {
		ID = lID;
		init = false;
		tags = new IsoTag[255];
		for ( int ix=0;ix<tags.length;ix++) {
			tags[ix] = new IsoTag(lID,ix);
		}
		RawData = "";		
	}

	public IsoField(int lID, String fieldline, boolean _debug) {
		// Semicolon-separated line; item 0 is not read because the ID arrives in lID, and items 1
		// to 4 must exist.
		String conjunto[] = fieldline.split(";");
		ID = lID;
		init = false;
		tags = new IsoTag[255];
		for ( int ix=0;ix<tags.length;ix++) {
			tags[ix] = new IsoTag(lID,ix);
		}
		FieldType = conjunto[1].trim();
		IsoType = conjunto[2].trim();
		Len = Integer.parseInt(conjunto[3].trim());
		Name = conjunto[4].trim();
		if (conjunto.length>5) {
			Paddle = conjunto[5].trim();
		}
		init = true;
		RawData = "";		
		if ( _debug ) {
			System.out.print("["+ID+"] ");
			System.out.print("["+Name+"] ");
			System.out.print("["+FieldType+"] ");
			System.out.print("["+IsoType+"] ");
			System.out.println("["+Len+"]");
		}

	}


	/**
	 * Expands ldata through jposFunc.GenerateDataFull. An untagged field or a negative tagID
	 * replaces RawData. A tagged field appends the tag ID in hex plus the value encoded by its tag
	 * type, and an unknown tag adds nothing.
	 */
	public IsoField addDataField(int id, int tagID, String ldata, boolean orig) throws IOException, InterruptedException {
		init = true;
		ID = id;
		String newData = jposFunc.GenerateDataFull(ldata);

		//keep the function to display
		if ( ldata.indexOf("(")>0 ) {
			funcstr = ldata;
			isfunction = true;
		}

		if ( isTagged() && tagID>=0) {
			IsoTag tag = getTagByID(tagID);
			if ( tag != null ) {
				// Variable-length types prefix a decimal length: "AB" as LLVAR gives the tag, then
				// "02", then "AB". LLLVAR uses 3 digits, or 4 in BCD format.
				if ( tag.getFieldType().equals("LLVAR") ) {
					newData = Util.dec2hex(tagID) + Util.StrZero(newData.length(), 2) + newData;						
				}
				if ( tag.getFieldType().equals("LLLVAR") && ISO8583.getFormat().equals("BCD")) {
					newData = Util.dec2hex(tagID) + Util.StrZero(newData.length(), 4) + newData;
				} else {
					if ( tag.getFieldType().equals("LLLVAR") ) {
						newData = Util.dec2hex(tagID) + Util.StrZero(newData.length(), 3) + newData;
					}
				}
				if ( tag.getFieldType().equals("F") && tag.getLen()==0 ) {
					newData = Util.dec2hex(tagID);
				} else {
					// Fixed tags are cut or left-padded with zeros to their length, so "12" with
					// length 4 becomes "0012"; a length of 0 sends only the tag ID.
					if ( tag.getFieldType().equals("F") ) {
						int ltam = newData.length();
						if ( ltam > tag.getLen() ) {
							newData = newData.substring(0, tag.getLen());
						}
						if ( ltam < tag.getLen() ) {
							newData = Util.creplicate("0", tag.getLen() - ltam) + newData;
						}
						newData = Util.dec2hex(tagID) + newData;
					}
				}
				RawData = RawData + newData;
			} else {
				newData = "";
			}
		} else {
			RawData = newData;
		}
		return this;
	}

	public void addTag(int lID, int tagid, String fieldline, boolean _debug) {
		tagged = true;
		tags[tagqtd] = new IsoTag(lID,tagid, fieldline, _debug);
		tagqtd++;
	}

	public int getID() {
		return ID;
	}

	public String getStringID() {
		return Util.StrZero(ID, 4);
	}

	public String getFieldType() {
		return FieldType;
	}

	public int getLen() {
		return Len;
	}

	public String getIsoType() {
		return IsoType;
	}

	public String getName() {
		return Name;
	}

	public String getPaddleCar() {
		return Paddle;
	}

	public boolean isInit () {
		return init;
	}

	public boolean isTagged () {
		return tagged;
	}

	public int Tags () {
		return tagqtd;
	}

	public IsoTag[] getTags () {
		return tags; 

	}

	/**
	 * Returns the first slot whose tag ID matches, or null.
	 */
	public IsoTag getTagByID(int TagId) {
		for ( int ix=0;ix<tags.length;ix++ ) {
			if ( tags[ix].gettagID()==TagId ) {
				return tags[ix];
			}
		}
		return null;
	}


	public String getRawData() {
		return RawData;
	}

	public void clearRawData() {
		init = false;
		RawData = "";
	}

	public void setRawData(String rd) {
		init = true;
		RawData = rd;
	}

	public void addRawData(String rd) {
		init = true;
		RawData = RawData + rd;
	}

	public int getRawDataLen() {
		return RawData.length();
	}

	public boolean isFunction() {
		return isfunction;
	}

	public String getfunction() {
		return funcstr;
	}

}
