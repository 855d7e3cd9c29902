/*
 * Encodes PCM audio to AAC with a MediaCodec and writes each output packet to a file, with a
 * seven-byte ADTS header in front of it. Callers set sample rate, channel count and path, then
 * call start, pause, resume and stop; these only set an intermediate state and post a message. The
 * matching step runs later on one HandlerThread, which also drains the codec after each
 * writeInput. The state field is shared by both threads and reaches STARTED, PAUSED, RESUMED or
 * STOPPED only on the encoder thread, each time with its Recorder callback.
 */
package cn.milalia.recorder;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import com.mob.tools.network.BufferedByteArrayOutputStream;

import java.io.FileOutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class AudioEncoder implements Handler.Callback {
	private Recorder recorder;
	/**
	 * Null before start and after the encoder thread quits; pause, resume and writeInput then
	 * return without doing anything.
	 */
	private Handler handler;
	private MediaCodec codec;
	// Recorder.STATE_*：停止、启动中、运行中、暂停中、已暂停、恢复中、停止中
	private int state;

	private FileOutputStream fileStream;
	private BufferedByteArrayOutputStream bufferedOutput;
	private AdtsFileWriter fileWriter;
	private byte[] adtsHeader;
	private String filePath;

	private int sampleRate;
	private int channelCount;
	private int sampleRateIndex;

	private EncoderProfile config;
	/**
	 * False when there is no profile or the profile has no audio. A disabled encoder ignores
	 * start, and canPause, canResume, canFinish and isStopped all report true for it, so it never
	 * holds the recorder back.
	 */
	private boolean enabled;
	private long startTime;

	public AudioEncoder(Recorder recorder, EncoderProfile config) {
		super();
		this.recorder = recorder;
		this.config = config;
		enabled = config == null ? false : config.hasAudio();
	}

	private void writeAdtsHeader(int packetLen) {
		// dataLen counts the seven header bytes plus the payload and is spread as 13 bits over
		// bytes 3 to 5. For a 300-byte packet, dataLen is 307, byte 4 gets 307 >> 3 = 38, and byte
		// 5 gets (3 << 5) + 0x1F = 127.
		int dataLen = packetLen + 7;
		adtsHeader[2] = (byte) ((sampleRateIndex << 2) + (1 << 6) + ((channelCount & 4) >> 2));
		adtsHeader[3] = (byte) (((channelCount & 3) << 6) + ((dataLen & 0x1800) >> 11));
		adtsHeader[4] = (byte) ((dataLen & 0x7FF) >> 3);
		adtsHeader[5] = (byte) (((dataLen & 7) << 5) + 0x1F);
		adtsHeader[6] = (byte) 0xFC;
	}

	public void setChannelCount(int channelCount) {
		this.channelCount = channelCount;
	}

	public void setSampleRate(int sampleRate) {
		this.sampleRate = sampleRate;
		// 12 is kept when sampleRate matches no entry of SAMPLE_RATES.
		this.sampleRateIndex = 12;
		for (int i = 0; i < AdtsFileWriter.SAMPLE_RATES.length; i++) {
			if (AdtsFileWriter.SAMPLE_RATES[i] == sampleRate) {
				sampleRateIndex = i;
				break;
			}
		}
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public void setConfig(EncoderProfile config) {
		this.config = config;
		enabled = config == null ? false : config.hasAudio();
	}

	public void resetEnabled() {
		if (state == Recorder.STATE_STOPPED) {
			enabled = false;
		}
	}

	public boolean isEnabled() {
		return enabled;
	}

	/** 送入一段PCM数据进行编码 */
	public void writeInput(byte[] buf, int off, int len) {
		// Input is taken only in STARTED, so PCM sent in any other state is dropped, not queued.
		if (state != Recorder.STATE_STARTED || handler == null) {
			return;
		}

		try {
			ByteBuffer[] inputBuffers = codec.getInputBuffers();
			// Waits at most 10 microseconds for a free input buffer. When none is free, this chunk
			// is lost, but the drain message is still posted.
			int inputBufferIndex = codec.dequeueInputBuffer(10);
			if (inputBufferIndex >= 0) {
				ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
				((Buffer) inputBuffer).clear();
				// Bytes past the buffer's limit are cut off, not carried over to the next buffer.
				if (len > inputBuffer.limit()) {
					len = inputBuffer.limit();
				}
				inputBuffer.put(buf, off, len);
				long pts = 0;
				// The first accepted chunk fixes startTime and gets timestamp 0. Later chunks get
				// the microseconds elapsed since then, so a chunk 20 ms later gets 20000.
				if (startTime == 0) {
					startTime = System.nanoTime();
				} else {
					pts = (System.nanoTime() - startTime) / 1000L;
				}
				// 把输入缓冲帧插入输入缓冲队列尾部
				codec.queueInputBuffer(inputBufferIndex, 0, len, pts, 0);
			}
			// 通知编码器 线程去获取编码的数据
			handler.sendEmptyMessage(5);
		} catch (Throwable throwable) {
			Logger.getInstance().warn(throwable);
		}
	}

	private void initCodec() {
		// Runs on the encoder thread. On any failure the file and codec are released, the thread
		// ends, the state returns to 0 and onAudioRecorderStart is not called.
		try {
			fileStream = new FileOutputStream(filePath);
			bufferedOutput = new BufferedByteArrayOutputStream(64 * 1024);
			fileWriter = new AdtsFileWriter(filePath);
			// sync-marker
			adtsHeader = new byte[] { (byte) 0xFF, (byte) 0xF9, 0, 0, 0, 0, 0 };
			// A named codec is used only when the profile asks for selection by name and gives a
			// non-empty name. Otherwise the default AAC encoder is created.
			if (config.isAudioByName()) {
				String encodeCodecName = config.getAudioEncoder();
				if(TextUtils.isEmpty(encodeCodecName)) {
					codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
				} else {
					codec = MediaCodec.createByCodecName(encodeCodecName);
				}
			} else {
				codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
			}

			MediaFormat mediaFormat = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, channelCount);
			mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, 64 * 1000);
			mediaFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
			mediaFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 8 * 1024);
			codec.configure(mediaFormat, null, null,MediaCodec.CONFIGURE_FLAG_ENCODE);
			codec.start();

			// Set before the callback, so writeInput already accepts data when
			// onAudioRecorderStart runs.
			state = Recorder.STATE_STARTED;
			recorder.onAudioRecorderStart();
		} catch (Throwable throwable) {
			Logger.getInstance().warn(throwable);
			try {
				fileStream.close();
				codec.release();
			} catch (Throwable t) {
				Logger.getInstance().warn(t);
			}
			handler.getLooper().quit();
			handler = null;
			state = Recorder.STATE_STOPPED;
		}
	}

	private void drainCodec() {
		try {
			ByteBuffer[] outputBuffers = codec.getOutputBuffers();
			MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
			// 获取编码后的缓冲帧
			int outputBufferIndex = codec.dequeueOutputBuffer(bufferInfo, 0L);
			while (outputBufferIndex >= 0) {
				writeAdtsHeader(bufferInfo.size);
				// The header is refilled for each packet because its length bits depend on
				// bufferInfo.size.
				bufferedOutput.write(adtsHeader);
				ByteBuffer outputBuffer = outputBuffers[outputBufferIndex];
				bufferedOutput.write(outputBuffer, bufferInfo.size);
				fileWriter.write(adtsHeader, bufferInfo.size);
				codec.releaseOutputBuffer(outputBufferIndex, false);
				outputBufferIndex = codec.dequeueOutputBuffer(bufferInfo, 0);
			}
			// 把缓冲的数据一次写入文件
			int bufLen = bufferedOutput.size();
			if (bufLen > 0) {
				byte[] buf = bufferedOutput.getBuffer();
				fileStream.write(buf, 0, bufLen);
				bufferedOutput.reset();
			}
		} catch (Throwable t) {
			Logger.getInstance().warn(t);
		}
	}

	private void releaseCodec() {
		try {
			if (codec != null) {
				codec.stop();
				codec.release();
				codec = null;
			}
			fileStream.flush();
			fileStream.close();
		} catch (Throwable t) {
			Logger.getInstance().warn(t);
		}
		// If stop or release throws, flush and close are skipped. The thread still quits, the
		// state still becomes STOPPED and onAudioRecorderStop still fires.
		handler.getLooper().quit();
		handler = null;
		state = Recorder.STATE_STOPPED;
		recorder.onAudioRecorderStop();
	}

	private void handlePause() {
		state = Recorder.STATE_PAUSED;
		recorder.onAudioRecorderPause();
	}

	private void handleResume() {
		state = Recorder.STATE_RESUMED;
		recorder.onAudioRecorderResume();
	}

	public AdtsFileWriter getFileWriter() {
		return fileWriter;
	}

	public void start() {
		if (!enabled) {
			return;
		}

		Logger.getInstance().info(">>>>>>>>>>>>>>>>>>> AudioRecorder.start");

		// State stays STARTING until initCodec sets STARTED on the encoder thread.
		state = Recorder.STATE_STARTING;
		// A new thread is made only when no handler exists. Failure and stop both null the
		// handler, so a later start gets a fresh thread.
		if (handler == null) {
			HandlerThread t = new HandlerThread("AudioRecorder");
			t.start();
			handler = new Handler(t.getLooper(), this);
		}
		handler.sendEmptyMessage(1);
	}

	public boolean canPause() {
		return !enabled || state == Recorder.STATE_STARTED;
	}

	public void pause() {
		if (state == Recorder.STATE_STARTED && handler != null) {
			Logger.getInstance().info(">>>>>>>>>>>>>>>>>>> AudioRecorder.pause");
			// PAUSING is set here; PAUSED is set only once the encoder thread handles the message.
			state = Recorder.STATE_PAUSING;
			handler.sendEmptyMessage(2);
		}
	}

	public boolean canResume() {
		return !enabled || state == Recorder.STATE_PAUSED;
	}

	public void resume() {
		if (state == Recorder.STATE_PAUSED && handler != null) {
			Logger.getInstance().info(">>>>>>>>>>>>>>>>>>> AudioRecorder.resume");
			state = Recorder.STATE_RESUMING;
			handler.sendEmptyMessage(3);
		}
	}

	public boolean canFinish() {
		return !enabled || state == Recorder.STATE_STARTED;
	}

	public void stop() {
		// When already stopped, the stop callback fires at once. A second stop while STOPING is
		// ignored.
		if (state == Recorder.STATE_STOPPED) {
			Logger.getInstance().info(">>>>>>>>>>>>>>>>>>> AudioRecorder.stop");
			recorder.onAudioRecorderStop();
		} else if (state != Recorder.STATE_STOPING && handler != null) {
			Logger.getInstance().info(">>>>>>>>>>>>>>>>>>> AudioRecorder.stop");
			state = Recorder.STATE_STOPING;
			handler.sendEmptyMessage(4);
		}
	}

	public boolean isStopped() {
		return !enabled || state == Recorder.STATE_STOPPED;
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Codes come from start (1), pause (2), resume (3), stop (4) and writeInput (5). All of
		// them run in posting order on one thread.
		switch (msg.what) {
		case 1:
			initCodec();
			break;
		case 2:
			handlePause();
			break;
		case 3:
			handleResume();
			break;
		case 4:
			releaseCodec();
			break;
		case 5:
			drainCodec();
			break;
		}
		return false;
	}

}
