/* Colour conversion for the video encoder: RGB 565 frames into YUV 4:2:0 (BT.601, video range). */
#include <jni.h>
#include <stdint.h>

/* colorFormat as EncoderProfile stores it: 3 planar (I420), 1 semi-planar (NV12) */
static int color_format;
static int frame_width;
static int frame_height;
static int flip_rows;

JNIEXPORT void JNICALL Java_cn_milalia_recorder_MilaLiaNative_createColorConverter(JNIEnv *env,
		jclass clazz, jint format, jint width, jint height, jboolean flip) {
	color_format = format;
	frame_width = width;
	frame_height = height;
	flip_rows = flip;
}

/* expands a 16-bit 5-6-5 pixel to 8-bit r, g, b */
static void rgb(uint16_t p, int *r, int *g, int *b) {
	*r = (p >> 11 & 0x1f) << 3 | (p >> 13);
	*g = (p >> 5 & 0x3f) << 2 | (p >> 9 & 3);
	*b = (p & 0x1f) << 3 | (p >> 2 & 7);
}

/*
 * src: w*h pixels of 2 bytes (native order, as Bitmap.copyPixelsToBuffer and glReadPixels give);
 * dst: the w*h*3/2 bytes of the encoder's input. Each chroma sample is the mean of its 2x2 block.
 * resultInfo is not needed: codec input buffers are direct, so dst is written in place.
 */
JNIEXPORT void JNICALL Java_cn_milalia_recorder_MilaLiaNative_convertColor(JNIEnv *env,
		jclass clazz, jobject src, jobject dst, jobject resultInfo) {
	int w = frame_width, h = frame_height, x, y, i, j;
	long ySize = (long) w * h;
	const uint16_t *in = (*env)->GetDirectBufferAddress(env, src);
	uint8_t *out = (*env)->GetDirectBufferAddress(env, dst);
	if (in == NULL || out == NULL || (*env)->GetDirectBufferCapacity(env, src) < ySize * 2
			|| (*env)->GetDirectBufferCapacity(env, dst) < ySize * 3 / 2) {
		(*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalArgumentException"),
				"convertColor needs direct buffers of w*h*2 and w*h*3/2 bytes");
		return;
	}
	uint8_t *u = out + ySize;
	uint8_t *v = color_format == 1 ? u + 1 : u + ySize / 4;
	int step = color_format == 1 ? 2 : 1;
	for (y = 0; y < h; y += 2) {
		for (x = 0; x < w; x += 2) {
			int sr = 0, sg = 0, sb = 0, r, g, b;
			for (j = 0; j < 2; j++) {
				int row = flip_rows ? h - 1 - (y + j) : y + j;
				for (i = 0; i < 2; i++) {
					rgb(in[(long) row * w + x + i], &r, &g, &b);
					out[(long) (y + j) * w + x + i] = ((66 * r + 129 * g + 25 * b + 128) >> 8) + 16;
					sr += r;
					sg += g;
					sb += b;
				}
			}
			sr >>= 2;
			sg >>= 2;
			sb >>= 2;
			long c = ((long) (y / 2) * (w / 2) + x / 2) * step;
			u[c] = ((-38 * sr - 74 * sg + 112 * sb + 128) >> 8) + 128;
			v[c] = ((112 * sr - 94 * sg - 18 * sb + 128) >> 8) + 128;
		}
	}
}
