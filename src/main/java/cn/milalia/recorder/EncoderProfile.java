/*
 * Holds the encoder choices for recording in a map with optional "audio" and "video" entries, each
 * of which is itself a map. ensureLoaded fills the map through the subclass's queryProfile and
 * leaves it empty before API 16. guessEncoder is a helper a subclass can call there: it scans
 * MediaCodecList for the first AAC encoder and for the first H.264 encoder that offers one of
 * three YUV 4:2:0 layouts. hasVideo, hasAudio and getAudioEncoder use profileMap directly, so
 * ensureLoaded must run before them.
 */
package cn.milalia.recorder;

import android.content.Context;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;

import com.mob.tools.utils.R;

import java.util.HashMap;

public abstract class EncoderProfile {
	/** 配置信息列表 */
	private HashMap<String, Object> profileMap;

	/** 检查当前视频编码器是否支持当前图像格式 */
	private boolean isSupportedColorFormat(int colorFormat) {
		boolean ret = false;

		// Only these three layouts are accepted. An H.264 encoder offering none of them is
		// skipped.
		switch (colorFormat) {
		case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar:
		case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
		case MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar:
			ret = true;
			break;
		}

		return ret;
	}

	/**
	 * 判断视频编码器的图像格式是否为<br />
	 * COLOR_FormatYUV420SemiPlanar 或者<br />
	 * COLOR_TI_FormatYUV420PackedSemiPlanar
	 */
	private boolean isSemiPlanar(int colorFormat) {
		boolean ret = false;

		switch (colorFormat) {
		case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar:
			ret = false;
			break;
		case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
		case MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar:
			ret = true;
			break;
		// Unknown formats throw. guessEncoder only calls this after isSupportedColorFormat has
		// passed, so this branch is not reached from there.
		default:
			throw new RuntimeException("unknown format " + colorFormat);
		}

		return ret;
	}

	/** 确保按需结果配置信息列表 */
	final void ensureLoaded(Context context) {
		// Reloads while the map is missing or empty, so a device where nothing was found is
		// queried again on each call.
		if (profileMap == null || profileMap.size() <= 0) {
			// MediaCodecList needs Jelly Bean. Below it the map stays empty, and hasVideo and
			// hasAudio report false.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				profileMap = new HashMap<String, Object>();
			} else {
				profileMap = new HashMap<String, Object>();
				queryProfile(context, profileMap);
			}
			if (profileMap == null) {
				profileMap = new HashMap<String, Object>();
			}
		}
	}

	/** 查询配置信息列表 */
	protected abstract void queryProfile(Context context, HashMap<String, Object> profileMap);

	/** 猜测可用的编码器 */
	protected void guessEncoder(HashMap<String, Object> profileMap) {
		boolean audioFound = false;
		HashMap<String, Object> audioProfile = new HashMap<String, Object>();

		int n = MediaCodecList.getCodecCount();
		// Ends at the first encoder that lists AAC. The inner break only leaves the type loop, and
		// audioFound stops the outer one.
		for (int i = 0; i < n && !audioFound; i++) {
			MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
			if (!codecInfo.isEncoder()) {
				continue;
			}

			String[] types = codecInfo.getSupportedTypes();
			for (String type : types) {
				if (type.equals("audio/mp4a-latm")) {
					audioProfile.put("encoder", codecInfo.getName());
					audioFound = true;
					break;
				}
			}
		}
		if (audioProfile.size() > 0) {
			profileMap.put("audio", audioProfile);
		}

		boolean videoFound = false;
		HashMap<String, Object> videoProfile = new HashMap<String, Object>();

		n = MediaCodecList.getCodecCount();
		for (int i = 0; i < n && !videoFound; i++) {
			MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
			if (!codecInfo.isEncoder()) {
				continue;
			}

			String[] types = codecInfo.getSupportedTypes();
			for (String type : types) {
				if (type.equals("video/avc")) {
					int[] colors = codecInfo.getCapabilitiesForType(type).colorFormats;
					if (colors != null && colors.length > 0) {
						// Takes the first supported format in the codec's own order.
						for (int colorFormat : colors) {
							if (isSupportedColorFormat(colorFormat)) {
								videoProfile.put("encoder", codecInfo.getName());
								videoProfile.put("pixelFormat", colorFormat);
								// 1 for the semi-planar layouts and 3 for planar. This value goes
								// to the native colour converter, while pixelFormat goes to the
								// codec.
								videoProfile.put("colorFormat", isSemiPlanar(colorFormat) ? 1 : 3);
								break;
							}
						}

						// Only an encoder that yielded a format ends the search. Otherwise the
						// next codec is tried.
						if (videoProfile.size() > 0) {
							videoFound = true;
							break;
						}
					}
				}
			}
		}
		if (videoProfile.size() > 0) {
			profileMap.put("video", videoProfile);
		}
		Logger.getInstance().debug(">>>>> guessEncoder: " + profileMap);
	}

	/** 判断是否有视频编码器 */
	public boolean hasVideo() {
		return profileMap.containsKey("video");
	}

	/** 根据配置获取视频编码器的像素格式 */
	public int getPixelFormat() {
		int pixelFormat = 0;
		// With no video entry, the null map throws inside the try; the error is logged and 0 is
		// returned.
		try {
			HashMap<String, Object> video = (HashMap<String, Object>) profileMap.get("video");
			pixelFormat = R.parseInt(String.valueOf(video.get("pixelFormat")));
		} catch (Throwable t) {
			Logger.getInstance().warn(t);
		}
		return pixelFormat;
	}

	/** 根据配置获取视频编码器的颜色格式 */
	public int getColorFormat() {
		int colorFormat = 0;
		try {
			HashMap<String, Object> video = (HashMap<String, Object>) profileMap.get("video");
			colorFormat = R.parseInt(String.valueOf(video.get("colorFormat")));
		} catch (Throwable t) {
			Logger.getInstance().warn(t);
		}
		return colorFormat;
	}

	/** 判断是否有音频编码器 */
	public boolean hasAudio() {
		return profileMap.containsKey("audio");
	}

	/** 根据名称配置音频编码器 */
	public boolean isAudioByName() {
		boolean ret = false;
		// Any failure, including a missing audio entry, yields false without logging.
		try {
			HashMap<String, Object> audio = (HashMap<String, Object>) profileMap.get("audio");
			ret = "true".endsWith(String.valueOf(audio.get("byName")));
		} catch (Throwable t) {}
		return ret;
	}

	/** 获取音频编码器的名称 */
	public String getAudioEncoder() {
		// Null when no audio entry exists.
		HashMap<String, Object> audio = (HashMap<String, Object>) profileMap.get("audio");
		return audio != null ? (String) audio.get("encoder") : null;
	}

}
