/*
 * Client for the server API. init(Context) must run first, because it stores the application
 * context that SettingsStore access needs. setAppKey supplies the key that request adds to every
 * call. Each public API builds a parameter map and passes it to call, which runs request on a new
 * thread and hands the reply or error to an ApiCallback. request turns the map into JSON, and send
 * does the HTTP exchange and parses the reply. uploadVideo drives its own thread and sends the
 * file chunk by chunk to the upload URL.
 */
package cn.milalia.biz;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.mob.tools.utils.Hashon;
import com.mob.tools.utils.UIHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import cn.milalia.recorder.Logger;

/**
 * 服务器接口：JSON over HTTP. The server's base URL is the system property
 * <code>milalia.server</code>. Each call POSTs a JSON object to &lt;base&gt;/&lt;api&gt; and gets a
 * JSON object back; an answer with an HTTP error carries its message under "error". Asynchronous
 * calls run on their own thread and answer through an ApiCallback on the UI thread.
 */
public class BizHelper {
	/** 上传时每次发送的字节数 */
	private static final int CHUNK = 32 * 1024;
	/**
	 * Application context set by init(Context); every method that reads or writes SettingsStore
	 * uses it.
	 */
	private static Context context;
	private static String appKey;
	private static boolean debug;
	private static Hashon hashon = new Hashon();
	
	public static void init(Context ctx) {
		context = ctx.getApplicationContext();
	}
	
	public static Context getContext() {
		return context;
	}
	
	public static void setAppKey(String key) {
		appKey = key;
	}
	
	/** 打印每次请求及其回复 */
	public static void enableDebug() {
		debug = true;
	}
	
	/**
	 * 向服务器登记，取回当前用户和设置并保存（SettingsStore），callback可为null，
	 * 其msg.arg1为1表示成功，msg.obj为回复或错误
	 */
	public static void init(final Handler.Callback callback) {
		new Thread() {
			public void run() {
				Message msg = new Message();
				try {
					HashMap<String, Object> res = request("init", new HashMap<String, Object>());
					SettingsStore ss = SettingsStore.getInstance(context);
					if (res.get("user") != null) {
						ss.setUserInfo((HashMap<String, Object>) res.get("user"));
					}
					HashMap<String, Object> settings = ss.getSettings();
					// The reply's video count replaces the stored one. If the reply has no
					// "videos", the next getSettings treats the missing or non-integer value as 0.
					settings.put("videos", res.get("videos"));
					ss.saveSettings(settings);
					msg.arg1 = 1;
					msg.obj = res;
				} catch (Throwable t) {
					Logger.getInstance().warn(t);
					msg.obj = t;
				}
				if (callback != null) {
					UIHandler.sendMessage(msg, callback);
				}
			}
		}.start();
	}
	
	/**
	 * 查询（infoJson为null时）或上报（infoJson为本机编码器信息）设备的编码配置，同步执行。
	 * 非空的回复保存为缓存配置（SettingsStore.getCachedInfo）
	 */
	public static HashMap<String, Object> requestInfo(String glRenderer, String glVendor,
			String glVersion, String glExtensions, String manufacturer, String hwModel,
			int apiVersion, String infoJson) throws Throwable {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("glrenderer", glRenderer);
		params.put("glvendor", glVendor);
		params.put("glversion", glVersion);
		params.put("glextensions", glExtensions);
		params.put("manufacturer", manufacturer);
		params.put("model", hwModel);
		params.put("apilevel", apiVersion);
		params.put("info", infoJson);
		HashMap<String, Object> res = request("codecinfo", params);
		// An empty reply leaves the previous cached configuration in place.
		if (res.size() > 0) {
			SettingsStore.getInstance(context).setCachedInfo(res);
		}
		return res;
	}
	
	/** 登记要分享的视频，回复中有videoId、vid、uploadUrl、shareUrl */
	public static void shareVideo(String path, String text, HashMap<String, String> attData,
			ApiCallback callback) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("text", text);
		params.put("attdata", attData);
		// File.length gives 0 for a file that doesn't exist, so the server is then told size 0.
		params.put("size", new File(path).length());
		call("share", params, callback);
	}
	
	/**
	 * 上传视频文件到uploadUrl。formData中有"offset"时从该位置开始，否则从服务器记录的位置续传；
	 * 服务器没有记录时以UploadOffsetNotFoundException失败。每段发送后告知callback进度，
	 * 其返回false时以"network is stopped"失败。formData的其余项随每段发送。
	 */
	public static void uploadVideo(final String path, final String uploadUrl,
			final HashMap<String, Object> formData, final UploadProgressCallback callback) {
		new Thread() {
			public void run() {
				try {
					long total = new File(path).length();
					long offset;
					// An explicit offset is removed from formData so it is not repeated in each
					// chunk's query string.
					if (formData.containsKey("offset")) {
						offset = ((Number) formData.remove("offset")).longValue();
					} else {
						// A null body makes send do a GET on the bare upload URL, and the reply
						// must hold a numeric offset.
						HashMap<String, Object> res = send(uploadUrl, null);
						if (!(res.get("offset") instanceof Number)) {
							throw new UploadOffsetNotFoundException(uploadUrl);
						}
						offset = ((Number) res.get("offset")).longValue();
					}
					
					HashMap<String, Object> res;
					RandomAccessFile file = new RandomAccessFile(path, "r");
					try {
						byte[] buf = new byte[CHUNK];
						// Each pass seeks to the offset the server last acknowledged, so the
						// server decides how far the upload advances. Example with total 100000:
						// chunks start at 0, 32768, 65536 and 98304. The last read returns 1696
						// bytes, and the reply offset 100000 ends the loop. Because this is a
						// do-while, one request is sent even when the starting offset already
						// equals total.
						do {
							file.seek(offset);
							// At end of file read returns -1; clamping it to 0 sends an empty
							// chunk instead of failing.
							int len = Math.max(0, file.read(buf));
							StringBuilder url = new StringBuilder(uploadUrl);
							url.append("?offset=").append(offset).append("&total=").append(total);
							for (Map.Entry<String, Object> e : formData.entrySet()) {
								url.append('&').append(URLEncoder.encode(e.getKey(), "utf-8"));
								url.append('=').append(URLEncoder.encode(String.valueOf(e.getValue()), "utf-8"));
							}
							// The copy is trimmed to len so that a short last read doesn't send
							// the stale tail of buf.
							byte[] piece = new byte[len];
							System.arraycopy(buf, 0, piece, 0, len);
							res = send(url.toString(), piece);
							offset = ((Number) res.get("offset")).longValue();
							// onProgress runs on this upload thread. A false return aborts the
							// upload, which then reaches callback.fail like any other error.
							if (!callback.onProgress(offset, total)) {
								throw new Throwable("network is stopped");
							}
						} while (offset < total);
					} finally {
						file.close();
					}
					// The callback gets the reply to the last chunk.
					callback.answer(res);
				} catch (Throwable t) {
					Logger.getInstance().warn(t);
					callback.fail(t);
				}
			}
		}.start();
	}
	
	/** 获取分享标题，type为null时取全部，回复：{"titles": [{"title": ...}]} */
	public static void getTitles(String type, ApiCallback callback) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("type", type);
		call("titles", params, callback);
	}
	
	/** 分页获取视频，keyword为null时取全部，回复：{"list", "pageindex", "total"} */
	public static void loadVideos(String keyword, int page, int count, ApiCallback callback) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("keyword", keyword);
		params.put("page", page);
		params.put("count", count);
		call("videos", params, callback);
	}
	
	public static void getVideoDetail(String videoId, ApiCallback callback) {
		call("detail", single("videoId", videoId), callback);
	}
	
	/** 上报一次播放 */
	public static void reportPlay(String videoId, ApiCallback callback) {
		call("play", single("videoId", videoId), callback);
	}
	
	/** 获取用户信息，回复中有avatar、nickname、videonum */
	public static void getUserProfile(String userId, ApiCallback callback) {
		call("profile", single("userId", userId), callback);
	}
	
	/** 上报一次分享 */
	public static void logShare(String fileId, String platform, String appKey, String content,
			ApiCallback callback) {
		HashMap<String, Object> params = single("fileId", fileId);
		params.put("platform", platform);
		params.put("platformkey", appKey);
		params.put("content", content);
		call("sharelog", params, callback);
	}
	
	/** 上报应用已下载（待安装） */
	public static void onPackageInstalled(String pkg, String version, ApiCallback callback) {
		HashMap<String, Object> params = single("package", pkg);
		params.put("version", version);
		call("installed", params, callback);
	}
	
	/** 上报应用已安装 */
	public static void onPackageAdded(String pkg, String version, ApiCallback callback) {
		HashMap<String, Object> params = single("package", pkg);
		params.put("version", version);
		call("added", params, callback);
	}
	
	/** 是否允许用移动网络上传和播放（设置项"mobileData"） */
	public static boolean allowMobileData() {
		// Anything other than a stored Boolean true counts as not allowed, including an absent
		// setting.
		return Boolean.TRUE.equals(SettingsStore.getInstance(context).getSettings().get("mobileData"));
	}
	
	/** 秒数格式化为mm:ss，满一小时为h:mm:ss */
	public static String formatTime(int seconds) {
		if (seconds >= 3600) {
			return String.format("%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
		}
		return String.format("%02d:%02d", seconds / 60, seconds % 60);
	}
	
	/** 视频时长（秒）格式化为m:ss */
	public static String formatDuration(int seconds) {
		return String.format("%d:%02d", seconds / 60, seconds % 60);
	}
	
	private static HashMap<String, Object> single(String key, Object value) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put(key, value);
		return map;
	}
	
	/** 在后台线程请求，回复交给callback（可为null） */
	private static void call(final String api, final HashMap<String, Object> params,
			final ApiCallback callback) {
		new Thread() {
			public void run() {
				try {
					HashMap<String, Object> res = request(api, params);
					if (callback != null) {
						callback.answer(res);
					}
				} catch (Throwable t) {
					Logger.getInstance().warn(t);
					if (callback != null) {
						callback.fail(t);
					}
				}
			}
		}.start();
	}
	
	private static HashMap<String, Object> request(String api, HashMap<String, Object> params)
			throws Throwable {
		String server = System.getProperty("milalia.server");
		if (server == null) {
			throw new IOException("the server is not set (system property milalia.server)");
		}
		// This adds to the caller's map. Every null value is then removed, including a missing
		// appKey and unset optional fields such as a null keyword, so the server sees those keys
		// as absent.
		params.put("appkey", appKey);
		params.values().removeAll(Collections.singleton(null));
		return send(server + "/" + api, hashon.fromHashMap(params).getBytes("utf-8"));
	}
	
	/** body为null时GET，否则POST；回复解析为哈希表 */
	private static HashMap<String, Object> send(String url, byte[] body) throws Throwable {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(30000);
		if (body != null) {
			conn.setDoOutput(true);
			// Fixed-length streaming sends the body without buffering it and sets Content-Length.
			conn.setFixedLengthStreamingMode(body.length);
			OutputStream out = conn.getOutputStream();
			out.write(body);
			out.close();
		}
		int code = conn.getResponseCode();
		// Codes of 400 and above are read from the error stream so their JSON body can be parsed
		// for the message.
		InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		for (int len = in.read(buf); len > 0; len = in.read(buf)) {
			data.write(buf, 0, len);
		}
		in.close();
		String json = data.toString("utf-8");
		if (debug) {
			Logger.getInstance().debug(url + " -> " + code + " " + json);
		}
		HashMap<String, Object> res = hashon.fromJson(json);
		// The body is parsed before the status is checked so the thrown IOException carries the
		// server's text. For example, code 500 with {"error":"x"} throws "500 x".
		if (code >= 400) {
			throw new IOException(code + " " + res.get("error"));
		}
		return res;
	}
	
}
