/*
 * Serves fixed byte patterns over HTTP on a free loopback port and records each request's headers
 * before answering, so tests can inspect them in arrival order. Each request gets bytes(N), where
 * N comes from the query. The body starts at the Range offset unless the path contains plain. It
 * is sent in 4096-byte chunks with a pause after each. A path containing missing, or auth without
 * the accepted header, gets only a status code.
 */
package com.dorderel.thedownloader;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

/**
 * HTTP on 127.0.0.1 for the tests. /NAME?size=N serves bytes(N), from the Range start when asked; "slow" in the path
 * paces it, "plain" ignores Range, "auth" asks for Basic user:pass (401), "missing" answers 404.
 */
public class TestServer {

	public final HttpServer http;
	/**
	 * Copy-on-write because handler threads append while test threads read.
	 */
	public final List<Headers> requests = new CopyOnWriteArrayList<Headers>();

	public TestServer() throws IOException {
		// Port 0 lets the system pick a free port, which url reads back.
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", this::serve);
		// A cached pool lets several slow downloads be served at once.
		http.setExecutor(Executors.newCachedThreadPool());
		http.start();
	}

	public String url(String name, int size) {
		return "http://127.0.0.1:" + http.getAddress().getPort() + "/" + name + "?size=" + size;
	}

	public static byte[] bytes(int size) {
		byte[] b = new byte[size];
		for (int i = 0; i < size; i++) {
			// For example, i=1 gives 31, and i=251 gives 7782, which becomes 102 as a byte.
			b[i] = (byte) (i * 31 + i / 251);
		}
		return b;
	}

	private void serve(HttpExchange ex) throws IOException {
		requests.add(ex.getRequestHeaders());
		try (OutputStream out = ex.getResponseBody()) {
			String path = ex.getRequestURI().getPath(), range = ex.getRequestHeaders().getFirst("Range");
			// && binds tighter than ||, so missing always gets 404, while auth gets 401 only
			// without the accepted Authorization value.
			if (path.contains("missing") || path.contains("auth")
					&& !"Basic dXNlcjpwYXNz".equals(ex.getRequestHeaders().getFirst("Authorization"))) {
				ex.sendResponseHeaders(path.contains("auth") ? 401 : 404, -1);
				return;
			}
			// The query must be exactly size=N; substring(5) drops "size=".
			byte[] b = bytes(Integer.parseInt(ex.getRequestURI().getQuery().substring(5)));
			// Keeps only the digits of Range, so bytes=50000- gives 50000 and, for size 300000, a
			// 206 answer with 250000 bytes.
			int from = range == null || path.contains("plain") ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
			ex.sendResponseHeaders(from > 0 ? 206 : 200, b.length - from);
			for (int i = from; i < b.length; i += 4096) {
				out.write(b, i, Math.min(4096, b.length - i));
				out.flush();
				// On slow paths 300000 bytes take 74 chunks, about three seconds.
				Thread.sleep(path.contains("slow") ? 40 : 1);
			}
		} catch (InterruptedException e) {
			// Wrapped because the handler may only throw IOException.
			throw new IOException(e);
		}
	}
}
