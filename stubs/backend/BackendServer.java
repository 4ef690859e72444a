package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the app's back end (not the real server): a small working replacement of the
 * "Android/..." paths on the JDK's HTTP server. State lives in memory ({@link Store}), seeded from
 * stubs/backend/seed.json. Every reply is {"state":{"code","msg"},"data":…,"page":{…}}; code 0 is
 * success, any other code a refusal with its message.
 * Start alone: java -cp <classes>:<gson.jar> backend.BackendServer 8099
 */
public class BackendServer {

	/** A parsed request: GET query, url-encoded POST body or multipart/form-data. */
	public static class Req {
		public final Map<String, String> params = new HashMap<>();
		public final Map<String, byte[]> files = new HashMap<>();
		public JsonObject page;
		public String msg = "操作成功";

		/** Trimmed value, or null when missing or empty. */
		public String p(String key) {
			String v = params.get(key);
			return v == null || v.trim().isEmpty() ? null : v.trim();
		}

		public String need(String key, String what) {
			String v = p(key);
			if (v == null)
				throw new Refused("请填写" + what);
			return v;
		}

		public int num(String key, int def) {
			String v = p(key);
			if (v == null)
				return def;
			try {
				return Integer.parseInt(v);
			} catch (NumberFormatException e) {
				throw new Refused("参数格式不对: " + key);
			}
		}
	}

	/** A refusal: the reply gets a non-zero code and this message. */
	public static class Refused extends RuntimeException {
		public Refused(String msg) {
			super(msg);
		}
	}

	/** A path the replacement doesn't serve: HTTP and code 404. */
	static class NotFound extends Refused {
		NotFound(String path) {
			super("no such path: " + path);
		}
	}

	private final HttpServer server;
	private final ExecutorService pool = Executors.newCachedThreadPool();
	private final Store store;

	private BackendServer(int port) throws IOException {
		store = new Store();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.setExecutor(pool);
		server.start();
	}

	/** Starts a server seeded afresh; port 0 picks a free port. */
	public static BackendServer start(int port) {
		try {
			return new BackendServer(port);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public int port() {
		return server.getAddress().getPort();
	}

	/** Base URL ending with "/", to which the app appends "Android/...". */
	public String url() {
		return "http://127.0.0.1:" + port() + "/";
	}

	/** The in-memory state, for tests (phone codes, users, orders, merchant steps). */
	public Store store() {
		return store;
	}

	public void stop() {
		server.stop(0);
		pool.shutdownNow();
	}

	public static void main(String[] args) {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8099;
		BackendServer s = start(port);
		System.out.println("back end replacement listening on " + s.url());
	}

	private void handle(HttpExchange ex) throws IOException {
		JsonObject state = new JsonObject();
		JsonObject reply = new JsonObject();
		reply.add("state", state);
		int http = 200;
		try {
			Req r = new Req();
			String path = ex.getRequestURI().getPath().replaceFirst("^/+", "");
			parse(ex.getRequestURI().getRawQuery(), r.params);
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			byte[] body = ex.getRequestBody().readAllBytes();
			if (type != null && type.startsWith("multipart/form-data"))
				multipart(body, type, r);
			else if (body.length > 0)
				parse(new String(body, StandardCharsets.UTF_8), r.params);
			Object data;
			synchronized (store) {
				data = store.call(path, r);
			}
			state.addProperty("code", 0);
			state.addProperty("msg", r.msg);
			reply.add("data", data == null ? new JsonPrimitive("")
					: data instanceof JsonElement ? Store.out((JsonElement) data) : new JsonPrimitive(data.toString()));
			if (r.page != null)
				reply.add("page", r.page);
		} catch (Refused e) {
			int code = e instanceof NotFound ? 404 : 1;
			if (code == 404)
				http = 404;
			state.addProperty("code", code);
			state.addProperty("msg", e.getMessage());
			reply.addProperty("data", "");
		} catch (RuntimeException e) {
			e.printStackTrace();
			http = 500;
			state.addProperty("code", 500);
			state.addProperty("msg", "服务器错误: " + e);
			reply.addProperty("data", "");
		}
		byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
		ex.sendResponseHeaders(http, out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	/** a=1&b=2 (query string or url-encoded form body). */
	private static void parse(String s, Map<String, String> into) {
		if (s == null)
			return;
		for (String pair : s.split("&")) {
			if (pair.isEmpty())
				continue;
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			String v = eq < 0 ? "" : pair.substring(eq + 1);
			into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
	}

	private static final Pattern NAME = Pattern.compile("[;\\s]name=\"([^\"]*)\"");

	/** multipart/form-data: text parts go to params, parts with a filename to files. */
	private static void multipart(byte[] body, String type, Req r) {
		String boundary = type.replaceFirst(".*boundary=\"?([^\";]+)\"?.*", "$1");
		// ISO-8859-1 maps bytes to chars one to one, so file bytes survive the split.
		String all = new String(body, StandardCharsets.ISO_8859_1);
		for (String part : all.split("--" + Pattern.quote(boundary))) {
			int head = part.indexOf("\r\n\r\n");
			if (head < 0)
				continue;
			String headers = part.substring(0, head);
			String value = part.substring(head + 4);
			if (value.endsWith("\r\n"))
				value = value.substring(0, value.length() - 2);
			Matcher m = NAME.matcher(headers);
			if (!m.find())
				continue;
			byte[] bytes = value.getBytes(StandardCharsets.ISO_8859_1);
			if (headers.contains("filename="))
				r.files.put(m.group(1), bytes);
			else
				r.params.put(m.group(1), new String(bytes, StandardCharsets.UTF_8));
		}
	}
}
