/*
 * Appends timestamped lines to a fixed file on external storage through one lazily created
 * instance. Creating that instance truncates the file, so the log starts empty the first time the
 * instance is made.
 */
package de.miteno.virtuclient;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;

public class Logger {



    BufferedWriter writer;
    private final String fileName = "/storage/emulated/0/Android/data/de.acme_studio.virtuball/files/Logo.logi";
    static private Logger instance = null;

    /**
     * The instance is created on the first call, which is when the file gets emptied; later calls
     * return the same object.
     */
    static public Logger i() {
        if (instance == null)
            instance = new Logger();
        return instance;
    }

    public void log(String t) {
        try {
            String tstr = "" + System.currentTimeMillis();
            synchronized (this) {
                FileWriter f = new FileWriter(fileName,true);
                // drop the leading digits of the millisecond timestamp
                f.write(tstr.substring(7) + " " + t + "\n");
                f.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }




    /**
     * Opening the file without append mode and writing nothing leaves it empty; failures are only
     * printed, and later log calls still try to append.
     */
    private Logger() {
        try {
            FileWriter f = new FileWriter(fileName);
            f.write("");
            f.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
