/*
 * Fills an encoder profile map for the recorder. queryProfile uses cached settings when they
 * exist. Otherwise it runs a remote lookup keyed by GL strings and build data, or by build data
 * alone once the GL path is disabled. The flag given to setRecorder decides whether lookups run
 * inline or on worker threads; a worker thread merges into the caller's map later and then calls
 * the recorder's applyConfig. When a lookup returns nothing, the local encoder capabilities and a
 * guessed profile are reported in the background.
 */
package cn.milalia.recorder;

import android.content.Context;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.opengl.GLES20;
import android.os.Build;

import cn.milalia.biz.BizHelper;
import cn.milalia.biz.SettingsStore;

import com.mob.tools.utils.Hashon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class MediaInfoCollector extends EncoderProfile {
	Recorder recorder;
	/**
	 * synchronous chooses between an inline lookup and a worker thread, and glPath chooses between
	 * GL strings plus build data and build data alone.
	 */
	private boolean synchronous = true;
	private boolean glPath = true;

	final HashMap<String, Object> fetchCodecInfo(Context context,
			String glRenderer, String glVendor, String glVersion, String glExtensions,
			String manufacturer, String hwModel, int apiVersion) {
		HashMap<String, Object> glInfo;
		// The lookup is called with a null JSON argument, and a thrown failure becomes an empty
		// map, so the code below treats a failure the same way as an empty answer.
		try {
			glInfo = BizHelper.requestInfo(glRenderer, glVendor, glVersion,
					glExtensions, manufacturer, hwModel, apiVersion, null);
		} catch (Throwable t) {
			Logger.getInstance().warn(t);
			glInfo = new HashMap<String, Object>();
		}

		// On a null or empty answer, the local AAC and AVC encoder list is serialised to JSON and
		// sent by InfoReportThread. glInfo, after guessEncoder, is nested under "guess" in that
		// report and is also the map this method returns.
		if (glInfo == null || glInfo.size() <= 0) {
			HashMap<String, Object> info = collectCodecInfo();
			guessEncoder(glInfo);
			info.put("guess", glInfo);

			Hashon hashon = new Hashon();
			String infoJson = hashon.fromHashMap(info);
			Thread thread = new InfoReportThread(this, glRenderer, glVendor, glVersion,
					glExtensions, manufacturer, hwModel, apiVersion, infoJson);
			thread.start();
		}

		return glInfo;
	}

	private void collectGlInfo(Context context, HashMap<String, Object> glInfo) {
		String glRenderer = GLES20.glGetString(GLES20.GL_RENDERER);
		String glVendor = GLES20.glGetString(GLES20.GL_VENDOR);
		String glVersion = GLES20.glGetString(GLES20.GL_VERSION);
		String glExtensions = GLES20.glGetString(GLES20.GL_EXTENSIONS);
		String manufacturer = Build.MANUFACTURER.toLowerCase(Locale.ENGLISH);
		String hwModel = Build.MODEL.toLowerCase(Locale.ENGLISH);
		int apiVersion = Build.VERSION.SDK_INT;
		// The lookup runs only for OpenGL ES 2.x or 3.x with a renderer name starting with adreno,
		// mali-, powervr or nvidia, checked after trimming and lowercasing; any other GPU leaves
		// the map unchanged.
		if (glVersion != null && (glVersion.toLowerCase(Locale.ENGLISH).trim().startsWith("opengl es 2.") ||
				glVersion.toLowerCase(Locale.ENGLISH).trim().startsWith("opengl es 3.")) &&
				glRenderer != null && (glRenderer.toLowerCase(Locale.ENGLISH).trim().startsWith("adreno") ||
				glRenderer.toLowerCase(Locale.ENGLISH).trim().startsWith("mali-") ||
				glRenderer.toLowerCase(Locale.ENGLISH).trim().startsWith("powervr") ||
				glRenderer.toLowerCase(Locale.ENGLISH).trim().startsWith("nvidia"))) {
			if (synchronous) {
				HashMap<String, Object> processed = fetchCodecInfo(context, glRenderer, glVendor, glVersion,
						glExtensions, manufacturer, hwModel, apiVersion);
				if (processed != null && processed.size() > 0) {
					glInfo.putAll(processed);
				}
			} else {
				// In asynchronous mode the caller's own map is passed along, so queryProfile
				// returns before it is filled and GlInfoThread merges into it later.
				Thread thread = new GlInfoThread(this, context, glRenderer, glVendor, glVersion,
						glExtensions, manufacturer, hwModel, apiVersion, glInfo);
				thread.start();
			}
		}
	}

	private void collectBuildInfo(Context context, HashMap<String, Object> glInfo) {
		String manufacturer = Build.MANUFACTURER.toLowerCase(Locale.ENGLISH);
		String hwModel = Build.MODEL.toLowerCase(Locale.ENGLISH);
		int apiVersion = Build.VERSION.SDK_INT;
		if (synchronous) {
			HashMap<String, Object> processed = fetchCodecInfo(context, null, null, null,
					null, manufacturer, hwModel, apiVersion);
			if (processed != null && processed.size() > 0) {
				glInfo.putAll(processed);
			}
		} else {
			// This follows the same asynchronous pattern as the GL path, but DeviceInfoThread
			// sends no GL strings.
			Thread thread = new DeviceInfoThread(this, context, manufacturer, hwModel,
					apiVersion, glInfo);
			thread.start();
		}
	}

	/**
	 * Only encoders are listed. AAC encoders appear as the name, an underscore and the MIME type.
	 * AVC encoders get one entry per colour format, showing its index and value, or a bare
	 * name_type entry when no formats are listed. AVC encoders with null capabilities are left
	 * out.
	 */
	private HashMap<String, Object> collectCodecInfo() {
		ArrayList<String> audioCodec = new ArrayList<String>();
		int numAudioCodecs = MediaCodecList.getCodecCount();
		for (int i = 0; i < numAudioCodecs; i++) {
			MediaCodecInfo ci = MediaCodecList.getCodecInfoAt(i);
			if (!ci.isEncoder()) {
				continue;
			}
			String[] types = ci.getSupportedTypes();
			for (int j = 0; j < types.length; j++) {
				if (types[j].equals(MediaFormat.MIMETYPE_AUDIO_AAC)) {
					audioCodec.add(ci.getName() + "_" + types[j]);
				}
			}
		}

		ArrayList<String> videoCodec = new ArrayList<String>();
		int numVideoCodecs = MediaCodecList.getCodecCount();
		for (int i = 0; i < numVideoCodecs; i++) {
			MediaCodecInfo ci = MediaCodecList.getCodecInfoAt(i);
			if (!ci.isEncoder()) {
				continue;
			}
			String[] types = ci.getSupportedTypes();
			for (int j = 0; j < types.length; j++) {
				if (types[j].equals(MediaFormat.MIMETYPE_VIDEO_AVC)) {
					if (ci.getCapabilitiesForType(types[j]) != null) {
						int[] formats = ci.getCapabilitiesForType(types[j]).colorFormats;
						if (formats != null && formats.length > 0) {
							for (int k = 0; k < formats.length; k++) {
								videoCodec.add(ci.getName() + "_" + types[j] + "_colorFormats[" + k + "] = " + formats[k]);
							}
						} else {
							videoCodec.add(ci.getName() + "_" + types[j]);
						}
					}
				}
			}
		}

		HashMap<String, Object> info = new HashMap<String, Object>();
		info.put("audio", audioCodec);
		info.put("video", videoCodec);
		return info;
	}

	@Override
	protected void queryProfile(Context context, HashMap<String, Object> response) {
		// 读取编码配置信息
		HashMap<String, Object> saved = SettingsStore.getInstance(
				context).getCachedInfo();
		// A non-empty cached map is copied as it is and no lookup happens; a missing or empty
		// cache starts collection, whose failures are only logged.
		if (saved == null || saved.size() <= 0) {
			try {
				if (glPath) {
					collectGlInfo(context, response);
				} else {
					collectBuildInfo(context, response);
				}
			} catch (Throwable t) {
				Logger.getInstance().warn(t);
			}
		} else {
			response.putAll(saved);
		}
	}

	/**
	 * Worker threads call applyConfig on this recorder, and passing false here makes later
	 * queryProfile calls return before their lookup finishes.
	 */
	public void setRecorder(Recorder recorder, boolean synchronous) {
		this.recorder = recorder;
		this.synchronous = synchronous;
	}

	/**
	 * After this call, queryProfile skips the GL queries and the renderer check and uses build
	 * data only.
	 */
	public void disableGlPath() {
		glPath = false;
	}
}
