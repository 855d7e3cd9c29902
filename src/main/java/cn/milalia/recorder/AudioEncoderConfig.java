package cn.milalia.recorder;

import com.unity3d.player.UnityPlayer;

/**
 * The game's sound as an audio output stream describes it, in that stream's argument order:
 * stream type, sample rate, channel config, encoding, buffer size, mode. The recorder needs only
 * the rate and the channel count; the game's PCM arrives through offerSample.
 */
class AudioEncoderConfig {
	private final int sampleRate;
	private final int channelConfig;

	AudioEncoderConfig(int streamType, int sampleRate, int channelConfig, int encoding,
			int bufferSize, int mode) {
		this.sampleRate = sampleRate;
		this.channelConfig = channelConfig;
	}

	/** Each channel is one bit of the config, the old mono (2) and stereo (3) values included. */
	int getChannelCount() {
		return Integer.bitCount(channelConfig);
	}

	/** Hands the game's format to the recorder, which stores it until start. */
	void setup(UnityRecorder recorder, UnityPlayer player) {
		recorder.setSampleRate(sampleRate);
		recorder.setChannelCount(getChannelCount());
	}
}
