/*
 * main picks the mode from the arguments and hands off to client or issuer, which share the
 * ISO8583 singleton: the profile loaded into it, and the decoded fields each decode leaves there
 * for later steps to read. client builds each scripted message through InterfaceProcessor, sends
 * it, and decodes the answer when the message expects one. It then runs the commands queued by
 * that message and writes one log line. issuer serves one connection at a time, hands each read to
 * an IssuerProcessor and writes back any answer it returns, then runs and clears the queued
 * commands.
 */
package ralterex;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;

/**
 * Starts one of the two programs:
 *   client PROFILE SCRIPT HOST PORT [LOGFILE] [debug]  sends the messages of SCRIPT and logs the answers
 *   issuer PROFILE SCRIPT PORT [LOGFILE] [debug]       answers each request with the response SCRIPT
 * The profile is loaded first: InterfaceProcessor and IssuerProcessor read its fields when first used.
 */
public class Simulator {

    public static void main(String[] args) throws Exception {
        int last = args.length;
        // A trailing debug flag is removed before counting, so "client P S H 9000 debug" gives
        // last 5 and args[5] is never read as a log file.
        boolean debug = last > 0 && args[last - 1].equalsIgnoreCase("debug");
        if (debug) last--;
        if (last >= 5 && args[0].equals("client")) {
            // The client's result becomes the exit status: 1 when Connect fails, 0 after the whole
            // script ran; exceptions propagate out of main.
            System.exit(client(args[1], args[2], args[3], Integer.parseInt(args[4]), last > 5 ? args[5] : "", debug));
        } else if (last >= 4 && args[0].equals("issuer")) {
            // The issuer's accept loop has no exit, so this returns only by an exception.
            issuer(args[1], args[2], Integer.parseInt(args[3]), last > 4 ? args[4] : "", debug);
        } else {
            System.out.println("Usage: client PROFILE SCRIPT HOST PORT [LOGFILE] [debug]");
            System.out.println("       issuer PROFILE SCRIPT PORT [LOGFILE] [debug]");
            // Status 2 marks a wrong command line, apart from the client's 0 and 1.
            System.exit(2);
        }
    }

    static int client(String profile, String script, String host, int port, String logfile, boolean debug) throws Exception {
        ISO8583 iso8583 = ISO8583.getInstance();
        // Profile paths resolve against the script's folder, so profile and scripts are expected
        // side by side.
        iso8583.LoadISO8583Profile(profile, folderOf(script), debug);
        InterfacePreProcessor preProcessor = InterfacePreProcessor.getInstance();
        preProcessor.LoadMessages(script, false, debug);
        LogFile log = new LogFile(logfile);
        ClientSocket socket = new ClientSocket(host, port);
        // The profile's transaction timeout is set before connecting and bounds each later wait in
        // getData.
        socket.SetTimeOut(iso8583.getTxnTimeout());
        if (socket.Connect() != 0) return 1;

        String[] messages = preProcessor.getMessages();
        int[] lines = preProcessor.getMessagesLines();
        // The message array ends at its first empty entry, so the loop stops there as well as at
        // the array length.
        for (int ix = 0; ix < messages.length && !messages[ix].isEmpty(); ix++) {
            // Constructing the processor builds the message into static state; requestBytes and
            // isSendReceive read that state, so this must come first for each message.
            InterfaceProcessor message = new InterfaceProcessor(script, messages[ix], lines[ix], host, port, debug);
            message.PrintGeneratedMessage();
            byte[] buffer = requestBytes();
            socket.ClearSocket();
            socket.Send(buffer, buffer.length, ix + 1);
            String result = "sent";
            // Only messages the script marks as send-and-receive wait for an answer; others are
            // logged as "sent".
            if (InterfaceProcessor.isSendReceive()) {
                byte[] answer = socket.getData();
                if (ClientSocket.isTimeout()) {
                    System.out.println("No answer: timeout");
                    result = "timeout";
                } else if (iso8583.decode(answer, socket.getreclen(), true) != null) {
                    preProcessor.newMessageSet(iso8583.getDecodedFields());
                    result = "RC[" + iso8583.getLastRespCode() + "] " + (socket.getReceiveTime() - socket.getSendTime()) + " ms";
                } else {
                    result = "no valid answer";
                }
            }
            // Commands queued by this message run after any answer and before its log line.
            runCommands(InterfaceProcessor.getPosCommand());
            log.log(messages[ix] + " " + result);
        }
        preProcessor.PrintDecodedMessages();
        socket.Disconnect();
        return 0;
    }

    static void issuer(String profile, String script, int port, String logfile, boolean debug) throws Exception {
        ISO8583 iso8583 = ISO8583.getInstance();
        String folder = folderOf(script);
        iso8583.LoadISO8583Profile(profile, folder, debug);
        IssuerProcessor issuer = new IssuerProcessor(profile, folder, debug);
        issuer.SetScritDir(folder);
        issuer.SetResponseScript(new File(script).getName());
        issuer.SetConfigFile(profile);
        LogFile log = new LogFile(logfile);
        // try-with-resources closes the listening socket only when an exception leaves the loop.
        try (ServerSocket server = new ServerSocket(port)) {
            System.out.println("Issuer listening on port " + port);
            while (true) {
                // Connections are served one after another; the next accept waits until this one
                // closes.
                try (Socket client = server.accept()) {
                    InputStream in = client.getInputStream();
                    OutputStream out = client.getOutputStream();
                    byte[] buffer = new byte[4096];
                    // Each read's len bytes go to Process as one request, in a buffer reused
                    // across reads; a read returning -1 after the peer closes ends the loop.
                    for (int len = in.read(buffer); len > 0; len = in.read(buffer)) {
                        // A null answer means the script chose not to reply, and nothing is
                        // written.
                        byte[] answer = issuer.Process(buffer, len);
                        if (answer != null) {
                            out.write(answer);
                            out.flush();
                        }
                        runCommands(IssuerProcessor.getPosCommand());
                        // Clearing after running keeps one request's commands from running again
                        // on the next.
                        IssuerProcessor.ClearCommands();
                        // The log line starts with field 0 of the last decoded message.
                        log.log(iso8583.getDecodedFields()[0].getRawData() + (answer != null ? " answered" : " not answered"));
                    }
                } catch (IOException e) {
                    System.out.println("Connection closed: " + e.getMessage());
                }
            }
        }
    }

    /** The message InterfaceProcessor built, DUKPT-encrypted where the profile says so for BCD requests. */
    static byte[] requestBytes() throws IOException {
        byte[] buffer = Util.hex2asc(InterfaceProcessor.getBuffer());
        // Encryption applies only when the format is BCD and the profile marks requests as
        // encrypted.
        if (ISO8583.getFormat().equals("BCD") && ISO8583.getInstance().IsRequestEncrypted()) {
            return InterfaceProcessor.encryptPOSIP(buffer, buffer.length);
        }
        return buffer;
    }

    /** DELAY n sleeps n seconds; !command runs through the shell. */
    static void runCommands(ArrayList<String> commands) throws Exception {
        for (String command : commands) {
            if (command.toUpperCase().startsWith("DELAY")) {
                // "DELAY 3" gives substring " 3", trimmed to 3, so 3000 ms; the prefix check
                // ignores case.
                Thread.sleep(Util.toInteger(command.substring(5)) * 1000L);
            } else if (command.startsWith("!")) {
                // After the "!", each %NAME, GETFIELD and GETID is replaced and the line runs
                // through sh -c; its exit status is not used.
                jposFunc.RunCommand(jposFunc.IssuerResponseField_func(command.substring(1)));
            }
        }
    }

    /** The file's folder with its separator, or "" for a bare name. */
    static String folderOf(String path) {
        // "dir/script" gives "dir/"; "script" has no parent, so "".
        String parent = new File(path).getParent();
        return parent == null ? "" : parent + File.separator;
    }
}
