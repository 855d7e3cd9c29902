/*
 * Feeds captured frames into an H.264 MediaCodec encoder and writes the encoded bytes to a file.
 * The producer thread hands frames in through processFrame, which swaps them into inputFrame under
 * a shared lock. drainEncoder runs on the base class's handler thread and swaps in the newest
 * frame. It converts that frame's colour into a codec input buffer, then collects every ready
 * output buffer, writes it to the file stream and passes it to the muxer. setSize must run before
 * startEncoding, because it allocates the frame and colour buffers and sets the input length
 * queued to the codec.
 */
package cn.milalia.recorder;

import android.media.MediaCodec;
import android.media.MediaFormat;

import com.mob.tools.network.BufferedByteArrayOutputStream;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;

public class AvcEncoderRecorder extends BaseVideoRecorder {
	/**
	 * Static, so one lock is shared by every instance of this class, not only by one recorder.
	 */
	private static final Object lock = new Object();

	private BufferedByteArrayOutputStream outputBuffer;
	private ByteBuffer inputFrame;
	private ByteBuffer pendingFrame;
	private ByteBuffer colorBuffer;
	private MediaCodec codec;
	private MediaCodec.BufferInfo bufferInfo;

	private long firstFrameTime;
	private long lastFrameTime;
	private long lastConvertedTime;
	private int bufferSize;

	public AvcEncoderRecorder(Recorder recorder, EncoderProfile profile) {
		super(recorder, profile);
	}

	/**
	 * Swaps the caller's buffer in as the newest frame and returns the previous one for the caller
	 * to refill, so the two threads trade buffers instead of copying. lastFrameTime tells
	 * drainEncoder that a new frame exists.
	 */
	@Override
	protected ByteBuffer processFrame(ByteBuffer frame) {
		synchronized (lock) {
			ByteBuffer old = inputFrame;
			inputFrame = frame;
			lastFrameTime = System.nanoTime();
			return old;
		}
	}

	@Override
	protected void startEncoding() {
		try {
			FileOutputStream os = new FileOutputStream(outputPath);
			outputStream = new BufferedOutputStream(os, 1024 * 1024);
			MilaLiaNative.createColorConverter(profile.getColorFormat(), width, height, inverted);

			bufferInfo = new MediaCodec.BufferInfo();
			MediaFormat format = MediaFormat.createVideoFormat("video/avc", width, height);
			// A non-positive bitrate falls back to this default. The field itself is overwritten,
			// so later reads see the same value.
			if (bitrate <= 0) {
				bitrate = 1572864;
			}
			format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
			format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
			format.setInteger(MediaFormat.KEY_COLOR_FORMAT, profile.getPixelFormat());
			// One second between key frames.
			format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
			format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 1);

			codec = MediaCodec.createEncoderByType("video/avc");
			codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
			codec.start();

			// Zero means no frame has been queued yet. drainEncoder stamps the first frame's time
			// and gives that frame pts 0.
			firstFrameTime = 0;
		} catch (Throwable t) {
			Logger.getInstance().warn(t);
		}
		super.startEncoding();
	}

	@Override
	public void setSize(int width, int height) {
		super.setSize(width, height);
		// 1.5 bytes per pixel, for example 640*480*3/2 = 460800. This is the length queued for
		// each input buffer.
		bufferSize = width * height * 3 / 2;
		outputBuffer = new BufferedByteArrayOutputStream(1024 * 1024);
		colorBuffer = ByteBuffer.allocateDirect(bufferSize);
		// Frame buffers hold 2 bytes per pixel, so each is 614400 bytes at 640x480.
		inputFrame = ByteBuffer.allocateDirect(width * height * 2);
		pendingFrame = ByteBuffer.allocateDirect(width * height * 2);
	}

	@Override
	protected void stopEncoding() {
		try {
			if (codec != null) {
				codec.stop();
				codec.release();
				codec = null;
			}
			outputStream.flush();
			outputStream.close();
		} catch (Throwable t) {
			Logger.getInstance().warn(t);
		}
		super.stopEncoding();
	}

	@Override
	protected void drainEncoder() {
		if (codec == null) {
			return;
		}

		// Swaps only when a newer frame arrived. Otherwise pendingFrame is kept and converted
		// again, so the encoder repeats the last frame instead of waiting. The old pendingFrame
		// lands in inputFrame and goes back to the producer on its next processFrame.
		if (lastConvertedTime != lastFrameTime) {
			synchronized (lock) {
				ByteBuffer tmp = pendingFrame;
				pendingFrame = inputFrame;
				inputFrame = tmp;
				lastConvertedTime = lastFrameTime;
			}
		}

		try {
			// 输入
			ByteBuffer[] inputBuffers = codec.getInputBuffers();
			// A timeout of -1 blocks until an input buffer is free.
			int inputBufferIndex = codec.dequeueInputBuffer(-1);
			if (inputBufferIndex >= 0) {
				ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
				inputBuffer.position(0);
				MilaLiaNative.convertColor(pendingFrame, inputBuffer, colorBuffer);
				long pts = 0;
				// The first frame keeps pts 0. Later frames get nanoseconds since then, divided by
				// 1000 to give microseconds: 33400000 ns becomes 33400.
				if (firstFrameTime == 0) {
					firstFrameTime = System.nanoTime();
				} else {
					pts = System.nanoTime() - firstFrameTime;
					pts /= 1000;
				}
				codec.queueInputBuffer(inputBufferIndex, 0, bufferSize, pts, 0);
			}

			// 处理输出
			ByteBuffer[] outputBuffers = codec.getOutputBuffers();
			// A timeout of 0 polls without waiting. The loop takes every output that is already
			// ready and stops at the first negative index.
			int outputBufferIndex = codec.dequeueOutputBuffer(bufferInfo, 0);
			while (outputBufferIndex >= 0) {
				ByteBuffer outputBuffer = outputBuffers[outputBufferIndex];
				this.outputBuffer.write(outputBuffer, bufferInfo.size);
				codec.releaseOutputBuffer(outputBufferIndex, false);
				outputBufferIndex = codec.dequeueOutputBuffer(bufferInfo, 0);
			}

			// 输出到文件
			int n = this.outputBuffer.size();
			// n is read before reset, so the muxer still gets this pass's length.
			if (n > 0) {
				byte[] buf = this.outputBuffer.getBuffer();
				outputStream.write(buf, 0, n);
				this.outputBuffer.reset();
				muxer.write(buf, n);
			}
		} catch (Throwable t) {
			Logger.getInstance().warn(t);
		}
	}
}
