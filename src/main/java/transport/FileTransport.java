/*
 * Uses one file as both ends of a transport: it reads from the file's beginning and appends writes
 * to its end. onStartChecked requires file to be set first and opens both streams; onStopChecked
 * closes and clears them.
 */
package transport;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class FileTransport extends StreamTransport {
    public File file;
    public FileInputStream fileInput;
    public FileOutputStream fileOutput;

    @Override
    public final void onStartChecked() throws Exception {
        boolean valid = file != null;
        // A null file fails the start with an exception instead of opening anything.
        if (!valid) throw new Exception(
                "serial port parameters invalid.");
        try {
            fileInput = new FileInputStream(this.file);
            // The append flag keeps opening for output from truncating the data the input stream
            // is about to read.
            fileOutput = new FileOutputStream(this.file, true);
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
    }

    @Override
    public final InputStream getInputStream() {
        return fileInput;
    }

    @Override
    public final OutputStream getOutputStream() {
        return fileOutput;
    }

    @Override
    public final void onStopChecked() {
        try {
            // Null checks let onStopChecked run before a start or twice in a row.
            if (fileInput != null) {
                fileInput.close();
                fileInput = null;
            }

            if (fileOutput != null) {
                fileOutput.close();
                fileOutput = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
