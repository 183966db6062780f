/*
 * Reads a stream line by line on its own thread until end of stream or a read error, then closes
 * the reader. Each line goes to a list when one is set and to the subclass itself when it
 * implements OnLineListener.
 */
package com.galvolix.fmpegmediaconverter.ffmpeg;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

/**
 * Thread that reads a stream line by line and hands each line to its {@link OnLineListener}
 */
abstract class StreamGobbler extends Thread {
    private BufferedReader reader = null;
    private List writer = null;
    private OnLineListener listener = null;

    private String shell;

    public StreamGobbler(String shell, InputStream is) {
        this.shell = shell;
        // Decodes with the platform default charset.
        this.reader = new BufferedReader(new InputStreamReader(is));

        // instanceof checks the runtime subclass, so a subclass gets the callback just by
        // implementing the interface.
        if (this instanceof OnLineListener) {
            listener = ((OnLineListener) this);
        }
    }

    @Override
    public void run() {
        String line;
        try {
            // readLine returns null at end of stream, for example when the process exits or is
            // destroyed. An IOException also ends the loop silently, and the reader is closed
            // either way.
            while ((line = reader.readLine()) != null) {
                if (writer != null) {
                    writer.add(line);
                }

                if (listener != null) {
                    listener.onLine(line);
                }
            }
        } catch (IOException ioe) {
            // ignore
        }

        try {
            reader.close();
        } catch (IOException ioe) {
            // ignore
        }
    }

    public static interface OnLineListener {
        public void onLine(String line);
    }
}
