/*
 * Collects every written byte in an in-memory buffer that grows without bound. The bytes can be
 * read out as a copy or discarded, and a write listener is told at once that writing is possible.
 */
package com.sun.mobile.filter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;

/**
 * A <CODE>ServletOutputStream</CODE> that keeps every byte written to it
 * in memory, so that the filter can send AML content afterwards.
 */

public class AMLOutputStream extends ServletOutputStream {

    private ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    public void write(int b) {
        // Only the low eight bits of b are stored, as OutputStream.write defines.
        buffer.write(b);
    }

    /**
     * Discards the bytes written so far.
     */
    public void reset() {
        buffer.reset();
    }

    /**
     * Returns the bytes written so far.
     */
    public byte[] getBufferedData() {
        // Each call returns a fresh copy, so later writes don't change an array already handed
        // out.
        return buffer.toByteArray();
    }

    // Writing to memory never blocks.
    public boolean isReady() {
        return true;
    }

    public void setWriteListener(WriteListener listener) {
        try {
            // Called back immediately and on the caller's thread, since isReady is always true; an
            // IOException from the listener goes to its onError and not to the caller.
            listener.onWritePossible();
        } catch ( IOException ioe ) {
            listener.onError(ioe);
        }
    }
} // class AMLOutputStream
