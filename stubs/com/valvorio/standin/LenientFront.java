/*
 * Part of StandInServer (a local stand-in for the servers the app talks to, for tests and local
 * runs). This is its public socket.
 *
 * The JDK HttpServer answers 400 to any request line whose target is not a valid URI, before a
 * handler sees it. The app sends such targets: its stats call puts a raw '|' in the query string,
 * which real servers accept. So the public port is this small front: it reads each request's
 * head, percent-encodes the bytes that a URI may not hold raw in the request target, asks for
 * "Connection: close", hands the head to the HttpServer on its own loopback port and then relays
 * the bytes both ways unchanged. One request per connection.
 */
package com.valvorio.standin;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;

final class LenientFront implements Closeable {
	private static final int MAX_HEAD = 64 * 1024;
	private static final String NOT_IN_URI = "\"<>\\^`{|}";

	private final ServerSocket server;
	private final int backendPort;
	private final ExecutorService pool;

	LenientFront(int port, int backendPort, ExecutorService pool) throws IOException {
		this.server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		this.backendPort = backendPort;
		this.pool = pool;
		pool.execute(this::acceptLoop);
	}

	int port() {
		return server.getLocalPort();
	}

	@Override
	public void close() throws IOException {
		server.close();
	}

	private void acceptLoop() {
		while (!server.isClosed()) {
			try {
				Socket client = server.accept();
				pool.execute(() -> relay(client));
			} catch (IOException e) {
				// closed: the loop ends
			}
		}
	}

	private void relay(Socket client) {
		try (client; Socket backend = new Socket(InetAddress.getLoopbackAddress(), backendPort)) {
			InputStream in = new BufferedInputStream(client.getInputStream());
			String head = readHead(in);
			if (head == null)
				return;
			OutputStream toBackend = backend.getOutputStream();
			toBackend.write(rewrite(head).getBytes(StandardCharsets.ISO_8859_1));
			toBackend.flush();
			// The request body (whatever its framing) follows as it comes; the reply goes back
			// until the HttpServer closes the connection.
			pool.execute(() -> pump(in, toBackend));
			backend.getInputStream().transferTo(client.getOutputStream());
		} catch (IOException e) {
			// the client or the server went away
		}
	}

	private static void pump(InputStream in, OutputStream out) {
		try {
			in.transferTo(out);
		} catch (IOException e) {
			// the relay closed both sockets
		}
	}

	/** The bytes up to and including the blank line, one char per byte; null if none came. */
	private static String readHead(InputStream in) throws IOException {
		ByteArrayOutputStream head = new ByteArrayOutputStream();
		int matched = 0;
		while (matched < 4) {
			int b = in.read();
			if (b < 0 || head.size() >= MAX_HEAD)
				return null;
			head.write(b);
			matched = (b == (matched % 2 == 0 ? '\r' : '\n')) ? matched + 1 : (b == '\r' ? 1 : 0);
		}
		return head.toString(StandardCharsets.ISO_8859_1);
	}

	private static String rewrite(String head) {
		String[] lines = head.split("\r\n");
		StringBuilder out = new StringBuilder();
		String line = lines[0];
		int first = line.indexOf(' ');
		int last = line.lastIndexOf(' ');
		if (first > 0 && last > first) {
			out.append(line, 0, first + 1);
			for (char c : line.substring(first + 1, last).toCharArray()) {
				if (c <= ' ' || c >= 0x7f || NOT_IN_URI.indexOf(c) >= 0)
					out.append(String.format("%%%02X", (int) c));
				else
					out.append(c);
			}
			out.append(line.substring(last));
		} else
			out.append(line);
		out.append("\r\n");
		for (int i = 1; i < lines.length; i++) {
			if (!lines[i].isEmpty() && !lines[i].regionMatches(true, 0, "Connection:", 0, 11))
				out.append(lines[i]).append("\r\n");
		}
		return out.append("Connection: close\r\n\r\n").toString();
	}
}
