/*
 * Starts one embedded Jetty server for all tests, with servlets whose bodies are lambdas, and
 * sends raw HTTP/1.0 requests through a local connector. Each servlet covers one case of the AML
 * filter: plain content passing through, AML recognised by type, header or flag, charset encoding,
 * the writer and stream excluding each other, and reset. Servlets often report what they saw in
 * response headers, which the tests parse out of the raw response text alongside the body.
 */
package com.sun.mobile.filter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.LocalConnector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.BufferUtil;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the web app, with AMLController registered by its web.xml, in an
 * embedded Jetty on a local connector; the servlets here write the pages.
 */
public class AMLControllerTest {

    /**
     * Lets a lambda write a page and throw IOException, which the JDK's standard functional
     * interfaces don't allow.
     */
    interface Page {
        void write(HttpServletResponse response) throws IOException;
    }

    private static Server server;
    private static LocalConnector connector;
    private static WebAppContext context;
    /**
     * Holds all 256 byte values, so any byte altered or dropped by a charset conversion shows up
     * in the comparison.
     */
    private static final byte[] BINARY = new byte[256];

    @BeforeClass
    public static void start() throws Exception {
        for (int i = 0; i < BINARY.length; i++) {
            BINARY[i] = (byte) i;
        }
        server = new Server();
        connector = new LocalConnector(server);
        server.addConnector(connector);
        // Loads the app's web.xml from the source tree, which is what registers AMLController; the
        // test never adds the filter itself.
        context = new WebAppContext("src/main/webapp", "/");
        // Parent-first loading makes classes such as AMLHttpResponse come from the test class
        // path, the same ones the lambdas cast to.
        context.setParentLoaderPriority(true);
        server.setHandler(context);

        // Prints whether the response reaching the servlet is the filter's wrapper; a page at any
        // path should see true.
        page("/any/page", r -> r.getWriter().print(r instanceof AMLHttpResponse));

        page("/html", r -> {
            r.setContentType("text/html;charset=UTF-8");
            r.setHeader("X-Page", "html");
            r.getWriter().print("<p>é</p>");
        });
        // The stream is asked for first; the test only passes if it is refused for text content,
        // so that the writer fallback runs and its text reaches the client.
        page("/text", r -> {
            r.setContentType("text/plain");
            try {
                r.getOutputStream();
            } catch (IllegalStateException refused) {
                r.getWriter().print("plain text");
            }
        });
        page("/png", r -> {
            r.setContentType("image/png");
            r.getOutputStream().write(BINARY);
        });

        // These are three ways to mark AML: the content type, a header whose name uses odd
        // capitals to test case-insensitive matching, and the wrapper's flag.
        captured("/aml/type", r -> r.setContentType("text/aml"));
        captured("/aml/header", r -> r.setHeader("CONTENT-type", "text/aml"));
        captured("/aml/flag", r -> ((AMLHttpResponse) r).setContentAML(true));

        // The same text is sent in two charsets: é is two bytes in UTF-8 and one in ISO-8859-1, so
        // a wrong charset changes the body bytes.
        page("/utf8", r -> {
            r.setContentType("text/aml;charset=UTF-8");
            r.getWriter().print("<aml>é</aml>");
        });
        page("/latin1", r -> {
            r.setContentType("text/aml;charset=ISO-8859-1");
            r.getWriter().print("<aml>é</aml>");
        });
        page("/bytes", r -> {
            ((AMLHttpResponse) r).setContentAML(true);
            r.getOutputStream().write(BINARY);
        });

        // Once AML is marked, taking either the writer or the stream must make the other throw;
        // the exception message comes back in X-Refused.
        page("/writer-then-stream", r -> {
            ((AMLHttpResponse) r).setContentAML(true);
            r.getWriter();
            refuse(r, HttpServletResponse::getOutputStream);
        });
        page("/stream-then-writer", r -> {
            ((AMLHttpResponse) r).setContentAML(true);
            r.getOutputStream();
            refuse(r, HttpServletResponse::getWriter);
        });

        // The reset must drop the captured "old", so only "new" reaches the client; resetBuffer is
        // checked the same way on the stream path below.
        page("/reset", r -> {
            r.setContentType("text/aml");
            r.getWriter().print("old");
            r.reset();
            r.getWriter().print("new");
        });
        page("/reset-buffer", r -> {
            ((AMLHttpResponse) r).setContentAML(true);
            r.getOutputStream().print("old");
            r.resetBuffer();
            r.getOutputStream().print("new");
        });

        server.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    @Test
    public void startPutsTheFilterInFrontOfEveryPage() throws Exception {
        assertEquals("true", content(get("/any/page")));
    }

    @Test
    public void nonAmlPassesThrough() throws Exception {
        String html = get("/html");
        assertArrayEquals("<p>é</p>".getBytes(StandardCharsets.UTF_8), body(html));
        assertEquals("html", header(html, "X-Page"));
        assertEquals("plain text", content(get("/text")));
        assertArrayEquals(BINARY, body(get("/png")));
    }

    @Test
    public void amlIsRecognisedAndCaptured() throws Exception {
        // The header shows the wrapper held the text while the servlet ran; the body shows the
        // filter then sent it.
        for (String path : new String[] {"/aml/type", "/aml/header", "/aml/flag"}) {
            String response = get(path);
            assertEquals(path, "<aml/>", header(response, "X-Captured"));
            assertEquals(path, "<aml/>", content(response));
        }
    }

    @Test
    public void amlIsDeliveredInTheResponseCharset() throws Exception {
        assertArrayEquals("<aml>é</aml>".getBytes(StandardCharsets.UTF_8), body(get("/utf8")));
        assertArrayEquals("<aml>é</aml>".getBytes(StandardCharsets.ISO_8859_1), body(get("/latin1")));
        assertArrayEquals(BINARY, body(get("/bytes")));
    }

    @Test
    public void writerAndStreamExcludeEachOtherInAmlMode() throws Exception {
        // The exact exception messages are asserted, so any change to their wording fails this
        // test.
        assertEquals("getWriter() has already been called for this response",
            header(get("/writer-then-stream"), "X-Refused"));
        assertEquals("getOutputStream() has already been called for this response",
            header(get("/stream-then-writer"), "X-Refused"));
    }

    @Test
    public void resetDiscardsCapturedAml() throws Exception {
        assertEquals("new", content(get("/reset")));
        assertEquals("new", content(get("/reset-buffer")));
    }

    // Puts the message of the IllegalStateException that the call throws into a header.
    private static void refuse(HttpServletResponse response, Page call) throws IOException {
        try {
            call.write(response);
        } catch (IllegalStateException ise) {
            // Any other exception, or none at all, leaves the header unset, so the assertion sees
            // null.
            response.setHeader("X-Refused", ise.getMessage());
        }
    }

    // Marks the response as AML, writes it, and puts what the wrapper captured into a header.
    private static void captured(String path, Page mark) {
        page(path, r -> {
            mark.write(r);
            r.getWriter().print("<aml/>");
            // Set after the body is written; the test expects it to arrive, which holds only if
            // that body was held back and not yet sent.
            r.setHeader("X-Captured", ((AMLHttpResponse) r).getBufferAsString());
        });
    }

    private static void page(String path, Page page) {
        // Each call registers a new anonymous servlet at one exact path, handling GET only.
        context.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void doGet(HttpServletRequest request, HttpServletResponse response)
                throws IOException {
                page.write(response);
            }
        }), path);
    }

    // The whole response, one char a byte.
    private static String get(String path) throws Exception {
        // HTTP/1.0 needs no Host header. ISO-8859-1 maps every byte to one char and back without
        // loss, so body() can recover the exact bytes.
        return BufferUtil.toString(connector.getResponse(BufferUtil.toBuffer(
            "GET " + path + " HTTP/1.0\r\n\r\n")), StandardCharsets.ISO_8859_1);
    }

    private static byte[] body(String response) {
        // Headers end at the first blank line. If there is none, indexOf gives -1, so the
        // substring starts at index 3.
        return response.substring(response.indexOf("\r\n\r\n") + 4).getBytes(StandardCharsets.ISO_8859_1);
    }

    private static String content(String response) {
        // Decoded as UTF-8, which matches the pages checked this way, since they are all ASCII or
        // UTF-8.
        return new String(body(response), StandardCharsets.UTF_8);
    }

    private static String header(String response, String name) {
        // Case-insensitive and multi-line, so ^ matches at every line start and header names match
        // in any case. The value runs up to the CR, and a missing header gives null.
        Matcher m = Pattern.compile("(?im)^" + name + ": ([^\r]*)").matcher(response);
        return m.find() ? m.group(1) : null;
    }
}
