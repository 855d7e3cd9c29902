// Stand-in for the outside tools library: fitting sizes and scaling or rounding bitmaps.
package com.mob.tools.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;

public class BitmapHelper {

	/**
	 * 按比例缩放src，使其刚好放进max（可放大或缩小），返回新的{宽, 高}。
	 * 先试以max的宽为准，高超出时改以max的高为准；另一边向下取整。
	 * src有一边不大于0时无法缩放，返回src的副本。
	 */
	public static int[] fixRect(int[] src, int[] max) {
		if (src[0] <= 0 || src[1] <= 0) {
			return new int[] {src[0], src[1]};
		}
		long h = (long) src[1] * max[0] / src[0];
		if (h <= max[1]) {
			return new int[] {max[0], (int) h};
		}
		return new int[] {(int) ((long) src[0] * max[1] / src[1]), max[1]};
	}

	/**
	 * 把图片缩放到width x height，并按给定半径（左上、右上、右下、左下）切圆角
	 */
	public static Bitmap roundBitmap(Bitmap src, int width, int height,
			float topLeft, float topRight, float bottomRight, float bottomLeft) {
		Bitmap scaled = Bitmap.createScaledBitmap(src, width, height, true);
		if (topLeft <= 0 && topRight <= 0 && bottomRight <= 0 && bottomLeft <= 0) {
			return scaled;
		}
		Bitmap out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Path path = new Path();
		path.addRoundRect(new RectF(0, 0, width, height), new float[] {
			topLeft, topLeft, topRight, topRight,
			bottomRight, bottomRight, bottomLeft, bottomLeft
		}, Path.Direction.CW);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		paint.setShader(new BitmapShader(scaled, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
		new Canvas(out).drawPath(path, paint);
		return out;
	}

	/** 读取图片资源，按比例缩放到给定高度；资源不是位图时返回null */
	public static Bitmap scaleBitmapByHeight(Context context, int resId, int height) {
		Bitmap src = BitmapFactory.decodeResource(context.getResources(), resId);
		if (src == null) {
			return null;
		}
		int width = Math.max(1, Math.round((float) src.getWidth() * height / src.getHeight()));
		return Bitmap.createScaledBitmap(src, width, height, true);
	}
}
