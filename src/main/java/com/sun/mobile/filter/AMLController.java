/*
 * Wraps each response in an AMLHttpResponse before the rest of the chain sees it. After the chain
 * returns, it asks that wrapper whether the content was AML, and only then copies the wrapper's
 * captured bytes to the real response's stream.
 */
package com.sun.mobile.filter;

import com.iplanet.am.util.Debug;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

/**
 * This filter wraps each response in an <CODE>AMLHttpResponse</CODE>.
 * AML content is captured by the wrapper and sent to the client here,
 * after the rest of the chain has run; all other content goes straight
 * through the wrapper to the client.
 */

public class AMLController implements Filter {

    static Debug debug = new Debug("AMLController");

    public void init(FilterConfig config) {
    }

    public void doFilter(ServletRequest request, ServletResponse response,
        FilterChain chain) throws IOException, ServletException
    {
        // The wrapper must exist before the chain runs, so that every later filter and servlet
        // writes through it.
        AMLHttpResponse amlResponse =
            new AMLHttpResponse((HttpServletResponse) response);
        chain.doFilter(request, amlResponse);

        // Checked only after the chain returns, because the content type or AML flag can be set at
        // any point while the servlet works; a null array means there is nothing to send.
        if ( amlResponse.isContentAML() ) {
            // already encoded in the response's charset
            byte[] data = amlResponse.getByteArray();
            if ( data != null ) {
                // Writes to the underlying response, not the wrapper, so the bytes reach the
                // client.
                response.getOutputStream().write(data);
            }
        }
    }

    public void destroy() {
    }
} // class AMLController
