/*
 * Writes text either to a file opened in append mode or, when the file name is empty, straight to
 * standard output. Every file write is flushed at once, so earlier lines survive a later crash.
 * close and open let the same object release the file and take it again.
 */
package ralterex;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;

public class LogFile{

    String fileName;
    FileWriter file;
    public BufferedWriter w;

    public LogFile(String fileName) throws IOException {
        this.fileName = fileName;
        // An empty name selects console mode and leaves w null, so the write methods and close
        // check the name again before touching w.
        if (fileName.length() > 0) {
            try {
                this.file = new FileWriter(fileName, true);
                w = new BufferedWriter(file);
            } catch (IOException ioe) {
                System.out.println("Read File Error ->"+fileName);
                System.out.println(ioe.getMessage());
                // If the file cannot be opened, the whole process ends here and nothing reaches
                // the caller.
                System.exit(1);
            }

        }


    }

    public void println(String message)throws IOException {

        if (fileName.length() > 0) {
            try {
                w.write(message);
                w.newLine();
                w.flush();
            } catch (IOException ioe) {
                System.out.println(ioe.getMessage());
            }
        } else {
            System.out.println(message);
        }

    }

    public void print(String message)throws IOException {  
        if (fileName.length() > 0) {
            try {
                w.write(message);
                w.flush();
            } catch (IOException ioe) {
                System.out.println(ioe.getMessage());
            }
        } else {
            System.out.print(message);
        }
    }

    public void log(String message)throws IOException {
        if (fileName.length() > 0) {

            // Only file lines get a timestamp; console mode prints the bare message.
            String TimeStamp = Util.getTimeStamp();
            try {
                w.write(TimeStamp + " " + message);
                w.newLine(); 
                w.flush(); 
            } catch (IOException ioe) {
                System.out.println(ioe.getMessage());
            }
        } else {
            System.out.println(message);
        }
    }

    /**
     * Joins the prefix and message with ": ", so ("RX", "0200") logs "RX: 0200".
     */
    public void log(String prefix, String message)throws IOException {
            log(prefix + ": " + message);

    }

    public void close()throws IOException {
        // Console mode has no writer to close.
        if (fileName.length() == 0) return;
        try {
             w.flush();    
             w.close();
        } catch (IOException ioe) {
            System.out.println(ioe.getMessage());
        }
    }

    public void open() throws IOException {
        try {
            // Appends rather than truncates, so reopening after close keeps the earlier lines.
            this.file = new FileWriter(fileName, true);
            w = new BufferedWriter(file);
        } catch (IOException ioe) {
            System.out.println(ioe.getMessage());
        }
    }

    void print(char ch) throws IOException {
        print(ch+"");
    }
    
    
}
