package com.sun.mobile.filter;

import com.iplanet.am.util.Debug;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * This class is a wrapper around an <CODE>HttpServletResponse</CODE>
 * class.
 * This provides the ability to manipulate the response
 * data in the Filter before sending the data to client browser.
 */

public class AMLHttpResponse extends HttpServletResponseWrapper {

    private static Debug debug = AMLController.debug;
    private static final String CONTENT_TYPE = "content-type";

    private AMLOutputStream outputStream;
    private AMLWriter mapWriter;
    private HttpServletResponse response; // reference to  original

    public static final String DEFAULT_CONTENT_CHARSET = "ISO-8859-1";

    private String AMLRespContentType; // content type of the Response
    private boolean isAML = false;     // The content type is  AML
                                       // should be parsed
    // This flag will be set when content type of the response has "text"
    // string. And looking for OutputStream will throw IllegalStateException.
    // Caller shoud then call getWriter method on receiving the exception
    private boolean textContentType = false;

    /**
     * Constructs an instance
     * @param res HttpServletResponse obtained from client request
     */

    public AMLHttpResponse(HttpServletResponse res) {
        super(res);
	outputStream = null;
	mapWriter = null;
	AMLRespContentType = null;
        response = res;
    }

    /**
     * Returns <CODE>true</CODE> if the content type of the response is AML
     *  <CODE>false</CODE> otherwise
     *
     */

    public boolean isContentAML() {
        return isAML;
    }

    /**
     * Setting the content type of the response to AML
     *
     * @param flag Flag to indicate whether isAML should be set or not
     * Should be set as true for AML content type.
     *
     */
    public void setContentAML(boolean flag) {
        isAML = flag;
    }

    /**
     * Forces all content in a buffer to be written
     * out to the client.
     *
     */

    public void flushBuffer() throws IOException {
        // AML content stays in this wrapper's buffer until it is read back through getByteArray or
        // the string getters, so there is nothing to flush to the wrapped response.
        if ( !isContentAML() ) {
            response.flushBuffer();
        }
     }

    /**
     * Sets the content type for the response.  The content type may
     * include a character set specification.
     *
     * @param contentType A <String> specifying the MIME type of the
     * content including character set.
     */

    public void setContentType(String contentType) {

        // here , if the content type is AML
        // we mark the response as AML content.
        if ( contentType.indexOf("text/aml") != -1 ) {
            setContentAML(true);
        }
        AMLRespContentType = contentType;
        response.setContentType(contentType);

    }


    public void setHeader(String name, String value) {
        // A content type header is handled by setContentType
        // so the AML flag is updated as well
        if (name != null &&
            name.equalsIgnoreCase(CONTENT_TYPE) ) {
            setContentType(value);
        } else {
            response.setHeader(name, value);
        }
    }


    /**
     * Returns the content type for the response.
     *
     * @returns A <String> specifying the MIME type of the
     * content including character set.
     */

    public String getContentType() {
        // This returns the last type set through this wrapper, or null if none was set, not the
        // wrapped response's value.
        return AMLRespContentType;
    }

    /**
     * Returns <code>true</code> if the object is using the outputstream.
     *
     */

    public boolean usingStream() {
        return outputStream != null;
    }

    /**
     * Returns <code>true</code> if the object is using writer.
     *
     */
    public boolean usingWriter() {
        return mapWriter != null;
    }

    /**
     * Returns a PrintWriter.
     *
     */

    public PrintWriter getWriter() throws IOException,
        UnsupportedEncodingException
    {
        if (debug.messageEnabled()) {
            debug.message("AMLHttpResponse: getWriter(): " + isAML);
        }
        // Non-AML content goes straight to the wrapped response. Only AML content is captured in
        // this wrapper's own buffer.
        if ( !isContentAML() ) {
            try {
                // A text content type made getOutputStream throw
                // IllegalStateException, so the caller requests getWriter
                if(textContentType) {
                    // The flag is cleared so that only the first getWriter call after a refused
                    // getOutputStream takes this path. Later calls go straight to the wrapped
                    // response.
                    textContentType = false; // reset the flag
                    return new MAPrintWriter(response);
                } else {
                    return response.getWriter();
                }
            } catch ( IllegalStateException ise ) {
                String msg = "getOutputStream() has already been " +
                    "called for this response";
                throw new IllegalStateException(msg);
            }

        }

        // In AML mode the buffered writer and stream are mutually exclusive, so at most one of
        // them is ever non-null.
        if ( usingStream() ) {
            String msg = "getOutputStream() has already been " +
                "called for this response";
            throw new IllegalStateException(msg);
        }

        if ( !usingWriter() ) {
            createWriter();
        }
        return mapWriter.getPrintWriter();
	}

    /**
     * Allows writing of binary content from the response.
     *
     */

    public ServletOutputStream getOutputStream() throws IOException {
        if (debug.messageEnabled()) {
            debug.message("AMLHttpResponse: getOutputStream(): " + isAML);
        }

        /* Text content types are refused here so that the caller
         * falls back to getWriter
         */
        if( ( getContentType() != null ) &&
            ( getContentType().indexOf("text") != -1 ) ) {
            textContentType = true;
            throw new IllegalStateException();
        }


        if ( !isContentAML() ) {
            try {
                return response.getOutputStream();
            } catch ( IllegalStateException ise ) {
                String msg = "getWriter() has already been called " +
                    "for this response";
                throw new IllegalStateException(msg);
            }
        }

        if ( usingWriter() ) {
            String msg = "getWriter() has already been called for " +
                "this response";
            throw new IllegalStateException(msg);
        }

        if ( !usingStream() ) {
            createStream();
        }
        return outputStream;
    }

    /**
     * Returns a <code>boolean</code> indicating if the response has
     * been committed . Always <code>false</code>.
     *
     */

    public boolean isCommitted() {
        // This reports false even after the wrapped response has been committed.
        return false;
    }

    /**
     * Resets the wrapped response and clears any data that exists
     * in the buffer.
     *
     */

    public void reset() throws IllegalStateException {
        // The wrapped response is reset first, then this wrapper's buffer. The AML flag, the
        // stored content type and the writer or stream objects are all kept, so exclusivity still
        // holds.
        response.reset();
        resetBuffer();
    }

    /**
     * Clears the content of the underlying buffer in the response without
     * clearing headers or status code.
     *
     */

    public void resetBuffer() throws IllegalStateException {

        if ( usingStream() ) {
            outputStream.reset();
        } else if ( usingWriter() ) {
            mapWriter.reset();
        }
    }

    /**
     * Creates a new writer.
     *
     */

    private void createWriter() throws UnsupportedEncodingException {
        if (mapWriter == null)
	    mapWriter = new AMLWriter();
    }

    /**
     * Creates a new binary outputstream.
     *
     */

    private void createStream() {
        if (outputStream == null) {
	    outputStream = new AMLOutputStream();
	}
    }

    /**
     * This method returns the output contents in the form of a byte array.
     * This method tries to obtain the data from either the outputstream
     * or the writer, whichever is enabled.
     *
     */

    byte[] getByteArray() {
	// This returns null when neither a writer nor a stream was used, or when the charset is
	// unsupported.
	byte[] arr = null;

	// The stream is checked before the writer here, while getBufferAsString checks the writer
	// first. Because only one of them can exist, both give the same data.
	if ( usingStream() ) {
	    arr = outputStream.getBufferedData();
	} else if ( usingWriter() ) {
	    String s = mapWriter.getBufferedData();
            String charset = getCharEnc();
            try {
                // Writer text is encoded with the response charset. For example, "é" becomes two
                // bytes under UTF-8 but one byte under ISO-8859-1.
                arr = s.getBytes(charset);
            } catch ( UnsupportedEncodingException uee ) {
                debug.error("AMLHttpResponse: Error", uee);
		arr = null;
            }
	}
	return arr;
    }

    /**
     * This method returns the output contents in the form of a string.
     * This method tries to obtain the data from either the outputstream
     * or the writer, whichever is enabled.
     *
     */

    String getByteArrayAsString() {
        String ret = null;

        if ( usingStream() ) {
            byte[] arr = outputStream.getBufferedData();
            String charset = getCharEnc();

            if ( arr != null ) {
                try {
                    ret = new String(arr, charset);
                } catch (UnsupportedEncodingException uee) {
                    debug.error("AMLController: Error", uee);
                    ret = null;
                }
            }
        } else if ( usingWriter() ) {
            ret = mapWriter.getBufferedData();
        }
        return ret;
    }


    /**
     * This method returns the output contents in the form of a string.
     * This method obtains the data from the writer if the writer is
     * enabled, otherwise from the outputstream.
     *
     */

    String getBufferAsString() {
        String ret = null;

       if ( usingWriter() ) {
            ret = mapWriter.getBufferedData();
        } else if ( usingStream() ) {
            byte[] arr = outputStream.getBufferedData();
            String charset = getCharEnc();

            if ( arr != null ) {
                try {
                    ret = new String(arr, charset);
                } catch (UnsupportedEncodingException uee) {
                    debug.error("AMLController: Error", uee);
                    ret = null;
                }
            }
       }
       return ret;
   }



    // get the character encoding for the OutputStream
    String getCharEnc() {
        String enc = response.getCharacterEncoding();
        // The wrapped response reported no charset, so ISO-8859-1 is used for both encoding and
        // decoding.
        if (enc == null) {
           enc = DEFAULT_CONTENT_CHARSET;
           if (debug.messageEnabled()) {
               debug.message("AMLHttpResponse:charset = Default");
           }
         }
         return enc;
    }
} // class AMLHttpResponse
