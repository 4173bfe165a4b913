// Stand-in for the short-video SDK's NativeParser, a native library that no registry serves. It reads
// MP4/MOV files with jcodec. getValue answers a String, or null for a key it has no value for, for
// every key after release() or dispose(), and when init could not read the file.
// Units: durations in microseconds; bitrates in bits per second; frame rate in frames per second;
// width and height in pixels; rotation in degrees clockwise, as the rotate tag; sample rate in Hz;
// codecs and the sound format (sample format) by ffmpeg's names; the file format is the major brand.
package com.aliyun.svideosdk.transcode;

import org.jcodec.codecs.aac.AACUtils;
import org.jcodec.common.AudioFormat;
import org.jcodec.common.DemuxerTrack;
import org.jcodec.common.DemuxerTrackMeta;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.containers.mp4.MP4Util;
import org.jcodec.containers.mp4.boxes.MovieBox;
import org.jcodec.containers.mp4.boxes.NodeBox;
import org.jcodec.containers.mp4.boxes.SampleSizesBox;
import org.jcodec.containers.mp4.boxes.TrakBox;
import org.jcodec.containers.mp4.demuxer.AbstractMP4DemuxerTrack;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NativeParser {
    private final Map<Integer, String> values = new HashMap<>();

    public void init(String path) {
        values.clear();
        File file = new File(path);
        try (SeekableByteChannel channel = NIOUtils.readableChannel(file)) {
            MP4Util.Movie movie = MP4Util.parseFullMovieChannel(channel);
            MovieBox moov = movie.getMoov();
            long duration = moov.getDuration() * 1000000L / moov.getTimescale();
            if (movie.getFtyp() != null) values.put(26, movie.getFtyp().getMajorBrand().trim());
            values.put(28, String.valueOf(duration));
            values.put(29, String.valueOf(file.length() * 8000000L / duration));
            channel.setPosition(0);
            MP4Demuxer demuxer = MP4Demuxer.createMP4Demuxer(channel);
            List<DemuxerTrack> video = demuxer.getVideoTracks();
            if (!video.isEmpty()) {
                DemuxerTrackMeta meta = video.get(0).getMeta();
                int frames = meta.getTotalFrames();
                int[] keyFrames = meta.getSeekFrames();
                putTrack(video.get(0), moov, 1, 3, 4, 5);
                values.put(6, String.valueOf(meta.getVideoCodecMeta().getSize().getWidth()));
                values.put(7, String.valueOf(meta.getVideoCodecMeta().getSize().getHeight()));
                values.put(11, String.valueOf(keyFrames.length > 1 ? keyFrames[1] - keyFrames[0] : frames));
                values.put(13, String.valueOf(frames / meta.getTotalDuration()));
                // jcodec counts the display matrix's turn the other way round from the rotate tag.
                values.put(14, String.valueOf((360 - Integer.parseInt(meta.getOrientation().name().substring(2))) % 360));
            }
            List<DemuxerTrack> audio = demuxer.getAudioTracks();
            if (!audio.isEmpty()) {
                DemuxerTrackMeta meta = audio.get(0).getMeta();
                AudioFormat format = meta.getAudioCodecMeta().getFormat();
                if (meta.getCodecPrivate() != null) {
                    // For AAC the codec's own config tells the real layout; the sample entry may not.
                    format = AACUtils.parseAudioInfo(meta.getCodecPrivate()).getFormat();
                }
                putTrack(audio.get(0), moov, 16, 18, 19, 20);
                values.put(21, String.valueOf(format.getChannels()));
                values.put(22, String.valueOf(format.getSampleRate()));
                // Compressed audio decodes to planar float; PCM keeps its sample size.
                values.put(23, meta.getAudioCodecMeta().isPCM() ? "s" + format.getSampleSizeInBits() : "fltp");
            }
        } catch (Exception e) {
            values.clear();
        }
    }

    /**
     * Puts a track's codec, duration, frame count and bitrate under the given keys. The duration is
     * the track header's, after edits; the bitrate is over all the samples' own duration.
     */
    private void putTrack(DemuxerTrack track, MovieBox moov, int codecKey, int durationKey, int framesKey, int bitrateKey) {
        DemuxerTrackMeta meta = track.getMeta();
        TrakBox trak = ((AbstractMP4DemuxerTrack) track).getBox();
        SampleSizesBox sizes = NodeBox.findFirstPath(trak, SampleSizesBox.class,
                new String[]{"mdia", "minf", "stbl", "stsz"});
        long bytes = (long) sizes.getDefaultSize() * sizes.getCount();
        if (sizes.getDefaultSize() == 0) {
            for (int size : sizes.getSizes()) {
                bytes += size;
            }
        }
        values.put(codecKey, meta.getCodec().name().toLowerCase());
        values.put(durationKey, String.valueOf(trak.getDuration() * 1000000L / moov.getTimescale()));
        values.put(framesKey, String.valueOf(meta.getTotalFrames()));
        values.put(bitrateKey, String.valueOf((long) (bytes * 8 / meta.getTotalDuration())));
    }

    public String getValue(int key) {
        return values.get(key);
    }

    public void release() {
        values.clear();
    }

    public void dispose() {
        values.clear();
    }
}
