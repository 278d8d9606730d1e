// Stand-in for the device's codec list: one video/avc decoder, added to Robolectric's
// MediaCodecList. Robolectric clears the list between tests, so each run adds it again.
package ai.brarelio.ar.stubs;

import android.media.MediaCodecInfo;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaFormat;

import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;

public final class DeviceCodecs {
    public static final String AVC_DECODER = "stub.avc.decoder";

    /**
     * Registers one decoder with fixed capabilities (1920x1080, AVC High profile, level 5.1); a
     * real device lists what its hardware supports.
     */
    public static void addAvcDecoder() {
        CodecProfileLevel level = new CodecProfileLevel();
        level.profile = CodecProfileLevel.AVCProfileHigh;
        level.level = CodecProfileLevel.AVCLevel51;
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName(AVC_DECODER)
                .setIsEncoder(false)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat("video/avc", 1920, 1080))
                        .setProfileLevels(new CodecProfileLevel[]{level})
                        .setColorFormats(new int[]{CodecCapabilities.COLOR_FormatYUV420Flexible})
                        .build())
                .build());
    }
}
