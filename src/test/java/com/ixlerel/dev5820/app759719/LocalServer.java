/*
 * Runs the JDK's HttpServer on the loopback address at a fixed port for one test and answers only
 * the paths registered through serve(); any other path gets a 404. Open it in try-with-resources
 * so that close() frees the port for the next test. wav() builds the audio bodies the tests serve.
 */
package com.ixlerel.dev5820.app759719;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The server on this machine that the app's remote entries point at (localhost:8089): tests give
 * it the paths to answer, each with its content type, status and body.
 */
public final class LocalServer implements AutoCloseable {
    public static final int PORT = 8089;
    public static final String BASE = "http://localhost:" + PORT;

    private final HttpServer server;

    public LocalServer() throws IOException, InterruptedException {
        server = HttpServer.create();
        // Another run on this machine may hold the port for a moment: wait for it.
        for (int tries = 0; ; tries++) {
            try {
                // A backlog of 0 leaves the system default in place.
                server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
                break;
            } catch (java.net.BindException e) {
                if (tries == 600) {
                    throw e;
                }
                Thread.sleep(200);
            }
        }
        server.start();
    }

    /**
     * HttpServer matches a context by path prefix, and registering the same path twice throws.
     */
    public LocalServer serve(String path, HttpHandler handler) {
        server.createContext(path, handler);
        return this;
    }

    public LocalServer serve(String path, int status, String contentType, byte[] body) {
        return serve(path, exchange -> {
            exchange.getResponseHeaders().add("Content-Type", contentType);
            // The exact body length is sent, so the client gets a Content-Length to measure
            // progress against.
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            } catch (IOException e) {
                // the client went away, as a cancelled download does
            }
        });
    }

    public LocalServer serve(String path, String contentType, String body) {
        return serve(path, 200, contentType, body.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    /** A mono 8-bit PCM WAV tone of the given length. */
    public static byte[] wav(int millis) {
        int rate = 8000;
        // At 8000 Hz with one byte per sample, 3000 ms gives 24000 samples.
        int samples = rate * millis / 1000;
        ByteBuffer b = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        // The data size written last equals samples, so the whole array is 44 + samples bytes.
        b.putInt(0x46464952).putInt(36 + samples).putInt(0x45564157).putInt(0x20746d66).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate).putShort((short) 1)
                .putShort((short) 8).putInt(0x61746164).putInt(samples);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(b.array(), 0, 44);
        for (int i = 0; i < samples; i++) {
            // The unsigned 8-bit samples centre on 128; an amplitude of 60 keeps them within 68 to
            // 188 for a 500 Hz sine.
            out.write(128 + (int) (60 * Math.sin(2 * Math.PI * 500 * i / rate)));
        }
        return out.toByteArray();
    }

    @Override
    public void close() {
        // A delay of 0 stops the server at once, ending any open exchanges.
        server.stop(0);
    }
}
