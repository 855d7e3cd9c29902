// Stand-in for the social platforms' share SDK: each platform takes a share and answers it with what a test set (success, cancel or failure).
package cn.milalia.stubs;

import java.util.ArrayList;
import java.util.HashMap;

public class SocialPlatform {
	public static final int SUCCESS = 1;
	public static final int CANCEL = 2;
	public static final int FAILURE = 3;
	/** How every platform answers a share; tests set it. */
	public static volatile int answer = SUCCESS;
	/** The shares taken, each with the platform's name under "platform". */
	public static final ArrayList<HashMap<String, Object>> shares = new ArrayList<HashMap<String, Object>>();
	private static final SocialPlatform[] PLATFORMS = {
		new SocialPlatform(1, "SinaWeibo"), new SocialPlatform(22, "Wechat"), new SocialPlatform(24, "QQ")
	};
	private static String appKey;
	private final int id;
	private final String name;

	/** How a platform answers a share. */
	public interface ShareCallback {
		void onComplete(SocialPlatform platform, HashMap<String, Object> res);
		void onCancel(SocialPlatform platform);
		void onError(SocialPlatform platform, Throwable t);
	}

	private SocialPlatform(int id, String name) {
		this.id = id;
		this.name = name;
	}

	/** The platforms, for an app registered with them under appKey. */
	public static SocialPlatform[] getPlatforms(String key) {
		appKey = key;
		return PLATFORMS.clone();
	}

	public static SocialPlatform getPlatform(int id) {
		for (SocialPlatform p : PLATFORMS) {
			if (p.id == id) {
				return p;
			}
		}
		return null;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	/** The app key the shares go out under. */
	public String getAppKey() {
		return appKey;
	}

	public void share(HashMap<String, Object> content, ShareCallback callback) {
		HashMap<String, Object> share = new HashMap<String, Object>(content);
		share.put("platform", name);
		synchronized (shares) {
			shares.add(share);
		}
		if (answer == SUCCESS) {
			HashMap<String, Object> res = new HashMap<String, Object>();
			res.put("id", name + "-" + shares.size());
			callback.onComplete(this, res);
		} else if (answer == CANCEL) {
			callback.onCancel(this);
		} else {
			callback.onError(this, new Exception(name + " refused the share"));
		}
	}
}
