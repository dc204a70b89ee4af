package com.brivotra.beijingserv.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.imageio.ImageIO;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stands in for the app's back end, which cannot be had. One HTTP server (the JDK's
 * com.sun.net.httpserver) does the work of every request the app makes, on data held in memory and
 * seeded from stubs/server/data.json; the push broker is a real mosquitto, to which this server
 * publishes with Paho. What the app decrypts (SysUtils.Decrypt) is encrypted as DesCoder does with
 * seed 2013: DES/ECB/PKCS5Padding, key "00002013", Base64. APKs are made by aapt from a bare
 * manifest and images are solid squares, both generated here. The /admin/ paths let a run put in
 * what the app only receives (messages, complaint replies, apps) and read the state back.
 */
public class BackEnd {
	static final String DATA = "stubs/server/data.json";
	static final String TOPIC = "RESECMSGNOTIFYNEW/";
	static final long CODE_LIFE = 3 * 60 * 60 * 1000L;
	static final int PAGE = 10;
	static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
	static final DateTimeFormatter LAST_TIME = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
	static final String[] DATES = { "publishDate", "updateDate", "closeDate" };

	public final String base;
	public final String broker;
	final HttpServer http;
	final SecureRandom random = new SecureRandom();
	final Map<String, byte[]> files = new HashMap<>();
	JSONObject db;
	Map<String, byte[]> images = new HashMap<>();
	MqttClient publisher;
	Process mosquitto;

	/** Serves on a free 127.0.0.1 port; broker is the tcp:// URI /mqttid answers. */
	public BackEnd(String broker) throws Exception {
		this.broker = broker;
		reset();
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		base = "http://127.0.0.1:" + http.getAddress().getPort();
		http.createContext("/", this::handle);
		http.start();
	}

	/** Starts mosquitto and the server on free loopback ports; both stop when the JVM exits. */
	public static BackEnd startAll() throws Exception {
		int port = freePort();
		Process mosquitto = startBroker(port);
		BackEnd backEnd = new BackEnd("tcp://127.0.0.1:" + port);
		backEnd.mosquitto = mosquitto;
		Runtime.getRuntime().addShutdownHook(new Thread(backEnd::stop));
		return backEnd;
	}

	public static void main(String[] args) throws Exception {
		BackEnd backEnd = startAll();
		System.out.println("back end " + backEnd.base + ", broker " + backEnd.broker
			+ "; run the app with -Dbeijingserv.server=" + backEnd.base + "; Ctrl-C stops both");
		Thread.currentThread().join();
	}

	public void stop() {
		http.stop(0);
		try {
			if (publisher != null && publisher.isConnected()) publisher.disconnect();
		} catch (Exception e) {
		}
		if (mosquitto != null) mosquitto.destroy();
	}

	static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
			return socket.getLocalPort();
		}
	}

	static Process startBroker(int port) throws Exception {
		Path conf = Files.createTempFile("mosquitto", ".conf");
		conf.toFile().deleteOnExit();
		Files.writeString(conf, "listener " + port + " 127.0.0.1\nallow_anonymous true\n");
		Process process = new ProcessBuilder("/usr/sbin/mosquitto", "-c", conf.toString()).redirectErrorStream(true)
			.redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		for (int i = 0; i < 100; i++) {
			try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
				return process;
			} catch (IOException e) {
				Thread.sleep(50);
			}
		}
		process.destroy();
		throw new IOException("mosquitto did not start on port " + port);
	}

	/** Reloads the data file, dropping everything requests have changed. */
	synchronized void reset() throws Exception {
		db = new JSONObject(Files.readString(Path.of(DATA)));
		for (JSONObject message : list("messages"))
			stamp(message);
		images = new HashMap<>();
	}

	// ---- HTTP ----

	/** One request: path, query and form parameters, body. */
	static class Request {
		final String path;
		final Map<String, String> params = new HashMap<>();
		final byte[] body;
		final String type;

		Request(HttpExchange exchange) throws IOException {
			path = exchange.getRequestURI().getPath();
			body = exchange.getRequestBody().readAllBytes();
			type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
			form(exchange.getRequestURI().getRawQuery());
			if (type.startsWith("application/x-www-form-urlencoded")) form(new String(body, StandardCharsets.UTF_8));
		}

		void form(String query) {
			if (query == null || query.isEmpty()) return;
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				String key = eq < 0 ? pair : pair.substring(0, eq);
				params.put(URLDecoder.decode(key, StandardCharsets.UTF_8),
					eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}

		String get(String key) {
			String value = params.get(key);
			return value == null ? "" : value.trim();
		}

		long number(String key) {
			return Long.parseLong(get(key));
		}

		JSONObject json() throws Exception {
			return new JSONObject(new String(body, StandardCharsets.UTF_8));
		}
	}

	void handle(HttpExchange exchange) throws IOException {
		int status = 200;
		String type = "application/json;charset=utf-8";
		byte[] out;
		try {
			Request request = new Request(exchange);
			Object answer;
			synchronized (this) {
				answer = route(request);
			}
			if (answer == null) {
				status = 404;
				out = "not found".getBytes(StandardCharsets.UTF_8);
			} else if (answer instanceof byte[] bytes) {
				type = request.path.endsWith(".png") ? "image/png" : "application/vnd.android.package-archive";
				out = bytes;
			} else {
				String text = answer.toString();
				if (text.startsWith("<")) type = "text/html;charset=utf-8";
				else if (!(answer instanceof JSONObject)) type = "text/plain;charset=utf-8";
				out = text.getBytes(StandardCharsets.UTF_8);
			}
		} catch (IllegalArgumentException | JSONException | java.time.DateTimeException e) {
			status = 400;
			out = String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8);
		} catch (Exception e) {
			e.printStackTrace();
			status = 500;
			out = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, out.length);
		exchange.getResponseBody().write(out);
		exchange.close();
	}

	Object route(Request r) throws Exception {
		switch (r.path) {
		// messages and push
		case "/getInfos": return infos(r);
		case "/getLimits": return ok().put("topics", db.get("topics")).put("subtopics", db.get("subtopics"))
			.put("organizations", db.get("organizations"));
		case "/mqttid": return ok().put("ip_address", broker);
		case "/comment": return comment(r);
		case "/alert": return alert(r);
		// apps
		case "/apps": return apps(r);
		case "/app/count": return bump(r, "count");
		case "/app/evaluation": return bump(r, "evaluation");
		// accounts
		case "/checkcode": return checkCode(r.json());
		case "/register": return register(r);
		case "/login": return login(r);
		case "/userExist": return userExist(r);
		case "/alterPassword": return alter(r, "oldPassword", "password", null);
		case "/alterEmail": return alter(r, "password", "email", "emailExist");
		case "/alterPhone": return alter(r, "password", "telephone", "phoneExist");
		// collections
		case "/collections": return collections(r);
		case "/collection/submit": return submit(r.number("userId"), r.json());
		case "/collection/page": return page(collection(r.number("id")), null, -1);
		case "/questionnaire": return page(collection(r.number("id")), r.get("weburl"), r.number("userId"));
		case "/questionnaire/answer": return "<html><body><p>" + answer(r.number("userId"), r.number("id"),
			r.get("answer"), "").getString("result") + "</p></body></html>";
		// complaints
		case "/complaint": return complaint(r.json());
		case "/complaint/image": return image(r);
		case "/complaint/feedback": return feedback(r.json());
		case "/complaint/vote": return vote(r.json());
		// settings
		case "/version": return version(r.get("appver"));
		case "/feedback": return store("feedback", r, "feedback");
		case "/suggest": return store("suggestions", r, "suggest");
		case "/replies": return ok().put("content", db.get("replies"));
		// admin, for runs and tests
		case "/admin/message": return publish(r.json());
		case "/admin/reply": return queueReply(r.json());
		case "/admin/app": return publishApp(r.json());
		case "/admin/collection": return publishCollection(r.json());
		case "/admin/delist": return delist(r.json().getInt("appId"));
		case "/admin/version": db.getJSONObject("version").put("latest", r.json().getString("latest")); return ok();
		case "/admin/state": return db;
		case "/admin/reset": reset(); return ok();
		default: return r.path.startsWith("/files/") ? file(r.path.substring(7)) : null;
		}
	}

	// ---- helpers ----

	static JSONObject result(String word) throws Exception {
		return new JSONObject().put("result", word);
	}

	static JSONObject ok() throws Exception {
		return result("success");
	}

	List<JSONObject> list(String name) throws Exception {
		List<JSONObject> list = new ArrayList<>();
		JSONArray array = db.getJSONArray(name);
		for (int i = 0; i < array.length(); i++)
			list.add(array.getJSONObject(i));
		return list;
	}

	JSONObject find(String name, String key, Object value) throws Exception {
		for (JSONObject item : list(name))
			if (String.valueOf(item.opt(key)).equals(String.valueOf(value))) return item;
		return null;
	}

	long nextId(String name, String key) throws Exception {
		long max = 0;
		for (JSONObject item : list(name))
			max = Math.max(max, item.optLong(key));
		return max + 1;
	}

	void remove(String name, JSONObject item) throws Exception {
		JSONArray array = db.getJSONArray(name);
		for (int i = 0; i < array.length(); i++)
			if (array.get(i) == item) {
				array.remove(i);
				return;
			}
	}

	static String now() {
		return LocalDateTime.now().withNano(0).format(ISO);
	}

	static long millis(String iso) {
		return LocalDateTime.parse(iso).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
	}

	/** DesCoder.encrypt(text, 2013): DES/ECB/PKCS5Padding, key "%08d" of the seed, Base64. */
	static String encrypt(String text) throws Exception {
		Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DES")
			.generateSecret(new DESKeySpec(String.format("%08d", 2013).getBytes(StandardCharsets.US_ASCII))));
		return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
	}

	// ---- messages and push ----

	/** Fills the date fields CzzMessage shows from publishTime. */
	static void stamp(JSONObject message) throws Exception {
		LocalDateTime time = LocalDateTime.parse(message.getString("publishTime"));
		message.put("year", time.getYear()).put("month", time.getMonthValue()).put("day", time.getDayOfMonth())
			.put("hour", time.getHour()).put("minute", time.getMinute());
	}

	/** actionType 0: from pubTime on, newest first; 1: from pubTime on, oldest first; 2: up to pubTime, newest first. */
	Object infos(Request r) throws Exception {
		String action = r.get("actionType");
		if (!action.matches("[012]")) throw new IllegalArgumentException("actionType");
		String from = r.get("pubTime").replace(' ', 'T');
		List<JSONObject> picked = new ArrayList<>();
		for (JSONObject message : list("messages")) {
			int order = message.getString("publishTime").compareTo(from);
			if (action.equals("2") ? order <= 0 : order >= 0) picked.add(message);
		}
		Comparator<JSONObject> byTime = Comparator.comparing((JSONObject m) -> m.optString("publishTime"))
			.thenComparingInt(m -> m.optInt("seversqlid"));
		picked.sort(action.equals("1") ? byTime : byTime.reversed());
		JSONArray content = new JSONArray();
		for (JSONObject message : picked.subList(0, Math.min(picked.size(), (int) r.number("num"))))
			content.put(encrypt(message.toString()));
		return new JSONObject().put("content", content);
	}

	JSONObject publish(JSONObject message) throws Exception {
		message.put("seversqlid", nextId("messages", "seversqlid"));
		if (!message.has("publishTime")) message.put("publishTime", now());
		stamp(message);
		int subtopic = message.getInt("subtopicid");
		db.getJSONArray("messages").put(message);
		if (publisher == null) publisher = new MqttClient(broker, "beijingserv-backend", new MemoryPersistence());
		if (!publisher.isConnected()) publisher.connect();
		publisher.publish(TOPIC + subtopic, encrypt(message.toString()).getBytes(StandardCharsets.US_ASCII), 2, false);
		return message;
	}

	Object comment(Request r) throws Exception {
		if (find("messages", "seversqlid", r.number("msgid")) == null || r.get("comment").isEmpty()) return result("fail");
		db.getJSONArray("comments").put(new JSONObject().put("msgid", r.number("msgid")).put("comment", r.get("comment"))
			.put("deviceid", r.get("deviceid")));
		return ok();
	}

	Object alert(Request r) throws Exception {
		for (JSONObject alert : list("alerts"))
			if (alert.getLong("type") == r.number("type") && alert.getLong("level") == r.number("level"))
				return ok().put("content", new JSONObject().put("title", alert.getString("title"))
					.put("content", alert.getString("content")));
		return result("fail");
	}

	// ---- apps ----

	/** The app as the client reads it, with its file addresses and the size of its APK. */
	JSONObject served(JSONObject app) throws Exception {
		JSONObject copy = new JSONObject(app.toString());
		copy.remove("delisted");
		int id = app.getInt("appId");
		copy.put("icon", base + "/files/icon_" + id + ".png");
		copy.put("pic", new JSONArray().put(base + "/files/pic_" + id + "_1.png").put(base + "/files/pic_" + id + "_2.png"));
		copy.put("attachment", base + "/files/app_" + id + ".apk");
		copy.put("download_link", copy.get("attachment"));
		copy.put("size", apk(app).length);
		return copy;
	}

	/** news: apps published after lastTime ("0" = all); count: counts of every listed app; down: delisted ids. */
	Object apps(Request r) throws Exception {
		String last = r.get("lastTime");
		LocalDateTime after = last.equals("0") ? LocalDateTime.MIN : LocalDateTime.parse(last, LAST_TIME);
		JSONArray news = new JSONArray(), count = new JSONArray(), down = new JSONArray();
		for (JSONObject app : list("apps")) {
			if (app.optBoolean("delisted")) {
				down.put(app.getInt("appId"));
				continue;
			}
			if (LocalDateTime.parse(app.getString("publish_date")).isAfter(after)) news.put(served(app));
			count.put(new JSONObject().put("appId", app.getInt("appId")).put("count", app.getInt("count"))
				.put("evaluation", app.getInt("evaluation")).put("app_index", app.getLong("app_index")));
		}
		return new JSONObject().put("news", news).put("count", count).put("down", down);
	}

	/** Download count or "good" votes, plus one. */
	Object bump(Request r, String key) throws Exception {
		JSONObject app = find("apps", "appId", r.number("id"));
		if (app == null || app.optBoolean("delisted")) return result("fail");
		app.put(key, app.getInt(key) + 1);
		return ok();
	}

	/** Adds an app, or changes a listed one (same appId) into a new version published now. */
	JSONObject publishApp(JSONObject change) throws Exception {
		JSONObject app = change.has("appId") ? find("apps", "appId", change.getInt("appId")) : null;
		if (app == null) {
			app = new JSONObject().put("appId", nextId("apps", "appId")).put("count", 0).put("evaluation", 0)
				.put("app_index", nextId("apps", "app_index")).put("version", "1.0");
			db.getJSONArray("apps").put(app);
		}
		for (Iterator<String> keys = change.keys(); keys.hasNext();) {
			String key = keys.next();
			app.put(key, change.get(key));
		}
		app.remove("delisted");
		app.put("publish_date", now());
		return served(app);
	}

	JSONObject delist(int appId) throws Exception {
		JSONObject app = find("apps", "appId", appId);
		if (app == null) return result("fail");
		app.put("delisted", true);
		return ok();
	}

	static int versionCode(String version) {
		String digits = version.replaceAll("\\D", "");
		return digits.isEmpty() ? 1 : Integer.parseInt(digits);
	}

	byte[] apk(JSONObject app) throws Exception {
		return apk("org.example.app" + app.getInt("appId"), app.getString("version"));
	}

	/** An APK holding only a manifest, made by aapt (as the build makes R) and kept per version. */
	byte[] apk(String pkg, String version) throws Exception {
		String key = pkg + "-" + version;
		if (!files.containsKey(key)) {
			Path dir = Files.createTempDirectory("apk");
			Path manifest = dir.resolve("AndroidManifest.xml"), apk = dir.resolve("app.apk");
			Files.writeString(manifest, "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\""
				+ pkg + "\" android:versionCode=\"" + versionCode(version) + "\" android:versionName=\"" + version
				+ "\"><application/></manifest>");
			Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.toString(), "-I",
				"/usr/share/android-framework-res/framework-res.apk", "-F", apk.toString()).redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
			if (aapt.waitFor() != 0) throw new IOException("aapt failed for " + pkg);
			files.put(key, Files.readAllBytes(apk));
			Files.delete(apk);
			Files.delete(manifest);
			Files.delete(dir);
		}
		return files.get(key);
	}

	/** A solid square PNG. */
	static byte[] png(int rgb, int size) throws IOException {
		BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < size; x++)
			for (int y = 0; y < size; y++)
				image.setRGB(x, y, rgb);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	static final int[] COLOURS = { 0x1E88E5, 0x43A047, 0xFB8C00, 0x8E24AA, 0xE53935 };

	Object file(String name) throws Exception {
		Matcher m = Pattern.compile("(icon|pic|app)_(\\d+)(_\\d+)?\\.(png|apk)").matcher(name);
		if (m.matches()) {
			JSONObject app = find("apps", "appId", m.group(2));
			if (app == null) return null;
			int colour = COLOURS[app.getInt("appId") % COLOURS.length];
			switch (m.group(1)) {
			case "icon": return png(colour, 72);
			case "pic": return png(colour & 0x7F7F7F, 240);
			default: return apk(app);
			}
		}
		String update = "beijingserv_" + db.getJSONObject("version").getString("latest") + ".apk";
		return name.equals(update) ? apk("com.brivotra.beijingserv", db.getJSONObject("version").getString("latest")) : null;
	}

	// ---- accounts ----

	/** The account as the client reads it (no password). */
	static JSONObject account(JSONObject user) throws Exception {
		return new JSONObject().put("id", user.getLong("id")).put("username", user.getString("username"))
			.put("telephone", user.getString("telephone")).put("email", user.getString("email"));
	}

	/** type 0 register, 1 forgotten password (the phone must be known), 2 bind a phone. */
	Object checkCode(JSONObject body) throws Exception {
		String telephone = body.optString("telephone");
		int type = body.optInt("type", -1);
		if (!telephone.matches("\\d{11}") || type < 0 || type > 2) return result("fail");
		if (type == 1 && find("users", "telephone", telephone) == null) return result("userNotExist");
		JSONObject old = code(telephone, type);
		if (old != null) remove("codes", old);
		String code = String.format("%06d", random.nextInt(1000000));
		db.getJSONArray("codes").put(new JSONObject().put("telephone", telephone).put("type", type).put("code", code)
			.put("time", System.currentTimeMillis()));
		return ok().put("checkCode", code);
	}

	JSONObject code(String telephone, int type) throws Exception {
		for (JSONObject code : list("codes"))
			if (code.getString("telephone").equals(telephone) && code.getInt("type") == type) return code;
		return null;
	}

	Object register(Request r) throws Exception {
		String username = r.get("username"), telephone = r.get("telephone"), email = r.get("email");
		JSONObject code = code(telephone, 0);
		if (code == null || !code.getString("code").equals(r.get("code"))) return result("codeError");
		if (System.currentTimeMillis() - code.getLong("time") > CODE_LIFE) return result("codeTimeout");
		if (username.isEmpty() || r.get("password").isEmpty()) return result("fail");
		if (find("users", "username", username) != null) return result("usernameExist");
		if (find("users", "telephone", telephone) != null) return result("phoneExist");
		if (!email.isEmpty() && find("users", "email", email) != null) return result("emailExist");
		remove("codes", code);
		long id = nextId("users", "id");
		db.getJSONArray("users").put(new JSONObject().put("id", id).put("username", username)
			.put("password", r.get("password")).put("telephone", telephone).put("email", email));
		return ok().put("userId", id);
	}

	Object login(Request r) throws Exception {
		JSONObject user = find("users", "username", r.get("username"));
		if (user == null) return result("userNotExist");
		if (!user.getString("password").equals(r.get("password"))) return result("passwordError");
		if (user.getString("telephone").isEmpty())
			return result("telephoneIsNotBinding").put("user", new JSONObject().put("id", user.getLong("id")));
		return ok().put("user", account(user));
	}

	Object userExist(Request r) throws Exception {
		String username = r.get("username"), telephone = r.get("telephone");
		if (username.isEmpty() && telephone.isEmpty()) return result("fail");
		for (JSONObject user : list("users"))
			if ((username.isEmpty() || user.getString("username").equals(username))
				&& (telephone.isEmpty() || user.getString("telephone").equals(telephone)))
				return ok().put("content", account(user));
		return result("userNotExist");
	}

	/** Checks the password given under passwordKey, then sets key to the new value unless another user holds it. */
	Object alter(Request r, String passwordKey, String key, String taken) throws Exception {
		JSONObject user = find("users", "id", r.number("userId"));
		if (user == null) return result("userNotExist");
		if (!user.getString("password").equals(r.get(passwordKey))) return result("passwordError");
		String value = r.get(key);
		if (value.isEmpty()) return result("fail");
		JSONObject holder = taken == null ? null : find("users", key, value);
		if (holder != null && holder != user) return result(taken);
		user.put(key, value);
		return ok();
	}

	// ---- collections ----

	JSONObject collection(long id) throws Exception {
		JSONObject collection = find("collections", "id", id);
		if (collection == null) throw new IllegalArgumentException("no collection " + id);
		return collection;
	}

	/** The collection as the client reads it: dates as {"time":ms}, participants and this user's part. */
	JSONObject served(JSONObject collection, long userId) throws Exception {
		JSONObject copy = new JSONObject(collection.toString());
		for (String key : DATES)
			copy.put(key, new JSONObject().put("time", millis(collection.getString(key))));
		long num = collection.getLong("num"), id = collection.getLong("id");
		boolean participated = false;
		for (JSONObject answer : list("answers"))
			if (answer.getLong("questionnairId") == id) {
				num++;
				participated |= answer.getLong("userId") == userId;
			}
		copy.put("num", num).put("isParticipate", participated ? 1 : 0);
		copy.put("weburl", base + "/collection/page?id=" + id).put("resultUrl", base + "/collection/page?id=" + id);
		return copy;
	}

	/** action 1: newer than id (-1: the newest page); 2: the page older than id; 3: id alone. Newest first. */
	Object collections(Request r) throws Exception {
		long id = r.number("id"), action = r.number("action"), userId = r.number("userId");
		List<JSONObject> all = list("collections");
		all.sort(Comparator.comparingLong((JSONObject c) -> c.optLong("id")).reversed());
		JSONArray content = new JSONArray();
		for (JSONObject c : all) {
			long cid = c.getLong("id");
			boolean take = action == 1 ? (id == -1 ? content.length() < PAGE : cid > id)
				: action == 2 ? cid < id && content.length() < PAGE : action == 3 && cid == id;
			if (take) content.put(served(c, userId));
		}
		return new JSONObject().put("content", content);
	}

	/** Adds a collection published now and open until 2099, with the given keys (title, type, ...). */
	JSONObject publishCollection(JSONObject change) throws Exception {
		JSONObject c = new JSONObject().put("id", nextId("collections", "id")).put("type", 0).put("status", 0)
			.put("num", 0).put("introduction", "").put("publishDate", now()).put("updateDate", now())
			.put("closeDate", "2099-12-31T00:00:00");
		for (Iterator<String> keys = change.keys(); keys.hasNext();) {
			String key = keys.next();
			c.put(key, change.get(key));
		}
		db.getJSONArray("collections").put(c);
		return c;
	}

	Object submit(long userId, JSONObject body) throws Exception {
		if (body.optLong("userId") != userId) return result("fail");
		return answer(userId, body.optLong("questionnairId"), body.optString("answer"), body.optString("deviceId"));
	}

	/** An answer to a collection (征集) or questionnaire (调查), one per user. */
	JSONObject answer(long userId, long id, String text, String deviceId) throws Exception {
		JSONObject collection = find("collections", "id", id);
		if (collection == null || collection.getInt("status") == 1 || find("users", "id", userId) == null
			|| text.trim().isEmpty()) return result("fail");
		for (JSONObject answer : list("answers"))
			if (answer.getLong("questionnairId") == id && answer.getLong("userId") == userId) return result("participated");
		db.getJSONArray("answers").put(new JSONObject().put("questionnairId", id).put("userId", userId).put("answer", text)
			.put("deviceId", URLDecoder.decode(deviceId, StandardCharsets.UTF_8)));
		return ok();
	}

	/** The page of a collection; with a user, a questionnaire's form posting to /questionnaire/answer. */
	String page(JSONObject collection, String weburl, long userId) throws Exception {
		JSONObject c = served(collection, userId);
		StringBuilder html = new StringBuilder("<html><head><meta charset=\"utf-8\"></head><body><h3>")
			.append(escape(c.getString("title"))).append("</h3><p>").append(escape(c.getString("introduction")))
			.append("</p><p>").append(c.getLong("num")).append("人参与</p>");
		if (weburl != null) {
			html.append("<p><a href=\"").append(escape(weburl)).append("\">详情</a></p>");
			if (c.getInt("isParticipate") == 1) html.append("<p>您已参与</p>");
			else html.append("<form method=\"post\" action=\"").append(base).append("/questionnaire/answer\">")
				.append("<input type=\"hidden\" name=\"userId\" value=\"").append(userId)
				.append("\"><input type=\"hidden\" name=\"id\" value=\"").append(c.getLong("id"))
				.append("\"><textarea name=\"answer\"></textarea><input type=\"submit\" value=\"提交\"></form>");
		}
		return html.append("</body></html>").toString();
	}

	static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	// ---- complaints ----

	JSONObject complaint(long userId, long id) throws Exception {
		for (JSONObject c : list("complaints"))
			if (c.getLong("userId") == userId && c.getLong("id") == id) return c;
		return null;
	}

	/** Stores a complaint keyed by (userId, the client's record id), replacing an earlier copy. */
	Object complaint(JSONObject body) throws Exception {
		if (find("users", "id", body.optLong("userId")) == null || !body.has("id") || body.optString("title").isEmpty())
			return result("fail");
		JSONObject old = complaint(body.getLong("userId"), body.getLong("id"));
		if (old != null) remove("complaints", old);
		db.getJSONArray("complaints").put(body.put("images", new JSONArray()));
		return ok();
	}

	/** Multipart parts named "image", each file named userId_recordId_name, kept with its complaint. */
	Object image(Request r) throws Exception {
		Matcher boundary = Pattern.compile("boundary=(\\S+)").matcher(r.type);
		if (!boundary.find()) throw new IllegalArgumentException("not multipart");
		String body = new String(r.body, StandardCharsets.ISO_8859_1), delimiter = "--" + boundary.group(1);
		String[] parts = body.split(Pattern.quote(delimiter));
		int stored = 0;
		for (int i = 1; i < parts.length; i++) {
			int head = parts[i].indexOf("\r\n\r\n");
			Matcher name = Pattern.compile("name=\"image\"; filename=\"(\\d+)_(\\d+)_([^\"]+)\"").matcher(parts[i]);
			if (head < 0 || !name.find()) continue;
			JSONObject complaint = complaint(Long.parseLong(name.group(1)), Long.parseLong(name.group(2)));
			if (complaint == null || r.number("userId") != Long.parseLong(name.group(1)))
				throw new IllegalArgumentException("no complaint for " + name.group());
			String data = parts[i].substring(head + 4);
			// each part ends in CRLF; the app puts one more before the closing delimiter
			data = data.substring(0, data.length() - (i == parts.length - 2 && data.endsWith("\r\n\r\n") ? 4 : 2));
			String file = name.group(1) + "_" + name.group(2) + "_" + name.group(3);
			images.put(file, data.getBytes(StandardCharsets.ISO_8859_1));
			complaint.getJSONArray("images").put(new JSONObject().put("name", file).put("size", data.length()));
			stored++;
		}
		if (stored == 0) throw new IllegalArgumentException("no image");
		return ok();
	}

	/** A reply from the platform to complaint (userId, id); checkend 1 closes it and asks for a vote. */
	JSONObject queueReply(JSONObject body) throws Exception {
		long userId = body.getLong("userId"), id = body.getLong("id");
		if (complaint(userId, id) == null) throw new IllegalArgumentException("no complaint " + userId + "/" + id);
		JSONObject reply = new JSONObject().put("userId", userId).put("pid", id)
			.put("returnStatus", body.optString("returnStatus", "2")).put("units", body.optString("units"))
			.put("content", body.getString("content")).put("checkend", body.optInt("checkend"))
			.put("createDate", new JSONObject().put("time", System.currentTimeMillis())).put("delivered", false);
		if (reply.getInt("checkend") == 1) reply.put("platformId", "P" + userId + "-" + id);
		db.getJSONArray("complaintReplies").put(reply);
		return reply;
	}

	/** The user's replies not yet handed out, each once, encrypted as a whole. */
	Object feedback(JSONObject body) throws Exception {
		JSONArray content = new JSONArray();
		for (JSONObject reply : list("complaintReplies"))
			if (reply.getLong("userId") == body.optLong("userId") && !reply.getBoolean("delivered")) {
				reply.put("delivered", true);
				JSONObject copy = new JSONObject(reply.toString());
				copy.remove("userId");
				copy.remove("delivered");
				content.put(copy);
			}
		return encrypt(new JSONObject().put("content", content).toString());
	}

	/** A 1-3 rating of a finished complaint, by the platformId its closing reply carried. */
	Object vote(JSONObject body) throws Exception {
		int value = body.optInt("value");
		for (JSONObject reply : list("complaintReplies"))
			if (reply.optString("platformId").equals(body.optString("platformId"))
				&& reply.getLong("userId") == body.optLong("userId") && reply.getBoolean("delivered") && value >= 1
				&& value <= 3) {
				complaint(reply.getLong("userId"), reply.getLong("pid")).put("vote", value);
				return ok();
			}
		return result("fail");
	}

	// ---- settings ----

	Object version(String appver) throws Exception {
		String latest = db.getJSONObject("version").getString("latest");
		String[] mine = appver.split("\\."), last = latest.split("\\.");
		int order = 0;
		for (int i = 0; order == 0 && i < Math.max(mine.length, last.length); i++)
			order = Integer.compare(part(last, i), part(mine, i));
		return order > 0 ? new JSONObject().put("appnew", "1").put("url", base + "/files/beijingserv_" + latest + ".apk")
			: new JSONObject().put("appnew", "0");
	}

	static int part(String[] version, int i) {
		String digits = i < version.length ? version[i].replaceAll("\\D", "") : "";
		return digits.isEmpty() ? 0 : Integer.parseInt(digits);
	}

	Object store(String name, Request r, String key) throws Exception {
		if (r.get(key).isEmpty()) return result("fail");
		db.getJSONArray(name).put(new JSONObject().put("deviceid", r.get("deviceid")).put(key, r.get(key)).put("time", now()));
		return ok();
	}
}
