/*
 * Stand-in for the servers the app talks to, for tests and local runs: the subset of the Google
 * Drive v2 API that the app's Drive client uses (files list/get/insert/patch/update/delete, about,
 * resumable, multipart and media uploads, ranged downloads), the OAuth token-revoke endpoint, and
 * the ad network's params, offers, stats and image endpoints. It is a plain local HTTP server on
 * 127.0.0.1 (JDK com.sun.net.httpserver behind LenientFront). No canned answers: Drive requests
 * work on the files it holds in memory, quota is computed from them, revoked tokens are refused,
 * and the ad side serves only the params, offers and images it was given.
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
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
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
		public String description;
		public List<String> parents = new ArrayList<>();
		/** The content; null for a folder. */
		public byte[] bytes;
		public Instant createdDate;
		public Instant modifiedDate;
		public boolean trashed;

		public boolean isFolder() {
			return FOLDER_MIME.equals(mimeType);
		}

		DriveFile copy() {
			DriveFile c = new DriveFile();
			c.id = id;
			c.title = title;
			c.mimeType = mimeType;
			c.description = description;
			c.parents = new ArrayList<>(parents);
			c.bytes = bytes == null ? null : bytes.clone();
			c.createdDate = createdDate;
			c.modifiedDate = modifiedDate;
			c.trashed = trashed;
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

	/** A resumable upload session: what to create or update, and the bytes received so far. */
	private static final class Upload {
		String targetId;
		JsonObject meta;
		String mediaType;
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		String doneId;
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
			http.createContext("/", ex -> serve(ex, false, e -> error(e, 404, "notFound", "No such path")));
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

	public synchronized List<DriveFile> files() {
		List<DriveFile> list = new ArrayList<>();
		for (DriveFile f : files.values())
			list.add(f.copy());
		return list;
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
		Map<String, String> query = query(ex);
		if (method.equals("GET") && !ex.getRequestMethod().equals("GET"))
			query.putAll(form(body(ex))); // a long GET sent as POST with the query in the body
		if (rest.equals("about") && method.equals("GET"))
			json(ex, 200, about());
		else if (rest.equals("files") && method.equals("GET"))
			json(ex, 200, list(query.get("q"), query.get("maxResults"), query.get("pageToken")));
		else if (rest.equals("files") && method.equals("POST"))
			json(ex, 200, saveJson(null, metadata(body(ex)), null, null));
		else if (rest.startsWith("files/") && rest.indexOf('/', 6) < 0) {
			String id = rest.substring(6);
			switch (method) {
				case "GET" -> {
					if ("media".equals(query.get("alt")))
						content(ex, id);
					else
						json(ex, 200, fileJson(get(id)));
				}
				case "DELETE" -> {
					delete(id);
					ex.sendResponseHeaders(204, -1);
				}
				case "PATCH", "PUT" -> json(ex, 200, saveJson(id, metadata(body(ex)), null, null));
				default -> throw new DriveError(405, "methodNotAllowed", "Method not allowed");
			}
		} else
			throw new DriveError(404, "notFound", "No such path");
	}

	/** upload/drive/v2/files[/ID]?uploadType=resumable|multipart|media, and resumable sessions */
	private void upload(HttpExchange ex) throws IOException {
		Map<String, String> query = query(ex);
		String path = ex.getRequestURI().getPath();
		if (query.containsKey("upload_id")) {
			chunk(ex, query.get("upload_id"));
			return;
		}
		String targetId;
		String method = method(ex);
		if (path.equals("/upload/drive/v2/files") && method.equals("POST"))
			targetId = null;
		else if (path.startsWith("/upload/drive/v2/files/") && (method.equals("PUT") || method.equals("PATCH")))
			targetId = get(path.substring("/upload/drive/v2/files/".length())).id;
		else
			throw new DriveError(404, "notFound", "No such path");
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		switch (String.valueOf(query.get("uploadType"))) {
			case "resumable" -> {
				Upload u = new Upload();
				u.targetId = targetId;
				u.meta = metadata(body(ex));
				u.mediaType = ex.getRequestHeaders().getFirst("X-Upload-Content-Type");
				String sessionId;
				synchronized (this) {
					sessionId = "s" + (++lastId);
					uploads.put(sessionId, u);
				}
				ex.getResponseHeaders().set("Location", url("upload/drive/v2/files?uploadType=resumable&upload_id=" + sessionId));
				ex.sendResponseHeaders(200, -1);
			}
			case "multipart" -> multipart(ex, targetId, type);
			case "media" -> json(ex, 200, saveJson(targetId, new JsonObject(), body(ex), type));
			default -> throw new DriveError(400, "invalid", "Unsupported uploadType");
		}
	}

	/** One PUT to a resumable session: "Content-Range: bytes A-B/TOTAL" or "bytes *\/TOTAL". */
	private void chunk(HttpExchange ex, String sessionId) throws IOException {
		byte[] body = body(ex);
		String range = ex.getRequestHeaders().getFirst("Content-Range");
		JsonObject done = null;
		long received;
		synchronized (this) {
			Upload u = uploads.get(sessionId);
			if (u == null)
				throw new DriveError(404, "notFound", "No such upload session");
			if (u.doneId != null)
				done = fileJson(get(u.doneId));
			else {
				long total;
				if (range == null) {
					u.data.reset();
					u.data.write(body);
					total = body.length;
				} else {
					String[] spec = range.trim().replaceFirst("^bytes ", "").split("/");
					total = spec[1].equals("*") ? -1 : Long.parseLong(spec[1]);
					if (!spec[0].equals("*")) {
						String[] ab = spec[0].split("-");
						int from = Integer.parseInt(ab[0]);
						if (from > u.data.size() || Long.parseLong(ab[1]) - from + 1 != body.length)
							throw new DriveError(400, "badContent", "Content-Range does not match the bytes held and sent");
						byte[] kept = u.data.toByteArray();
						u.data.reset();
						u.data.write(kept, 0, from);
						u.data.write(body);
					}
				}
				if (total >= 0 && u.data.size() > total)
					throw new DriveError(400, "badContent", "More bytes than the declared total");
				if (total >= 0 && u.data.size() == total) {
					DriveFile f = save(u.targetId, u.meta, u.data.toByteArray(), u.mediaType);
					u.doneId = f.id;
					u.data = new ByteArrayOutputStream();
					done = fileJson(f);
				}
			}
			received = u.data.size();
		}
		if (done != null) {
			json(ex, 200, done);
			return;
		}
		if (received > 0)
			ex.getResponseHeaders().set("Range", "bytes=0-" + (received - 1));
		ex.sendResponseHeaders(308, -1);
	}

	/** multipart/related: a JSON metadata part, then the media part. */
	private void multipart(HttpExchange ex, String targetId, String contentType) throws IOException {
		String boundary = null;
		for (String p : String.valueOf(contentType).split(";")) {
			if (p.trim().startsWith("boundary="))
				boundary = p.trim().substring(9).replace("\"", "");
		}
		if (boundary == null)
			throw new DriveError(400, "badContent", "No multipart boundary");
		byte[] body = body(ex);
		byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		List<byte[]> parts = new ArrayList<>();
		List<String> partHeads = new ArrayList<>();
		int at = indexOf(body, delimiter, 0);
		while (at >= 0) {
			int start = at + delimiter.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-')
				break;
			int next = indexOf(body, delimiter, start);
			if (next < 0)
				break;
			int split = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			if (split < 0 || split > next)
				throw new DriveError(400, "badContent", "Malformed multipart body");
			partHeads.add(new String(body, start, split - start, StandardCharsets.ISO_8859_1).toLowerCase());
			int end = next >= 2 && body[next - 2] == '\r' && body[next - 1] == '\n' ? next - 2 : next;
			parts.add(Arrays.copyOfRange(body, split + 4, end));
			at = next;
		}
		if (parts.size() != 2)
			throw new DriveError(400, "badContent", "Expected a metadata part and a media part");
		byte[] media = parts.get(1);
		String mediaHead = partHeads.get(1);
		if (mediaHead.contains("content-transfer-encoding: base64"))
			media = Base64.getMimeDecoder().decode(media);
		String mediaType = null;
		for (String line : mediaHead.split("\r\n")) {
			if (line.startsWith("content-type:"))
				mediaType = line.substring(13).trim();
		}
		json(ex, 200, saveJson(targetId, metadata(parts.get(0)), media, mediaType));
	}

	/** download/ID, with "Range: bytes=A-B" as MediaHttpDownloader sends it. */
	private void download(HttpExchange ex) throws IOException {
		content(ex, ex.getRequestURI().getPath().substring("/download/".length()));
	}

	private void content(HttpExchange ex, String id) throws IOException {
		DriveFile f = get(id);
		if (f.isFolder())
			throw new DriveError(403, "fileNotDownloadable", "Only files with binary content can be downloaded");
		byte[] b = f.bytes;
		String range = ex.getRequestHeaders().getFirst("Range");
		ex.getResponseHeaders().set("Content-Type", f.mimeType);
		if (range == null || !range.startsWith("bytes=") || range.contains(",") || b.length == 0) {
			send(ex, 200, b);
			return;
		}
		String[] ab = range.substring(6).trim().split("-", 2);
		long from;
		long to;
		if (ab[0].isEmpty()) {
			from = Math.max(0, b.length - Long.parseLong(ab[1]));
			to = b.length - 1;
		} else {
			from = Long.parseLong(ab[0]);
			to = ab[1].isEmpty() ? b.length - 1 : Math.min(Long.parseLong(ab[1]), b.length - 1);
		}
		if (from >= b.length || from > to) {
			ex.getResponseHeaders().set("Content-Range", "bytes */" + b.length);
			ex.sendResponseHeaders(416, -1);
			return;
		}
		ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + b.length);
		send(ex, 206, Arrays.copyOfRange(b, (int) from, (int) to + 1));
	}

	private synchronized DriveFile get(String id) {
		DriveFile f = files.get(id);
		if (f == null)
			throw new DriveError(404, "notFound", "File not found: " + id);
		return f;
	}

	/** Creates (id null) or updates a file from JSON metadata and, if given, new content. */
	private synchronized DriveFile save(String id, JsonObject meta, byte[] data, String mediaType) {
		DriveFile f = id == null ? newFile(mediaType) : get(id);
		String title = string(meta, "title");
		String mimeType = string(meta, "mimeType");
		List<String> parents = null;
		if (meta.has("parents")) {
			parents = new ArrayList<>();
			for (JsonElement p : meta.getAsJsonArray("parents")) {
				String pid = p.getAsJsonObject().get("id").getAsString();
				if (!pid.equals(ROOT) && (!files.containsKey(pid) || !files.get(pid).isFolder()))
					throw new DriveError(404, "notFound", "File not found: " + pid);
				parents.add(pid);
			}
		}
		boolean folder = FOLDER_MIME.equals(mimeType != null ? mimeType : f.mimeType);
		long oldSize = f.bytes == null ? 0 : f.bytes.length;
		long newSize = folder ? 0 : data != null ? data.length : oldSize;
		if (newSize > oldSize && used() - oldSize + newSize > capacity)
			throw new DriveError(403, "storageQuotaExceeded", "The user's Drive storage quota has been exceeded.");
		if (title != null)
			f.title = title;
		if (mimeType != null)
			f.mimeType = mimeType;
		if (meta.has("description"))
			f.description = string(meta, "description");
		if (parents != null)
			f.parents = parents;
		if (f.parents.isEmpty())
			f.parents.add(ROOT);
		if (meta.has("labels") && meta.getAsJsonObject("labels").has("trashed"))
			f.trashed = meta.getAsJsonObject("labels").get("trashed").getAsBoolean();
		f.bytes = folder ? null : data != null ? data.clone() : f.bytes != null ? f.bytes : new byte[0];
		f.modifiedDate = id == null ? f.createdDate : now();
		files.put(f.id, f);
		return f;
	}

	private synchronized JsonObject saveJson(String id, JsonObject meta, byte[] data, String mediaType) {
		return fileJson(save(id, meta, data, mediaType));
	}

	private DriveFile newFile(String mimeType) {
		DriveFile f = new DriveFile();
		f.id = "f" + (++lastId);
		f.title = "Untitled";
		f.mimeType = mimeType != null ? mimeType : "application/octet-stream";
		f.createdDate = f.modifiedDate = now();
		return f;
	}

	/** Deletes the file; a folder takes with it what is only in it. */
	private synchronized void delete(String id) {
		get(id);
		files.remove(id);
		for (DriveFile child : new ArrayList<>(files.values())) {
			if (child.parents.remove(id) && child.parents.isEmpty() && files.containsKey(child.id))
				delete(child.id);
		}
	}

	private synchronized long used() {
		long sum = 0;
		for (DriveFile f : files.values())
			sum += f.bytes == null ? 0 : f.bytes.length;
		return sum;
	}

	private synchronized JsonObject about() {
		JsonObject o = new JsonObject();
		o.addProperty("kind", "drive#about");
		o.addProperty("name", "Stand-in user");
		o.addProperty("rootFolderId", ROOT);
		o.addProperty("quotaType", "LIMITED");
		o.addProperty("quotaBytesTotal", String.valueOf(capacity));
		o.addProperty("quotaBytesUsed", String.valueOf(used()));
		o.addProperty("quotaBytesUsedAggregate", String.valueOf(used()));
		o.addProperty("quotaBytesUsedInTrash", "0");
		return o;
	}

	private synchronized JsonObject list(String q, String maxResults, String pageToken) {
		Predicate<DriveFile> match = DriveQuery.parse(q);
		List<DriveFile> found = new ArrayList<>();
		for (DriveFile f : files.values()) {
			if (match.test(f))
				found.add(f);
		}
		int max = maxResults == null ? 100 : Math.max(1, Math.min(1000, Integer.parseInt(maxResults)));
		int from;
		try {
			from = pageToken == null || pageToken.isEmpty() ? 0 : Integer.parseInt(pageToken.substring(1));
		} catch (RuntimeException e) {
			throw new DriveError(400, "invalid", "Invalid page token");
		}
		JsonArray items = new JsonArray();
		for (int i = from; i < Math.min(found.size(), from + max); i++)
			items.add(fileJson(found.get(i)));
		JsonObject o = new JsonObject();
		o.addProperty("kind", "drive#fileList");
		if (from + max < found.size())
			o.addProperty("nextPageToken", "p" + (from + max));
		o.add("items", items);
		return o;
	}

	private synchronized JsonObject fileJson(DriveFile f) {
		JsonObject o = new JsonObject();
		o.addProperty("kind", "drive#file");
		o.addProperty("id", f.id);
		o.addProperty("title", f.title);
		o.addProperty("mimeType", f.mimeType);
		if (f.description != null)
			o.addProperty("description", f.description);
		JsonArray parents = new JsonArray();
		for (String p : f.parents) {
			JsonObject r = new JsonObject();
			r.addProperty("kind", "drive#parentReference");
			r.addProperty("id", p);
			r.addProperty("isRoot", ROOT.equals(p));
			parents.add(r);
		}
		o.add("parents", parents);
		o.addProperty("createdDate", f.createdDate.toString());
		o.addProperty("modifiedDate", f.modifiedDate.toString());
		JsonObject labels = new JsonObject();
		labels.addProperty("trashed", f.trashed);
		o.add("labels", labels);
		if (!f.isFolder()) {
			o.addProperty("fileSize", String.valueOf(f.bytes.length));
			o.addProperty("quotaBytesUsed", String.valueOf(f.bytes.length));
			o.addProperty("md5Checksum", md5(f.bytes));
			o.addProperty("downloadUrl", url("download/" + f.id));
		}
		return o;
	}

	// ---- token revoke and the ad network

	/** revoke?token=T (GET, or POST with the token in the query or a form body). */
	private void revoke(HttpExchange ex) throws IOException {
		Map<String, String> query = query(ex);
		query.putAll(form(body(ex)));
		String token = query.get("token");
		String answer;
		synchronized (this) {
			if (token == null || token.isEmpty())
				answer = "invalid_request";
			else if (revoked.contains(token))
				answer = "invalid_token";
			else {
				revoked.add(token);
				answer = null;
			}
		}
		if (answer != null)
			send(ex, 400, ("{\"error\":\"" + answer + "\"}").getBytes(StandardCharsets.UTF_8));
		else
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
		ex.getResponseHeaders().set("Content-Type", name.endsWith(".jpg") ? "image/jpeg" : "image/png");
		send(ex, 200, png);
	}

	// ---- HTTP helpers

	private static String method(HttpExchange ex) {
		String override = ex.getRequestHeaders().getFirst("X-HTTP-Method-Override");
		return override != null && ex.getRequestMethod().equals("POST") ? override.toUpperCase() : ex.getRequestMethod();
	}

	private static Map<String, String> query(HttpExchange ex) {
		return form(ex.getRequestURI().getRawQuery());
	}

	private static Map<String, String> form(byte[] body) {
		return form(new String(body, StandardCharsets.UTF_8));
	}

	private static Map<String, String> form(String raw) {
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

	private static int indexOf(byte[] hay, byte[] needle, int from) {
		outer:
		for (int i = from; i <= hay.length - needle.length; i++) {
			for (int j = 0; j < needle.length; j++) {
				if (hay[i + j] != needle[j])
					continue outer;
			}
			return i;
		}
		return -1;
	}

	private static String md5(byte[] b) {
		try {
			return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(b));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Instant now() {
		return Instant.now().truncatedTo(ChronoUnit.MILLIS);
	}
}
