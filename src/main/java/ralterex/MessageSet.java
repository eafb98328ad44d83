/*
 * Keeps one message as 129 fields indexed 0 to 128, where field 0 holds the message type as text
 * and becomes the message ID when a set is copied in.
 */
package ralterex;

public class MessageSet {

    private int MessageSetID = 0;


    public MessageField[] fields;


    public MessageSet () {
         fields = new MessageField[129];
         for(int ix=0; ix<=128; ix++) {
               fields[ix]= new MessageField(ix);
         }
    }
 
    public MessageSet (int ID , MessageField[] fields) {

         MessageSetID = ID;
         // The array is stored, not copied, so changes through either reference are shared.
         this.fields=fields;

    }

    public void setMessageID(int ID){
        this.MessageSetID=ID;
    }

    public int getMessageID(){

         return this.MessageSetID;

    }

    public MessageField[] getFields() {
       return fields;
    }

    public MessageField getField(int ix) {
       return fields[ix];
    }

    public void setFields(MessageField[] tmpfields) {
          // An empty field 0 leaves the set untouched. A non-numeric field 0 throws in parseInt
          // before any field is copied.
          if (tmpfields[0].getRawData().equals("")) return;
         for(int ix=0; ix<=128; ix++) {
              if (ix==0) { this.setMessageID(Integer.parseInt (tmpfields[0].getRawData()));  }
            fields[ix].setRawData(tmpfields[ix].getRawData());
         }
    }

}
