/*
 * Represents one recorded video: an .mp4 file plus a metadata file with the same numeric id in the
 * videoes cache folder, written by save and read back by loadFromFile. Each record is a type byte
 * (0 long, 1 string, 2 JSON map, 3 int), a field id byte and a big-endian payload, with strings
 * and maps prefixed by a four-byte length. The static cache holds instances that upload has
 * started, and loadAll prefers them over freshly read copies. Uploading runs upload,
 * uploadWithNetworkCheck, startUpload, then BizHelper.uploadVideo, with failures routed to
 * onUploadFailed.
 */
package cn.milalia.biz;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.text.TextUtils;
import android.widget.Toast;

import com.mob.tools.utils.BitmapHelper;
import com.mob.tools.utils.DeviceHelper;
import com.mob.tools.utils.Hashon;
import com.mob.tools.utils.R;
import com.mob.tools.utils.UIHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import cn.milalia.gui.pages.DialogFactory;
import cn.milalia.recorder.Logger;

public class VideoInfo {
	/**
	 * Filled by upload and emptied by evictAndNotify and delete, keyed by uniqueId.
	 */
	static HashMap<Long, VideoInfo> cache = new HashMap<Long, VideoInfo>();
	private static Hashon jsonParser = new Hashon();
	
	// 核心数据
	long uniqueId;
	String path;
	private long createdAt;
	private String title;
	String text;
	private HashMap<String, String> attData;
	String videoId;
	int progress;
	OnUpdateListener listener;
	String uploadUrl;
	String vid;
	String shareUrl;
	
	// 状态数据
	private File metaFile;
	/**
	 * Taken from BizHelper.getContext in the constructor, so every instance shares it.
	 */
	Context context;
	boolean stopped;
	boolean finished;
	
	private VideoInfo() {
		context = BizHelper.getContext();
	}
	
	/** 创建一个新的视频 */
	public static VideoInfo create() {
		VideoInfo info = new VideoInfo();
		info.initialize();
		info.save();
		return info;
	}
	
	/** 读取Long型 */
	private void readLongField(InputStream in) throws IOException {
		// The type byte has already been consumed by loadFromFile, so the next byte is the field
		// id, followed by eight big-endian bytes; bytes 00 00 00 00 00 00 01 2C give 300.
		int id = in.read();
		byte[] b = new byte[8];
		in.read(b);
		
		long v = ((long) b[0] << 56)
				+ ((long) (b[1] & 255) << 48)
				+ ((long) (b[2] & 255) << 40)
				+ ((long) (b[3] & 255) << 32)
				+ ((long) (b[4] & 255) << 24)
				+ ((b[5] & 255) << 16)
				+ ((b[6] & 255) << 8)
				+ ((b[7] & 255) << 0);
		// Only ids 0 and 2 are long fields; any other id is read and dropped.
		switch (id) {
			case 0: uniqueId = v; break;
			case 2: createdAt = v; break;
		}
	}
	
	/** 读字符串型 */
	private void readStringField(InputStream in) throws IOException {
		int id = in.read();
		int len = (in.read() << 24)
				+ (in.read() << 16)
				+ (in.read() << 8)
				+ (in.read() << 0);
		// A zero length, which writeStringField uses for null and for an empty string, leaves the
		// field unchanged, so an empty string comes back as null.
		if (len > 0) {
			byte[] b = new byte[len];
			in.read(b);
			String v = new String(b, "utf-8");
			switch (id) {
				case 1: path = v; break;
				case 3: title = v; break;
				case 4: text = v; break;
				case 6: videoId = v; break;
				case 8: uploadUrl = v; break;
				case 9: vid = v; break;
				case 10: shareUrl = v; break;
			}
		}
	}
	
	/** 读哈希表型 */
	private void readMapField(InputStream in) throws IOException {
		int id = in.read();
		int len = (in.read() << 24)
				+ (in.read() << 16)
				+ (in.read() << 8)
				+ (in.read() << 0);
		if (len > 0) {
			byte[] b = new byte[len];
			in.read(b);
			HashMap<String, Object> map = jsonParser.fromJson(new String(b, "utf-8"));
			switch (id) {
				case 5:
					attData = new HashMap<String, String>();
					for (Map.Entry<String, Object> entry : map.entrySet()) {
						// Only string values are kept; numbers, lists or nested maps from the JSON
						// are dropped.
						if (entry.getValue() instanceof String) {
							attData.put(entry.getKey(), (String) entry.getValue());
						}
					}
					break;
			}
		}
	}
	
	/** 读进度型 */
	private void readProgressField(InputStream in) throws IOException {
		int id = in.read();
		int progress = (in.read() << 24)
				+ (in.read() << 16)
				+ (in.read() << 8)
				+ (in.read() << 0);
		switch (id) {
			case 7: this.progress = progress; break;
		}
	}
	
	/** 写Long型 */
	private void writeLongField(OutputStream out, int id, long v) throws IOException {
		// Type tag 0, matching the case in loadFromFile that calls readLongField.
		out.write(0);
		out.write(id);
		byte[] d = new byte[8];
		d[0] = (byte) (v >>> 56);
		d[1] = (byte) (v >>> 48);
		d[2] = (byte) (v >>> 40);
		d[3] = (byte) (v >>> 32);
		d[4] = (byte) (v >>> 24);
		d[5] = (byte) (v >>> 16);
		d[6] = (byte) (v >>> 8);
		d[7] = (byte) (v >>> 0);
		out.write(d);
	}
	
	/** 写字符串型 */
	private void writeStringField(OutputStream out, int id, String v) throws IOException {
		out.write(1);
		out.write(id);
		// Null is written as a zero length with no bytes, which readStringField skips.
		if (v == null) {
			out.write(0);
			out.write(0);
			out.write(0);
			out.write(0);
		} else {
			byte[] d = v.getBytes("utf-8");
			out.write((d.length >>> 24) & 0xff);
			out.write((d.length >>> 16) & 0xff);
			out.write((d.length >>> 8) & 0xff);
			out.write((d.length >>> 0) & 0xff);
			out.write(d);
		}
	}
	
	/** 写哈希表型 */
	private void writeMapField(OutputStream out, int id, HashMap<String, ?> data) throws IOException {
		out.write(2);
		out.write(id);
		if (data == null) {
			out.write(0);
			out.write(0);
			out.write(0);
			out.write(0);
		} else {
			// Copied into a HashMap<String, Object> because fromHashMap takes that type; the
			// caller's map is not changed.
			HashMap<String, Object> hash = new HashMap<String, Object>();
			hash.putAll(data);
			String json = jsonParser.fromHashMap(hash);
			byte[] d = json.getBytes("utf-8");
			out.write((d.length >>> 24) & 0xff);
			out.write((d.length >>> 16) & 0xff);
			out.write((d.length >>> 8) & 0xff);
			out.write((d.length >>> 0) & 0xff);
			out.write(d);
		}
	}
	
	/** 写进度型 */
	private void writeIntField(OutputStream out, int id, int v) throws IOException {
		out.write(3);
		out.write(id);
		out.write((v >>> 24) & 0xff);
		out.write((v >>> 16) & 0xff);
		out.write((v >>> 8) & 0xff);
		out.write((v >>> 0) & 0xff);
	}
	
	/**
	 * 获取创建时间最晚的视频
	 * @return 最新的VideoInfo，或null
	 */
	public static VideoInfo latest() {
		ArrayList<VideoInfo> all = loadAll();
		if (all.size() <= 0) {
			return null;
		}
		// The strict comparison keeps the earlier video in list order when creation times tie.
		VideoInfo latest = all.get(0);
		for (VideoInfo vi : all) {
			latest = vi.createdAt > latest.createdAt ? vi : latest;
		}
		return latest;
	}
	
	public static ArrayList<VideoInfo> loadAll() {
		ArrayList<VideoInfo> result = new ArrayList<VideoInfo>();
		
		String metaRoot = R.getCachePath(BizHelper.getContext(), "videoes");
		File root = new File(metaRoot);
		// The filter decides which names count as metadata files; a null from list, e.g. for a
		// missing folder, yields an empty result.
		String[] names = root.list(new VideoFileFilter());
		if (names != null) {
			for (String name : names) {
				VideoInfo vi = new VideoInfo();
				vi.metaFile = new File(metaRoot, name);
				vi.loadFromFile();
				if (vi.uniqueId > 0) {
					// The cached instance is returned so callers get the object carrying the live
					// listener and upload state instead of the copy just read.
					if (cache.containsKey(vi.uniqueId)) {
						result.add(cache.get(vi.uniqueId));
					} else {
						result.add(vi);
					}
				}
			}
		}
		
		return result;
	}
	
	/** 初始化 */
	private void initialize() {
		SettingsStore store = SettingsStore.getInstance(context);
		uniqueId = store.nextVideoId();
		String metaRoot = R.getCachePath(context, "videoes");
		File videoFile = new File(metaRoot, uniqueId + ".mp4");
		// Ids are drawn until none has an existing .mp4, so a new video does not reuse another
		// video's file.
		while (videoFile.exists()) {
			uniqueId = store.nextVideoId();
			videoFile = new File(metaRoot, uniqueId + ".mp4");
		}
		path = new File(metaRoot, uniqueId + ".mp4").getAbsolutePath();
		metaFile = new File(metaRoot, uniqueId + ".vi");
		
		createdAt = System.currentTimeMillis();
	}
	
	/** 从文件加载 */
	private void loadFromFile() {
		try {
			if (metaFile.exists()) {
				FileInputStream fis = new FileInputStream(metaFile);
				// available on a file stream gives the remaining size, so the whole file is read
				// into memory before parsing.
				byte[] data = new byte[fis.available()];
				fis.read(data);
				fis.close();
				
				ByteArrayInputStream in = new ByteArrayInputStream(data);
				// Reads records until end of stream; an unknown type byte is skipped on its own
				// and the loop continues with the next byte.
				for (int type = in.read(); type != -1; type = in.read()) {
					switch (type) {
						case 0: readLongField(in); break;
						case 1: readStringField(in); break;
						case 2: readMapField(in); break;
						case 3: readProgressField(in); break;
					}
				}
				in.close();
			}
		} catch(Throwable t) {
			Logger.getInstance().warn(t);
			uniqueId = 0;
		}
	}
	
	/** 从缓存移除自己，并告知监听者 */
	final void evictAndNotify() {
		// Removed before the listener is called, so onUpdate sees isCached return false.
		cache.remove(uniqueId);
		
		// 告知取消
		if (listener != null) {
			listener.onUpdate(this);
		}
	}
	
	/**
	 * 获取给定宽度的封面图
	 * @param width 封面图的宽度
	 * @return 给定宽度的封面图
	 */
	public Bitmap getThumbnail(int width) throws Throwable {
		Bitmap frame = getFrame();
		int[] src = new int[] {frame.getWidth(), frame.getHeight()};
		// Height keeps the frame's aspect ratio, e.g. a 1280x720 frame at width 320 gives 320x180,
		// before BitmapHelper.fixRect and roundBitmap with four zero arguments produce the final
		// bitmap.
		int[] dest = new int[] {width, (src[1] * width / src[0])};
		dest = BitmapHelper.fixRect(src, dest);
		frame = BitmapHelper.roundBitmap(frame, dest[0], dest[1], 0, 0, 0, 0);
		return frame;
	}
	
	/**
	 * 获取给定宽度的封面图，并保存至文件
	 * @param context 上下文
	 * @param width 封面图的宽度
	 * @return 封面图在本地的路径
	 */
	public String saveThumbnail(Context context, int width) throws Throwable {
		String imageRoot = R.getImageCachePath(context);
		// Always the same file name, so each call overwrites the previous thumbnail, written as
		// JPEG at quality 60.
		File fTmp = new File(imageRoot, "thumb.jpg");
		FileOutputStream fos = new FileOutputStream(fTmp);
		try {
			getThumbnail(width).compress(Bitmap.CompressFormat.JPEG, 60, fos);
			fos.flush();
		} finally {
			fos.close();
		}
		return fTmp.getAbsolutePath();
	}
	
	/**
	 * 显示分享界面
	 * @param shareText 分享文本，为空时使用该视频已设置的分享文本
	 * @param callback 回调函数
	 */
	public void share(Context context, String shareText, final Runnable callback) {
		// A video that already has a share URL skips the request and only runs the callback.
		if (TextUtils.isEmpty(shareUrl)) {
			final String text = resolveShareText(shareText);
			if (TextUtils.isEmpty(text)) {
				int id = R.getStringRes(context, "srec_share_a_video_clip");
				Toast.makeText(context, id, Toast.LENGTH_SHORT).show();
			} else {
				// 显示Loading
				Dialog progress = DialogFactory.createProgressDialog(context);
				progress.show();
				
				// 准备参数
				String path = getPath();
				HashMap<String, String> attData = getAttData();
				
				// 请求分享接口
				ApiCallback cb = new ShareResultCallback(this, context, text, callback);
				cb.setProgressDialog(progress);
				BizHelper.shareVideo(path, text, attData, cb);
			}
		} else {
			if (callback != null) {
				callback.run();
			}
		}
	}
	
	/** 设置监听器 */
	public void setListener(OnUpdateListener listener) {
		this.listener = listener;
	}
	
	/** 设置分享文本 */
	public void setText(String text) {
		this.text = text;
	}
	
	/** 设置视频的附加参数 */
	public void setAttData(HashMap<String, String> attData) {
		this.attData = attData;
	}
	
	/**
	 * 上传视频
	 * @param forceUpload 是否强制上传
	 */
	public void upload(boolean forceUpload) {
		if (!finished) {
			// Cached and announced before the network check, so the failure paths below can undo
			// both through evictAndNotify.
			cache.put(uniqueId, this);
			if (listener != null) {
				listener.onUpdate(this);
			}
			uploadWithNetworkCheck(forceUpload);
		}
	}

	/**
	 * 设置视频的标题
	 * 视频的标题用于做默认分享文本（当视频text为空时）
	 * @param title 视频标题
	 */
	public void setTitle(String title) {
		this.title = title;
	}
	
	/**
	 * 解析最后需要分享的内容
	 * <br><br>
	 * 1. 取给定的分享内容
	 * <br>
	 * 2. 取视频的分享文本
	 * <br>
	 * 3. 取标题
	 * <br>
	 * 4. 取sdk内置的默认值
	 * <br>
	 * @param shareText 给定的分享内容
	 * @return 解析好的最后分享内容
	 */
	public String resolveShareText(String shareText) {
		// 1. 取给定的分享内容
		shareText = (shareText == null ? null : shareText.trim());
		// Only the given text is trimmed; fallbacks are tested after trimming but returned as they
		// are, e.g. shareText "  ", text null and title "Trip" give "Trip".
		String text = shareText;
		if (TextUtils.isEmpty(text)) {
			// 2. 取视频的分享文本
			text = this.text;
			if (text == null || TextUtils.isEmpty(text.trim())) {
				// 3. 取标题
				text = this.title;
				if (text == null || TextUtils.isEmpty(text.trim())) {
					// 4. 取sdk内置的默认分享内容
					int strId = R.getStringRes(context, "srec_share_a_video_clip");
					text = context.getString(strId);
					if (text == null || TextUtils.isEmpty(text.trim())) {
						text = "";
					}
				}
			}
		}
		return text;
	}
	
	void uploadWithNetworkCheck(boolean forceUpload) {
		// check network and wifi adapter status
		String networkType = DeviceHelper.getInstance(context).getNetworkType();
		// No connection shows a toast and evicts the video, undoing what upload did.
		if (networkType == null || "none".equals(networkType)) {
			int strId = R.getStringRes(context, "srec_network_disconnected");
			Toast.makeText(context, strId, Toast.LENGTH_SHORT).show();
			// evict from cache
			evictAndNotify();
			return;
		}
		
		boolean useMobile = BizHelper.allowMobileData();
		// Network types starting with 2G, 3G or 4G need the user's confirmation unless BizHelper
		// allows mobile data, and NetworkConfirmListener handles both buttons; any other type goes
		// straight to startUpload.
		if (!useMobile
				&& (networkType.startsWith("4G") || networkType.startsWith("3G")
						|| networkType.startsWith("2G"))) {
			NetworkConfirmListener confirmListener = new NetworkConfirmListener(this, forceUpload);
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			int resId = R.getStringRes(context, "srec_you_are_not_in_wifi_envi");
			builder.setMessage(resId);
			resId = R.getStringRes(context, "srec_yes");
			builder.setPositiveButton(resId, confirmListener);
			resId = R.getStringRes(context, "srec_cancel");
			builder.setNegativeButton(resId, confirmListener);
			builder.show();
			return;
		}
		
		startUpload(forceUpload);
	}
	
	void startUpload(boolean forceUpload) {
		File file = new File(path);
		String uploadingRoot = R.getCachePath(context, "uploadings");
		File videoFile = new File(uploadingRoot, videoId + ".mp4");
		// The file moves into the uploadings folder under its videoId; save runs only after a
		// successful rename, so the metadata follows the file, and a failed rename uploads from
		// the old path.
		if (!videoFile.getAbsolutePath().equals(path) && file.renameTo(videoFile)) {
			path = videoFile.getAbsolutePath();
			save();
		}
		
		HashMap<String, Object> formData = new HashMap<String, Object>();
		// formData starts empty and the same map is given to both the callback and uploadVideo.
		UploadProgressCallback callback = new UploadProgressCallback(this, context, forceUpload, formData);
		BizHelper.uploadVideo(path, uploadUrl, formData, callback);
	}
	
	/** 处理上传失败 */
	void onUploadFailed(Throwable t, boolean forceUpload) {
		// An offset error is handed to OffsetNotFoundCallback on the UI handler, the message
		// network is stopped is ignored and leaves the video cached, and anything else shows a
		// toast and evicts.
		if (t instanceof UploadOffsetNotFoundException) {
			UIHandler.sendEmptyMessage(1, new OffsetNotFoundCallback(this, forceUpload));
		} else if (!"network is stopped".equals(t.getMessage())) {
			int strId = R.getStringRes(context, "srec_upload_failed");
			Toast.makeText(context, strId, Toast.LENGTH_SHORT).show();
			evictAndNotify();
		}
	}
	
	/** 保存到本地 */
	public void save() {
		try {
			// The file is recreated empty before the bytes are written, and the field ids below
			// must match the read switches: 0 and 2 long, 1, 3, 4, 6, 8, 9 and 10 string, 5 map, 7
			// int.
			if (metaFile.exists()) {
				metaFile.delete();
			}
			metaFile.createNewFile();
			// All records are built in memory first so the file is written in one call.
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			
			writeLongField(out, 0, uniqueId);
			writeStringField(out, 1, path);
			writeLongField(out, 2, createdAt);
			writeStringField(out, 3, title);
			writeStringField(out, 4, text);
			writeMapField(out, 5, attData);
			writeStringField(out, 6, videoId);
			writeIntField(out, 7, progress);
			writeStringField(out, 8, uploadUrl);
			writeStringField(out, 9, vid);
			writeStringField(out, 10, shareUrl);
			
			out.close();
			
			FileOutputStream fos = new FileOutputStream(metaFile);
			try {
				fos.write(out.toByteArray());
				fos.flush();
			} finally {
				fos.close();
			}
		} catch(Throwable t) {
			Logger.getInstance().warn(t);
		}
	}
	
	/** 获取位于本地的路径 */
	public String getPath() {
		return path;
	}
	
	/** 获取分享文本 */
	public String getText() {
		return text;
	}
	
	/** 获取视频的附加参数 */
	public HashMap<String, String> getAttData() {
		return attData;
	}
	
	/** 获取标题模板的参数：视频的自定义属性，填入标题的{key} */
	public HashMap<String, String> getTitleParams() {
		// Returns the same map object as getAttData.
		return attData;
	}
	
	/** 获取分享的标题 */
	public String getTitle() {
		return title;
	}
	
	/** 获取进度 */
	public int getProgress() {
		return progress;
	}
	
	/** 获取视频的唯一标示 */
	public long getUniqueId() {
		return uniqueId;
	}
	
	/** 获取分享的外网URL */
	public String getShareUrl() {
		return shareUrl;
	}
	
	/**
	 * 获取视频帧图片
	 * @return 该帧图片
	 */
	public Bitmap getFrame() throws Throwable {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		retriever.setDataSource(path);
		String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
		// Duration metadata is in milliseconds and getFrameAtTime takes microseconds, so
		// multiplying by 300 picks the frame 30% in: a 10000 ms video gives 3,000,000 µs, i.e. 3
		// s.
		Bitmap frame = retriever.getFrameAtTime(R.parseLong(duration) * 300);
		retriever.release();
		return frame;
	}
	
	/** 获取视频持续时间长度 */
	public long getDuration() {
		// Stays 0 when the file cannot be read.
		long duration = 0;
		try {
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			retriever.setDataSource(path);
			duration = R.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
			retriever.release();
		} catch(Throwable t) {
			Logger.getInstance().warn(t);
		}
		return duration;
	}
	
	/** 获取视频文件大小 */
	public long getFileSize() {
		// File.length gives 0 for a missing file; -1 is returned only if the call throws.
		long size = -1;
		try {
			size = new File(path).length();
		} catch(Throwable t) {
			Logger.getInstance().warn(t);
		}
		return size;
	}
	
	/** 删除自己 */
	public void delete() {
		// 删除视频文件
		File videoFile = new File(path);
		if (videoFile.exists()) {
			videoFile.delete();
		}
		if (metaFile != null && metaFile.exists()) {
			metaFile.delete();
		}
		
		// Removed from the cache after the files, then the listener gets onRemove rather than
		// onUpdate.
		cache.remove(uniqueId);
		
		// 告知删除
		if (listener != null) {
			listener.onRemove(this);
		}
	}
	
	/** 检测当前是否被缓存 */
	public boolean isCached() {
		return cache.containsKey(uniqueId);
	}
	
	/** 主动结束过程 */
	public void stop() {
		// The listener is notified before stopped is set, so during onUpdate the flag still holds
		// its old value.
		evictAndNotify();
		stopped = true;
	}
	
	/** 检查是否已完成 */
	public boolean isFinished() {
		return finished;
	}
	
	/** JSON化 */
	@Override
	public String toString() {
		// Title and shareUrl are left out of this JSON, and createdAt appears under the key
		// createAt.
		HashMap<String, Object> hash = new HashMap<String, Object>();
		hash.put("id", uniqueId);
		hash.put("path", path);
		hash.put("createAt", createdAt);
		hash.put("text", text);
		hash.put("attData", attData);
		hash.put("videoId", videoId);
		hash.put("progress", progress);
		hash.put("uploadUrl", uploadUrl);
		hash.put("vid", vid);
		return jsonParser.fromHashMap(hash);
	}
	
	/** 视频的创建、删除及上传过程中，主动告知观察者的接口 */
	public static interface OnUpdateListener {
		/** 视频创建完成，或上传进度发生变化 */
		public void onUpdate(VideoInfo vi);
		/** 视频已被删除 */
		public void onRemove(VideoInfo vi);
	}
	
}
