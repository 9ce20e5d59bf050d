/*
 * Stand-in for the phone's camera device (run under Robolectric): registers a back and, when asked,
 * a front camera in Robolectric's camera shadow, and one encoder for H.264 video and AAC audio in its
 * codec shadow, so that the real CameraX runs on them. The capture session delivers no frames, so a
 * photo or a recording stops at the device.
 */
package uniapp.host;

import static android.hardware.camera2.CameraCharacteristics.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaFormat;
import android.util.Range;
import android.util.Rational;
import android.util.Size;

import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.MediaCodecInfoBuilder.CodecCapabilitiesBuilder;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

public final class CameraDevices {
    private static final int HAL_PRIVATE = 0x22;
    private static final int HAL_BLOB_JPEG = 0x21;
    private static final int HAL_YUV_420_888 = 0x23;

    private CameraDevices() {
    }

    public static void register(Context context, boolean withFront) {
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        shadowOf(manager).addCamera("0", camera(LENS_FACING_BACK, 90));
        if (withFront) shadowOf(manager).addCamera("1", camera(LENS_FACING_FRONT, 270));
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName("stand-in.encoder")
                .setIsEncoder(true)
                .setCapabilities(
                        CodecCapabilitiesBuilder.newBuilder()
                                .setMediaFormat(video())
                                .setIsEncoder(true)
                                .setProfileLevels(new CodecProfileLevel[]{avcHigh()})
                                .setColorFormats(new int[]{CodecCapabilities.COLOR_FormatSurface})
                                .build(),
                        CodecCapabilitiesBuilder.newBuilder()
                                .setMediaFormat(audio())
                                .setIsEncoder(true)
                                .build())
                .build());
    }

    private static CameraCharacteristics camera(int lensFacing, int orientation) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics c = shadowOf(characteristics);
        c.set(LENS_FACING, lensFacing);
        c.set(INFO_SUPPORTED_HARDWARE_LEVEL, INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        c.set(SENSOR_ORIENTATION, orientation);
        c.set(REQUEST_AVAILABLE_CAPABILITIES, new int[]{REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE});
        c.set(FLASH_INFO_AVAILABLE, true);
        c.set(SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 1920, 1440));
        c.set(SENSOR_INFO_PIXEL_ARRAY_SIZE, new Size(1920, 1440));
        c.set(SENSOR_INFO_TIMESTAMP_SOURCE, SENSOR_INFO_TIMESTAMP_SOURCE_REALTIME);
        c.set(SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 8f);
        c.set(CONTROL_ZOOM_RATIO_RANGE, new Range<>(1f, 8f));
        c.set(CONTROL_AE_AVAILABLE_MODES, new int[]{CONTROL_AE_MODE_ON, CONTROL_AE_MODE_ON_AUTO_FLASH, CONTROL_AE_MODE_ON_ALWAYS_FLASH});
        c.set(CONTROL_AF_AVAILABLE_MODES, new int[]{CONTROL_AF_MODE_AUTO, CONTROL_AF_MODE_CONTINUOUS_PICTURE, CONTROL_AF_MODE_CONTINUOUS_VIDEO});
        c.set(CONTROL_AWB_AVAILABLE_MODES, new int[]{CONTROL_AWB_MODE_AUTO});
        c.set(CONTROL_MAX_REGIONS_AE, 1);
        c.set(CONTROL_MAX_REGIONS_AF, 1);
        c.set(CONTROL_MAX_REGIONS_AWB, 1);
        c.set(CONTROL_AE_COMPENSATION_RANGE, new Range<>(-4, 4));
        c.set(CONTROL_AE_COMPENSATION_STEP, new Rational(1, 2));
        c.set(CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, new Range[]{new Range<>(15, 30), new Range<>(30, 30)});
        c.set(LENS_INFO_MINIMUM_FOCUS_DISTANCE, 10f);
        c.set(CONTROL_AVAILABLE_VIDEO_STABILIZATION_MODES, new int[]{CONTROL_VIDEO_STABILIZATION_MODE_OFF});
        c.set(LENS_INFO_AVAILABLE_OPTICAL_STABILIZATION, new int[]{LENS_OPTICAL_STABILIZATION_MODE_OFF});
        c.set(REQUEST_PARTIAL_RESULT_COUNT, 1);
        StreamConfigurationMapBuilder streams = StreamConfigurationMapBuilder.newBuilder();
        for (Size size : new Size[]{new Size(1920, 1440), new Size(1920, 1080), new Size(1280, 720), new Size(640, 480), new Size(320, 240)}) {
            streams.addOutputSize(HAL_PRIVATE, size).addOutputSize(HAL_BLOB_JPEG, size).addOutputSize(HAL_YUV_420_888, size);
        }
        c.set(SCALER_STREAM_CONFIGURATION_MAP, streams.build());
        return characteristics;
    }

    private static MediaFormat video() {
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080);
        format.setString("size-range", "16x16-1920x1088");
        format.setString("alignment", "2x2");
        format.setString("block-size", "16x16");
        format.setString("blocks-per-second-range", "1-244800");
        format.setString("bitrate-range", "1-40000000");
        format.setString("frame-rate-range", "1-60");
        format.setString("bitrate-modes", "VBR,CBR");
        return format;
    }

    private static MediaFormat audio() {
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2);
        format.setString("sample-rate-ranges", "8000,16000,44100,48000");
        format.setString("max-channel-count", "2");
        format.setString("bitrate-range", "8000-320000");
        format.setString("bitrate-modes", "CBR");
        return format;
    }

    private static CodecProfileLevel avcHigh() {
        CodecProfileLevel level = new CodecProfileLevel();
        level.profile = CodecProfileLevel.AVCProfileHigh;
        level.level = CodecProfileLevel.AVCLevel41;
        return level;
    }
}
