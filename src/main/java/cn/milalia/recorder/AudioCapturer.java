package cn.milalia.recorder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

/**
 * Reads the microphone (16-bit mono PCM) on its own thread into recorder.offerSample. It may start
 * before the recorder does, and ends once the recorder, having left STOPPED, is back in it.
 */
public class AudioCapturer extends Thread {
	/** 44100 Hz is the rate every device supports */
	private static final int SAMPLE_RATE = 44100;
	/** 1024 samples, one AAC frame */
	private static final int CHUNK = 2048;

	private Recorder recorder;

	public AudioCapturer(Recorder recorder) {
		super("AudioCapturer");
		this.recorder = recorder;
	}

	public int getSampleRate() {
		return SAMPLE_RATE;
	}

	@Override
	public void run() {
		AudioRecord record = null;
		try {
			int size = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT);
			record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
					AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(size, CHUNK * 4));
			record.startRecording();
			byte[] buf = new byte[CHUNK];
			boolean started = false;
			while (!started || recorder.getState() != Recorder.STATE_STOPPED) {
				started |= recorder.getState() != Recorder.STATE_STOPPED;
				int n = record.read(buf, 0, buf.length);
				if (n > 0) {
					recorder.offerSample(buf, 0, n);
				}
			}
			record.stop();
		} catch (Throwable t) {
			Logger.getInstance().warn(t);
		}
		if (record != null) {
			record.release();
		}
	}
}
