/*
 * Stand-in for the comic web service the app calls, for runs and tests (the real service cannot
 * be reached here). The app reaches it through the Java proxy settings http.proxyHost=127.0.0.1
 * and http.proxyPort=<port>, so it answers by path whatever the host. Comics and users come from
 * comics.json; what the app sends (shelf, comments, reading history, feedback, device report,
 * shares) is kept in memory for the run. Any image path gets placeholder.png.
 */
package com.ixbevel.ishangman.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class ComicService implements HttpHandler {
	/** The app's image host; covers, pages and avatars given as absolute URLs use it. */
	static final String IMG = "http://img.comicsite.example/comic/";

	final HttpServer server;
	final JSONObject data;
	final byte[] png;
	public final List<JSONObject> comments = new CopyOnWriteArrayList<>();
	public final List<JSONObject> reads = new CopyOnWriteArrayList<>();
	public final List<JSONObject> shelf = new CopyOnWriteArrayList<>();
	public final List<Map<String, String>> feedback = new CopyOnWriteArrayList<>();
	public final List<Map<String, String>> devices = new CopyOnWriteArrayList<>();
	public final List<Map<String, String>> topics = new CopyOnWriteArrayList<>();
	public final List<Map<String, String>> shares = new CopyOnWriteArrayList<>();

	ComicService(HttpServer server) throws Exception {
		this.server = server;
		data = new JSONObject(new String(ComicService.class.getResourceAsStream("/comics.json").readAllBytes(), StandardCharsets.UTF_8));
		png = ComicService.class.getResourceAsStream("/placeholder.png").readAllBytes();
		JSONArray a = data.getJSONArray("comments");
		for (int i = 0; i < a.length(); i++) {
			JSONObject o = a.getJSONObject(i);
			comment(o.getString("id"), o.getString("uid"), o.getString("message"), o.getInt("dateline"), o.getString("source"));
		}
		a = data.getJSONArray("reads");
		for (int i = 0; i < a.length(); i++) {
			JSONObject o = a.getJSONObject(i);
			read(o.getString("uid"), o.getInt("chapterid") / 10, o.getInt("chapterid"), o.getString("pagenum"), now() - o.getInt("daysAgo") * 86400);
		}
	}

	/** Starts the service on 127.0.0.1:port (0 takes a free port). */
	public static ComicService start(int port) throws Exception {
		ComicService s = new ComicService(HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0));
		s.server.createContext("/", s);
		s.server.start();
		return s;
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws Exception {
		ComicService s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
		System.out.println("comic service stand-in on 127.0.0.1:" + s.port()
				+ " (app: -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=" + s.port() + ")");
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath().replaceAll("/+$", "");
		String name = path.substring(path.lastIndexOf('/') + 1);
		Map<String, String> q = query(ex.getRequestURI().getRawQuery());
		byte[] body = ex.getRequestBody().readAllBytes();
		int code = 200;
		String type = "application/json; charset=utf-8";
		byte[] out;
		try {
			Object r = answer(name, q, new String(body, StandardCharsets.UTF_8));
			if (r != null) {
				out = r.toString().getBytes(StandardCharsets.UTF_8);
			} else if (name.contains(".")) {
				type = "image/png";
				out = png;
			} else {
				code = 404;
				out = ("no such path: " + path).getBytes(StandardCharsets.UTF_8);
			}
		} catch (Exception e) {
			e.printStackTrace();
			code = 500;
			out = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, out.length);
		ex.getResponseBody().write(out);
		ex.close();
	}

	/** The answer for the last path segment, or null when it names no service call. */
	Object answer(String name, Map<String, String> q, String body) throws Exception {
		switch (name) {
		case "get_comic_list_with_type": {
			String theme = q.getOrDefault("theme", "全部");
			List<JSONObject> l = new ArrayList<>();
			for (JSONObject c : all()) {
				if (theme.equals("全部") || theme.equals(c.getString("cartoon_theme"))) l.add(c);
			}
			sort(l, "1".equals(q.get("order")) ? "added" : "ModifiedDate");
			return page(l, q.get("prepage"), q.get("pagesize"));
		}
		case "get_top_comic_list": {
			List<JSONObject> l = all();
			sort(l, new String[] {"click_num", "click_num", "collect_num", "comment_num"}[num(q.get("type"), 1)]);
			return new JSONObject().put("data", page(l, "1", q.get("pagesize")));
		}
		case "get_comic_detail_info": {
			JSONObject c = comic(num(q.get("mid"), 0));
			return c == null ? new JSONArray() : new JSONArray().put(c);
		}
		case "get_comic_chapter_list": {
			JSONObject c = comic(num(q.get("mid"), 0));
			JSONArray a = new JSONArray();
			for (int k = 1; c != null && k <= c.getInt("chapter_num"); k++) {
				a.put(new JSONObject().put("id", c.getInt("id") * 10 + k).put("Title", "第" + k + "话")
						.put("ctitle", c.getString("Title")).put("total_page", c.getJSONArray("pages").getInt(k - 1)));
			}
			return a;
		}
		case "get_comic_chapter_piclist": {
			// A chapter id is comic id * 10 + chapter number (1-based).
			int cid = num(q.get("cid"), 0), k = cid % 10;
			JSONObject c = comic(cid / 10);
			JSONArray a = new JSONArray();
			if (c == null || k < 1 || k > c.getInt("chapter_num")) return a;
			for (int p = 1; p <= c.getJSONArray("pages").getInt(k - 1); p++) {
				a.put(new JSONObject().put("pic", IMG + "page/" + cid + "_" + p + ".png").put("comicid", cid / 10)
						.put("next", k < c.getInt("chapter_num") ? "" + (cid + 1) : "0").put("prv", k > 1 ? "" + (cid - 1) : "0")
						.put("ctitle", c.getString("Title")).put("Title", "第" + k + "话"));
			}
			return a;
		}
		case "latest_comment_list": {
			List<JSONObject> l = new ArrayList<>();
			for (JSONObject o : comments) {
				if (o.getString("id").equals(q.get("id"))) l.add(0, o);
			}
			JSONArray a = page(l, q.get("prepage"), q.get("pagesize"));
			return new JSONObject().put("result", a.length() > 0 ? "true" : "false").put("data", a);
		}
		case "publish_comment_apply":
			comment(q.get("id"), q.get("authorid"), q.getOrDefault("message", ""), now(), q.getOrDefault("source", "1"));
			return new JSONObject().put("result", "true");
		case "set_member_bookshelf": {
			JSONObject c = comic(num(q.get("mid"), 0));
			String msg = user(q.get("uid")) == null ? "请先登录" : c == null ? "没有这部漫画" : shelved(q) != null ? "已经收藏过了" : null;
			if (msg == null) shelf.add(new JSONObject().put("uid", num(q.get("uid"), 0)).put("mid", c.getInt("id")));
			return new JSONObject().put("result", msg == null ? "true" : "false").put("data", msg == null ? "收藏成功" : msg);
		}
		case "del_member_bookshelf": {
			boolean ok = shelf.remove(shelved(q));
			return new JSONObject().put("result", "" + ok).put("data", ok ? "删除成功" : "书架上没有这部漫画");
		}
		case "get_member_bookshelf": {
			List<JSONObject> l = new ArrayList<>();
			for (JSONObject s : shelf) {
				if (!s.getString("uid").equals(q.get("uid"))) continue;
				int readtime = 0;
				for (JSONObject r : reads) {
					if (r.getString("uid").equals(q.get("uid")) && r.getInt("comicid") == s.getInt("mid")) readtime = r.getInt("dateline");
				}
				JSONObject c = comic(s.getInt("mid"));
				l.add(c.put("uid", s.getInt("uid")).put("mid", s.getInt("mid")).put("cover", IMG + c.getString("cover")).put("readtime", readtime));
			}
			JSONArray a = page(l, q.get("prepage"), q.get("pagesize"));
			return new JSONObject().put("result", a.length() > 0 ? "true" : "false").put("data", a);
		}
		case "user_login_check": {
			JSONArray u = data.getJSONArray("users");
			for (int i = 0; i < u.length(); i++) {
				JSONObject o = u.getJSONObject(i);
				if (o.getString("name").equals(q.get("username")) && o.getString("password").equals(q.get("password"))) {
					return new JSONObject().put("result", "true").put("uid", o.getInt("uid"));
				}
			}
			return new JSONObject().put("result", "false");
		}
		case "get_version_code":
			return new JSONObject().put("verCode", data.getInt("verCode"));
		case "set_mobile_record":
			devices.add(q);
			return new JSONObject().put("result", "true");
		case "set_member_callback":
			feedback.add(q);
			return new JSONObject().put("result", true);
		case "set_myRead_list":
			read(q.get("uid"), num(q.get("comicid"), 0), num(q.get("chapterid"), 0), q.get("pagenum"), now());
			return new JSONObject().put("result", "true");
		case "get_myRead_list": {
			long today = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toEpochSecond();
			int day = num(q.get("day"), 1);
			List<JSONObject> l = new ArrayList<>();
			for (JSONObject o : reads) {
				long t = o.getLong("dateline");
				if (o.getString("uid").equals(q.get("uid"))
						&& (day == 1 ? t >= today : day == 2 ? t >= today - 86400 && t < today : t < today - 86400)) l.add(o);
			}
			sort(l, "dateline");
			return new JSONObject().put("data", page(l, q.get("page"), q.get("pageSize")));
		}
		case "recommendRead": {
			List<JSONObject> l = all();
			l.removeIf(o -> o.optString("id").equals(q.get("mid")));
			sort(l, "click_num");
			l = l.subList(0, 3);
			for (JSONObject o : l) o.put("cover", IMG + o.getString("cover"));
			return new JSONObject().put("data", new JSONArray(l));
		}
		case "searchMH": {
			List<JSONObject> l = all();
			String key = q.getOrDefault("key", "");
			l.removeIf(o -> !o.optString("Title").contains(key) && !o.optString("author").contains(key));
			for (JSONObject o : l) o.put("cover", IMG + o.getString("cover"));
			return new JSONObject().put("data", new JSONArray(l));
		}
		case "searchAuthor": {
			Map<Integer, JSONObject> m = new LinkedHashMap<>();
			for (JSONObject c : all()) {
				if (!c.getString("author").contains(q.getOrDefault("key", ""))) continue;
				JSONObject a = m.get(c.getInt("uid"));
				if (a == null) {
					m.put(c.getInt("uid"), a = new JSONObject().put("uid", c.getInt("uid")).put("name", c.getString("author")).put("manhua", new JSONArray()));
				}
				a.getJSONArray("manhua").put(new JSONObject().put("Title", c.getString("Title")));
			}
			return new JSONObject().put("data", new JSONArray(m.values()));
		}
		case "send_jsg_topic":
			topics.add(q);
			return new JSONObject().put("result", "true");
		case "update_user_avatar": {
			// Multipart form fields, else an url-encoded body.
			Map<String, String> f = new HashMap<>(q);
			Matcher m = Pattern.compile("name=\"([^\"]+)\"[^\\n]*\\n(?:[^\\r\\n]+\\r?\\n)*\\r?\\n([^\\r\\n]*)").matcher(body);
			boolean multipart = false;
			while (m.find()) {
				f.put(m.group(1), m.group(2));
				multipart = true;
			}
			if (!multipart) f.putAll(query(body));
			shares.add(f);
			return new JSONObject().put("result", "true").put("url", IMG + "share/" + shares.size() + ".png");
		}
		default:
			return null;
		}
	}

	/** Every comic with the counts computed from the data and what the app has sent. */
	List<JSONObject> all() throws Exception {
		List<JSONObject> l = new ArrayList<>();
		JSONArray a = data.getJSONArray("comics");
		for (int i = 0; i < a.length(); i++) l.add(comic(a.getJSONObject(i).getInt("id")));
		return l;
	}

	/** One comic as the service shows it (cover relative to the image host), or null. */
	JSONObject comic(int id) throws Exception {
		JSONArray a = data.getJSONArray("comics");
		for (int i = 0; i < a.length(); i++) {
			if (a.getJSONObject(i).getInt("id") != id) continue;
			JSONObject c = new JSONObject(a.getJSONObject(i).toString());
			int n = c.getJSONArray("pages").length(), commented = 0, shelved = 0, read = 0;
			for (JSONObject o : comments) if (o.getInt("id") == id) commented++;
			for (JSONObject o : shelf) if (o.getInt("mid") == id) shelved++;
			for (JSONObject o : reads) if (o.getInt("comicid") == id) read++;
			return c.put("cid", id).put("cover", "cover/" + id + ".png").put("chapter_num", n)
					.put("firstChapter", "" + (id * 10 + 1)).put("lastChapter", "" + (id * 10 + n)).put("comment_num", commented)
					.put("collect_num", c.getInt("collect_num") + shelved).put("click_num", c.getInt("click_num") + read);
		}
		return null;
	}

	JSONObject user(String uid) throws Exception {
		JSONArray u = data.getJSONArray("users");
		for (int i = 0; i < u.length(); i++) {
			if (u.getJSONObject(i).getString("uid").equals(uid)) return u.getJSONObject(i);
		}
		return null;
	}

	JSONObject shelved(Map<String, String> q) throws Exception {
		for (JSONObject s : shelf) {
			if (s.getString("uid").equals(q.get("uid")) && s.getString("mid").equals(q.get("mid"))) return s;
		}
		return null;
	}

	void comment(String id, String uid, String message, int dateline, String source) throws Exception {
		JSONObject u = user(uid);
		comments.add(new JSONObject().put("id", num(id, 0)).put("uid", num(uid, 0)).put("name", u == null ? "匿名" : u.getString("name"))
				.put("face_url", IMG + "face/" + uid + ".png").put("message", message).put("dateline", dateline).put("source", num(source, 1)));
	}

	/** Keeps the latest place read per user and comic; a comic id that names no comic is dropped. */
	void read(String uid, int comicid, int chapterid, String pagenum, int dateline) throws Exception {
		JSONObject c = comic(comicid);
		if (c == null) return;
		for (JSONObject o : reads) {
			if (o.getString("uid").equals(uid) && o.getInt("comicid") == c.getInt("id")) reads.remove(o);
		}
		reads.add(new JSONObject().put("uid", num(uid, 0)).put("comicid", c.getInt("id")).put("chapterid", chapterid)
				.put("pagenum", num(pagenum, 0)).put("Title", c.getString("Title")).put("chapterName", "第" + chapterid % 10 + "话")
				.put("dateline", dateline));
	}

	static void sort(List<JSONObject> l, String key) {
		l.sort(Comparator.comparingLong((JSONObject o) -> o.optLong(key)).reversed());
	}

	/** Page prepage (1-based, default 1) of pagesize rows (default 10). */
	static JSONArray page(List<JSONObject> l, String prepage, String pagesize) {
		int size = num(pagesize, 10), from = (num(prepage, 1) - 1) * size;
		return new JSONArray(l.subList(Math.min(Math.max(from, 0), l.size()), Math.min(Math.max(from, 0) + size, l.size())));
	}

	static int num(String s, int dflt) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return dflt;
		}
	}

	static int now() {
		return (int) (System.currentTimeMillis() / 1000);
	}

	/** Query values decoded as UTF-8 ('+' is a space, as URLEncoder writes it in the search key). */
	static Map<String, String> query(String s) {
		Map<String, String> m = new HashMap<>();
		for (String p : s == null || s.isEmpty() ? new String[0] : s.split("&")) {
			int i = p.indexOf('=');
			m.put(i < 0 ? p : p.substring(0, i), i < 0 ? "" : URLDecoder.decode(p.substring(i + 1), StandardCharsets.UTF_8));
		}
		return m;
	}
}
