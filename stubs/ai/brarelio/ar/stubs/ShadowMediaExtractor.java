// Stand-in for the device's MP4 demuxer behind android.media.MediaExtractor: it reads the file
// through the MediaDataSource and hands the MP4 parsing to jcodec.
package ai.brarelio.ar.stubs;

import android.media.MediaDataSource;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import org.jcodec.common.Codec;
import org.jcodec.common.DemuxerTrackMeta;
import org.jcodec.common.io.ByteBufferSeekableByteChannel;
import org.jcodec.common.model.Packet;
import org.jcodec.containers.mp4.demuxer.AbstractMP4DemuxerTrack;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.util.List;

@Implements(MediaExtractor.class)
public class ShadowMediaExtractor {
    private List<AbstractMP4DemuxerTrack> tracks;
    private AbstractMP4DemuxerTrack selected;
    /** The sample that readSampleData and getSampleTime give; null after the last. */
    private Packet sample;

    @Implementation
    protected void setDataSource(MediaDataSource source) throws IOException {
        // The whole file is read into memory up front, and a source that ends early throws; the
        // device extractor reads from the source as it needs.
        byte[] file = new byte[(int) source.getSize()];
        for (int read = 0, n; read < file.length; read += n) {
            n = source.readAt(read, file, read, file.length - read);
            if (n < 0) {
                throw new IOException("the source ended at " + read + " of " + file.length + " bytes");
            }
        }
        tracks = MP4Demuxer.createRawMP4Demuxer(
                ByteBufferSeekableByteChannel.readFromByteBuffer(ByteBuffer.wrap(file))).getTracks();
    }

    @Implementation
    protected int getTrackCount() {
        return tracks.size();
    }

    @Implementation
    protected MediaFormat getTrackFormat(int index) {
        DemuxerTrackMeta meta = tracks.get(index).getMeta();
        // No codec-specific data (csd-0, csd-1) is put in this format, though the device extractor
        // supplies it for AVC tracks.
        MediaFormat format = new MediaFormat();
        // Only H.264 gets an Android MIME type. Other tracks get jcodec's track type and codec
        // name lowercased, not the MIME strings the device extractor reports.
        format.setString(MediaFormat.KEY_MIME, meta.getCodec() == Codec.H264 ? "video/avc"
                : (meta.getType() + "/" + meta.getCodec()).toLowerCase());
        format.setLong(MediaFormat.KEY_DURATION, (long) (meta.getTotalDuration() * 1_000_000));
        if (meta.getVideoCodecMeta() != null) {
            format.setInteger(MediaFormat.KEY_WIDTH, meta.getVideoCodecMeta().getSize().getWidth());
            format.setInteger(MediaFormat.KEY_HEIGHT, meta.getVideoCodecMeta().getSize().getHeight());
            float frameRate = (float) (meta.getTotalFrames() / meta.getTotalDuration());
            if (Math.abs(frameRate - Math.round(frameRate)) < 1e-3) {
                format.setInteger(MediaFormat.KEY_FRAME_RATE, Math.round(frameRate));
            } else {
                format.setFloat(MediaFormat.KEY_FRAME_RATE, frameRate);
            }
        }
        return format;
    }

    @Implementation
    protected synchronized void selectTrack(int index) {
        selected = tracks.get(index);
        selected.gotoFrame(0);
        sample = next();
    }

    @Implementation
    protected synchronized int readSampleData(ByteBuffer buffer, int offset) {
        if (sample == null) {
            return -1;
        }
        int size = sample.getData().remaining();
        buffer.clear().position(offset);
        buffer.put(sample.getData().duplicate()).flip().position(offset);
        return size;
    }

    @Implementation
    protected synchronized long getSampleTime() {
        return sample == null ? -1 : sampleTimeUs(sample);
    }

    @Implementation
    protected synchronized boolean advance() {
        sample = next();
        return sample != null;
    }

    /** Goes to the sync sample at or before timeUs, whatever the mode. */
    @Implementation
    protected synchronized void seekTo(long timeUs, int mode) {
        selected.gotoFrame(0);
        long sync = 0;
        Packet packet;
        for (long frame = 0; (packet = next()) != null && sampleTimeUs(packet) <= timeUs; frame++) {
            if (packet.isKeyFrame()) {
                sync = frame;
            }
        }
        selected.gotoFrame(sync);
        sample = next();
    }

    private static long sampleTimeUs(Packet packet) {
        return packet.getPts() * 1_000_000 / packet.getTimescale();
    }

    private Packet next() {
        try {
            return selected.nextFrame();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
