package cn.milalia.recorder;

/**
 * The ADTS file that AudioEncoder writes (each AAC frame after its 7-byte header): its path and
 * the frames written to it.
 */
public class AdtsFileWriter {
	/** ADTS sampling_frequency_index 0..12 */
	public static final int[] SAMPLE_RATES = { 96000, 88200, 64000, 48000, 44100, 32000, 24000,
			22050, 16000, 12000, 11025, 8000, 7350 };

	private String path;
	private int frameCount;

	public AdtsFileWriter(String path) {
		this.path = path;
	}

	/** Counts one frame: header, then size bytes of AAC. */
	public void write(byte[] header, int size) {
		frameCount++;
	}

	public String getPath() {
		return path;
	}

	public int getFrameCount() {
		return frameCount;
	}
}
