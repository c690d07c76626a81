/*
 * A PrintWriter built directly on the wrapped response's own writer, so text printed through it
 * goes to that writer and is not captured.
 */
package com.sun.mobile.filter;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletResponse;

/**
 * A <CODE>PrintWriter</CODE> over the writer of the wrapped response, handed
 * out for text content after <CODE>getOutputStream</CODE> was refused, so
 * the text reaches the client.
 */

public class MAPrintWriter extends PrintWriter {

    public MAPrintWriter(HttpServletResponse response) throws IOException {
        super(response.getWriter());
    }
} // class MAPrintWriter
