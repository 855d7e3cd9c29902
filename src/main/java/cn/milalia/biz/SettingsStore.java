/*
 * Persists app settings in the private SharedPreferences file milalia_settings. Scalar values use
 * typed keys, while the codec info, user and settings maps are stored as JSON strings through
 * getMap and putMap. getInstance builds a new instance on each call, so instances share state only
 * through the preferences file.
 */
package cn.milalia.biz;

import android.content.Context;
import android.content.SharedPreferences;

import com.mob.tools.utils.Hashon;

import java.util.HashMap;

/** 本地保存的设置（SharedPreferences）：码率、视频编号、编码配置缓存、用户信息和其它设置 */
public class SettingsStore {
	/** 默认码率，与AvcEncoderRecorder未设置码率时所用相同 */
	private static final int DEFAULT_BITRATE = 1572864;
	private SharedPreferences prefs;
	private Hashon hashon = new Hashon();
	
	private SettingsStore(Context context) {
		prefs = context.getSharedPreferences("milalia_settings", Context.MODE_PRIVATE);
	}
	
	public static SettingsStore getInstance(Context context) {
		return new SettingsStore(context);
	}
	
	public void setBitrate(int bitrate) {
		prefs.edit().putInt("bitrate", bitrate).apply();
	}
	
	/** 保存的码率，未设置时为0 */
	public int getBitrate() {
		return prefs.getInt("bitrate", 0);
	}
	
	public int getDefaultBitrate() {
		return DEFAULT_BITRATE;
	}
	
	/** 下一个本地视频编号，从1开始 */
	public long nextVideoId() {
		// The lock is on the class, so increments from separate instances don't interleave. commit
		// writes synchronously, so the next caller reads the new value. The first call returns 1.
		synchronized (SettingsStore.class) {
			long id = prefs.getLong("videoId", 0) + 1;
			prefs.edit().putLong("videoId", id).commit();
			return id;
		}
	}
	
	/** 服务器给出的编码配置，没有时为null */
	public HashMap<String, Object> getCachedInfo() {
		return getMap("codecinfo");
	}
	
	public void setCachedInfo(HashMap<String, Object> info) {
		putMap("codecinfo", info);
	}
	
	/** 当前用户（avatar、nickname等），没有时为空表 */
	public HashMap<String, Object> getUserInfo() {
		HashMap<String, Object> user = getMap("user");
		return user == null ? new HashMap<String, Object>() : user;
	}
	
	public void setUserInfo(HashMap<String, Object> user) {
		putMap("user", user);
	}
	
	/** 其它设置，其中"videos"（视频总数）默认为0 */
	public HashMap<String, Object> getSettings() {
		HashMap<String, Object> settings = getMap("settings");
		if (settings == null) {
			settings = new HashMap<String, Object>();
		}
		// A missing or non-Integer count is replaced by 0 in the returned map.
		if (!(settings.get("videos") instanceof Integer)) {
			settings.put("videos", 0);
		}
		return settings;
	}
	
	public void saveSettings(HashMap<String, Object> settings) {
		putMap("settings", settings);
	}
	
	private HashMap<String, Object> getMap(String key) {
		String json = prefs.getString(key, null);
		return json == null ? null : hashon.fromJson(json);
	}
	
	private void putMap(String key, HashMap<String, Object> map) {
		// apply writes to disk in the background, but later reads in the same process see the
		// value at once.
		prefs.edit().putString(key, hashon.fromHashMap(map)).apply();
	}
	
}
