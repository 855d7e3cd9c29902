package cn.milalia.recorder;

import com.coremedia.iso.boxes.SampleDescriptionBox;
import com.coremedia.iso.boxes.sampleentry.VisualSampleEntry;
import com.googlecode.mp4parser.authoring.AbstractTrack;
import com.googlecode.mp4parser.authoring.Sample;
import com.googlecode.mp4parser.authoring.TrackMetaData;
import com.mp4parser.iso14496.part15.AvcConfigurationBox;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The H.264 track of a recording. write gets the Annex-B bytes just appended to the file at path;
 * every NAL unit between start codes becomes an H264Sample range of that file. SPS and PPS go to
 * the track's avcC, slices are the samples, one per frame at the frame rate.
 */
public class VideoMuxer extends AbstractTrack {
	private String path;
	private int width;
	private int height;
	/** file offset of the next byte that write gets */
	private long position;
	/** file offset of the current NAL unit's first byte, -1 before the first start code */
	private long nalStart = -1;
	private int nalType;
	/** zero bytes just before position */
	private int zeros;
	private H264Sample sps;
	private H264Sample pps;
	private ArrayList<Sample> samples = new ArrayList<Sample>();
	private ArrayList<Long> syncSamples = new ArrayList<Long>();
	private RandomAccessFile file;
	private TrackMetaData trackMetaData = new TrackMetaData();

	public VideoMuxer(String path) {
		super(path);
		this.path = path;
	}

	/** The time scale is frameRate * 1000, so every frame lasts 1000. */
	public void setFrameRate(int frameRate) {
		trackMetaData.setTimescale(frameRate * 1000L);
	}

	void setSize(int width, int height) {
		this.width = width;
		this.height = height;
		trackMetaData.setWidth(width);
		trackMetaData.setHeight(height);
	}

	public void write(byte[] buf, int n) {
		for (int i = 0; i < n; i++, position++) {
			int b = buf[i] & 0xff;
			if (position == nalStart) {
				nalType = b & 0x1f;
			}
			if (b == 0) {
				zeros++;
				continue;
			}
			if (b == 1 && zeros >= 2) {
				// 00 00 01 or 00 00 00 01: the zeros end the previous unit
				endNal(position - zeros);
				nalStart = position + 1;
			}
			zeros = 0;
		}
	}

	private void endNal(long end) {
		if (nalStart < 0 || end <= nalStart) {
			return;
		}
		H264Sample sample = new H264Sample((int) nalStart, (int) (end - nalStart));
		if (nalType == 7 && sps == null) {
			sps = sample;
		} else if (nalType == 8 && pps == null) {
			pps = sample;
		} else if (nalType == 1 || nalType == 5) {
			samples.add(sample);
			if (nalType == 5) {
				syncSamples.add((long) samples.size());
			}
		}
	}

	/** Ends the last unit and maps every range of the file; call after the file is closed. */
	VideoMuxer finish() throws IOException {
		endNal(position - zeros);
		nalStart = -1;
		file = new RandomAccessFile(path, "r");
		sps.mapChannel(file.getChannel());
		pps.mapChannel(file.getChannel());
		for (Sample sample : samples) {
			((H264Sample) sample).mapChannel(file.getChannel());
		}
		return this;
	}

	@Override
	public SampleDescriptionBox getSampleDescriptionBox() {
		byte[] spsBytes = sps.toByteArray();
		AvcConfigurationBox avcC = new AvcConfigurationBox();
		avcC.setConfigurationVersion(1);
		avcC.setAvcProfileIndication(spsBytes[1] & 0xff);
		avcC.setProfileCompatibility(spsBytes[2] & 0xff);
		avcC.setAvcLevelIndication(spsBytes[3] & 0xff);
		avcC.setLengthSizeMinusOne(3);
		avcC.setSequenceParameterSets(Collections.singletonList(spsBytes));
		avcC.setPictureParameterSets(Collections.singletonList(pps.toByteArray()));

		VisualSampleEntry avc1 = new VisualSampleEntry(VisualSampleEntry.TYPE3);
		avc1.setDataReferenceIndex(1);
		avc1.setDepth(24);
		avc1.setFrameCount(1);
		avc1.setHorizresolution(72);
		avc1.setVertresolution(72);
		avc1.setWidth(width);
		avc1.setHeight(height);
		avc1.setCompressorname("AVC Coding");
		avc1.addBox(avcC);

		SampleDescriptionBox stsd = new SampleDescriptionBox();
		stsd.addBox(avc1);
		return stsd;
	}

	@Override
	public long[] getSampleDurations() {
		long[] durations = new long[samples.size()];
		Arrays.fill(durations, 1000);
		return durations;
	}

	@Override
	public long[] getSyncSamples() {
		long[] sync = new long[syncSamples.size()];
		for (int i = 0; i < sync.length; i++) {
			sync[i] = syncSamples.get(i);
		}
		return sync;
	}

	@Override
	public TrackMetaData getTrackMetaData() {
		return trackMetaData;
	}

	@Override
	public String getHandler() {
		return "vide";
	}

	@Override
	public List<Sample> getSamples() {
		return samples;
	}

	@Override
	public void close() throws IOException {
		if (file != null) {
			file.close();
		}
	}
}
