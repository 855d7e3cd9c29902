// Stand-in for the outside tools library: JSON to and from HashMap.
package com.mob.tools.utils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/** JSON与HashMap互转：对象为HashMap，数组为ArrayList，能放进int的数字为Integer */
public class Hashon {

	/** 解析JSON对象；文本不是JSON对象时返回空表 */
	public HashMap<String, Object> fromJson(String json) {
		try {
			return toMap(new JSONObject(json));
		} catch (Exception e) {
			return new HashMap<String, Object>();
		}
	}

	/** 把哈希表（可嵌套Map、Collection和数组）写成JSON文本 */
	public String fromHashMap(HashMap<String, Object> map) {
		try {
			return ((JSONObject) toJson(map)).toString();
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}

	private HashMap<String, Object> toMap(JSONObject json) throws Exception {
		HashMap<String, Object> map = new HashMap<String, Object>();
		Iterator<String> keys = json.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			map.put(key, fromValue(json.get(key)));
		}
		return map;
	}

	private Object fromValue(Object value) throws Exception {
		if (value == JSONObject.NULL) {
			return null;
		} else if (value instanceof JSONObject) {
			return toMap((JSONObject) value);
		} else if (value instanceof JSONArray) {
			JSONArray array = (JSONArray) value;
			ArrayList<Object> list = new ArrayList<Object>();
			for (int i = 0; i < array.length(); i++) {
				list.add(fromValue(array.get(i)));
			}
			return list;
		} else if (value instanceof Long && (Long) value == ((Long) value).intValue()) {
			return ((Long) value).intValue();
		}
		return value;
	}

	private Object toJson(Object value) throws Exception {
		if (value == null) {
			return JSONObject.NULL;
		} else if (value instanceof Map) {
			JSONObject json = new JSONObject();
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
				json.put(String.valueOf(entry.getKey()), toJson(entry.getValue()));
			}
			return json;
		} else if (value instanceof Collection) {
			JSONArray array = new JSONArray();
			for (Object item : (Collection<?>) value) {
				array.put(toJson(item));
			}
			return array;
		} else if (value.getClass().isArray()) {
			JSONArray array = new JSONArray();
			for (int i = 0; i < Array.getLength(value); i++) {
				array.put(toJson(Array.get(value, i)));
			}
			return array;
		} else if (value instanceof Number || value instanceof Boolean) {
			return value;
		}
		return String.valueOf(value);
	}
}
