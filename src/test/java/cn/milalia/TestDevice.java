package cn.milalia;

import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.opengl.GLES20;
import android.view.Surface;

import java.nio.ByteBuffer;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowGLES20;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

/**
 * The device's parts that the host (Robolectric) leaves to a test: the codec list and its encoders
 * (AAC copies its input; AVC is a real H.264 encoder, jcodec's), the GL driver's strings and a
 * microphone.
 */
public class TestDevice {
	public static String glRenderer;
	public static String glVersion;

	/** Gives GLES20.glGetString the device's GL driver strings; registered in robolectric.properties. */
	@Implements(GLES20.class)
	public static class ShadowGLStrings extends ShadowGLES20 {
		@Implementation
		protected static String glGetString(int name) {
			switch (name) {
			case GLES20.GL_RENDERER: return glRenderer;
			case GLES20.GL_VERSION: return glVersion;
			case GLES20.GL_VENDOR: return glRenderer == null ? null : "Test";
			case GLES20.GL_EXTENSIONS: return glRenderer == null ? null : "";
			}
			return null;
		}
	}

	/** A GPU that the SDK knows, e.g. gl("Adreno (TM) 530", "OpenGL ES 3.2"); null, null for none. */
	public static void gl(String renderer, String version) {
		glRenderer = renderer;
		glVersion = version;
	}

	/** An AAC and an AVC encoder, the AVC one taking the given YUV 4:2:0 colour format. */
	public static void addCodecs(int avcColorFormat) {
		MediaFormat aac = new MediaFormat();
		aac.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_AAC);
		ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.aac.encoder")
				.setIsEncoder(true).setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
						.setMediaFormat(aac).setIsEncoder(true).build()).build());
		MediaFormat avc = new MediaFormat();
		avc.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_AVC);
		ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.avc.encoder")
				.setIsEncoder(true).setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
						.setMediaFormat(avc).setIsEncoder(true).setColorFormats(new int[] {avcColorFormat})
						.build()).build());
		ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC,
				new ShadowMediaCodec.CodecConfig(8192, 8192, (in, out) -> {
					// a packet of AAC's size for the PCM given: under 1024 bytes
					in.limit(in.position() + Math.min(in.remaining(), 512));
					out.put(in);
				}));
		int max = 1920 * 1088 * 3 / 2;
		ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC,
				new ShadowMediaCodec.CodecConfig(max, max, new Avc()));
	}

	/** jcodec's H.264 encoder fed with the codec's planar or semi-planar YUV 4:2:0 input. */
	static class Avc implements ShadowMediaCodec.CodecConfig.Codec {
		private int width;
		private int height;
		private boolean semiPlanar;
		private H264Encoder encoder;

		@Override
		public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
			width = format.getInteger(MediaFormat.KEY_WIDTH);
			height = format.getInteger(MediaFormat.KEY_HEIGHT);
			semiPlanar = format.getInteger(MediaFormat.KEY_COLOR_FORMAT)
					!= CodecCapabilities.COLOR_FormatYUV420Planar;
			encoder = H264Encoder.createH264Encoder();
		}

		@Override
		public void process(ByteBuffer in, ByteBuffer out) {
			Picture pic = Picture.create(width, height, ColorSpace.YUV420J);
			byte[] y = pic.getPlaneData(0);
			byte[] u = pic.getPlaneData(1);
			byte[] v = pic.getPlaneData(2);
			for (int i = 0; i < y.length; i++) {
				y[i] = (byte) ((in.get() & 0xff) - 128);
			}
			int c = in.position();
			for (int i = 0; i < u.length; i++) {
				u[i] = (byte) ((in.get(semiPlanar ? c + 2 * i : c + i) & 0xff) - 128);
				v[i] = (byte) ((in.get(semiPlanar ? c + 2 * i + 1 : c + u.length + i) & 0xff) - 128);
			}
			out.put(encoder.encodeFrame(pic, ByteBuffer.allocate(width * height * 3)).getData());
		}
	}

	/** A microphone that gives a 440 Hz tone of 16-bit mono PCM at sampleRate, in real time. */
	public static void microphone(final int sampleRate) {
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			private long samples;

			@Override
			public int readInByteArray(byte[] buf, int off, int len, boolean blocking) {
				len &= ~1;
				for (int i = 0; i < len; i += 2, samples++) {
					short s = (short) (8000 * Math.sin(2 * Math.PI * 440 * samples / sampleRate));
					buf[off + i] = (byte) s;
					buf[off + i + 1] = (byte) (s >> 8);
				}
				try {
					Thread.sleep(len / 2 * 1000L / sampleRate);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				return len;
			}
		});
	}
}
