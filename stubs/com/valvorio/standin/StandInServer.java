/*
 * Stand-in for the servers the app talks to, for tests and local runs: the requests of the Google
 * Drive v2 API that the app's Drive client sends (files list with a q search, in pages, about, a
 * folder insert, a title patch, delete, resumable upload in ranged chunks, downloads whole or
 * ranged), the
 * OAuth token-revoke GET, and the ad network's params, offers, stats and PNG image endpoints. It is
 * a plain local HTTP server on 127.0.0.1 (JDK com.sun.net.httpserver behind LenientFront). No
 * canned answers: Drive requests work on the files it holds in memory, quota is computed from
 * them, upload chunks are assembled, revoked tokens are refused, and the ad side serves only the
 * params, offers and images it was given.
 *
 * Paths (all under baseUrl()): drive/v2/..., upload/drive/v2/files..., download/ID (Drive, with
 * baseUrl() as the client's root URL); revoke?token=T; params; offers; stats; img/NAME.
 * Run by hand: java com.valvorio.standin.StandInServer [port [paramsFile [offersFile]]]
 */
package com.valvorio.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.zip.GZIPInputStream;

public class StandInServer {
	public static final String ROOT = "root";
	public static final String FOLDER_MIME = "application/vnd.google-apps.folder";
	public static final String PATH_REVOKE = "revoke";
	public static final String PATH_PARAMS = "params";
	public static final String PATH_OFFERS = "offers";
	public static final String PATH_STATS = "stats";
	public static final String PATH_IMG = "img/";

	/** One held Drive file or folder. files() and findByTitle return copies. */
	public static final class DriveFile {
		public String id;
		public String title;
		public String mimeType;
		public List<String> parents = new ArrayList<>();
		/** The content; null for a folder. */
		public byte[] bytes;
		public Instant createdDate;

		public boolean isFolder() {
			return FOLDER_MIME.equals(mimeType);
		}

		DriveFile copy() {
			DriveFile c = new DriveFile();
			c.id = id;
			c.title = title;
			c.mimeType = mimeType;
			c.parents = new ArrayList<>(parents);
			c.bytes = bytes == null ? null : bytes.clone();
			c.createdDate = createdDate;
			return c;
		}
	}

	/** An answer in the Drive API error form. */
	static final class DriveError extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final int code;
		final String reason;

		DriveError(int code, String reason, String message) {
			super(message);
			this.code = code;
			this.reason = reason;
		}
	}

	/** A resumable upload session: the new file's metadata, and the bytes received so far. */
	private static final class Upload {
		JsonObject meta;
		ByteArrayOutputStream data = new ByteArrayOutputStream();
	}

	private final Map<String, DriveFile> files = new LinkedHashMap<>();
	private final Map<String, Upload> uploads = new HashMap<>();
	private final Map<String, byte[]> images = new HashMap<>();
	private final List<String> revoked = new ArrayList<>();
	private final List<String> stats = new ArrayList<>();
	private long capacity = 15L * 1024 * 1024 * 1024;
	private String params;
	private String offers;
	private int lastId;

	private HttpServer http;
	private LenientFront front;
	private ExecutorService pool;

	// ---- life cycle and addresses

	public void start() { start(0); }

	public synchronized void start(int port) {
		try {
			pool = Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "stand-in server");
				t.setDaemon(true);
				return t;
			});
			http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 50);
			http.setExecutor(pool);
			http.createContext("/drive/", ex -> serve(ex, true, this::drive));
			http.createContext("/upload/", ex -> serve(ex, true, this::upload));
			http.createContext("/download/", ex -> serve(ex, true, this::download));
			http.createContext("/" + PATH_REVOKE, ex -> serve(ex, false, this::revoke));
			http.createContext("/" + PATH_PARAMS, ex -> serve(ex, false, e -> text(e, params, "text/plain")));
			http.createContext("/" + PATH_OFFERS, ex -> serve(ex, false, e -> text(e, offers, "application/xml")));
			http.createContext("/" + PATH_STATS, ex -> serve(ex, false, this::stats));
			http.createContext("/" + PATH_IMG, ex -> serve(ex, false, this::image));
			http.start();
			front = new LenientFront(port, http.getAddress().getPort(), pool);
		} catch (IOException e) {
			stop();
			throw new IllegalStateException("stand-in server could not start", e);
		}
	}

	public synchronized void stop() {
		try {
			if (front != null)
				front.close();
		} catch (IOException e) {
			// already closed
		}
		if (http != null)
			http.stop(0);
		if (pool != null)
			pool.shutdownNow();
		front = null;
		http = null;
		pool = null;
	}

	public String baseUrl() { return "http://127.0.0.1:" + front.port() + "/"; }
	public String url(String path) { return baseUrl() + path; }
	/** The Drive client's root URL (drive_root_url). */
	public String driveRootUrl() { return baseUrl(); }
	public String revokeUrl() { return url(PATH_REVOKE); }
	public String paramsUrl() { return url(PATH_PARAMS); }
	public String offersUrl() { return url(PATH_OFFERS); }
	public String statsUrl() { return url(PATH_STATS); }
	public String imageUrl(String name) { return url(PATH_IMG + name); }

	// ---- test hooks

	public synchronized void setParams(String body) { params = body; }
	public synchronized void setOffers(String body) { offers = body; }
	public synchronized void putImage(String name, byte[] png) { images.put(name, png.clone()); }
	public synchronized void setCapacity(long bytes) { capacity = bytes; }
	/** The decoded query string of each stats request, in order. */
	public synchronized List<String> statsRequests() { return new ArrayList<>(stats); }
	public synchronized List<String> revokedTokens() { return new ArrayList<>(revoked); }

	/** Adds a file (data null and the folder type make a folder) without quota checks. */
	public synchronized String putFile(String title, String mimeType, String parentId, byte[] data) {
		DriveFile f = newFile(mimeType);
		f.title = title;
		f.parents.add(parentId == null ? ROOT : parentId);
		f.bytes = f.isFolder() ? null : data == null ? new byte[0] : data.clone();
		files.put(f.id, f);
		return f.id;
	}

	public synchronized DriveFile findByTitle(String title) {
		for (DriveFile f : files.values()) {
			if (f.title.equals(title))
				return f.copy();
		}
		return null;
	}

	public static void main(String[] args) throws Exception {
		StandInServer server = new StandInServer();
		if (args.length > 1)
			server.setParams(Files.readString(Path.of(args[1])));
		if (args.length > 2)
			server.setOffers(Files.readString(Path.of(args[2])));
		server.start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
		System.out.println(server.baseUrl());
		new CountDownLatch(1).await();
	}

	// ---- request handling and Drive

	private interface Handler {
		void handle(HttpExchange ex) throws IOException;
	}

	private void serve(HttpExchange ex, boolean needsToken, Handler handler) {
		try (ex) {
			ex.getResponseHeaders().set("Connection", "close");
			try {
				if (needsToken && !hasValidToken(ex)) {
					ex.getResponseHeaders().set("WWW-Authenticate", "Bearer realm=\"https://accounts.google.com/\"");
					throw new DriveError(401, "authError", "Invalid Credentials");
				}
				handler.handle(ex);
			} catch (DriveError e) {
				error(ex, e.code, e.reason, e.getMessage());
			} catch (RuntimeException e) {
				error(ex, 400, "invalid", String.valueOf(e.getMessage()));
			}
		} catch (IOException e) {
			// the client went away
		}
	}

	private synchronized boolean hasValidToken(HttpExchange ex) {
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		if (auth == null || !auth.regionMatches(true, 0, "Bearer ", 0, 7))
			return false;
		String token = auth.substring(7).trim();
		return !token.isEmpty() && !revoked.contains(token);
	}

	/** drive/v2/files[/ID], drive/v2/about */
	private void drive(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		if (!path.startsWith("/drive/v2/"))
			throw new DriveError(404, "notFound", "No such path");
		String rest = path.substring("/drive/v2/".length());
		String method = method(ex);
		if (rest.equals("about") && method.equals("GET"))
			json(ex, 200, about());
		else if (rest.equals("files") && method.equals("GET")) {
			Map<String, String> query = query(ex);
			// maxResults is used as given, while Drive v2 accepts only 0 to 1000.
			json(ex, 200, list(query.get("q"), Integer.parseInt(query.getOrDefault("maxResults", "100")),
					Integer.parseInt(query.getOrDefault("pageToken", "0"))));
		}
		else if (rest.equals("files") && method.equals("POST"))
			json(ex, 200, fileJson(save(null, metadata(body(ex)), null)));
		else if (rest.startsWith("files/") && rest.indexOf('/', 6) < 0) {
			String id = rest.substring(6);
			switch (method) {
				case "DELETE" -> {
					delete(id);
					ex.sendResponseHeaders(204, -1);
				}
				case "PATCH" -> json(ex, 200, fileJson(save(id, metadata(body(ex)), null)));
				default -> throw new DriveError(405, "methodNotAllowed", "Method not allowed");
			}
		} else
			throw new DriveError(404, "notFound", "No such path");
	}

	/** upload/drive/v2/files?uploadType=resumable opens a session; its chunks are PUT to its URL. */
	private void upload(HttpExchange ex) throws IOException {
		Map<String, String> query = query(ex);
		if (query.containsKey("upload_id")) {
			chunk(ex, query.get("upload_id"));
			return;
		}
		if (!ex.getRequestURI().getPath().equals("/upload/drive/v2/files") || !method(ex).equals("POST")
				|| !"resumable".equals(query.get("uploadType")))
			throw new DriveError(404, "notFound", "No such path");
		Upload u = new Upload();
		u.meta = metadata(body(ex));
		String sessionId;
		synchronized (this) {
			sessionId = "s" + (++lastId);
			uploads.put(sessionId, u);
		}
		ex.getResponseHeaders().set("Location", url("upload/drive/v2/files?uploadType=resumable&upload_id=" + sessionId));
		ex.sendResponseHeaders(200, -1);
	}

	/** One PUT to a resumable session with "Content-Range: bytes A-B/TOTAL". */
	private void chunk(HttpExchange ex, String sessionId) throws IOException {
		byte[] body = body(ex);
		String[] spec = ex.getRequestHeaders().getFirst("Content-Range").replaceFirst("^bytes ", "").split("[-/]");
		long received;
		JsonObject done = null;
		synchronized (this) {
			Upload u = uploads.get(sessionId);
			if (u == null)
				throw new DriveError(404, "notFound", "No such upload session");
			if (Long.parseLong(spec[0]) != u.data.size())
				throw new DriveError(400, "badContent", "Content-Range does not follow the bytes held");
			u.data.write(body);
			received = u.data.size();
			if (received == Long.parseLong(spec[2])) {
				uploads.remove(sessionId);
				done = fileJson(save(null, u.meta, u.data.toByteArray()));
			}
		}
		if (done != null) {
			json(ex, 200, done);
			return;
		}
		ex.getResponseHeaders().set("Range", "bytes=0-" + (received - 1));
		ex.sendResponseHeaders(308, -1);
	}

	/** download/ID: whole, or "Range: bytes=A-B" or "bytes=A-". */
	private void download(HttpExchange ex) throws IOException {
		byte[] b = get(ex.getRequestURI().getPath().substring("/download/".length())).bytes;
		String range = ex.getRequestHeaders().getFirst("Range");
		if (range == null) {
			send(ex, 200, b);
			return;
		}
		String[] ab = range.substring("bytes=".length()).trim().split("-", 2);
		int from = Integer.parseInt(ab[0]);
		int to = ab[1].isEmpty() ? b.length - 1 : Math.min(Integer.parseInt(ab[1]), b.length - 1);
		ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + b.length);
		send(ex, 206, Arrays.copyOfRange(b, from, to + 1));
	}

	private synchronized DriveFile get(String id) {
		DriveFile f = files.get(id);
		if (f == null)
			throw new DriveError(404, "notFound", "File not found: " + id);
		return f;
	}

	/** Creates (id null) a file from JSON metadata and its content, if any; or changes a title. */
	private synchronized DriveFile save(String id, JsonObject meta, byte[] data) {
		if (data != null && used() + data.length > capacity)
			throw new DriveError(403, "storageQuotaExceeded", "The user's Drive storage quota has been exceeded.");
		DriveFile f = id == null ? newFile(string(meta, "mimeType")) : get(id);
		if (meta.has("title"))
			f.title = string(meta, "title");
		if (meta.has("parents")) {
			for (JsonElement p : meta.getAsJsonArray("parents"))
				f.parents.add(p.getAsJsonObject().get("id").getAsString());
		}
		if (f.parents.isEmpty())
			f.parents.add(ROOT);
		if (data != null)
			f.bytes = data;
		files.put(f.id, f);
		return f;
	}

	private DriveFile newFile(String mimeType) {
		DriveFile f = new DriveFile();
		f.id = "f" + (++lastId);
		f.title = "Untitled";
		f.mimeType = mimeType != null ? mimeType : "application/octet-stream";
		f.createdDate = Instant.now().truncatedTo(ChronoUnit.MILLIS);
		return f;
	}

	private synchronized void delete(String id) {
		// Only the named entry goes; files inside a deleted folder stay, where Drive also deletes
		// a folder's descendants that the user owns.
		files.remove(get(id).id);
	}

	private synchronized long used() {
		long sum = 0;
		for (DriveFile f : files.values())
			sum += f.bytes == null ? 0 : f.bytes.length;
		return sum;
	}

	/**
	 * Only the quota fields; Drive's about resource also names the user, the root folder id and
	 * more, which a client reads as absent here.
	 */
	private synchronized JsonObject about() {
		JsonObject o = new JsonObject();
		o.addProperty("quotaBytesTotal", String.valueOf(capacity));
		o.addProperty("quotaBytesUsed", String.valueOf(used()));
		return o;
	}

	/**
	 * One page of the files that the query selects: at most max of them from position from on. A
	 * following page's token is its position, as Drive's pages are 100 files unless maxResults says.
	 */
	private synchronized JsonObject list(String q, int max, int from) {
		Predicate<DriveFile> match = DriveQuery.parse(q);
		JsonArray items = new JsonArray();
		int position = 0;
		for (DriveFile f : files.values()) {
			if (match.test(f) && position++ >= from && items.size() < max)
				items.add(fileJson(f));
		}
		JsonObject o = new JsonObject();
		o.add("items", items);
		if (position > from + max)
			o.addProperty("nextPageToken", String.valueOf(from + max));
		return o;
	}

	/**
	 * Only these fields; Drive's file resource also carries parents, modifiedDate, md5Checksum and
	 * more, absent here.
	 */
	private synchronized JsonObject fileJson(DriveFile f) {
		JsonObject o = new JsonObject();
		o.addProperty("id", f.id);
		o.addProperty("title", f.title);
		o.addProperty("mimeType", f.mimeType);
		o.addProperty("createdDate", f.createdDate.toString());
		if (f.bytes != null) {
			o.addProperty("fileSize", String.valueOf(f.bytes.length));
			o.addProperty("downloadUrl", url("download/" + f.id));
		}
		return o;
	}

	// ---- token revoke and the ad network

	/** revoke?token=T */
	private void revoke(HttpExchange ex) throws IOException {
		// Any token, or none (null is added), is taken and answered 200, where Google's revoke
		// endpoint answers 400 for a token it does not know.
		synchronized (this) {
			revoked.add(query(ex).get("token"));
		}
		send(ex, 200, "{}".getBytes(StandardCharsets.UTF_8));
	}

	private void text(HttpExchange ex, String body, String type) throws IOException {
		if (body == null)
			throw new DriveError(404, "notFound", "Nothing was given to serve here");
		ex.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
		send(ex, 200, body.getBytes(StandardCharsets.UTF_8));
	}

	private void stats(HttpExchange ex) throws IOException {
		String query = ex.getRequestURI().getQuery();
		synchronized (this) {
			stats.add(query == null ? "" : query);
		}
		send(ex, 200, "OK".getBytes(StandardCharsets.UTF_8));
	}

	private void image(HttpExchange ex) throws IOException {
		String name = ex.getRequestURI().getPath().substring(("/" + PATH_IMG).length());
		byte[] png;
		synchronized (this) {
			png = images.get(name);
		}
		if (png == null)
			throw new DriveError(404, "notFound", "No such image");
		ex.getResponseHeaders().set("Content-Type", "image/png");
		send(ex, 200, png);
	}

	// ---- HTTP helpers

	private static String method(HttpExchange ex) {
		String override = ex.getRequestHeaders().getFirst("X-HTTP-Method-Override");
		return override != null && ex.getRequestMethod().equals("POST") ? override.toUpperCase() : ex.getRequestMethod();
	}

	private static Map<String, String> query(HttpExchange ex) {
		String raw = ex.getRequestURI().getRawQuery();
		Map<String, String> map = new HashMap<>();
		if (raw == null || raw.isEmpty())
			return map;
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
		return map;
	}

	/** The request body, ungzipped when the client sent it gzipped. */
	private static byte[] body(HttpExchange ex) throws IOException {
		InputStream in = ex.getRequestBody();
		if ("gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding")))
			in = new GZIPInputStream(in);
		return in.readAllBytes();
	}

	private static JsonObject metadata(byte[] body) {
		String s = new String(body, StandardCharsets.UTF_8).trim();
		return s.isEmpty() ? new JsonObject() : JsonParser.parseString(s).getAsJsonObject();
	}

	private static String string(JsonObject o, String key) {
		JsonElement e = o.get(key);
		return e == null || e.isJsonNull() ? null : e.getAsString();
	}

	private static void json(HttpExchange ex, int code, JsonObject body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		send(ex, code, body.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int code, byte[] body) throws IOException {
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		if (body.length > 0)
			ex.getResponseBody().write(body);
	}

	/** An error in the Google JSON error form, which the client turns into its exception. */
	private static void error(HttpExchange ex, int code, String reason, String message) throws IOException {
		// Read what is left of the request first, so the client is not cut off mid-send.
		ex.getRequestBody().transferTo(OutputStream.nullOutputStream());
		JsonObject item = new JsonObject();
		item.addProperty("domain", "global");
		item.addProperty("reason", reason);
		item.addProperty("message", message);
		JsonArray errors = new JsonArray();
		errors.add(item);
		JsonObject error = new JsonObject();
		error.add("errors", errors);
		error.addProperty("code", code);
		error.addProperty("message", message);
		JsonObject o = new JsonObject();
		o.add("error", error);
		json(ex, code, o);
	}
}
