// Stand-in for the game's server: HTTP+JSON on a loopback port, keeping what the SDK sends it and answering from that.
package cn.milalia.stubs;

import com.mob.tools.utils.Hashon;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

/**
 * Start it with {@link #start()} (it sets the system property milalia.server that BizHelper
 * reads); put data in with addTitle, addVideo and addUser; read what it was sent with
 * getReports, getUpload; lose an upload's offset with dropUpload.
 */
public class GameServer implements HttpHandler {
	private final Hashon hashon = new Hashon();
	private HttpServer server;
	private String url;
	private int lastId;
	private final HashMap<String, HashMap<String, Object>> profiles = new HashMap<String, HashMap<String, Object>>();
	private final ArrayList<HashMap<String, Object>> titles = new ArrayList<HashMap<String, Object>>();
	private final ArrayList<HashMap<String, Object>> videos = new ArrayList<HashMap<String, Object>>();
	private final HashMap<String, HashMap<String, Object>> shared = new HashMap<String, HashMap<String, Object>>();
	private final HashMap<String, ByteArrayOutputStream> uploads = new HashMap<String, ByteArrayOutputStream>();
	private final ArrayList<HashMap<String, Object>> users = new ArrayList<HashMap<String, Object>>();
	private final ArrayList<HashMap<String, Object>> reports = new ArrayList<HashMap<String, Object>>();

	/** Starts a server on a free loopback port and points milalia.server at it. */
	public static GameServer start() throws IOException {
		GameServer gs = new GameServer();
		gs.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		gs.server.createContext("/", gs);
		gs.server.start();
		gs.url = "http://127.0.0.1:" + gs.server.getAddress().getPort();
		System.setProperty("milalia.server", gs.url);
		return gs;
	}

	public void stop() {
		server.stop(0);
	}

	public String getUrl() {
		return url;
	}

	/** A share title; type may be null. "{key}" in it is filled from the video's attributes. */
	public synchronized void addTitle(String title, String type) {
		HashMap<String, Object> t = new HashMap<String, Object>();
		t.put("title", title);
		t.put("type", type);
		titles.add(t);
	}

	/**
	 * A video of the video center: a map with "poster", "views", "comments", "likes", "length",
	 * "title", "userid", "mp4", "playurls" as wanted. Returns its id.
	 */
	public synchronized String addVideo(HashMap<String, Object> video) {
		String id = "v" + (++lastId);
		video.put("id", id);
		videos.add(video);
		return id;
	}

	/** A user; the first one added is the one the SDK signs in as (its "init" answer). */
	public synchronized void addUser(String id, String nickname, String avatar) {
		HashMap<String, Object> user = new HashMap<String, Object>();
		user.put("id", id);
		user.put("nickname", nickname);
		user.put("avatar", avatar);
		users.add(user);
	}

	/** The requests of one kind it was sent: "codecinfo" (reports), "sharelog", "installed", "added". */
	public synchronized ArrayList<HashMap<String, Object>> getReports(String api) {
		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		for (HashMap<String, Object> r : reports) {
			if (api.equals(r.get("api"))) {
				list.add(r);
			}
		}
		return list;
	}

	/** The bytes uploaded so far for a shared video, or null. */
	public synchronized byte[] getUpload(String videoId) {
		ByteArrayOutputStream held = uploads.get(videoId);
		return held == null ? null : held.toByteArray();
	}

	/** Forgets where an upload stands, as a server that lost it. */
	public synchronized void dropUpload(String videoId) {
		uploads.remove(videoId);
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		int code = 200;
		HashMap<String, Object> res;
		try {
			InputStream in = ex.getRequestBody();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int len = in.read(buf); len > 0; len = in.read(buf)) {
				body.write(buf, 0, len);
			}
			String path = ex.getRequestURI().getPath();
			if (path.startsWith("/v/")) {
				byte[] data = getUpload(path.substring(3));
				if (data == null) {
					throw new IOException("no such video");
				}
				ex.sendResponseHeaders(200, data.length);
				ex.getResponseBody().write(data);
				ex.close();
				return;
			} else if (path.startsWith("/upload/")) {
				res = upload(path.substring(8), "GET".equals(ex.getRequestMethod()),
						ex.getRequestURI().getQuery(), body.toByteArray());
			} else {
				res = answer(path.substring(1), hashon.fromJson(body.toString("utf-8")));
			}
		} catch (Exception e) {
			code = 400;
			res = new HashMap<String, Object>();
			res.put("error", e.getMessage());
		}
		byte[] out = hashon.fromHashMap(res).getBytes("utf-8");
		ex.sendResponseHeaders(code, out.length);
		OutputStream os = ex.getResponseBody();
		os.write(out);
		os.close();
	}

	/** GET: where the upload stands ({} when it holds none); POST: a piece at ?offset=. */
	private synchronized HashMap<String, Object> upload(String id, boolean get, String query, byte[] body) throws IOException {
		HashMap<String, Object> res = new HashMap<String, Object>();
		ByteArrayOutputStream held = uploads.get(id);
		if (get) {
			if (held != null) {
				res.put("offset", held.size());
			}
			return res;
		}
		HashMap<String, String> q = new HashMap<String, String>();
		for (String kv : query.split("&")) {
			String[] p = kv.split("=", 2);
			q.put(p[0], java.net.URLDecoder.decode(p.length > 1 ? p[1] : "", "utf-8"));
		}
		HashMap<String, Object> video = shared.get(id);
		long offset = Long.parseLong(q.get("offset"));
		if (video == null) {
			throw new IOException("no such video");
		} else if (offset == 0) {
			held = new ByteArrayOutputStream();
			uploads.put(id, held);
		} else if (held == null || held.size() != offset) {
			throw new IOException("offset not found");
		}
		held.write(body);
		res.put("offset", held.size());
		if (held.size() >= Long.parseLong(q.get("total")) && !videos.contains(video)) {
			// a complete upload joins the video center
			video.put("mp4", url + "/v/" + id);
			videos.add(video);
		}
		return res;
	}

	private synchronized HashMap<String, Object> answer(String api, HashMap<String, Object> req) throws IOException {
		HashMap<String, Object> res = new HashMap<String, Object>();
		HashMap<String, Object> me = users.isEmpty() ? null : users.get(0);
		if ("init".equals(api)) {
			res.put("user", me);
			res.put("videos", videos.size());
		} else if ("codecinfo".equals(api)) {
			String device = req.get("manufacturer") + "/" + req.get("model") + "/" + req.get("apilevel")
					+ "/" + req.get("glrenderer") + "/" + req.get("glversion");
			if (req.get("info") != null) {
				// a report: what the device guessed is its profile from now on
				req.put("api", api);
				reports.add(req);
				HashMap<String, Object> info = hashon.fromJson((String) req.get("info"));
				profiles.put(device, (HashMap<String, Object>) info.get("guess"));
			} else if (profiles.get(device) != null) {
				res.putAll(profiles.get(device));
			}
		} else if ("share".equals(api)) {
			String id = "v" + (++lastId);
			HashMap<String, Object> video = new HashMap<String, Object>();
			video.put("id", id);
			video.put("title", req.get("text"));
			video.put("attdata", req.get("attdata"));
			video.put("userid", me == null ? null : me.get("id"));
			video.put("poster", "");
			video.put("views", 0);
			video.put("comments", 0);
			video.put("likes", 0);
			video.put("length", 0);
			shared.put(id, video);
			res.put("videoId", id);
			res.put("vid", UUID.randomUUID().toString());
			res.put("uploadUrl", url + "/upload/" + id);
			res.put("shareUrl", url + "/v/" + id);
		} else if ("titles".equals(api)) {
			ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
			for (HashMap<String, Object> t : titles) {
				if (req.get("type") == null || req.get("type").equals(t.get("type"))) {
					list.add(t);
				}
			}
			res.put("titles", list);
		} else if ("videos".equals(api)) {
			Object keyword = req.get("keyword");
			ArrayList<HashMap<String, Object>> found = new ArrayList<HashMap<String, Object>>();
			for (HashMap<String, Object> v : videos) {
				if (keyword == null || keyword.equals(v.get("userid"))
						|| String.valueOf(v.get("title")).contains((String) keyword)) {
					found.add(v);
				}
			}
			int page = (Integer) req.get("page");
			int count = (Integer) req.get("count");
			int from = Math.min(found.size(), page * count);
			res.put("list", new ArrayList<HashMap<String, Object>>(
					found.subList(from, Math.min(found.size(), from + count))));
			res.put("pageindex", page);
			res.put("total", found.size());
		} else if ("detail".equals(api) || "play".equals(api)) {
			HashMap<String, Object> video = null;
			for (HashMap<String, Object> v : videos) {
				if (v.get("id").equals(req.get("videoId"))) {
					video = v;
				}
			}
			if (video == null) {
				throw new IOException("no such video");
			} else if ("play".equals(api)) {
				video.put("views", (Integer) video.get("views") + 1);
			} else {
				res.putAll(video);
			}
		} else if ("profile".equals(api)) {
			for (HashMap<String, Object> u : users) {
				if (u.get("id").equals(req.get("userId"))) {
					res.putAll(u);
				}
			}
			if (res.isEmpty()) {
				throw new IOException("no such user");
			}
			int num = 0;
			for (HashMap<String, Object> v : videos) {
				num += res.get("id").equals(v.get("userid")) ? 1 : 0;
			}
			res.put("videonum", num);
		} else if ("sharelog".equals(api) || "installed".equals(api) || "added".equals(api)) {
			req.put("api", api);
			reports.add(req);
		} else {
			throw new IOException("no such api: " + api);
		}
		return res;
	}
}
