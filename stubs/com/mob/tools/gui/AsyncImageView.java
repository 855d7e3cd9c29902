// Stand-in for the outside tools library: an image view that loads a URL or a file in the background.
package com.mob.tools.gui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** 先显示默认图片，再在后台线程读取网络地址或本地文件的图片并显示；可切圆角 */
public class AsyncImageView extends ImageView {
	private int radius;
	private String source;

	public AsyncImageView(Context context) {
		super(context);
	}

	/** 设置圆角半径（像素），0为不切圆角 */
	public void setRound(int radius) {
		this.radius = radius;
		invalidate();
	}

	/**
	 * 显示defaultResId（大于0时），再加载urlOrPath：http(s)地址经HttpURLConnection读取，其他当作本地文件。
	 * 加载失败时保留默认图片；再次调用后，旧的加载结果被忽略
	 */
	public void execute(final String urlOrPath, int defaultResId) {
		source = urlOrPath;
		if (defaultResId > 0) {
			setImageResource(defaultResId);
		} else {
			setImageBitmap(null);
		}
		if (urlOrPath == null || urlOrPath.length() == 0) {
			return;
		}
		new Thread() {
			public void run() {
				final Bitmap bmp = load(urlOrPath);
				if (bmp == null) {
					return;
				}
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					public void run() {
						if (urlOrPath.equals(source)) {
							setImageBitmap(bmp);
						}
					}
				});
			}
		}.start();
	}

	private static Bitmap load(String urlOrPath) {
		String lower = urlOrPath.toLowerCase();
		if (!lower.startsWith("http://") && !lower.startsWith("https://")) {
			return BitmapFactory.decodeFile(urlOrPath);
		}
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(urlOrPath).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = conn.getInputStream();
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (radius > 0) {
			Path path = new Path();
			path.addRoundRect(new RectF(0, 0, getWidth(), getHeight()), radius, radius,
					Path.Direction.CW);
			canvas.clipPath(path);
		}
		super.onDraw(canvas);
	}
}
