package cn.milalia.recorder;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.tracks.AACTrackImpl;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Joins the H.264 part and the ADTS part of one recording into the MP4 at its path. Both encoders
 * report their stop on their own threads, so mux runs once per start.
 */
public class Muxer {
	private Recorder recorder;
	private String path;
	private boolean started;

	public Muxer(Recorder recorder) {
		this.recorder = recorder;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getPath() {
		return path;
	}

	/** 视频编码器输出的H.264文件 */
	public String getVideoPath() {
		return path + ".h264";
	}

	/** 音频编码器输出的ADTS文件 */
	public String getAudioPath() {
		return path + ".aac";
	}

	public synchronized void start() {
		started = true;
	}

	/**
	 * Writes the MP4, removes the two parts and reports the end to the recorder, also when muxing
	 * failed (the failure is logged).
	 */
	public synchronized void mux(AdtsFileWriter audio, VideoMuxer video) {
		if (!started) {
			return;
		}
		started = false;
		Logger.getInstance().info(">>>>>>>>>>>>>>>>>>> Muxer.mux");
		Movie movie = new Movie();
		try {
			if (video != null) {
				video.setSize(recorder.getFrameWidth(), recorder.getFrameHeight());
				movie.addTrack(video.finish());
			}
			if (audio != null && audio.getFrameCount() > 0) {
				movie.addTrack(new AACTrackImpl(new FileDataSourceImpl(audio.getPath())));
			}
			Container mp4 = new DefaultMp4Builder().build(movie);
			FileOutputStream fos = new FileOutputStream(path);
			mp4.writeContainer(fos.getChannel());
			fos.close();
			for (Track track : movie.getTracks()) {
				track.close();
			}
		} catch (Throwable t) {
			Logger.getInstance().warn(t);
		}
		new File(getVideoPath()).delete();
		new File(getAudioPath()).delete();
		recorder.onMuxerFinish(path);
	}
}
