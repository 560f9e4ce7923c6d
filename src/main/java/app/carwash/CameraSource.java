/*
 * Opens a camera chosen by facing and configures its preview from the values a CameraSourceBuilder
 * collected. It then forwards each NV21 preview frame to the detector until stop releases the
 * camera. Callers build through the builder, call start with a surface holder, and call stop when
 * done. setFlashMode works before or after start.
 */
package app.carwash;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * Opens the camera, previews it on a surface and hands each preview frame to a detector.
 */
public class CameraSource {
    /**
     * The preview callback passes every frame to this detector; it is set once at construction.
     */
    private final Detector<?> detector;
    private final int facing;
    private final int width;
    private final int height;
    private final float fps;
    private final String focusMode;
    /**
     * Not final because setFlashMode changes it; the stored value is what the next start applies.
     */
    private String flashMode;
    /**
     * Null before start and after stop; stop and setFlashMode both test for that.
     */
    private Camera camera;

    private CameraSource(CameraSourceBuilder builder) {
        detector = builder.detector;
        facing = builder.facing;
        width = builder.width;
        height = builder.height;
        fps = builder.fps;
        focusMode = builder.focusMode;
        flashMode = builder.flashMode;
    }

    public void start(SurfaceHolder holder) throws IOException {
        Camera.CameraInfo info = new Camera.CameraInfo();
        // If no camera has the requested facing, id stays 0 and the first camera is opened.
        int id = 0;
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                id = i;
                break;
            }
        }
        camera = Camera.open(id);
        Camera.Parameters parameters = camera.getParameters();
        // The search starts from the camera's current preview size and keeps the supported size
        // with the smallest sum of width and height differences; strict less-than keeps the
        // earlier one on a tie. For example, asking for 1600x1024, 1920x1080 scores 320+56=376 and
        // 1280x720 scores 320+304=624, so 1920x1080 wins.
        Camera.Size size = parameters.getPreviewSize();
        for (Camera.Size supported : parameters.getSupportedPreviewSizes()) {
            if (Math.abs(supported.width - width) + Math.abs(supported.height - height)
                    < Math.abs(size.width - width) + Math.abs(size.height - height)) {
                size = supported;
            }
        }
        parameters.setPreviewSize(size.width, size.height);
        // The camera API gives fps ranges in thousandths of a frame per second, so 15.0 becomes
        // 15000. The first range holding that value is used; if none does, the camera's default
        // range stays.
        int wantedFps = (int) (fps * 1000);
        List<int[]> fpsRanges = parameters.getSupportedPreviewFpsRange();
        if (fpsRanges != null) {
            for (int[] range : fpsRanges) {
                if (range[0] <= wantedFps && wantedFps <= range[1]) {
                    parameters.setPreviewFpsRange(range[0], range[1]);
                    break;
                }
            }
        }
        // A mode is set only when it is non-null and listed by this camera, so a mode the camera
        // lacks never reaches setParameters.
        if (supports(parameters.getSupportedFocusModes(), focusMode)) {
            parameters.setFocusMode(focusMode);
        }
        if (supports(parameters.getSupportedFlashModes(), flashMode)) {
            parameters.setFlashMode(flashMode);
        }
        parameters.setPreviewFormat(ImageFormat.NV21);
        camera.setParameters(parameters);
        // The chosen size is copied to final locals so the callback describes each frame with the
        // size the preview really runs at, not the requested one.
        final int frameWidth = size.width;
        final int frameHeight = size.height;
        camera.setPreviewCallback(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera previewCamera) {
                detector.receiveFrame(new Frame.Builder()
                        .setImageData(ByteBuffer.wrap(data), frameWidth, frameHeight, ImageFormat.NV21)
                        .build());
            }
        });
        // The preview needs its surface set before it starts.
        camera.setPreviewDisplay(holder);
        camera.startPreview();
    }

    public void stop() {
        if (camera != null) {
            // The callback is cleared first so no frame reaches the detector during or after
            // release; setting camera to null makes a second stop do nothing.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /**
     * Records the mode for the next start. With a camera open, it also applies the mode at once,
     * but only if the camera lists it.
     */
    public void setFlashMode(String mode) {
        flashMode = mode;
        if (camera != null) {
            Camera.Parameters parameters = camera.getParameters();
            if (supports(parameters.getSupportedFlashModes(), mode)) {
                parameters.setFlashMode(mode);
                camera.setParameters(parameters);
            }
        }
    }

    /**
     * A null list or a null mode counts as unsupported, so an unset mode leaves the camera's
     * default.
     */
    private static boolean supports(List<String> modes, String mode) {
        return mode != null && modes != null && modes.contains(mode);
    }

    /**
     * Anything not set keeps Java's zero or null. So facing 0 is the back camera, and a 0x0 size
     * makes start pick the supported size with the smallest width plus height.
     */
    public static class CameraSourceBuilder {
        private final Detector<?> detector;
        private int facing;
        private int width;
        private int height;
        private float fps;
        private String focusMode;
        private String flashMode;

        public CameraSourceBuilder(Context context, Detector<?> detector) {
            this.detector = detector;
        }

        public CameraSourceBuilder setFacing(int facing) {
            this.facing = facing;
            return this;
        }

        public CameraSourceBuilder setRequestedPreviewSize(int width, int height) {
            this.width = width;
            this.height = height;
            return this;
        }

        public CameraSourceBuilder setRequestedFps(float fps) {
            this.fps = fps;
            return this;
        }

        public CameraSourceBuilder setFocusMode(String mode) {
            focusMode = mode;
            return this;
        }

        public CameraSourceBuilder setFlashMode(String mode) {
            flashMode = mode;
            return this;
        }

        public CameraSource build() {
            return new CameraSource(this);
        }
    }
}
