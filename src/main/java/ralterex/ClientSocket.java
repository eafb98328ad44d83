/*
 * Opens a TCP connection to a fixed host and port, writes request bytes and reads replies, and
 * prints a timestamp and a hex dump of each transfer. The dump uses the EBCDIC variant when
 * ISO8583 reports the EBCDIC or BCD-V format. Connect must succeed before Send, getData,
 * ClearSocket or Disconnect, because those use the socket and streams it sets. Every read lands in
 * one reused 4096-byte buffer, so callers must use getreclen to know how many bytes are valid. The
 * timeout flag and the send and receive times are static and so are shared by all instances.
 */
package ralterex;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

public class ClientSocket {
	Socket msgSocket=null;
	InputStream in=null;
	OutputStream out=null;
	String IP=null;
	/**
	 * TO is in milliseconds and serves both as the connect timeout and as the read timeout in
	 * getData, so the default 10000 is 10 seconds.
	 */
	int Port=0,TO=10000;
	/**
	 * Bytes past reclen keep whatever an earlier read left there.
	 */
	byte[] recvbuffer=new byte[4096];
	int reclen=0;
	/**
	 * Set true only when the latest read timed out, and cleared at the start of each read.
	 */
	private static boolean mtimeout=false;
	private static String sendTime="",receiveTime="";
	private static long sendTimeL=0,receiveTimeL=0;
	
	public ClientSocket(String lIP, int lport) {
		IP=lIP;
		Port=lport;
	}
	public void SetTimeOut(int lTO){
		TO=lTO;
	}
	/**
	 * Returns 0 on success, 1 for an unknown host and 3 for any other I/O failure, and prints the
	 * reason instead of throwing.
	 */
	public int Connect() throws IOException {
		try {
			msgSocket = new Socket();
			// Binding to null lets the system choose the local address and an ephemeral port.
			msgSocket.bind(null);
			msgSocket.connect(new InetSocketAddress(IP, Port), TO);
			in=msgSocket.getInputStream();
			out=msgSocket.getOutputStream();
			return 0;
		} catch (UnknownHostException e) {
			System.out.println("\nDon't know about host : " + IP);
			return 1;
		} catch (IOException e) {
			System.out.println("\nCouldn't connect to host "+ IP + ":" +Port );
			return 3;
		}
	}
	/**
	 * Send times are recorded before the write, writes go from index 0 for size bytes, and write
	 * failures surface as IOException since 0 is the only return value.
	 */
	public int Send(byte[] sentbuffer,int size,long id) throws InterruptedException,IOException{
		sendTime=Util.getTimeStamp();
		sendTimeL=System.currentTimeMillis();
		System.out.println("\n[#"+id+"] "+sendTime+Util.creplicate("-", 80));
		System.out.println("Sending "+size+" bytes [" + Integer.toHexString(size) + "]");		
		out.write(sentbuffer,0,size);
		out.flush();
		if(ISO8583.getFormat().equals("EBCDIC") || ISO8583.getFormat().equals("BCD-V")){
			Util.Dump_EBCDIC(sentbuffer, size);
		}else{
			Util.Dump(sentbuffer, size);			
		}
		return 0;
	}

	public static boolean isTimeout() {
		return mtimeout;
	}
	/**
	 * Drains leftover input by waiting up to the cleanup timeout for one read, where a timeout
	 * counts as an empty channel: reclen becomes 0 and mtimeout becomes true.
	 */
	public byte[] ClearSocket() throws IOException{
		int bytesRcvd;
		bytesRcvd = 0;
		try {
			mtimeout=false;
			msgSocket.setSoTimeout(ISO8583.getInstance().getCleanupTimeout());
			bytesRcvd = in.read(recvbuffer);
		}catch (SocketTimeoutException ste){
			System.out.println("\nCleaning up channel successfully");
			reclen=0;
			mtimeout=true;
			return recvbuffer;
		}catch (IOException e) {
			System.out.println(e.getMessage());
			reclen=0;
			return recvbuffer;
		}
		// At end of stream read returns -1, which is stored here unchanged.
		reclen=bytesRcvd;
		return recvbuffer;
	}
	/**
	 * Makes one read with TO as the timeout; on a timeout or another I/O error reclen is 0, and
	 * only isTimeout tells the two apart, while the receive times stay unchanged.
	 */
	public byte[] getData() throws IOException{
		int bytesRcvd;
		bytesRcvd=0;
		try{
			mtimeout=false;
			msgSocket.setSoTimeout(TO);			
			// A single read returns whatever has arrived, up to 4096 bytes, so a longer reply
			// needs further calls.
			bytesRcvd=in.read(recvbuffer);
		}catch (SocketTimeoutException ste){
			System.out.println("\n"+ste.getMessage());
			reclen=0;
			mtimeout=true;
			return recvbuffer;
		}catch (IOException e) {
			System.out.println(e.getMessage());
			reclen=0;
			return recvbuffer;			
		}
		receiveTime=Util.getTimeStamp();
		receiveTimeL=System.currentTimeMillis();
		System.out.println("\n"+receiveTime+Util.creplicate("-", 80));
		System.out.println ("Reading "+bytesRcvd+" bytes ["+ Integer.toHexString(bytesRcvd) + "] ");			
		if (ISO8583.getFormat().equals("EBCDIC") || ISO8583.getFormat().equals("BCD-V")){
			Util.Dump_EBCDIC(recvbuffer,bytesRcvd);
		}
		else{
			Util.Dump(recvbuffer,bytesRcvd);
		}
		reclen=bytesRcvd;
		return recvbuffer;
	}
	public int getreclen(){
		return reclen;
	}
	
	public String getSendTimeStamp(){
		return sendTime;
	}
	public String getReceiveTimeStamp(){
		return receiveTime;
	}
	public long getSendTime(){
		return sendTimeL;
	}
	public long getReceiveTime(){
		return receiveTimeL;
	}

	
	/**
	 * Closes the streams before the socket and needs a prior successful Connect.
	 */
	public void Disconnect() throws IOException{
		in.close();
		out.close();
		msgSocket.close();
	}
	
	public Socket getSocket(){
		return msgSocket;
	}

}
