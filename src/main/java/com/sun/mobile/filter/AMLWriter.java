/*
 * Holds text in a StringWriter behind one PrintWriter. Reads and resets flush the PrintWriter
 * first, so any text it still holds is counted or discarded with the rest.
 */
package com.sun.mobile.filter;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Keeps the AML text written through its <CODE>PrintWriter</CODE> in
 * memory, so that the filter can send it afterwards.
 */

public class AMLWriter {

    private StringWriter buffer = new StringWriter();
    private PrintWriter printWriter = new PrintWriter(buffer);

    public PrintWriter getPrintWriter() {
        return printWriter;
    }

    /**
     * Returns the text written so far.
     */
    public String getBufferedData() {
        printWriter.flush();
        return buffer.toString();
    }

    /**
     * Discards the text written so far.
     */
    public void reset() {
        printWriter.flush();
        // Empties the StringWriter's backing buffer in place, so the same PrintWriter keeps
        // writing into it after a reset.
        buffer.getBuffer().setLength(0);
    }
} // class AMLWriter
