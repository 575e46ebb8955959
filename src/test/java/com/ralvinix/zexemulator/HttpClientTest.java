/*
 * Tests HttpClient.doRequest against a JDK HttpServer on a loopback port, with one context per
 * case. The cases are a plain GET, a POST that echoes what arrived, a 404 page and a reply held
 * back for 1.5 seconds. Each test gets a fresh server from start, and stop shuts it down.
 */
package com.ralvinix.zexemulator;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import kr.co.tordevex.pcsx2.HttpClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** HttpClient.doRequest, the call the core makes, against a local server. */
public class HttpClientTest {
    private HttpServer server;
    private String base;

    private static void reply(HttpExchange x, int status, String type, String body) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(status, body.length());
        x.getResponseBody().write(body.getBytes());
        x.close();
    }

    @Before
    public void start() throws IOException {
        // Port 0 lets the system pick a free port, which is read back below to build base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/get", x -> reply(x, 200, "text/plain", "hello"));
        server.createContext("/post", x -> {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            InputStream in = x.getRequestBody();
            for (int c; (c = in.read()) >= 0; ) b.write(c);
            // Echoes the method, Content-Type, Content-Length and body, so one string shows what
            // the client actually sent.
            reply(x, 200, "text/plain", x.getRequestMethod() + " " + x.getRequestHeaders().getFirst("Content-Type")
                    + " " + x.getRequestHeaders().getFirst("Content-Length") + " " + b);
        });
        server.createContext("/missing", x -> reply(x, 404, "text/plain", "no such page"));
        server.createContext("/slow", x -> {
            // Sleeps well past the 300 ms timeout used against this context, so the client gives
            // up first.
            try { Thread.sleep(1500); } catch (InterruptedException ignored) {}
            reply(x, 200, "text/plain", "late");
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * A zero delay stops the server at once, without waiting for open exchanges.
     */
    @After
    public void stop() { server.stop(0); }

    @Test
    public void getAndPostCarryTheirBodies() {
        HttpClient.Response r = HttpClient.doRequest(base + "/get", "GET", null, "zex", 2000);
        assertEquals(200, r.statusCode);
        assertEquals("text/plain", r.contentType);
        assertEquals("hello", new String(r.data));
        r = HttpClient.doRequest(base + "/post", "POST", "a=1&b=2".getBytes(), null, 2000);
        // No content type was passed, yet the echo shows a form type and a length of 7, the byte
        // count of "a=1&b=2".
        assertEquals("POST application/x-www-form-urlencoded 7 a=1&b=2", new String(r.data));
    }

    @Test
    public void errorsGiveStatusBodyOrNegativeCodes() throws IOException {
        HttpClient.Response r = HttpClient.doRequest(base + "/missing", "GET", null, null, 2000);
        assertEquals(404, r.statusCode);
        // An error status still brings back the response body.
        assertEquals("no such page", new String(r.data));
        // The timeout yields -2, while an unknown method such as BREW yields -1.
        assertEquals(-2, HttpClient.doRequest(base + "/slow", "GET", null, null, 300).statusCode);
        assertEquals(-1, HttpClient.doRequest(base + "/get", "BREW", null, null, 2000).statusCode);
        int port;
        // The socket is closed as soon as its free port is read, so nothing should be listening
        // there and the connection fails with -1.
        try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
        assertEquals(-1, HttpClient.doRequest("http://127.0.0.1:" + port + "/", "GET", null, null, 2000).statusCode);
    }
}
